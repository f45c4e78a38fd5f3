/*
 * Drives Lope Bluetooth LE locks by combining platform scanning, the app.ble command layer and a
 * broadcast receiver for results. Scan callbacks parse advertisement bytes into BleDeviceInfo
 * entries, cache them by address and report each match through the inherited callback. connect
 * later reads the cached firmware version to choose one of the two BleManager implementations.
 * Commands go out through BleManager or BleCommand and return nothing useful; their outcomes come
 * back as broadcasts that LockStateReceiver maps onto the callback. Callers must therefore call
 * initialize before scanning or connecting, call register before expecting results, and scan
 * before connect so the device cache is filled.
 */
package com.dranoto.smartlife.sdk.lock;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import app.ble.BleCommand;
import app.ble.BleDeviceInfo;
import app.ble.BleLockImpl;
import app.ble.BleDoorImpl;
import app.ble.BleManager;

import com.dranoto.smartlife.frame.model.Lock;
import com.dranoto.smartlife.sdk.device.ByteHexFormatter;
import com.dranoto.smartlife.codec.ByteConverter;
import com.util.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LopeBleLockStrategy extends BaseLock {
    /**
     * Guards register and unregister against repeated calls, since unregistering a receiver that
     * is not registered makes Android throw.
     */
    private boolean registered = false;
    /**
     * Maps each address to its first parsed advertisement; later sightings never replace an entry,
     * so connect always sees the first firmware version seen.
     */
    private Map<String, BleDeviceInfo> devices = new HashMap<String, BleDeviceInfo>();

    private BluetoothLeScanner leScanner;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;

    private BroadcastReceiver stateReceiver = new LockStateReceiver(this);
    private IntentFilter intentFilter;

    /**
     * A shared 4-byte scratch buffer, static and used by both scan callbacks and parseLock; it is
     * filled immediately before each ByteConverter.bytesToInt call.
     */
    private static final byte[] idBytes = new byte[4];
    private static final char[] HEX_DIGITS = new char[]{ '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Builds only the scan callbacks the running API level can use; on older levels the fields
     * stay null, and startScan returns earlier on those levels.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LopeBleLockStrategy(Context context) {
        super(context);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
                    Log.d("LopeStrategy", ByteHexFormatter.format(bytes));
                    BleDeviceInfo deviceInfo;
                    // Byte 7 selects the advertisement layout. Layouts 0x07 and 0x05 also need
                    // fixed values in bytes 5 and 6, and they always produce type 1 and firmware
                    // 0x14. That is 20, which connect maps to implV1x, and they are reported with
                    // device id -1.
                    switch(bytes[7]) {
                        case 0x07:
                        case 0x05:
                            if(bytes[5] == 0x60 && bytes[6] == 0x25) {
                                deviceInfo = new BleDeviceInfo();
                                deviceInfo.type = 1;
                                deviceInfo.fwVersion = 0x14;
                                deviceInfo.address = bluetoothDevice.getAddress();
                                deviceInfo.name = bluetoothDevice.getName();
                                if(!devices.containsKey(bluetoothDevice.getAddress()))
                                    devices.put(bluetoothDevice.getAddress(), deviceInfo);
                                // The detection callback fires for every matching advertisement,
                                // including addresses already cached, so listeners get fresh rssi
                                // values.
                                callback.onDeviceDetected(deviceInfo.type, -1, deviceInfo.fwVersion, deviceInfo.address, deviceInfo.name, rssi);
                            }
                            break;
                        case 0x0F:
                            // In layout 0x0F, bytes 9 and 10 must match fixed values; the id then
                            // comes from bytes 13-16, the type from byte 11 and the firmware
                            // version from byte 12.
                            if(bytes[9] == 0x4C && bytes[10] == 0x4F) {
                                idBytes[0] = bytes[13];
                                idBytes[1] = bytes[14];
                                idBytes[2] = bytes[15];
                                idBytes[3] = bytes[16];
                                int devId = ByteConverter.bytesToInt(idBytes);
                                deviceInfo = new BleDeviceInfo();
                                deviceInfo.type = bytes[11];
                                deviceInfo.devId = devId;
                                deviceInfo.fwVersion = bytes[12];
                                // Splits the version byte into nibbles; the shift sign-extends
                                // negative bytes, and the mask drops those extra bits. Example:
                                // 0xA5 gives flagHigh 0x0A and flagLow 0x05, while 0x20 gives
                                // firmware version 32, which selects implV2x.
                                deviceInfo.flagHigh = 0x0F & (byte)(bytes[12] >> 4);
                                deviceInfo.flagLow = 0x0F & bytes[12];
                                deviceInfo.address = bluetoothDevice.getAddress();
                                deviceInfo.name = bluetoothDevice.getName();
                                if(!devices.containsKey(bluetoothDevice.getAddress()))
                                    devices.put(bluetoothDevice.getAddress(), deviceInfo);
                                callback.onDeviceDetected(deviceInfo.type, deviceInfo.devId, deviceInfo.fwVersion, deviceInfo.address, deviceInfo.name, rssi);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }

        // SDK版本不低于21时创建扫描回调
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Parses exactly as the legacy callback does, but takes the raw advertisement bytes
            // from the ScanRecord and skips results that have no record.
            scanCallback = new ScanCallback() {
                /**
                 * Callback when a BLE advertisement has been found.
                 *
                 * @param callbackType Determines how this callback was triggered. Could be one of {@link ScanSettings#CALLBACK_TYPE_ALL_MATCHES},
                 * {@link ScanSettings#CALLBACK_TYPE_FIRST_MATCH} or {@link ScanSettings#CALLBACK_TYPE_MATCH_LOST}
                 * @param result A Bluetooth LE scan result.
                 */
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    BluetoothDevice bluetoothDevice = result.getDevice();

                    ScanRecord scanRecord = result.getScanRecord();
                    if(scanRecord != null) {
                        BleDeviceInfo deviceInfo;
                        int rssi = result.getRssi();
                        byte[] bytes = scanRecord.getBytes();
                        Log.d("LopeStrategy", ByteHexFormatter.format(bytes));
                        switch (bytes[7]) {
                            case 0x07:
                            case 0x05:
                                if(bytes[5] == 0x60 && bytes[6] == 0x25) {
                                    deviceInfo = new BleDeviceInfo();
                                    deviceInfo.type = 1;
                                    deviceInfo.fwVersion = 0x14;
                                    deviceInfo.address = bluetoothDevice.getAddress();
                                    deviceInfo.name = bluetoothDevice.getName();
                                    if(!devices.containsKey(bluetoothDevice.getAddress()))
                                        devices.put(bluetoothDevice.getAddress(), deviceInfo);
                                    callback.onDeviceDetected(deviceInfo.type, -1, deviceInfo.fwVersion, deviceInfo.address, deviceInfo.name, rssi);
                                }
                                break;
                            case 0x0F:
                                if(bytes[9] == 0x4C && bytes[10] == 0x4F) {
                                    idBytes[0] = bytes[13];
                                    idBytes[1] = bytes[14];
                                    idBytes[2] = bytes[15];
                                    idBytes[3] = bytes[16];
                                    int devId = ByteConverter.bytesToInt(idBytes);
                                    deviceInfo = new BleDeviceInfo();
                                    deviceInfo.type = bytes[11];
                                    deviceInfo.devId = devId;
                                    deviceInfo.fwVersion = bytes[12];
                                    deviceInfo.flagHigh = 0x0F & (byte)(bytes[12] >> 4);
                                    deviceInfo.flagLow = 0x0F & bytes[12];
                                    deviceInfo.address = bluetoothDevice.getAddress();
                                    deviceInfo.name = bluetoothDevice.getName();
                                    if(!devices.containsKey(bluetoothDevice.getAddress()))
                                        devices.put(bluetoothDevice.getAddress(), deviceInfo);
                                    callback.onDeviceDetected(deviceInfo.type, deviceInfo.devId, deviceInfo.fwVersion, deviceInfo.address, deviceInfo.name, rssi);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                /**
                 * Callback when batch results are delivered.
                 *
                 * @param results List of scan results that are previously scanned.
                 */
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    // Batch results are only counted and logged; they add nothing to the device
                    // cache.
                    Logger.tag("LopeStrategy").info("onBatchScanResults. " + results.size());
                }

                /**
                 * Callback when scan could not be started.
                 *
                 * @param errorCode Error code (one of SCAN_FAILED_*) for scan failure.
                 */
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    // An already-running scan is not treated as a failure; every other error code
                    // is reported as ERROR_SCAN_FAIL.
                    if(errorCode != SCAN_FAILED_ALREADY_STARTED) {
                        callback.onScanError(Const.ERROR_SCAN_FAIL);
                    }
                }
            };
        }
    }

    @Override
    public boolean initialize(LockCallback callback) {
        // The base class must accept the callback first; if it refuses, no Bluetooth setup
        // happens.
        if(!super.initialize(callback)) {
            Logger.tag("LopeStrategy").error("init fail.");
            return false;
        }

        Logger.tag("LopeStrategy").debug("init.");

        BleManager manager = BleManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (BleManager.initialized) {
                // the earlier setup's result: V2x gets its adapter only when both drivers are ready
                return manager.implV2x.bluetoothAdapter != null;
            }
            // The flag is set before any adapter is acquired, so a failed setup is never retried
            // within the process. Later calls only report the stored adapter state.
            BleManager.initialized = true;
            manager.implV1x = new BleLockImpl(context);
            manager.implV2x = new BleDoorImpl(context);

            // V1x 通过系统 BluetoothManager 获取适配器
            boolean v1xReady = false;
            BleLockImpl v1x = manager.implV1x;
            if (v1x.bluetoothManager == null) {
                // The system BluetoothManager is looked up only when the implementation does not
                // already hold one.
                v1x.bluetoothManager = (BluetoothManager) v1x.context.getSystemService(Context.BLUETOOTH_SERVICE);
            }
            if (v1x.bluetoothManager == null) {
                Logger.tag("BleImplV1x").error("Unable to initialize BluetoothManager.");
            } else {
                v1x.bluetoothAdapter = v1x.bluetoothManager.getAdapter();
                if (v1x.bluetoothAdapter == null) {
                    Logger.tag("BleImplV1x").error("Unable to obtain a BluetoothAdapter.");
                } else {
                    v1xReady = true;
                }
            }

            // V2x is set up only when V1x got an adapter, so true means both implementations are
            // usable.
            if (v1xReady) {
                // V2x 使用默认适配器
                BleDoorImpl v2x = manager.implV2x;
                v2x.debugLog = false;
                v2x.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (v2x.bluetoothAdapter == null) {
                    Logger.tag("BleImplV2x").error("Unable to obtain a BluetoothAdapter.");
                } else {
                    return true;
                }
            }
        }
        // Reached below API 18, or when either implementation could not obtain a BluetoothAdapter.
        return false;
    }

    @Override
    public void reset() {
        Logger.tag("LopeStrategy").debug("reset.");
    }

    @Override
    public void startScan() {
        // Scanning needs API 18 or later; older devices get ERROR_SCAN_NOT_SUPPORT_BLE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            callback.onScanError(Const.ERROR_SCAN_NOT_SUPPORT_BLE);
            return;
        }
        //如果当前不支持蓝牙或者蓝牙没打开，发送蓝牙没打开错误
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            callback.onScanError(Const.ERROR_SCAN_BT_NOT_OPEN);
        } else {
            Logger.tag("LopeStrategy").debug("startScan. sdk api: %d", Build.VERSION.SDK_INT);

            //判断是否使用新的扫描方案进行蓝牙扫描
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (leScanner == null) {
                        // The scanner is fetched once and reused; the platform returns null when
                        // Bluetooth is off, and then the code falls through to the legacy
                        // startLeScan path.
                        leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    }
                    if (leScanner != null) {
                        ScanSettings.Builder builder = new ScanSettings.Builder();
                        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        // Passing null filters delivers every advertisement, and the parsing in
                        // the callbacks does the filtering; low-latency mode trades battery for
                        // faster discovery.
                        leScanner.startScan(null, builder.build(), scanCallback);
                        return;
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // The legacy API reports start failure through its boolean result instead of a
                    // callback.
                    boolean bNormalStart = bluetoothAdapter.startLeScan(leScanCallback);
                    if (!bNormalStart) {
                        callback.onScanError(Const.ERROR_SCAN_FAIL);
                    }
                }
            } catch (Exception e) {
                // Any exception from either scan API is logged and reported as ERROR_SCAN_FAIL
                // instead of propagating to the caller.
                Logger.tag("LopeStrategy").exception(e, "start scan fail.");
                callback.onScanError(Const.ERROR_SCAN_FAIL);
            }
        }
    }

    @Override
    public void stopScan() {
        Logger.tag("LopeStrategy").debug("stopScan.");
        try {
            // Stops whichever scanner the cached leScanner points to; the legacy stop is used only
            // when no LE scanner was ever obtained.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (leScanner != null) {
                    leScanner.stopScan(scanCallback);
                    return;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            }
        } catch (Exception e) {
            // Failures while stopping are only logged and never reported to the callback.
            Logger.tag("LopeStrategy").exception(e, "stop scan fail.");
        }
    }

    @Override
    public void register() {
        if(registered) {
            Logger.tag("LopeStrategy").warn("has already register.");
            return;
        }

        Logger.tag("LopeStrategy").debug("register lope BLE.");

        // The flag is set before the platform call, so a throwing registerReceiver still leaves
        // the strategy marked as registered.
        registered = true;

        // The filter is built once and reused across register and unregister cycles.
        if(intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("lope.door.ACTION_BLE_RET_STATUS");
            intentFilter.addAction("lope.door.ACTION_FIRMWARE_VERSION");
            intentFilter.addAction("lope.door.ACTION_FIRMWARE_UPDATE_PROGRESS");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the export flag is passed, so only broadcasts from this app or the
            // system reach the receiver.
            context.registerReceiver(stateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    @Override
    public void unregister() {
        if(!registered) {
            Logger.tag("LopeStrategy").warn("has already unregister.");
            return;
        }

        Logger.tag("LopeStrategy").debug("unregister lope BLE.");

        registered = false;
        // The flag is cleared before the platform call, so a second unregister returns early even
        // when this call throws.
        context.unregisterReceiver(stateReceiver);
    }

    @Override
    public void connect(final String address, final int fwType) {
        final int fwVersion;
        // The cached firmware version wins over the caller's fwType; a mismatch is only logged,
        // and connecting goes on with the cached value.
        if(devices.containsKey(address)) {
            fwVersion = devices.get(address).fwVersion;
        } else {
            fwVersion = fwType;
        }
        Logger.tag("LopeStrategy").debug("connect. " + address);

        if(fwVersion != fwType) {
            Logger.tag("LopeStrategy").error("firmware version diff!!");
        }

        BleManager manager = BleManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Version 20 selects implV1x and version 32 selects implV2x. Any other value returns
            // without connecting and without any callback, and it leaves the previous current
            // implementation in place.
            switch (fwVersion) {
                case 20:
                    manager.current = manager.implV1x;
                    break;
                case 32:
                    manager.current = manager.implV2x;
                    break;
                default:
                    return;
            }
            // current is null when initialize never created the implementations; in that case
            // nothing connects.
            if (manager.current != null) {
                manager.current.connect(address, false);
            }
        }
    }

    @Override
    public void disconnect() {
        Logger.tag("LopeStrategy").debug("disconnect. ");
        BleManager manager = BleManager.getInstance();
        if (manager.current != null) {
            manager.current.disconnect();
            // Clearing current makes later setBlackTag calls a no-op until connect runs again.
            manager.current = null;
        }
    }

    @Override
    public void disconnectByRemote() {
        Logger.tag("LopeStrategy").debug("disconnectByRemote. ");
        // Goes through BleCommand rather than manager.current, so it does not check that a
        // connection was selected here.
        BleCommand.send(6);
    }

    @Override
    public void open(String password) {
        Logger.tag("LopeStrategy").debug("open.");

        // Only a refused send is reported at once as onOpenError; the outcome of an accepted
        // command comes back later as receiver states 7, 8 or 9.
        if(!BleCommand.openDoor(password)) {
            Logger.tag("LopeStrategy").warn("open direct fail.");
            callback.onOpenError();
            return;
        }
    }

    @Override
    public void setTime(long timestamp) {
        Logger.tag("LopeStrategy").debug("setTime. " + timestamp);

        // The timestamp is sent as decimal text, so 1000 becomes "1000"; the result comes back as
        // the set-time states handled by the receiver.
        String data = String.valueOf(timestamp);
        BleManager.getInstance().setParam(11, data);
    }

    @Override
    public void setBlackTag(int... blackList) {
        // Each id takes four bytes, most-significant first. Example: 0x12345678 becomes 12 34 56
        // 78. An empty argument list produces a zero-length payload.
        byte[] messageData = new byte[blackList.length * 4];
        int curData;
        for(int index = 0; index < blackList.length; index++) {
            curData = blackList[index];
            Logger.tag("LopeStrategy").debug("setBlackTag. %x", curData);

            messageData[index * 4] = (byte)((curData >> 24) & 0xff);
            messageData[index * 4 + 1] = (byte) ((curData >> 16) & 0xff);
            messageData[index * 4 + 2] = (byte) ((curData >> 8) & 0xff);
            messageData[index * 4 + 3] = (byte)(curData & 0xff);
        }
        BleManager manager = BleManager.getInstance();
        // Without a selected connection the payload is built but silently dropped, and no error
        // callback is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && manager.current != null) {
            manager.current.sendCommand(14, messageData);
        }
    }

    @Override
    public void clearAllBlackTag() {
        Logger.tag("LopeStrategy").debug("clearAllBlackTag. ");
        // Like disconnectByRemote, this is sent through BleCommand whether or not connect has
        // selected an implementation.
        BleCommand.send(15);
    }

    private static String byteToHex(byte b) {
        char[] ret = new char[2];
        // The right shift sign-extends negative bytes and the mask keeps only the high nibble.
        // Example: 0xA5 gives "A5" and 0x0F gives "0F".
        ret[0] = HEX_DIGITS[b >> 4 & 15];
        ret[1] = HEX_DIGITS[b & 15];
        return String.valueOf(ret);
    }

    /**
     * Builds a Lock from raw advertisement bytes without touching the device cache or the
     * callback. It returns null for any layout other than 0x07 or 0x0F, or when the marker bytes
     * do not match; unlike the scan callbacks, it does not accept layout 0x05.
     */
    public static Lock parseLock(byte[] scanRecord) {
        Lock device = null;
        switch(scanRecord[7]) {
            case 0x07:
                if(scanRecord[5] == 0x60 && scanRecord[6] == 0x25) {
                    // In this layout the MAC is read from bytes 14 down to 9. Example: bytes 9 to
                    // 14 of 01 02 03 04 05 06 give "06:05:04:03:02:01".
                    StringBuilder mac = new StringBuilder();
                    mac.append(byteToHex(scanRecord[14]));
                    mac.append(":");
                    mac.append(byteToHex(scanRecord[13]));
                    mac.append(":");
                    mac.append(byteToHex(scanRecord[12]));
                    mac.append(":");
                    mac.append(byteToHex(scanRecord[11]));
                    mac.append(":");
                    mac.append(byteToHex(scanRecord[10]));
                    mac.append(":");
                    mac.append(byteToHex(scanRecord[9]));

                    device = new Lock();
                    device.setDevId(-1);
                    device.setDevType(1);
                    device.setFwVersion(0x14);
                    device.setMac(mac.toString());
                }
                break;
            case 0x0F:
                if(scanRecord[9] == 0x4C && scanRecord[10] == 0x4F) {
                    idBytes[0] = scanRecord[13];
                    idBytes[1] = scanRecord[14];
                    idBytes[2] = scanRecord[15];
                    idBytes[3] = scanRecord[16];
                    int devId = ByteConverter.bytesToInt(idBytes);
                    // In this layout the MAC bytes 17 to 22 are read in order, not reversed.
                    StringBuilder mac = new StringBuilder();
                    mac.append(byteToHex(scanRecord[17]));
                    mac.append(":");
                    mac.append(byteToHex(scanRecord[18]));
                    mac.append(":");
                    mac.append(byteToHex(scanRecord[19]));
                    mac.append(":");
                    mac.append(byteToHex(scanRecord[20]));
                    mac.append(":");
                    mac.append(byteToHex(scanRecord[21]));
                    mac.append(":");
                    mac.append(byteToHex(scanRecord[22]));

                    device = new Lock();
                    device.setDevId(devId);
                    device.setDevType(scanRecord[11]);
                    device.setFwVersion(scanRecord[12]);
                    device.setMac(mac.toString());
                }
                break;
        }
        return device;
    }
}
