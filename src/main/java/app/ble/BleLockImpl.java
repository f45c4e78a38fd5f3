/*
 * Drives a BLE door lock over GATT and optionally pushes a firmware image to it. Connection work
 * is asynchronous: connect() starts a GATT link, each GattCallback event is posted to the
 * main-looper handler, and that handler moves connectState through connecting, service discovery
 * and connected, then stores the characteristics it finds. Commands such as openDoor and
 * sendCommand write to those characteristics only when the state is 5, and the device's answers
 * come back as broadcasts carrying a status code. Firmware requests run on a separate worker
 * thread, because they block on a shared volatile busy flag that only the main-thread callbacks
 * clear.
 */
package app.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

/**
 * Requires API level 18, the level that introduced the BluetoothGatt classes used throughout.
 */
@TargetApi(18)
public final class BleLockImpl implements BleLock {
    /**
     * Used both to open the GATT connection and to send every status broadcast.
     */
    public Context context;

    public BluetoothManager bluetoothManager = null;
    /**
     * This field starts as null here, so the owner has to assign it before calling connect(),
     * which calls getRemoteDevice on it.
     */
    public BluetoothAdapter bluetoothAdapter = null;
    /**
     * Volatile because the worker thread reads it during firmware transfer while the main thread
     * may replace or clear it.
     */
    private volatile BluetoothGatt gatt = null;

    /**
     * The over-the-air update and connection-control handles are filled only during discovery in
     * upgrade mode, and closeGatt clears them.
     */
    private BluetoothGattService oadService = null;
    private BluetoothGattService connControlService = null;
    private BluetoothGattCharacteristic connControlChar = null;

    /**
     * This is the client configuration descriptor, which requestFirmwareInfo writes to turn on
     * identify notifications.
     */
    private static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID oadServiceUuid = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    private static final UUID connControlServiceUuid = UUID.fromString("0000ccc0-0000-1000-8000-00805f9b34fb");

    /**
     * These five lock characteristics are matched by UUID in discoverService, and all five must be
     * present before the link counts as connected.
     */
    private BluetoothGattCharacteristic openChar = null;
    private BluetoothGattCharacteristic paramChar = null;
    private BluetoothGattCharacteristic keyChar = null;
    private BluetoothGattCharacteristic notifyChar = null;
    private BluetoothGattCharacteristic passwordChar = null;

    /**
     * Upgrade characteristics are taken by their position inside their services, not by UUID.
     */
    private BluetoothGattCharacteristic identifyChar = null;
    private BluetoothGattCharacteristic blockChar = null;
    private BluetoothGattCharacteristic connReqChar = null;

    // 0 disconnected, 1 connecting, 3/4 discovering services, 5 connected, 6 opening
    private int connectState = 0;
    /**
     * Counts consecutive failed connection attempts and is reset by any state event that does not
     * trigger a retry.
     */
    private int retryCount = 0;
    /**
     * Set before each synchronous GATT request and cleared by the matching callback on the main
     * thread, so it has to be volatile to be seen from the worker thread.
     */
    private volatile boolean busy = false;
    /**
     * Only while this is true does discovery look for the update and connection-control services.
     */
    private boolean upgradeMode = false;

    private static final UUID lockServiceUuid = UUID.fromString("00002560-0000-1000-8000-00805f9b34fb");

    /**
     * Kept so the delayed retry message (1007) can call connect() again with the same arguments.
     */
    private String macAddress;
    private boolean refreshGatt = false;

    /**
     * Serialises every GATT callback onto the main looper, so connectState and the characteristic
     * fields are changed from that one thread.
     */
    private Handler mainHandler;

    private HandlerThread handlerThread;
    /**
     * Runs the blocking firmware steps. If they ran on mainHandler, waitIdle would stall the
     * looper that has to deliver the callback clearing busy, and every wait would time out.
     */
    private Handler workHandler;

    /**
     * Progress of the block transfer, shared between startFirmwareUpdate's loop and its final
     * progress report.
     */
    private ProgramState programState = new ProgramState();
    private FirmwareInfo firmwareInfo = new FirmwareInfo();
    private boolean programming = false;
    /**
     * Allocated on first load and reused after that; it holds up to 512 KiB of the image file.
     */
    private byte[] firmwareBuffer;
    /**
     * Each block packet is 2 bytes of little-endian block index followed by 16 bytes of image
     * data.
     */
    private final byte[] blockBuffer = new byte[18];

    /**
     * Creates both handlers and starts the worker thread right away, so a new instance owns a live
     * HandlerThread.
     */
    public BleLockImpl(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Logger.tag("BleImplV1x").verbose("receive msg: " + msg.what);

                // The message codes match the ones gattCallback posts. For 1000, arg1 is the
                // status and arg2 the new state. For 1001 and 1003 to 1006, arg1 is the status and
                // obj the characteristic or descriptor.
                switch (msg.what) {
                    case 1000:
                        connectGatt(msg.arg1, msg.arg2);
                        break;
                    case 1001:
                        discoverService(msg.arg1);
                        break;
                    case 1002:
                        characteristicChanged((BluetoothGattCharacteristic) msg.obj);
                        break;
                    case 1003:
                        characteristicRead(msg.arg1, (BluetoothGattCharacteristic) msg.obj);
                        break;
                    case 1004:
                        characteristicWrite(msg.arg1, (BluetoothGattCharacteristic) msg.obj);
                        break;
                    case 1005:
                        descriptorRead((BluetoothGattDescriptor) msg.obj, msg.arg1);
                        break;
                    case 1006:
                        descriptorWrite((BluetoothGattDescriptor) msg.obj, msg.arg1);
                        break;

                    case 1007:
                        // Delayed retry posted by connectGatt. It reuses the last MAC and refresh
                        // flag saved by connect().
                        connect(macAddress, refreshGatt);
                        break;
                }
            }

            // Handles a connection state change and decides whether to retry, start discovery, or
            // tear down.
            private void connectGatt(int status, int newState) {
                if (gatt == null) {
                    Logger.tag("BleImplV1x").error("mBluetoothGatt not created!");
                    connectState = 0;
                    return;
                }

                // A retry happens only for a failed attempt made while still connecting. Since
                // retryCount goes 0, 1, 2, there are at most two retries, and a third failure
                // falls through to the disconnected branch.
                if (connectState == 1 && retryCount < 2 && status != BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_CONNECTED) {
                    Logger.tag("BleImplV1x").warn("connect abnormal. status: " + status + ", state: " + newState + ", retry: " + retryCount);
                    ++retryCount;
                    // The state goes back to 0 so the retried connect() does not return early with
                    // "already connected". The gatt it leaves behind is closed by connect() before
                    // the new attempt.
                    connectState = 0;

                    // Removing any queued retry first keeps at most one retry pending.
                    removeMessages(1007);
                    sendEmptyMessageDelayed(1007, 2000);
                    return;
                }
                // Any event that is not retried, success or final failure, starts the retry budget
                // over.
                retryCount = 0;

                // The connection attempt succeeded. Start service discovery.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // A second connected event while discovery is running is ignored, so
                    // discoverServices is not called twice.
                    if (connectState == 4) {
                        Logger.tag("BleImplV1x").warn("already discovering.");
                        return;
                    }

                    // State 3 covers the moment before discoverServices is accepted. State 4 means
                    // discovery is in flight until onServicesDiscovered arrives.
                    connectState = 3;
                    if (gatt.discoverServices()) {
                        connectState = 4;
                    } else {
                        // disconnect() sets the state to 0 and asks the stack to drop the link.
                        // The close happens later, when the disconnected event reaches the else
                        // branch below.
                        disconnect();
                        Logger.tag("BleImplV1x").error("start discoverServices error!");
                    }

                } else {
                    // Any disconnected or failed final state releases the gatt and all
                    // characteristic handles and reports status 0.
                    connectState = 0;
                    closeGatt();

                    Logger.tag("BleImplV1x").warn("Disconnected from GATT server.");
                    sendStatusBroadcast("lope.door.ACTION_BLE_RET_STATUS", 0);
                }
            }

            // Runs once discovery completes. It binds characteristics from the discovered services
            // and moves to state 5 only if the five lock characteristics were all found.
            private void discoverService(int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Logger.tag("BleImplV1x").error("onServicesDiscovered error: " + status);

                    disconnect();
                    return;
                }

                Logger.tag("BleImplV1x").debug("Discover server success.");

                // select service and characteristic
                boolean enableOk = true;
                // A null list fails the whole discovery.
                List<BluetoothGattService> services = gatt.getServices();
                if (services == null) {

                    Logger.tag("BleImplV1x").error("No Gatt Service detected.");
                    enableOk = false;

                } else {
                    // Every service is visited, so lock characteristics and upgrade services can
                    // all be picked up in one pass.
                    for (BluetoothGattService service : services) {
                        if (service.getUuid().equals(lockServiceUuid)) {
                            List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
                            for (BluetoothGattCharacteristic serviceChar : chars) {
                                String uuid = serviceChar.getUuid().toString();
                                if (uuid.equals("00002561-0000-1000-8000-00805f9b34fb")) {
                                    Logger.tag("BleImplV1x").info("found characteristic char1");
                                    openChar = serviceChar;

                                } else if (uuid.equals("00002562-0000-1000-8000-00805f9b34fb")) {
                                    Logger.tag("BleImplV1x").info("found characteristic char2");
                                    paramChar = serviceChar;

                                } else if (uuid.equals("00002563-0000-1000-8000-00805f9b34fb")) {
                                    Logger.tag("BleImplV1x").info("found characteristic char3");
                                    keyChar = serviceChar;

                                } else if (uuid.equals("00002564-0000-1000-8000-00805f9b34fb")) {
                                    Logger.tag("BleImplV1x").info("found characteristic char4");
                                    notifyChar = serviceChar;

                                    // Only local notification delivery is turned on for this
                                    // characteristic here. No descriptor write follows.
                                    gatt.setCharacteristicNotification(notifyChar, true);

                                } else if (uuid.equals("00002565-0000-1000-8000-00805f9b34fb")) {
                                    Logger.tag("BleImplV1x").info("found characteristic char5");
                                    passwordChar = serviceChar;
                                }
                            }
                        }

                        // The update services are matched only when upgradeMode is set, so in
                        // normal mode identifyChar, blockChar and the connection-control handles
                        // stay null.
                        if (upgradeMode) {
                            if (service.getUuid().equals(oadServiceUuid)) {
                                Logger.tag("BleImplV1x").info("found oad service on devices");
                                oadService = service;

                                List<BluetoothGattCharacteristic> chars = oadService.getCharacteristics();
                                // A service with too few characteristics is skipped with continue,
                                // which leaves its handles null and lets the loop move on to the
                                // next service.
                                if (chars == null || chars.size() < 2) {
                                    Logger.tag("BleImplV1x").error("not found identify. block characteristics");
                                    continue;
                                }

                                // The identify and block characteristics are taken by index, 0 and
                                // 1, from the update service.
                                identifyChar = chars.get(0);
                                blockChar = chars.get(1);
                                // Block writes go without response, which keeps the firmware
                                // transfer fast.
                                blockChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                            } else if (service.getUuid().equals(connControlServiceUuid)) {
                                Logger.tag("BleImplV1x").info("found conn-control on devices");
                                connControlService = service;

                                List<BluetoothGattCharacteristic> chars = connControlService.getCharacteristics();
                                if (chars == null || chars.size() < 3) {
                                    Logger.tag("BleImplV1x").error("not found conn. cc_service characteristics");
                                    continue;
                                }

                                // In the connection-control service, index 1 receives the
                                // connection parameters and index 2 is the control byte written
                                // before them.
                                connReqChar = chars.get(1);
                                connControlChar = chars.get(2);
                            }
                        }
                    }

                    // it must contain these 5 characteristics
                    enableOk = openChar != null && paramChar != null && keyChar != null && notifyChar != null && passwordChar != null;
                }

                // Missing characteristics end with disconnect() rather than a half-usable link.
                if (!enableOk) {
                    Logger.tag("BleImplV1x").error("getGattServices error");
                    disconnect();
                    return;
                }

                // State 5 is the only state checkConnected accepts, so commands become possible
                // from here on. Status 3 tells listeners the link is ready.
                connectState = 5;
                sendStatusBroadcast("lope.door.ACTION_BLE_RET_STATUS", 3);
            }

            // Handles notifications. Lock replies are mapped to status broadcasts, and identify
            // replies are decoded into firmware info.
            private void characteristicChanged(BluetoothGattCharacteristic characteristic) {
                Logger.tag("BleImplV1x").info("onCharacteristicChanged " + characteristic.getUuid().toString());
                // busy is cleared on every notification, whatever characteristic it came from.
                busy = false;

                if (characteristic == notifyChar) {
                    int status;
                    // Only the first byte is used. For example, a value of 85 becomes status 7 and
                    // 122 becomes status 27.
                    int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    switch (value) {
                        case 85:
                            Logger.tag("BleImplV1x").debug("open door ok in notify");
                            status = 7;
                            break;
                        case 95:
                            Logger.tag("BleImplV1x").debug("open door password error in notify");
                            status = 8;
                            break;

                        case 101:
                            Logger.tag("BleImplV1x").debug("set key ok in notify");
                            status = 24;
                            break;
                        case 106:
                            Logger.tag("BleImplV1x").debug("set key error in notify");
                            status = 25;
                            break;

                        case 117:
                            Logger.tag("BleImplV1x").debug("set password ok in notify");
                            status = 26;
                            break;
                        case 122:
                            Logger.tag("BleImplV1x").debug("set password error in notify");
                            status = 27;
                            break;
                        // Unknown reply bytes are dropped without a broadcast, and they leave
                        // state 6 as it is.
                        default:
                            return;
                    }
                    // The open's answer ends state 6, so the link takes commands again.
                    if (connectState == 6 && (status == 7 || status == 8)) {
                        connectState = 5;
                    }
                    sendStatusBroadcast("lope.door.ACTION_BLE_RET_STATUS", status);

                } else if (characteristic == identifyChar) {
                    byte[] value = characteristic.getValue();
                    // The first two bytes form a little-endian version and the next two a
                    // little-endian size. For example, bytes 05 00 00 10 give version 5 and size
                    // 0x1000.
                    short version = bytesToShort(value[1], value[0]);
                    short sizeWords = bytesToShort(value[3], value[2]);

                    // The lowest version bit selects the type and the remaining bits are the
                    // version number. Version 5 therefore gives fwVersion 2 and type 2.
                    int fwVersion = version >> 1;
                    int fwType = (version & 0x0001) == 0x0001 ? 2 : 1;
                    // The size is reported in 4-byte words, so 0x1000 words are broadcast as 16384
                    // bytes.
                    int fwSize = sizeWords * 4;

                    Intent intent = new Intent("lope.door.ACTION_FIRMWARE_VERSION");
                    intent.putExtra("lope.door.EXTRA_FW_VERSION", fwVersion);
                    intent.putExtra("lope.door.EXTRA_FW_TYPE", fwType);
                    intent.putExtra("lope.door.EXTRA_FW_SIZE", fwSize);
                    BleLockImpl.this.context.sendBroadcast(intent);
                }
            }

            // A successful read of paramChar is broadcast as status 22, with the first byte as
            // unsigned EXTRA_DATA.
            private void characteristicRead(int status, BluetoothGattCharacteristic characteristic) {
                Logger.tag("BleImplV1x").info("onCharacteristicRead " + status);
                busy = false;

                if (characteristic == paramChar && status == BluetoothGatt.GATT_SUCCESS) {
                    int data = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    Logger.tag("BleImplV1x").info("read char2 = " + data);

                    Intent intent = new Intent("lope.door.ACTION_BLE_RET_STATUS");
                    intent.putExtra("lope.door.EXTRA_STATUS", 22);
                    intent.putExtra("lope.door.EXTRA_DATA", data);
                    BleLockImpl.this.context.sendBroadcast(intent);
                }
            }

            // Every write result clears busy, which is what unblocks writeCharacteristicSync. Only
            // a successful paramChar write is reported, as status 20. A write to openChar does not
            // end state 6; the notification does.
            private void characteristicWrite(int status, BluetoothGattCharacteristic characteristic) {
                busy = false;

                if (characteristic == paramChar && status == BluetoothGatt.GATT_SUCCESS) {
                    Logger.tag("BleImplV1x").info("onCharacteristicWrite char2 success");
                    sendStatusBroadcast("lope.door.ACTION_BLE_RET_STATUS", 20);
                    return;
                }
                if (characteristic == connControlChar && status == BluetoothGatt.GATT_SUCCESS) {
                    Logger.tag("BleImplV1x").info("onCharacteristicWrite cc_service_char3 success");
                }
            }

            // The descriptor callbacks only clear busy. That is how requestFirmwareInfo's wait
            // after the notification-descriptor write completes.
            private void descriptorRead(BluetoothGattDescriptor descriptor, int status) {
                busy = false;
            }

            private void descriptorWrite(BluetoothGattDescriptor descriptor, int status) {
                busy = false;
            }
        };

        // The thread is started here and nothing shown stops it, so it lives as long as the
        // process keeps it.
        this.handlerThread = new HandlerThread("Acme BLE V1");
        this.handlerThread.start();
        // Message 2000 reads the firmware info and 2001 flashes the image at the path given in
        // obj. Both block this thread while they wait on busy.
        this.workHandler = new Handler(this.handlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2001:
                        startFirmwareUpdate((String) msg.obj);
                        break;

                    case 2000:
                        requestFirmwareInfo();
                        break;
                }
            }
        };
    }

    /**
     * Checks the MAC, then either keeps an attempt already under way or opens a fresh GATT link
     * with autoConnect off. The MAC and refresh flag are saved before the state check, so a later
     * retry uses the newest values.
     */
    @Override
    public boolean connect(String mac, boolean refreshGatt) {
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            Logger.tag("BleImplV1x").error("connect MAC error. " + mac);
            return false;
        }

        this.macAddress = mac;
        this.refreshGatt = refreshGatt;

        if (connectState != 0) {
            Logger.tag("BleImplV1x").debug("already connected. current state: " + connectState);
            return true;
        }

        // try connect
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
        if (device == null) {
            Logger.tag("BleImplV1x").error("BluetoothDevice not found.");
            return false;
        }

        // A gatt left over from an earlier attempt, such as the retry path, is closed first so
        // that only one client exists at a time.
        if (gatt != null) {
            Logger.tag("BleImplV1x").warn("Ble gatt not close gracefully.");
            closeGatt();
        }

        gatt = device.connectGatt(context, false, gattCallback);
        if (gatt == null) {
            Logger.tag("BleImplV1x").error("connecting to BluetoothDevice error");
            return false;
        }

        // The cache refresh is requested right after connectGatt, before services are discovered,
        // so discovery does not read stale cached services.
        if (refreshGatt) refreshGattCache(gatt);

        Logger.tag("BleImplV1x").info("connecting to Bluetooth Device. " + mac);
        // State 1 makes connectGatt treat failures as retryable.
        connectState = 1;
        return true;
    }

    /**
     * Calls the non-public refresh method of BluetoothGatt through reflection. A missing method or
     * a failed call is logged and reported as false.
     */
    private static boolean refreshGattCache(BluetoothGatt gatt) {
        Logger.tag("BleImplV1x").warn("refresh gatt services.");
        try {
            Method method = gatt.getClass().getMethod("refresh");
            if (method == null) {
                return false;
            }
            return (Boolean) method.invoke(gatt);
        } catch (Exception e) {
            Logger.tag("BleImplV1x").error("An exception occurred while refreshing device");
            return false;
        }
    }

    /**
     * These callbacks arrive on a Bluetooth binder thread. Each one only logs and posts a message,
     * so all state handling runs on the main looper, in the order the events arrived.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.tag("BleImplV1x").warn("onConnectionStateChange, " + status + ", " + newState);
            }

            // The gatt object is sent in obj but not used by the handler, which relies on the
            // field instead.
            mainHandler.sendMessage(
                    mainHandler.obtainMessage(1000, status, newState, gatt));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.tag("BleImplV1x").warn("onServicesDiscovered, " + status);
            }

            mainHandler.sendMessage(
                    mainHandler.obtainMessage(1001, status, 0));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Logger.tag("BleImplV1x").info("onCharacteristicChanged.");
            mainHandler.sendMessage(
                    mainHandler.obtainMessage(1002, characteristic));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.tag("BleImplV1x").warn("onCharacteristicRead. " + status);
            }

            mainHandler.sendMessage(
                    mainHandler.obtainMessage(1003, status, 0, characteristic));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.tag("BleImplV1x").warn("onCharacteristicWrite. " + status);
            }

            mainHandler.sendMessage(
                    mainHandler.obtainMessage(1004, status, 0, characteristic));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.tag("BleImplV1x").warn("onDescriptorRead. " + status);
            }

            mainHandler.sendMessage(
                    mainHandler.obtainMessage(1005, status, 0, descriptor));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.tag("BleImplV1x").warn("onDescriptorWrite. " + status);
            }

            mainHandler.sendMessage(
                    mainHandler.obtainMessage(1006, status, 0, descriptor));
        }
    };

    /**
     * Moves to state 0 at once and cancels any pending retry. Cleanup waits for the disconnected
     * event, so the handles stay set until connectGatt closes the gatt.
     */
    @Override
    public void disconnect() {
        connectState = 0;
        mainHandler.removeMessages(1007);

        if (gatt == null) {
            Logger.tag("BleImplV1x").debug("already disconnected to Bluetooth Device");
            return;
        }

        Logger.tag("BleImplV1x").debug("disconnecting to Bluetooth Device");
        gatt.disconnect();
    }

    /**
     * Writes the key to openChar. On success it enters state 6, which blocks other commands until
     * the lock's notify reply sets the state back to 5.
     */
    @Override
    public boolean openDoor(String key) {
        if (!checkConnected()) return false;

        if (TextUtils.isEmpty(key)) {
            Logger.tag("BleImplV1x").error("Invalid key. " + key);
            return false;

        } else if (connectState == 6) {
            Logger.tag("BleImplV1x").warn("already opening.");
            return true;

        } else if (connectState != 5) {
            Logger.tag("BleImplV1x").error("open failed. current state: " + connectState);
            return false;
        }

        if (openChar == null) {
            Logger.tag("BleImplV1x").error("open failed. Characteristic null!");
            return false;
        }

        try {
            // ISO-8859-1 maps each character to one byte, so for example a 6-character key is sent
            // as 6 bytes.
            byte[] bytes = key.getBytes("ISO-8859-1");
            openChar.setValue(bytes);

        } catch (Exception e) {
            Logger.tag("BleImplV1x").error("getBytes ISO-8859-1 error");
            return false;
        }

        boolean ret = gatt.writeCharacteristic(openChar);
        if (!ret) {
            Logger.tag("BleImplV1x").warn("Open door command ret = false");
            return false;
        }

        // State 6 makes checkConnected fail, so sendCommand and further opens are refused until
        // the open reply arrives.
        connectState = 6;
        return true;
    }

    /**
     * Chooses the target characteristic by command number and returns whether the write was
     * queued. An unknown command or a characteristic that was never found gives false.
     */
    @Override
    public boolean sendCommand(int cmd, String data) {
        boolean ret = false;
        if (!checkConnected()) return false;

        switch (cmd) {
            case 1:
                if (paramChar != null) {
                    // Parses a decimal number and keeps its low 8 bits. For example, "300" is sent
                    // as 44. Non-numeric text throws NumberFormatException out of this method.
                    int value = Integer.valueOf(data);
                    byte[] bytes = new byte[1];
                    bytes[0] = (byte) value;
                    paramChar.setValue(bytes);
                    ret = gatt.writeCharacteristic(paramChar);
                }
                break;
            case 2:
                if (keyChar != null) {
                    try {
                        keyChar.setValue(data.getBytes("ISO-8859-1"));
                        ret = gatt.writeCharacteristic(keyChar);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 3:
                if (passwordChar != null) {
                    try {
                        passwordChar.setValue(data.getBytes("ISO-8859-1"));
                        ret = gatt.writeCharacteristic(passwordChar);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 4:
                if (connControlChar != null) {
                    byte[] bytes = new byte[1];
                    // Command 4 writes the single byte 85 to the connection-control
                    // characteristic, which exists only after discovery in upgrade mode.
                    bytes[0] = 85;
                    connControlChar.setValue(bytes);
                    ret = gatt.writeCharacteristic(connControlChar);
                }
                break;

            default:
                break;
        }

        if (!ret) {
            Logger.tag("BleImplV1x").debug("set param fail. " + cmd);
        }
        return ret;
    }

    /**
     * Only command 9 is handled. It writes to paramChar with a marker byte placed before the raw
     * data.
     */
    @Override
    public boolean sendCommand(int cmd, byte[] data) {
        boolean ret = false;
        if (!checkConnected()) return false;

        switch (cmd) {
            case 9:
                if (paramChar != null) {
                    byte[] wifiPwd = new byte[data.length + 1];
                    // The marker 0xFE goes first. For example, data {0x41, 0x42} becomes {0xFE,
                    // 0x41, 0x42}.
                    wifiPwd[0] = -2;
                    System.arraycopy(data, 0, wifiPwd, 1, data.length);
                    paramChar.setValue(wifiPwd);
                    ret = gatt.writeCharacteristic(paramChar);
                }
                break;

            default:
                break;
        }

        if (!ret) {
            Logger.tag("BleImplV1x").debug("set param fail. " + cmd);
        }
        return ret;
    }

    /**
     * Every status broadcast carries its code in the same status extra, and listeners tell events
     * apart by that code.
     */
    private void sendStatusBroadcast(String action, int status) {
        final Intent intent = new Intent(action);
        intent.putExtra("lope.door.EXTRA_STATUS", status);
        context.sendBroadcast(intent);
    }

    /**
     * Used only by the firmware path. It refuses new work while busy is set, so at most one
     * synchronous request is pending.
     */
    private boolean checkGatt() {
        if (this.bluetoothAdapter == null) {
            Logger.tag("BleImplV1x").error("check Gatt. bt adapter null");
            return false;
        }
        if (this.gatt == null) {
            Logger.tag("BleImplV1x").error("check Gatt.Gatt null");
            return false;
        }
        if (busy) {
            Logger.tag("BleImplV1x").error("check Gatt. Busy now.");
            return false;
        }
        return true;
    }

    /**
     * Closing and nulling the handles together ensures that no method uses a characteristic from a
     * closed connection, since each one checks for null.
     */
    private void closeGatt() {
        this.busy = false;
        if (this.gatt != null) {
            Logger.tag("BleImplV1x").debug("close BluetoothDevice");
            this.gatt.close();
            this.gatt = null;

            this.oadService = null;
            this.connControlService = null;
            this.connControlChar = null;

            this.openChar = null;
            this.paramChar = null;
            this.keyChar = null;
            this.notifyChar = null;
            this.passwordChar = null;

            this.identifyChar = null;
            this.blockChar = null;
            this.connReqChar = null;
        }
    }

    /**
     * The mask on lo stops sign extension. For example, hi 0x01 and lo 0xF0 give 0x01F0 (496),
     * whereas without the mask the result would be 240.
     */
    private static short bytesToShort(byte hi, byte lo) {
        return (short) ((hi << 8) + (lo & 0xff));
    }

    /**
     * Only state 5 counts, so connecting, discovering and opening all reject commands.
     */
    private boolean checkConnected() {
        if (this.gatt == null) {
            Logger.tag("BleImplV1x").warn("Gatt null.");
            return false;

        } else if (connectState != 5) {
            Logger.tag("BleImplV1x").warn("Not connect. current state: " + connectState);
            return false;
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////////////
    //// Firmware update ///////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    private boolean requestFirmwareInfo() {
        // Turns on identify notifications, writes the descriptor and waits for it, then writes 0
        // and then 1 to identifyChar. The reply is decoded and broadcast by characteristicChanged.
        if (this.gatt == null || identifyChar == null) {
            Logger.tag("BleImplV1x").error("Gatt or Identify characteristic null. ");
            return false;
        }

        boolean ret = false;
        // checkGatt also makes sure no other request is still pending before the descriptor write.
        ret = checkGatt() && gatt.setCharacteristicNotification(identifyChar, true);
        if (ret) {
            BluetoothGattDescriptor descriptor = identifyChar.getDescriptor(clientConfigUuid);
            if (descriptor == null) {
                ret = false;
            } else {
                ret = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (ret) {
                    // busy is set before writeDescriptor so the callback cannot clear it first. If
                    // the stack rejects the write, busy is reset so later calls are not blocked.
                    busy = true;
                    ret = gatt.writeDescriptor(descriptor);
                    if (!ret) busy = false;
                }
            }
        }

        if (ret) {
            // The two identify writes must wait until the descriptor write is confirmed, because
            // the stack handles one GATT request at a time.
            ret = waitIdle();
        }
        if (ret) {
            ret = writeCharacteristicByte(identifyChar, (byte) 0);
        }
        if (ret) {
            ret = writeCharacteristicByte(identifyChar, (byte) 1);
        }
        return ret;
    }

    /**
     * Loads the image, sends the connection-control byte and the connection parameters, sends an
     * identify header, and then streams 16-byte blocks. Each outcome is broadcast as a progress
     * status: 2 for a GATT failure, 3 for a load failure, 0 while running, and 1 when finished.
     */
    private boolean startFirmwareUpdate(String fwPath) {
        if (this.gatt == null || connReqChar == null || blockChar == null || connControlChar == null) {
            Logger.tag("BleImplV1x").error("Gatt or characteristic null.");

            final Intent intent = new Intent("lope.door.ACTION_FIRMWARE_UPDATE_PROGRESS");
            intent.putExtra("lope.door.EXTRA_STATUS", 2);
            context.sendBroadcast(intent);
            return false;
        }

        // The image is loaded before any write, so an unreadable file changes nothing on the
        // device.
        if (!loadFirmwareFile(fwPath)) {
            final Intent intent = new Intent("lope.door.ACTION_FIRMWARE_UPDATE_PROGRESS");
            intent.putExtra("lope.door.EXTRA_STATUS", 3);
            context.sendBroadcast(intent);
            return false;
        }

        boolean ret = true;
        // request connection parameters
        byte[] cc_data = new byte[1];
        cc_data[0] = -1;
        this.connControlChar.setValue(cc_data);
        // The control write is done synchronously before the parameter write, so the two arrive in
        // order.
        ret = writeCharacteristicSync(this.connControlChar);
        if (!ret) {
            Logger.tag("BleImplV1x").error("setConnectionParameters writeCharacteristic cc_service_char3 fail..");
        } else {
            byte[] conn_param = { 8, 0, 12, 0, 0, 0, 50, 0 };
            this.connReqChar.setValue(conn_param);
            ret = writeCharacteristicSync(this.connReqChar);
            if (!ret) {
                Logger.tag("BleImplV1x").error("setConnectionParameters writeCharacteristic mCharConnReq fail..");
            }
        }

        if (!ret) {
            final Intent intent = new Intent("lope.door.ACTION_FIRMWARE_UPDATE_PROGRESS");
            intent.putExtra("lope.door.EXTRA_STATUS", 2);
            context.sendBroadcast(intent);
            return false;
        }

        // The counters are reset so that a second update on the same instance starts at block 0.
        this.programState.byteOffset = 0;
        this.programState.blockIndex = 0;
        this.programState.state = 0;
        this.programState.blockCount = 0;

        //send identify
        this.programState.blockCount = (short) (firmwareInfo.length / 4);
        // The header is a little-endian version, a little-endian length and 4 image-id bytes,
        // padded with zeros to 12 bytes. The length counts 4-byte words, so there are length/4
        // blocks of 16 bytes. For example, a length of 8192 gives 2048 blocks.
        byte[] identify = new byte[12];
        identify[0] = (byte) (firmwareInfo.version & 0xFF);
        identify[1] = (byte) (firmwareInfo.version >> 8);
        identify[2] = (byte) (firmwareInfo.length & 0xFF);
        identify[3] = (byte) (firmwareInfo.length >> 8);
        System.arraycopy(firmwareInfo.imageId, 0, identify, 4, 4);
        identifyChar.setValue(identify);
        ret = writeCharacteristicSync(identifyChar);
        if (!ret) {
            Logger.tag("BleImplV1x").error("startProgramming writeCharacteristic mCharIdentify fail..");
        } else {
            // The block loop runs only once the device has accepted the identify header.
            programming = true;
        }

        if (!ret) {
            final Intent intent = new Intent("lope.door.ACTION_FIRMWARE_UPDATE_PROGRESS");
            intent.putExtra("lope.door.EXTRA_STATUS", 2);
            context.sendBroadcast(intent);
            return false;
        }

        // send block
        while (this.programming) {
            try {
                // Each round sleeps 20 ms and then sends up to 4 blocks, which limits the write
                // rate.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            for (int count = 0; count < 4; count++) {
                if (!programming) {
                    break;
                }

                // For example, block 300 puts 0x2C and 0x01 in the first two bytes.
                blockBuffer[0] = (byte) (programState.blockIndex & 0xff);
                blockBuffer[1] = (byte) (programState.blockIndex >> 8);
                // byteOffset is always blockIndex times 16. Since the length is masked to 16 bits,
                // the last offset stays below 262144, well inside the 512 KiB buffer.
                System.arraycopy(firmwareBuffer, programState.byteOffset, blockBuffer, 2, 16);
                blockChar.setValue(blockBuffer);

                ret = writeCharacteristicSync(blockChar);
                if (!ret) {
                    Logger.tag("BleImplV1x").error("programBlock writeCharacteristic mCharBlock fail..");
                    programming = false;
                    break;
                }

                programState.blockIndex++;
                programState.byteOffset += 16;

                // Progress is broadcast every 100 blocks as a percentage. With 2048 blocks, block
                // 1000 reports 48.
                if (programState.blockIndex % 100 == 0) {
                    final Intent intent = new Intent("lope.door.ACTION_FIRMWARE_UPDATE_PROGRESS");
                    intent.putExtra("lope.door.EXTRA_STATUS", 0);
                    intent.putExtra("lope.door.EXTRA_PROGRESS", programState.blockIndex * 100 / programState.blockCount);
                    context.sendBroadcast(intent);
                }

                if (programState.blockIndex >= programState.blockCount) {
                    programming = false;
                    break;
                }
            }
        }

        // Success means every block was written. A failed write stops the loop early and is
        // reported as status 2, along with the percentage reached.
        ret = programState.blockIndex >= programState.blockCount;
        final Intent intent = new Intent("lope.door.ACTION_FIRMWARE_UPDATE_PROGRESS");
        intent.putExtra("lope.door.EXTRA_STATUS", ret ? 1 : 2);
        intent.putExtra("lope.door.EXTRA_PROGRESS", programState.blockIndex * 100 / programState.blockCount);
        context.sendBroadcast(intent);

        Logger.tag("BleImplV1x").info("Programming result: " + programState.blockIndex + " | " + programState.blockCount);
        return true;
    }

    /**
     * Reads the image into the shared buffer and takes the header fields from bytes 4 to 11. It
     * fails only when the path does not exist or the read throws.
     */
    private boolean loadFirmwareFile(String fwPath) {
        boolean ret = true;
        File file = new File(fwPath);
        if (!file.exists()) {
            return false;
        }

        if (this.firmwareBuffer == null) {
            // The buffer is kept between loads, so bytes past a shorter new image may still hold
            // an earlier image.
            this.firmwareBuffer = new byte[524288];
        }

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // A single read call fills as much as it returns, up to the buffer size.
            inputStream.read(this.firmwareBuffer, 0, this.firmwareBuffer.length);

        } catch (Exception ex) {
            ex.printStackTrace();
            ret = false;

        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (ret) {
            // The version is little-endian in bytes 4 and 5, and its low bit gives the image type
            // in the same way as in the identify reply.
            this.firmwareInfo.version = bytesToShort(firmwareBuffer[5], firmwareBuffer[4]);
            // The length is little-endian in bytes 6 and 7, masked to 0 to 65535. For example,
            // bytes 00 20 give 8192.
            this.firmwareInfo.length = (firmwareBuffer[7] << 8) + (firmwareBuffer[6] & 0xFF) & 0xFFFF;
            this.firmwareInfo.imageType = (firmwareInfo.version & 0x0001) == 0x0001 ? 2 : 1;

            System.arraycopy(firmwareBuffer, 8, firmwareInfo.imageId, 0, 4);
        }

        return ret;
    }

    /**
     * Sends one byte and waits for the write callback. requestFirmwareInfo uses it for the
     * identify trigger bytes.
     */
    private boolean writeCharacteristicByte(BluetoothGattCharacteristic c, byte value) {
        byte[] buffer = new byte[1];
        buffer[0] = value;
        c.setValue(buffer);
        return writeCharacteristicSync(c);
    }

    /**
     * Marks busy before issuing the write and then blocks until the write callback clears it. This
     * keeps only one GATT request outstanding, because checkGatt refuses new work while busy is
     * set. If the write is rejected, busy is cleared again.
     */
    private boolean writeCharacteristicSync(BluetoothGattCharacteristic characteristic) {
        // The volatile field is read once, so a closeGatt on the main thread cannot null it
        // between the check and the write.
        final BluetoothGatt gatt = this.gatt;
        if (gatt == null || !checkGatt()) {
            return false;
        }

        this.busy = true;
        if (!gatt.writeCharacteristic(characteristic)) {
            Logger.tag("BleImplV1x").error("write characteristic fail...");
            this.busy = false;
            return false;
        }

        // A timeout returns false without clearing busy.
        if (!waitIdle()) {
            Logger.tag("BleImplV1x").error("waitIdle fail..");
            return false;
        }
        return true;
    }

    /**
     * Polls busy up to 99 times with 10 ms sleeps, about one second in all. It returns true as
     * soon as busy is seen clear.
     */
    private boolean waitIdle() {
        int i = 100;
        while (--i > 0) {
            if (busy) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }

        // i reaches 0 only when all the polls ran out without seeing busy clear.
        if (i > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The transfer counters. blockCount and blockIndex are shorts, which the 16-bit image length
     * keeps in range, at most 16383 blocks.
     */
    final class ProgramState {
        int state = 0;
        int byteOffset = 0;
        short blockIndex = 0;
        short blockCount = 0;
    }
}
