/*
 * Turns the lock service's status broadcasts into calls on the owning strategy's LockCallback.
 * Only broadcasts whose action matches one of the three actions registered in
 * LopeBleLockStrategy.register reach onReceive. A status code is read from the intent, logged by
 * name, and for connection, open, blacklist and time results forwarded to strategy.callback. The
 * access-record status is the only one that carries a payload: the byte array holds fixed-size
 * records, which are unpacked into Access objects and delivered as one list. Firmware-information
 * and update-progress broadcasts are only logged.
 */
package com.dranoto.smartlife.sdk.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dranoto.smartlife.frame.model.Access;
import com.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own; every forwarded event goes through the callback of the strategy
 * passed in, so that callback must be set before the receiver is registered.
 */
final class LockStateReceiver extends BroadcastReceiver {
    final LopeBleLockStrategy strategy;

    LockStateReceiver(LopeBleLockStrategy strategy) {
        super();
        this.strategy = strategy;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The status is an int extra; when it is missing it defaults to 0 and so is handled as the
        // idle state, which reports a disconnect.
        if ("lope.door.ACTION_BLE_RET_STATUS".equals(action)) {
            int curState = intent.getIntExtra("lope.door.EXTRA_STATUS", 0);
            switch (curState) {
                case 0:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_IDLE");
                    // Idle is the only state mapped to onDisconnected; state 3 is the only one
                    // mapped to onConnected.
                    strategy.callback.onDisconnected();
                    break;
                case 3:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_CONNECTED");
                    strategy.callback.onConnected();
                    break;
                case 7:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_OPEN_SUCCESS");
                    strategy.callback.onOpened();
                    break;
                case 8:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_OPEN_PASSWORD_ERROR");
                    // A wrong password is not reported as an open error; it asks the caller for
                    // credentials through onAuthRequest instead.
                    strategy.callback.onAuthRequest();
                    break;
                case 9:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_OPEN_FAIL");
                    strategy.callback.onOpenError();
                    break;
                // The transmit-power, key, password and device-id results up to state 31 are only
                // logged and never reach the callback.
                case 20:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_SET_TXPOWER_SUCCESS");
                    break;
                case 21:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_SET_TXPOWER_ERROR");
                    break;
                case 22:
                    // The power value defaults to 3 when the data extra is absent, and the device
                    // id below defaults to 0; both values are only logged.
                    int txpow = intent.getIntExtra("lope.door.EXTRA_DATA", 3);
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_GET_TXPOWER_SUCCESS." + String.valueOf(txpow));
                    break;
                case 23:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_GET_TXPOWER_ERROR");
                    break;
                case 24:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_SET_KEY_SUCCESS");
                    break;
                case 25:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_SET_KEY_ERROR");
                    break;
                case 26:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_SET_PASSWORD_SUCCESS");
                    break;
                case 27:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_SET_PASSWORD_ERROR");
                    break;
                case 28:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_SET_DEVICE_ID_SUCCESS");
                    break;
                case 29:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_SET_DEVICE_ID_ERROR");
                    break;
                case 30:
                    int deviceId = intent.getIntExtra("lope.door.EXTRA_DATA", 0);
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_GET_DEVICE_ID_SUCCESS " + String.valueOf(deviceId));
                    break;
                case 31:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_GET_DEVICE_ID_ERROR");
                    break;
                // States 32 to 37 are swallowed without any log, unlike unknown states, which fall
                // to the default branch and are logged as warnings.
                case 32:
                    break;
                case 33:
                    break;
                case 34:
                    break;
                case 35:
                    break;
                case 36:
                    break;
                case 37:
                    break;
                case 38:

                    // The payload is five 12-byte records, 60 bytes in all: bytes 0-3 hold the
                    // card id, bytes 4-7 the time and byte 8 the result, while bytes 9-11 are
                    // never read. A null or shorter array skips parsing and is logged as a
                    // failure.
                    byte[] bytes = intent.getByteArrayExtra("lope.door.EXTRA_DATA");
                    int byteIndex;
                    if(bytes != null && bytes.length >= 60) {
                        List<Access> recordList = new ArrayList<Access>();
                        for(int arrIndex = 0; arrIndex < 5; arrIndex++) {
                            byteIndex = 0;
                            for(int index = 0; index < 4; ++index) {
                                // Packs four bytes most-significant first; masking with 0xFF first
                                // stops negative bytes from sign-extending into the upper bits.
                                byteIndex += (bytes[index + arrIndex * 12] & 0xFF) << (8 * (3 - index));
                            }
                            // Reverses the byte order of the packed value, so the four bytes are
                            // read as little-endian. Example: bytes 01 02 03 04 pack to 0x01020304
                            // and come out as 0x04030201.
                            byteIndex = ((byteIndex >> 24) & 0xff) | ((byteIndex >> 8) & 0xff00)
                                    | ((byteIndex << 8) & 0xff0000) | ((byteIndex << 24) & 0xff000000);
                            int cardId = byteIndex;
                            int timeIndex = 0;
                            for(int index = 0; index < 4; ++index) {
                                timeIndex += (bytes[index + arrIndex * 12 + 4] & 0xFF) << (8 * (3 - index));
                            }
                            timeIndex = ((timeIndex >> 24) & 0xff) | ((timeIndex >> 8) & 0xff00)
                                    | ((timeIndex << 8) & 0xff0000) | ((timeIndex << 24) & 0xff000000);
                            // The time field is in seconds; 8*3600 = 28800 seconds is subtracted
                            // before scaling to milliseconds. Example: a raw 28801 gives (28801 -
                            // 28800) * 1000 = 1000. The subtraction is done in int arithmetic and
                            // widened to long only at the multiply.
                            long openDoorDate = (timeIndex - 8*3600)*1000L;
                            byte result = bytes[arrIndex * 12 + 8];
                            // Only result bytes 0 and 1 produce a record; any other value is
                            // logged as an error and that slot is skipped, while the remaining
                            // slots are still parsed.
                            if(result == 0 || result == 1) {
                                Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_GET_OPEN_DOOR_RST. cardID;%x, result:%d, time:%d"
                                        , cardId, (int) result, openDoorDate);

                                Access record = new Access();
                                record.setType(1);
                                record.setCardId(cardId);
                                // The stored result is inverted from the device byte: device 1
                                // becomes 0 and device 0 becomes 1.
                                record.setResult(result == 1 ? 0 : 1);
                                record.setStartTime(openDoorDate);

                                recordList.add(record);
                                continue;
                            }
                            Logger.tag("LopeStrategy").error("OnBleState: BLE_STATE_GET_OPEN_DOOR_RST fail. cardID;%x, result:%d, time:%d"
                                    , cardId, (int) result, openDoorDate);

                        }
                        // The callback is skipped when none of the five slots held a valid result,
                        // so listeners never receive an empty list.
                        if(!recordList.isEmpty()) {
                            strategy.callback.onAccessNotify(recordList);
                        }
                        break;
                    }
                    Logger.tag("LopeStrategy").error("OnBleState: BLE_STATE_GET_OPEN_DOOR_RST fail");
                    break;
                case 39:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_SET_BLACK_NAME_SUCCESS");
                    // A blacklist-set success moves on to onClearTagsStep, and a failure asks for
                    // onRetryOpen.
                    strategy.callback.onClearTagsStep();
                    break;
                case 40:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_SET_BLACK_NAME_ERROR");
                    strategy.callback.onRetryOpen();
                    break;
                case 41:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_CLEAN_BLACK_NAME_SUCCESS");
                    // A blacklist-clear success ends with onClearTagsDone, and a failure asks for
                    // onReconnect.
                    strategy.callback.onClearTagsDone();
                    break;
                case 42:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_CLEAN_BLACK_NAME_ERROR");
                    strategy.callback.onReconnect();
                    break;
                case 43:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_SET_TIME_SUCCESS");
                    // A set-time success continues with onOpenDelayed, and a failure asks for
                    // onRetryConnect.
                    strategy.callback.onOpenDelayed();
                    break;
                case 44:
                    Logger.tag("LopeStrategy").debug("OnBleState: BLE_STATE_SET_TIME_ERROR");
                    strategy.callback.onRetryConnect();
                    break;
                default:
                    Logger.tag("LopeStrategy").warn("OnBleState: " + String.valueOf(curState));
                    break;
            }
        }
        else if("lope.door.ACTION_FIRMWARE_VERSION".equals(action)) {
            // The firmware values are read from the extras bundle without defaults and are only
            // logged.
            int fwVersion = intent.getExtras().getInt("lope.door.EXTRA_FW_VERSION");
            int deviceType = intent.getExtras().getInt("lope.door.EXTRA_FW_TYPE");
            int fwSize = intent.getExtras().getInt("lope.door.EXTRA_FW_SIZE");
            Logger.tag("LopeStrategy").debug("firmware info. " + fwVersion + ", devType: " + deviceType + ", size: " + fwSize);
        }
        else if("lope.door.ACTION_FIRMWARE_UPDATE_PROGRESS".equals(action)) {
            // The progress status defaults to 2 and the progress to 0 when absent; like the
            // firmware information, nothing here reaches the callback.
            int state = intent.getExtras().getInt("lope.door.EXTRA_STATUS", 2);
            int progress = intent.getExtras().getInt("lope.door.EXTRA_PROGRESS", 0);
            Logger.tag("LopeStrategy").debug("firmware update. status: " + state + ", progress: " + progress);
        }
    }
}
