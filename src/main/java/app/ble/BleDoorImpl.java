/*
 * Drives one BLE door controller over GATT: connecting with retries, finding the door and
 * firmware-update services, sending framed commands, putting together notify replies and streaming
 * firmware blocks. Every result goes out as a broadcast Intent. All GATT callbacks are forwarded
 * as Messages to mainHandler, which updates connectionState and clears the busy flag. Public
 * requests are queued to workHandler on a HandlerThread, where each write blocks in waitIdle until
 * busy drops. A caller must connect and wait for the BLE_READY broadcast before openDoor or
 * sendCommand are accepted. Frames in both directions share one layout: 0x55, an opcode, a payload
 * length n, the payload, and an XOR checksum.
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
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * BLE实现类V2.
 *
 * <p>
 * 回调在主线程处理，读写操作在HandlerThread线程中进行。
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BleDoorImpl implements BleLock {
    private static final String kTag = "BleImplV2x";

    /**
     * Codes for messages that gattCallback posts to mainHandler; MSG_RECONNECT is posted by
     * handleStateChange itself to retry a failed connect 200 ms later.
     */
    private final static int MSG_STATE_CHANGE = 1000;
    private final static int MSG_DISCOVER = 1001;
    private final static int MSG_CHAR_CHANGE = 1002;
    private final static int MSG_CHAR_READ = 1003;
    private final static int MSG_CHAR_WRITE = 1004;
    private final static int MSG_DESC_READ = 1005;
    private final static int MSG_DESC_WRITE = 1006;
    private final static int MSG_RECONNECT = 1007;

    /**
     * Codes for work posted to workHandler, whose handlers block in writeAndWait and therefore run
     * on the worker thread rather than the main looper.
     */
    private final static int MSG_OAD_PROGRAM_START = 2001;
    private final static int MSG_SEND_COMMAND = 2002;
    private final static int MSG_DO_TASK = 2003;
    private final static int MSG_SEND_OPEN_KEY = 2004;

    /**
     * Every result leaves this class as a broadcast with one of these actions; EXTRA_STATUS holds
     * one of the BLE_* or FIRMWARE_UPDATE_* codes below, and EXTRA_DATA holds an int or a byte
     * array depending on the status.
     */
    private static final String ACTION_BLE_RET_STATUS = "lope.door.ACTION_BLE_RET_STATUS";
    private static final String ACTION_FIRMWARE_UPDATE_PROGRESS = "lope.door.ACTION_FIRMWARE_UPDATE_PROGRESS";
    private static final String ACTION_FIRMWARE_VERSION = "lope.door.ACTION_FIRMWARE_VERSION";
    private static final String EXTRA_STATUS = "lope.door.EXTRA_STATUS";
    private static final String EXTRA_DATA = "lope.door.EXTRA_DATA";
    private static final String EXTRA_PROGRESS = "lope.door.EXTRA_PROGRESS";
    private static final String EXTRA_FW_VERSION = "lope.door.EXTRA_FW_VERSION";
    private static final String EXTRA_FW_TYPE = "lope.door.EXTRA_FW_TYPE";
    private static final String EXTRA_FW_SIZE = "lope.door.EXTRA_FW_SIZE";

    // 广播的状态
    private static final int BLE_DISCONNECTED = 0;
    /**
     * Values for EXTRA_STATUS of ACTION_BLE_RET_STATUS; each OK/ERROR pair is picked in
     * handleCharacterChanged from the reply's echoed opcode and its result byte.
     */
    private static final int BLE_READY = 3;
    private static final int BLE_OPEN_RESULT_OK = 7;
    private static final int BLE_OPEN_RESULT_ERROR = 8;
    private static final int BLE_OPEN_FAIL = 9;
    private static final int BLE_SET_TXPOWER_OK = 20;
    private static final int BLE_SET_TXPOWER_ERROR = 21;
    private static final int BLE_GET_TXPOWER_OK = 22;
    private static final int BLE_SET_KEY_OK = 24;
    private static final int BLE_SET_KEY_ERROR = 25;
    private static final int BLE_SET_PASSWORD_OK = 26;
    private static final int BLE_SET_PASSWORD_ERROR = 27;
    private static final int BLE_SET_DEVICEID_OK = 28;
    private static final int BLE_SET_DEVICEID_ERROR = 29;
    private static final int BLE_GET_DEVICEID_OK = 30;
    private static final int BLE_SET_NAME_OK = 32;
    private static final int BLE_SET_NAME_ERROR = 33;
    private static final int BLE_SET_LONG_OK = 34;
    private static final int BLE_SET_LONGC_ERROR = 35;
    private static final int BLE_SET_DISLONG_OK = 36;
    private static final int BLE_SET_DISLONG_ERROR = 37;
    private static final int BLE_GET_OPEN_RST = 38;
    private static final int BLE_SET_BLACKNAME_OK = 39;
    private static final int BLE_SET_BLACKNAME_ERROR = 40;
    private static final int BLE_CLEAN_BLACKNAME_OK = 41;
    private static final int BLE_CLEAN_BLACKNAME_ERROR = 42;
    private static final int BLE_SET_TIME_OK = 43;
    private static final int BLE_SET_TIME_ERROR = 44;

    // 固件升级的状态
    private static final int FIRMWARE_UPDATE_PROGRESS = 0;
    /**
     * Values for EXTRA_STATUS of ACTION_FIRMWARE_UPDATE_PROGRESS, all sent from doProgramFirmware.
     */
    private static final int FIRMWARE_UPDATE_DONE = 1;
    private static final int FIRMWARE_UPDATE_ERROR = 2;
    private static final int FIRMWARE_UPDATE_INVALID_FILE = 3;

    /**
     * Image type taken from bit 0 of a firmware version word: a set bit gives B and a clear bit
     * gives A, both for the device's identify reply and for a loaded file.
     */
    private static final int BLE_LOPE_IMAGE_TYPE_A = 1;
    private static final int BLE_LOPE_IMAGE_TYPE_B = 2;

    // sendCommand 的命令
    private static final int BLE_CMD_SET_TX_POWER = 1;
    /**
     * Command ids accepted by sendCommand; handleSendCommand maps each to the opcode written in
     * the frame, e.g. BLE_CMD_SET_KEY becomes 0x85, and the device's acknowledgement is matched on
     * that same opcode.
     */
    private static final int BLE_CMD_SET_KEY = 2;
    private static final int BLE_CMD_SET_PASSWORD = 3;
    private static final int BLE_CMD_SET_DEVICEID = 7;
    private static final int BLE_CMD_SET_NAME = 9;
    private static final int BLE_CMD_SET_TIME = 11;
    private static final int BLE_CMD_SET_LONG_CONNECT = 12;
    private static final int BLE_CMD_SET_DIS_LONG_CONNECT = 13;
    private static final int BLE_CMD_SET_BLACKNAME = 14;
    private static final int BLE_CMD_CLEAN_BLACKNAME = 15;

    /** 开门服务的UUID */
    private final static UUID doorServiceUuid = UUID.fromString("00002560-0000-1000-8000-00805f9b34fb");

    /** cc_service的UUID */
    private final static UUID connControlServiceUuid = UUID.fromString("0000ccc0-0000-1000-8000-00805f9b34fb");

    /** oad升级开门服务的UUID */
    private final static UUID oadServiceUuid = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");

    /** 开门命令的UUID */
    private final static UUID commandCharUuid = UUID.fromString("00002561-0000-1000-8000-00805f9b34fb");

    /** 开门notify的UUID */
    private final static UUID notifyCharUuid = UUID.fromString("00002562-0000-1000-8000-00805f9b34fb");

    /** char3 的UUID */
    private final static UUID stateCharUuid = UUID.fromString("00002563-0000-1000-8000-00805f9b34fb");

    /** 配置的descriptor */
    private final static UUID configDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * connect moves IDLE to CONNECTING, handleStateChange moves it through GATT_CONNECTED to
     * DISCOVERING, and handleDiscovered reaches CONNECTED; no state uses the value 2.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;      // 连接通讯
    private static final int STATE_GATT_CONNECTED = 3;  // 已连接，准备发现服务
    private static final int STATE_DISCOVERING = 4;     // 发现服务
    private static final int STATE_CONNECTED = 5;       // 已连接，并且服务也发现了

    private Context context;
    /**
     * Last address passed to connect, reused by the MSG_RECONNECT retries.
     */
    private String macAddress;

    private Handler mainHandler;   // 接收反馈的操作，主线程
    private Handler workHandler;   // 处理BleLock接口的操作，辅线程
    /**
     * Owns workHandler's looper; waitIdle compares against it to refuse blocking on any other
     * thread.
     */
    private HandlerThread workerThread;

    /** BluetoothAdapter. */
    public BluetoothAdapter bluetoothAdapter = null;

    /** 连接设备的Gatt */
    private volatile BluetoothGatt gatt = null;

    /** OAD升级开门的服务 */
    private BluetoothGattService oadService = null;

    /** cc_service 的服务 */
    private BluetoothGattService connControlService = null;

    /** cc_service 的特征3 */
    private BluetoothGattCharacteristic ccServiceChar3 = null;

    /** 开门的特征 */
    private BluetoothGattCharacteristic commandChar = null;

    /** 开门notify的特征 */
    private BluetoothGattCharacteristic notifyChar = null;

    /** char3 特征 */
    private BluetoothGattCharacteristic stateChar = null;

    /** OAD identify升级开门特征 */
    private BluetoothGattCharacteristic oadIdentifyChar = null;

    /** OAD 块升级开门特征  */
    private BluetoothGattCharacteristic oadBlockChar = null;

    /** cc_service 的特征 */
    private BluetoothGattCharacteristic connControlChar1 = null;


    /**
     * Only handleDiscovered sets STATE_CONNECTED and checkConnected requires it, so commands are
     * refused until discovery has found usable characteristics.
     */
    private int connectionState = STATE_IDLE;
    /**
     * Consecutive failed connect attempts; handleStateChange retries while it is below 5 and
     * resets it to 0 on any other state change.
     */
    private int retryCount = 0;
    /**
     * When set, notify payloads are logged in hex and writeCommand logs opcode, frame length and
     * result (never the payload).
     */
    public boolean debugLog = false;


    // ****************** 固件升级标致 *******************
    /** 是否操作中  */
    private volatile boolean busy = false;

    /** 是否是OAD模式. */
    private boolean oadMode = false;

    /**
     * Kept so that MSG_RECONNECT retries call connect with the same refresh choice as the original
     * request.
     */
    private boolean refreshOnConnect = false;   // 连接时是否要刷新Gatt

    /** 写固件的进度  */
    private ProgressState progressState = new ProgressState();

    /** 固件文件信息.  */
    private FirmwareInfo firmwareInfo = new FirmwareInfo();

    /** 是否正在写固件中 */
    private boolean programming = false;

    /** Firmware data. */
    private byte[] firmwareData;

    /** Firmware data block buffer. */
    private final byte[] blockBuffer = new byte[18];

    /** 接收的数据缓存. */
    private ReceiveBuffer receiveBuffer = new ReceiveBuffer();

    /**
     * 接收缓存
     */
    private final class ReceiveBuffer {
        /**
         * Assembly area for one notify frame; the constructor allocates 100 bytes, so any frame
         * declaring more is dropped.
         */
        byte[] data;
        /** 设置的长度，0为接收数据头. */
        int expectedLength;
        /** 接收的数据长度. */
        int receivedLength;

        /** Reset.  */
        public final void reset() {
            // A zero expectedLength makes the next notify packet be read as the start of a new
            // frame.
            expectedLength = 0;
            receivedLength = 0;
        }
    }

    /**
     * Progress.
     */
    private final class ProgressState {
        int cursor = 0;
        /**
         * Byte offset into firmwareData of the next 16-byte block to send.
         */
        int offset = 0;
        /**
         * Next block number, written little-endian into the first two bytes of blockBuffer.
         */
        short blockIndex = 0;
        /**
         * Total block count, set from firmwareInfo.length / 4 by doProgramFirmware.
         */
        short blockCount = 0;
    }

    /*************************************************************************
     * 主要操作（开门，固件升级等）
     ************************************************************************/

    /**
     * 初始化一些环境.
     */
    public BleDoorImpl(Context context) {
        this.context = context;
        // Sized for the longest accepted reply frame.
        receiveBuffer.data = new byte[100];
        receiveBuffer.reset();

        // Callback results are handled one at a time on the main looper, which is also where busy
        // is cleared; a worker blocked in waitIdle is released by these handlers.
        mainHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                Logger.tag(kTag).verbose("receive msg: " + msg.what);
                switch (msg.what) {
                    case MSG_STATE_CHANGE: handleStateChange(msg.arg1, msg.arg2); break;
                    case MSG_DISCOVER: handleDiscovered(msg.arg1); break;
                    case MSG_CHAR_READ: handleCharacterRead((BluetoothGattCharacteristic) msg.obj, msg.arg1); break;
                    case MSG_CHAR_WRITE: handleCharacterWrite((BluetoothGattCharacteristic) msg.obj, msg.arg1); break;
                    case MSG_CHAR_CHANGE: handleCharacterChanged(msg.getData()); break;
                    case MSG_DESC_READ: handleDescriptorRead((BluetoothGattDescriptor) msg.obj, msg.arg1); break;
                    case MSG_DESC_WRITE: handleDescriptorWrite((BluetoothGattDescriptor) msg.obj, msg.arg1); break;
                    // Retry scheduled by handleStateChange after a failed attempt; connectionState
                    // is already IDLE then, so connect starts a fresh attempt.
                    case MSG_RECONNECT: connect(macAddress, refreshOnConnect); break;
                    default: break;
                }
            }
        };

        // 使用异步线程处理一些操作
        workerThread = new HandlerThread("Acme BLE V2");
        // getLooper returns null unless the thread has been started, so start must come first.
        workerThread.start();
        // Runs the requests that write to the device; each write can block up to about two seconds
        // in waitIdle, which is why these run off the main looper.
        workHandler = new Handler(workerThread.getLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_OAD_PROGRAM_START: doProgramFirmware((String) msg.obj); break;
                    case MSG_SEND_COMMAND: handleSendCommand((byte[]) msg.obj, msg.arg1); break;
                    // A failed key write is reported as BLE_OPEN_FAIL; a successful one is
                    // answered later by a notify frame acknowledging opcode 0x81.
                    case MSG_SEND_OPEN_KEY: if (!doSendOpenKey((String) msg.obj)) {
                        broadcastStatus(ACTION_BLE_RET_STATUS, BLE_OPEN_FAIL); } break;
                    case MSG_DO_TASK: doTask(msg.arg1);
                        break;
                    default: break;
                }
            }
        };
    }

    /**
     * Starts an asynchronous GATT connection and returns whether it was started; readiness is
     * reported later by the BLE_READY broadcast. An address failing checkBluetoothAddress is
     * refused before any field changes, and bluetoothAdapter must already be assigned by the
     * caller.
     */
    @Override
    public boolean connect(String address, boolean refresh) {
        // BluetoothAdapter.checkBluetoothAddress()验证地址的有效性
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            Logger.tag(kTag).error("connect MAC error. " + address);
            return false;
        }

        // Stored even when a connection already exists, so later retries use the newest address
        // and refresh choice.
        macAddress = address;
        refreshOnConnect = refresh;

        // Any state other than IDLE, including a connect still in progress, counts as success
        // without opening a second connection.
        if (connectionState != STATE_IDLE) {
            Logger.tag(kTag).warn("already connected. current state: " + connectionState);
            return true;
        }

        // 获取蓝牙设备
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Logger.tag(kTag).error("BluetoothDevice not found.");
            return false;
        }

        // close gatt
        if (gatt != null) {
            // A leftover gatt from an earlier attempt is closed and all its cached services and
            // characteristics cleared before a new one is created.
            Logger.tag(kTag).warn("Ble gatt not close gracefully.");
            closeGatt();
        }

        // connect to the GATT server on the device
        receiveBuffer.reset();
        // The receive buffer is reset first so bytes from a previous link cannot join the first
        // frame of this one; autoConnect is false, and failures come back through
        // onConnectionStateChange to be retried in handleStateChange.
        gatt = device.connectGatt(context, false, gattCallback);
        if (gatt == null) {
            Logger.tag(kTag).error("connecting to BluetoothDevice error");
            return false;
        }

        // Clears the stack's cached services for this gatt through refreshGatt before discovery
        // runs.
        if (refresh) {
            refreshGatt(gatt);
        }

        Logger.tag(kTag).info("connecting to Bluetooth Device. " + address);
        // Set last, so every early return leaves the state IDLE and a later connect can try again.
        connectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Marks the link IDLE at once and cancels any pending retry, so a reconnect queued by
     * handleStateChange cannot reopen a link the caller dropped.
     */
    @Override
    public void disconnect() {
        int previous = connectionState;
        connectionState = STATE_IDLE;

        mainHandler.removeMessages(MSG_RECONNECT);
        if (gatt == null) {
            Logger.tag(kTag).warn("already disconnected to Bluetooth Device");
            return;
        }

        Logger.tag(kTag).info("disconnecting to Bluetooth Device");
        gatt.disconnect();
        // While still CONNECTING the gatt is closed here as well; from a connected state the close
        // happens when the disconnected callback reaches handleStateChange.
        if (previous == STATE_CONNECTING) {
            Logger.tag(kTag).warn("pending in connecting state, need to close gatt.");
            closeGatt();
        }
    }

    /**
     * Only queues the key for the worker thread; the return value says whether it was queued, not
     * whether the door opened, which arrives as BLE_OPEN_RESULT_OK or BLE_OPEN_RESULT_ERROR.
     */
    @Override
    public boolean openDoor(String password) {
        if (!checkConnected()) return false;

        return workHandler.sendMessage(workHandler.obtainMessage(MSG_SEND_OPEN_KEY, 0, 0, password));
    }

    /**
     * ISO-8859-1 turns each char from 0 to 255 into one byte, e.g. "12ab" into 0x31 0x32 0x61
     * 0x62; a null password gives null data, which writeCommand sends as a frame with an empty
     * payload.
     */
    @Override
    public boolean sendCommand(int command, String password) {
        byte[] b = null;
        if (password != null) {
            try {
                b = password.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) { e.printStackTrace(); return false; }
        }

        return sendCommand(command, b);
    }

    /**
     * Refused unless STATE_CONNECTED; the command id travels in arg1 and handleSendCommand picks
     * the opcode on the worker thread.
     */
    @Override
    public boolean sendCommand(int command, byte[] data) {
        if (!checkConnected()) return false;
        return workHandler.sendMessage(workHandler.obtainMessage(MSG_SEND_COMMAND, command, 0, data));
    }

    /**
     * BluetoothGatt Callback.
     *
     * <p>
     * 回调转发到主线程处理.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // These callbacks run on a Bluetooth binder thread and only forward their arguments to
        // mainHandler, so all handling is serialized on the main looper.
        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.tag(kTag).warn("onConnectionStateChange, " + status + ", " + newState);
            }

            // status goes in arg1 and newState in arg2, matching the parameter order of
            // handleStateChange.
            Message msg = mainHandler.obtainMessage(MSG_STATE_CHANGE, status, newState);
            mainHandler.sendMessage(msg);
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.tag(kTag).warn("onServicesDiscovered, " + status);
            }

            Message msg = mainHandler.obtainMessage(MSG_DISCOVER, status, 0);
            mainHandler.sendMessage(msg);
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic) {
            if (characteristic == null) { Logger.tag(kTag).error("onCharacteristicChanged fail."); return; }

            final String uuid = characteristic.getUuid().toString();
            final byte[] data = characteristic.getValue();
            if (debugLog) Logger.tag(kTag).infoFormat("onCharacteristicChanged. uuid:%s, value:%s",
                    uuid, toHexString(data));

            Bundle bundle = new Bundle();
            bundle.putString("uuid", uuid);
            // The bytes are copied into the Bundle so the main thread parses this packet's value
            // even if the same characteristic object receives another notification first.
            bundle.putByteArray("data", Arrays.copyOf(data, data.length));
            Message msg = mainHandler.obtainMessage(MSG_CHAR_CHANGE);
            msg.setData(bundle);
            mainHandler.sendMessage(msg);
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt,
                                               BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.tag(kTag).warn("onCharacteristicRead. " + status);
            }

            // Read results are only logged; the main-thread handler just clears busy.
            Message msg = mainHandler.obtainMessage(MSG_CHAR_READ, status, 0, characteristic);
            mainHandler.sendMessage(msg);
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.tag(kTag).warn("onCharacteristicWrite. " + status);
            }

            // The characteristic object itself is passed so handleCharacterWrite can compare it by
            // reference with the cached fields.
            Message msg = mainHandler.obtainMessage(MSG_CHAR_WRITE, status, 0, characteristic);
            mainHandler.sendMessage(msg);
        }

        @Override
        public final void onDescriptorRead(BluetoothGatt gatt,
                                           BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.tag(kTag).warn("onDescriptorRead. " + status);
            }

            Message msg = mainHandler.obtainMessage(MSG_DESC_READ, status, 0, descriptor);
            mainHandler.sendMessage(msg);
        }

        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt,
                                            BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.tag(kTag).warn("onDescriptorWrite. " + status);
            }

            Message msg = mainHandler.obtainMessage(MSG_DESC_WRITE, status, 0, descriptor);
            mainHandler.sendMessage(msg);
        }
    };

    /**
     * 处理连接状态变化的回调函数.
     */
    private void handleStateChange(int status, int newState) {
        // A callback arriving after closeGatt finds gatt null and only forces the state to IDLE.
        if (gatt == null) {
            Logger.tag(kTag).error("mBluetoothGatt not created!");
            connectionState = STATE_IDLE;
            return;
        }

        // 连接失败(状态错误且重试次数小于5)需要重连
        if (connectionState == STATE_CONNECTING
                && retryCount < 5
                && status != BluetoothGatt.GATT_SUCCESS
                && newState != BluetoothProfile.STATE_CONNECTED) {
            // Retries only a failed attempt still in CONNECTING: with retryCount 0 to 4 up to five
            // retries are scheduled, and the sixth failure falls through with retryCount reset to
            // the disconnected branch below, which closes the gatt and broadcasts
            // BLE_DISCONNECTED.
            Logger.tag(kTag).warn("connect abnormal. status: " + status + ", state: " + newState + ", retry: " + retryCount);

            // 连接失败则先等200ms再发起重连接操作，且更新重试次数+1
            retryCount++;
            // Set to IDLE so the delayed connect passes its already-connected check and closes
            // this gatt before opening a new one.
            connectionState = STATE_IDLE;
            // Only the fourth retry also clears the cached services of the failing gatt.
            if (retryCount == 4) {
                refreshGatt(gatt);   // 反射刷新缓存
            }
            // Removing any queued retry first keeps at most one pending.
            mainHandler.removeMessages(MSG_RECONNECT);
            mainHandler.sendEmptyMessageDelayed(MSG_RECONNECT, 200);
            return;
        }

        // 重置连接重试次数
        retryCount = 0;

        // A repeated connected callback while discovery runs is ignored so discoverServices is not
        // started twice.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (connectionState == STATE_DISCOVERING) {
                Logger.tag(kTag).warn("already discovering.");
                return;
            }

            connectionState = STATE_GATT_CONNECTED;
            // If discovery cannot be started the link is dropped rather than left connected
            // without services.
            boolean successful = gatt.discoverServices();
            if (successful) {
                connectionState = STATE_DISCOVERING;
            } else {
                disconnect();
                Logger.tag(kTag).error("start discoverServices error!");
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The state is IDLE before disconnect runs, so disconnect does not close the gatt
            // itself; closeGatt right after releases it and clears every cached characteristic.
            connectionState = STATE_IDLE;
            disconnect();
            closeGatt();
            Logger.tag(kTag).warn("Disconnected from GATT server.");
            broadcastStatus(ACTION_BLE_RET_STATUS, BLE_DISCONNECTED);
        } else {
            Logger.tag(kTag).errorFormat("unexpected state: %d.", newState);
        }
    }

    /**
     * 服务发现的回调函数. onServicesDiscovered
     *
     * <p>
     * 寻找到所需的特征值.
     */
    private void handleDiscovered(int status) {
        // found stays false on every path where the device cannot be used; it turns true only when
        // the door characteristics or the OAD service were located.
        boolean found = false;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Logger.tag(kTag).info("Discover server success.");
            List<BluetoothGattService> gattServices = gatt.getServices();
            if (gattServices == null) {
                Logger.tag(kTag).error("No Gatt Service detected.");
            } else {
                for (BluetoothGattService gattService : gattServices) {
                    final UUID uuid = gattService.getUuid();
                    Logger.tag(kTag).info("found service: " + uuid);

                    // Door service characteristics are matched by UUID string and cached; the
                    // notify characteristic has notifications enabled through
                    // setCharacteristicNotification, and its packets feed handleCharacterChanged.
                    if (uuid.equals(doorServiceUuid)) {
                        // 处理开门服务特征
                        List<BluetoothGattCharacteristic> chars =
                                gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic character : chars) {
                            final String charUuid = character.getUuid().toString();
                            if (charUuid.equals(commandCharUuid.toString())) {
                                Logger.tag(kTag).info("found characteristic char1");
                                commandChar = character;
                            } else if (charUuid.equals(notifyCharUuid.toString())) {
                                notifyChar = character;
                                boolean ret = gatt.setCharacteristicNotification(notifyChar, true);
                                Logger.tag(kTag).info("found characteristic char2 and setNotification:" + ret);
                            } else if (charUuid.equals(stateCharUuid.toString())) {
                                Logger.tag(kTag).info("found characteristic char3");
                                stateChar = character;
                            }
                        }
                    }

                    // The OAD and connection-control services are picked up only when oadMode is
                    // set, and their characteristics are taken by position in the service's list,
                    // not by UUID.
                    if (oadMode) {
                        // 固件升级状态下，处理 oad 服务
                        if (uuid.equals(oadServiceUuid)) {
                            Logger.tag(kTag).info("found oad service on devices");
                            oadService = gattService;

                            List<BluetoothGattCharacteristic> chars =
                                    oadService.getCharacteristics();
                            if (chars == null || chars.size() < 2) {
                                Logger.tag(kTag).error("not found identify. block characteristics");
                            } else {
                                // Identify is the first characteristic and block the second; block
                                // writes are set to WRITE_TYPE_NO_RESPONSE.
                                oadIdentifyChar = chars.get(0);
                                oadBlockChar = chars.get(1);
                                oadBlockChar.setWriteType(BluetoothGattCharacteristic.
                                        WRITE_TYPE_NO_RESPONSE);
                            }
                        } else if (uuid.equals(connControlServiceUuid)) {
                            Logger.tag(kTag).info("found conn-control on devices");
                            connControlService = gattService;
                            List<BluetoothGattCharacteristic> chars =
                                    connControlService.getCharacteristics();
                            if (chars == null || chars.size() < 3) {
                                Logger.tag(kTag).error("not found conn. cc_service characteristics");
                            } else {
                                // Positions 1 and 2 of the service's list are cached; position 0
                                // is not used.
                                connControlChar1 = chars.get(1);
                                ccServiceChar3 = chars.get(2);
                            }
                        }
                    }
                }

                // 是否已找到
                if ((commandChar == null || notifyChar == null || stateChar == null)
                        && oadService == null) {
                } else {
                    // The device is usable when all three door characteristics are cached or when
                    // an OAD service was found; a device with only some door characteristics and
                    // no OAD service is rejected.
                    found = true;
                }
            }
        } else {
            Logger.tag(kTag).error("onServicesDiscovered " + "error: " + status);
            // A failed discovery drops the link; the disconnected callback then closes the gatt
            // and broadcasts BLE_DISCONNECTED.
            disconnect();
            return;
        }

        if (!found) {
            Logger.tag(kTag).error("getGattServices error");
            // Clears the cached services before dropping the link so the next connection discovers
            // them anew.
            refreshGatt(gatt);
            disconnect();
            return;
        }

        // Only here does the state reach CONNECTED, which openDoor, sendCommand and the worker
        // handlers check before writing.
        connectionState = STATE_CONNECTED;
        broadcastStatus(ACTION_BLE_RET_STATUS, BLE_READY);
    }

    /**
     * 接收数据的回调函数. onCharacteristicChanged.
     *
     * <p>
     * 接收固件版本，终端发过来的数据进行解析处理
     */
    private void handleCharacterChanged(Bundle bundle) {
        final String uuid = bundle.getString("uuid");
        byte[] value = bundle.getByteArray("data");
        Intent intent;

        // Any notification clears busy, so a worker waiting in waitIdle also resumes when a reply
        // arrives.
        busy = false;

        // Replies may span several packets: the start packet's third byte gives the payload length
        // n and the whole frame is n + 4 bytes, except that n = 0 means a 5-byte frame. For
        // example n = 6 expects 10 bytes, which one 20-byte packet completes, while n = 60 expects
        // 64 bytes taken from packets of 20, 20, 20 and 4.
        if (notifyCharUuid.toString().equalsIgnoreCase(uuid)) {    // char2
            // 组包
            if (receiveBuffer.expectedLength == 0) {
                // Setup
                int expected = value.length < 3 ? -1 : (value[2] == 0 ? 0x5 : value[2] + 4);
                // A length byte of 0x80 or more is negative as a Java byte and yields fewer than 5
                // bytes, so that start packet is dropped, as is a packet shorter than 3 bytes or a
                // frame longer than the 100-byte buffer (n = 127 would need 131).
                if (expected < 5 || expected > receiveBuffer.data.length) {
                    Logger.tag(kTag).warn("char2 invalid length");
                    receiveBuffer.reset();
                    return;
                }
                receiveBuffer.expectedLength = expected;
                receiveBuffer.receivedLength = 0;
            }

            // Only the bytes still missing are copied and extra bytes at the end of the last
            // packet are ignored; with 64 expected and 60 received, a 20-byte packet contributes
            // just 4 bytes.
            int length = receiveBuffer.expectedLength - receiveBuffer.receivedLength;
            if (length > value.length) length = value.length;
            System.arraycopy(value, 0, receiveBuffer.data, receiveBuffer.receivedLength,
                    length);
            receiveBuffer.receivedLength += length;
            boolean complete = receiveBuffer.receivedLength >= receiveBuffer.expectedLength;

            if (complete) {
                // The frame is copied out and the buffer reset before parsing, so the next packet
                // starts a new frame even when this one is rejected.
                byte[] buf = new byte[receiveBuffer.expectedLength];
                System.arraycopy(receiveBuffer.data, 0, buf, 0, receiveBuffer.expectedLength);
                receiveBuffer.reset();
                if (buf.length < 5) {
                    Logger.tag(kTag).warn("char2 value too short");
                } else {
                    // 判断数据是否正确
                    byte checkSum = buf[1];
                    // The checksum is the XOR of every byte from the opcode up to the one before
                    // the last, compared with the last byte; for 55 a0 02 81 00 23 it is a0 ^ 02 ^
                    // 81 ^ 00 = 0x23, which matches and decodes as BLE_OPEN_RESULT_OK.
                    for (int i = 2; i < buf.length - 1; i++) {
                        checkSum = (byte) (checkSum ^ buf[i]);
                    }

                    if (buf[0] == 0x55 && checkSum == buf[buf.length - 1]) {
                        int status = 0;
                        // Opcode 0xa0 is an acknowledgement: byte 3 repeats the opcode of the
                        // command being answered and byte 4 is its result, 0 meaning success. A
                        // byte 3 not listed here leaves status at its initial 0.
                        if (buf[1] == (byte) 0xa0) {
                            switch (buf[3]) {
                                case (byte) 0x81:
                                    if (buf[4] == 0x0) {
                                        status = BLE_OPEN_RESULT_OK;
                                        Logger.tag(kTag).info("open door ok in notify");
                                    } else {
                                        status = BLE_OPEN_RESULT_ERROR;
                                        Logger.tag(kTag).info("open door password error in notify");
                                    }
                                    break;
                                case (byte) 0x82:
                                    if (buf[4] == 0x0) {
                                        status = BLE_SET_LONG_OK;
                                        Logger.tag(kTag).info("set long connect ok in notify");
                                    } else {
                                        status = BLE_SET_LONGC_ERROR;
                                        Logger.tag(kTag).info("set long connect error in notify");
                                    }
                                    break;
                                case (byte) 0x83:
                                    if (buf[4] == 0x0) {
                                        status = BLE_SET_TXPOWER_OK;
                                        Logger.tag(kTag).info("set tx_power ok in notify");
                                    } else {
                                        status = BLE_SET_TXPOWER_ERROR;
                                        Logger.tag(kTag).info("set tx_power error in notify");
                                    }
                                    break;
                                case (byte) 0x84:
                                    // This reply has no failure branch; byte 4 is the power value
                                    // itself, converted after the switch.
                                    status = BLE_GET_TXPOWER_OK;
                                    Logger.tag(kTag).info("get tx_power ok" + ",tx_power:" + buf[4]);
                                    break;
                                case (byte) 0x85:
                                    // 设置开门密码
                                    if (buf[4] == 0x0) {
                                        status = BLE_SET_KEY_OK;
                                        Logger.tag(kTag).info("set key ok in notify");
                                    } else {
                                        status = BLE_SET_KEY_ERROR;
                                        Logger.tag(kTag).info("set key error in notify");
                                    }
                                    break;
                                case (byte) 0x86:
                                    // 设置管理密码
                                    if (buf[4] == 0x0) {
                                        status = BLE_SET_PASSWORD_OK;
                                        Logger.tag(kTag).info("set password ok in notify");
                                    } else {
                                        status = BLE_SET_PASSWORD_ERROR;
                                        Logger.tag(kTag).info("set password error in notify");
                                    }
                                    break;
                                case (byte) 0x89:
                                    // 设置设备ID
                                    if (buf[4] == 0x0) {
                                        status = BLE_SET_DEVICEID_OK;
                                        Logger.tag(kTag).info("set device ok in notify");
                                    } else {
                                        status = BLE_SET_DEVICEID_ERROR;
                                        Logger.tag(kTag).info("set device error in notify");
                                    }
                                    break;
                                case (byte) 0x8c:
                                    if (buf[4] == 0x0) {
                                        status = BLE_SET_NAME_OK;
                                        Logger.tag(kTag).info("set name ok in notify");
                                    } else {
                                        status = BLE_SET_NAME_ERROR;
                                        Logger.tag(kTag).info("set name error in notify");
                                    }
                                    break;
                                case (byte) 0x8d:
                                    if (buf[4] == 0x0) {
                                        status = BLE_SET_TIME_OK;
                                        Logger.tag(kTag).info("set time ok in notify");
                                    } else {
                                        status = BLE_SET_TIME_ERROR;
                                        Logger.tag(kTag).info("set time error in notify");
                                    }
                                    break;
                                case (byte) 0x8e:
                                    if (buf[4] == 0x0) {
                                        status = BLE_SET_DISLONG_OK;
                                        Logger.tag(kTag).info("set dis_long connect ok in notify");
                                    } else {
                                        status = BLE_SET_DISLONG_ERROR;
                                        Logger.tag(kTag).info("set dis_long connect error in notify");
                                    }
                                    break;
                                case (byte) 0x8f:
                                    if (buf[4] == 0x0) {
                                        status = BLE_SET_BLACKNAME_OK;
                                        Logger.tag(kTag).info("set black name ok in notify");
                                    } else {
                                        status = BLE_SET_BLACKNAME_ERROR;
                                        Logger.tag(kTag).info("set black name ok error in notify");
                                    }
                                    break;
                                case (byte) 0x90:
                                    if (buf[4] == 0x0) {
                                        status = BLE_CLEAN_BLACKNAME_OK;
                                        Logger.tag(kTag).info("clean black name ok in notify");
                                    } else {
                                        status = BLE_CLEAN_BLACKNAME_ERROR;
                                        Logger.tag(kTag).info("clean black name ok error in notify");
                                    }
                                    break;
                            }
                        } else if (buf[1] == (byte) 0xa2) {
                            // Opcode 0xa2 carries a device id and 0xa3 a block of open records;
                            // neither uses byte 4 as a result code.
                            status = BLE_GET_DEVICEID_OK;
                            Logger.tag(kTag).info("get device id in notify");
                        } else if (buf[1] == (byte) 0xa3) {
                            status = BLE_GET_OPEN_RST;
                            Logger.tag(kTag).info("get open rst in notify");
                        }
                        if (status == BLE_GET_TXPOWER_OK) {
                            // The power byte is read as an ASCII character and parsed as a decimal
                            // number, e.g. 0x37 becomes "7" and then 7.
                            String txPower = String.valueOf((char) buf[4]);
                            broadcastStatusWithData(ACTION_BLE_RET_STATUS, status,
                                    Integer.valueOf(txPower));
                        } else if (status == BLE_GET_DEVICEID_OK) {
                            // The id needs bytes 3 to 6 plus the checksum, so at least 8 bytes.
                            if (buf.length < 8) {
                                Logger.tag(kTag).warn("device id value too short");
                                return;
                            }
                            // Big-endian from bytes 3 to 6, each masked to undo sign extension: 00
                            // 01 02 ff gives 0x000102ff = 66303.
                            int data = ((buf[3] << 24) & 0xff000000) | ((buf[4] << 16) & 0x00ff0000)
                                    | ((buf[5] << 8) & 0x0000ff00) | (buf[6] & 0x000000ff);
                            broadcastStatusWithData(ACTION_BLE_RET_STATUS, status, data);
                        } else {
                            if (status != BLE_GET_OPEN_RST) {
                                broadcastStatus(ACTION_BLE_RET_STATUS, status);
                            } else {
                                // Strips 0x55, opcode, length and the trailing checksum, leaving
                                // only the payload; a 64-byte frame yields 60 bytes.
                                buf = Arrays.copyOfRange(buf, 3, buf.length - 1);
                                // 5个刷卡记录，每个12字节
                                if (buf.length == 60) {
                                    // crc校验
                                    for (int i = 0; i < 5; i++) {
                                        // Each 12-byte record ends with the XOR of its first 11
                                        // bytes; a mismatch writes 0x3 into record byte 8, and
                                        // byte 11 is zeroed in every record before the broadcast.
                                        byte crcsum = buf[12 * i];
                                        for (int j = 1; j < 11; j++) {
                                            crcsum ^= buf[12 * i + j];
                                        }
                                        if (crcsum != buf[12 * i + 11]) {
                                            Logger.tag(kTag).error("one open rst crc error!");
                                            buf[12 * i + 8] = 0x3;
                                        }
                                        buf[12 * i + 11] = 0;
                                    }

                                    // Unlike the other statuses, EXTRA_DATA here is the 60-byte
                                    // array; payloads of any other length are dropped without a
                                    // broadcast.
                                    intent = new Intent(ACTION_BLE_RET_STATUS);
                                    intent.putExtra(EXTRA_STATUS, status);
                                    intent.putExtra(EXTRA_DATA, buf);
                                    context.sendBroadcast(intent);
                                } else {
                                    //长度不一致则默认丢弃，不发送数据
                                }
                            }
                        }
                    } else {
                        Logger.tag(kTag).warn("char2 value form error");
                    }
                }
            }
        } else if (oadIdentifyChar.getUuid().toString().equalsIgnoreCase(uuid)) {   // 固件升级
            // Identify notifications carry a little-endian 16-bit version at bytes 0-1 and size at
            // bytes 2-3.
            if (value.length < 4) {
                Logger.tag(kTag).warn("identify value too short");
                return;
            }
            // bytesToShort and bytesToInt take the high byte first, so the bytes are passed in
            // swapped order to decode little-endian.
            int version = bytesToShort(value[1], value[0]);
            int size = bytesToInt(value[3], value[2]);
            // Bit 0 of the version selects the image type and the rest is the version number; size
            // counts 4-byte words. For 03 00 00 10, version 3 gives firmwareVersion 1 and type B,
            // and size 0x1000 words gives 16384 bytes.
            int firmwareVersion = version >> 1;
            int firmwareType = version & 1;
            firmwareType = firmwareType == 0x1 ? BLE_LOPE_IMAGE_TYPE_B : BLE_LOPE_IMAGE_TYPE_A;
            size = size * 4;

            intent = new Intent(ACTION_FIRMWARE_VERSION);
            intent.putExtra(EXTRA_FW_VERSION, firmwareVersion);
            intent.putExtra(EXTRA_FW_TYPE, firmwareType);
            intent.putExtra(EXTRA_FW_SIZE, size);
            context.sendBroadcast(intent);
        }
    }

    /**
     * 特征读取的回调函数.
     */
    private void handleCharacterRead(BluetoothGattCharacteristic characteristic, int status) {
        // The read value is not used; clearing busy releases any worker waiting on the read.
        Logger.tag(kTag).info("onCharacteristicRead " + status);
        busy = false;

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Logger.tag(kTag).warn("onCharacteristicRead error. status: " + status);
        }
    }

    /**
     * 特征写入的回调函数.
     */
    private void handleCharacterWrite(BluetoothGattCharacteristic characteristic, int status) {
        // busy is cleared even when the write failed, so waitIdle still returns true and the
        // failure shows only in this log.
        busy = false;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Logger.tag(kTag).warn("onCharacteristicWrite error. status: " + status);
            return;
        }

        // Compared by reference with the cached fields; only the log message depends on the match.
        if (characteristic == commandChar) {
            Logger.tag(kTag).info("onCharacteristicWrite char1 success");
        } else if (characteristic == ccServiceChar3) {
            Logger.tag(kTag).info("onCharacteristicWrite cc_service_char3 success");
        }
    }

    /**
     * Handle read descriptor.
     *
     * <p>
     * {@link BluetoothGattCallback#onDescriptorRead(android.bluetooth.BluetoothGatt,
     * android.bluetooth.BluetoothGattDescriptor, int)}.
     */
    private void handleDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
        // The descriptor value is not used; only busy is cleared.
        busy = false;
    }

    /**
     * Handle descriptor write.
     *
     * <p>
     * {@link BluetoothGattCallback#onDescriptorWrite(android.bluetooth.BluetoothGatt,
     * android.bluetooth.BluetoothGattDescriptor, int)}.
     */
    private void handleDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        // The descriptor write started by enableIdentifyNotification finishes here, which lets the
        // waitIdle in doGetVersion return.
        busy = false;
    }

    /**
     * 使用反射，清除蓝牙内部缓存.
     */
    private static boolean refreshGatt(BluetoothGatt gatt) {
        // Looks up a public no-argument method named refresh on the gatt's runtime class by
        // reflection; any lookup or invocation failure, including a null gatt, is logged and
        // yields false.
        Logger.tag(kTag).warn("refresh gatt services.");
        boolean success = false;
        try {
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                success = (Boolean) localMethod.invoke(gatt);
            }
        } catch (Exception e) {
            Logger.tag(kTag).error("An exception occurred while refreshing device");
        }
        return success;
    }

    /**
     * 广播.
     */
    private void broadcastStatus(String action, final int status) {
        // Status-only form; EXTRA_DATA is absent, so receivers read it only for statuses sent
        // through broadcastStatusWithData or the open-record path.
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_STATUS, status);
        context.sendBroadcast(intent);
    }

    /**
     * 广播.
     */
    private void broadcastStatusWithData(String action, int status, int data) {
        // Used for the TX power and device id replies, where EXTRA_DATA is an int.
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_DATA, data);
        context.sendBroadcast(intent);
    }

    /**
     * 检查Gatt是否可用.
     *
     * @return 是否可用
     */
    private boolean checkGatt() {
        // Gate for every write: it refuses while busy, so only one GATT operation is outstanding
        // and a second write fails until the first one's callback has cleared busy.
        if (bluetoothAdapter == null) {
            Logger.tag(kTag).error("check Gatt. bt adapter null");
            return false;
        }
        if (gatt == null) {
            Logger.tag(kTag).error("check Gatt.Gatt null");
            return false;
        }
        if (busy) {
            Logger.tag(kTag).error("check Gatt. Busy now.");
            return false;
        }

        return true;
    }

    /**
     * 关闭Gatt解引用.
     */
    private void closeGatt() {
        // busy is cleared first so a worker in waitIdle stops waiting when the link is torn down;
        // all cached services and characteristics go with the gatt, so the next connection must
        // rediscover them.
        busy = false;
        if (gatt != null) {
            Logger.tag(kTag).info("close BluetoothDevice");
            gatt.close();
            gatt = null;
            oadService = null;
            connControlService = null;
            ccServiceChar3 = null;
            commandChar = null;
            notifyChar = null;
            stateChar = null;
            oadIdentifyChar = null;
            oadBlockChar = null;
            connControlChar1 = null;
        }
    }

    /**
     * Write data to command characteristic.
     *
     * @param value  命令
     * @param data  数据
     *
     * @return true if the write operation was initiated successfully
     */
    private boolean writeCommand(byte value, byte[] data) {
        // Reads the field once into a local so a closeGatt on the main thread cannot null it
        // between the check and the writes.
        final BluetoothGattCharacteristic commandChar = this.commandChar;
        if (commandChar == null) {
            return false;
        }

        boolean result = false;
        byte[] buf = null;
        int cursor = 0;
        // An empty payload produces a fixed 20-byte frame: 0x55, the opcode, length 0, a zero
        // byte, and a checksum equal to the opcode because the XOR only adds zeros; opcode 0x84
        // gives 55 84 00 00 84 followed by 15 zeros.
        if (data == null || data.length <= 0) {
            buf = new byte[20];
            Arrays.fill(buf, (byte) 0);

            // Data header
            buf[0] = (byte) 0x55;
            buf[1] = value;
            buf[2] = (byte) 0;
            buf[3] = (byte) 0x0;

            // CRC
            byte checkSum = buf[1];
            for (int i = 2; i < 5; i++) {
                checkSum = (byte) (checkSum ^ buf[i]);
            }
            buf[4] = checkSum;

            commandChar.setValue(buf);
            result = writeAndWait(commandChar);
        } else {
            // Frame length is payload + 4; a 6-byte payload gives 10 bytes with the payload at
            // indexes 3 to 8 and the checksum at index 9.
            int length = data.length + 4;
            buf = new byte[length];
            Arrays.fill(buf, (byte) 0);
            buf[0] = (byte) 0x55;
            buf[1] = value;
            buf[2] = (byte) data.length;

            System.arraycopy(data, 0, buf, 3, data.length);

            byte checkSum = buf[1];
            // XOR runs from the opcode through index n + 3, where the checksum slot is still 0, so
            // it equals the XOR of the opcode, length and payload bytes.
            for (int i = 2; i < buf[2] + 4; i++) {
                checkSum = (byte) (checkSum ^ buf[i]);
            }
            buf[buf[2] + 3] = checkSum;

            // 分包发送，每包20字节，缓冲区在各包之间复用
            int size;
            cursor = 0;
            int remaining = length - cursor;
            // Every write sends the whole 20-byte tmpbuf: a 25-byte frame goes out as bytes 0-19,
            // then a packet that starts with bytes 20-24 and still holds the first packet's bytes
            // in its last 15 places.
            byte[] tmpbuf = new byte[20];
            Arrays.fill(tmpbuf, (byte) 0);
            do {
                if (remaining > 20)
                    size = 20;
                else
                    size = remaining;
                System.arraycopy(buf, cursor, tmpbuf, 0, size);
                commandChar.setValue(tmpbuf);
                // Sending stops at the first failed write, and result then reports that failure to
                // the caller.
                result = writeAndWait(commandChar);
                cursor += size;
                remaining = length - cursor;
            } while (remaining > 0 && result);
        }

        // 数据中可能含有密码，只记录命令和长度
        if (debugLog) Logger.tag(kTag).info("send command:" + Integer.toHexString(value & 0xff)
                + " len:" + buf.length + " ret:" + result);
        return result;
    }

    /**
     * Unsigned 16-bit value with the high byte first: (0x12, 0x34) gives 4660 and (0xff, 0xff)
     * gives 65535.
     */
    private static int bytesToInt(byte high, byte low) {
        return ((high << 8) + (low & 0xFF)) & 0xFFFF;
    }

    /**
     * Same layout but kept signed: (0xff, 0xfe) gives -2.
     */
    private static short bytesToShort(byte high, byte low) {
        return (short) ((high << 8) + (low & 0xFF));
    }

    /**
     * 检查是否已连接.
     *
     * @return 是否已连接
     */
    private boolean checkConnected() {
        // Called from both threads; a gatt that exists but has not finished discovery is still
        // refused by the state check.
        if (gatt == null) {
            Logger.tag(kTag).warn("Gatt null.");
            return false;
        }
        if (connectionState != STATE_CONNECTED) {
            Logger.tag(kTag).warn("Not connect. current state: " + connectionState);
            return false;
        }
        return true;
    }

    /**
     * 发送开门 key.
     */
    private boolean doSendOpenKey(String openKey) {
        // 判断是否连接
        if (!checkConnected()) return false;

        byte[] keyBytes = null;

        // key校验
        if (TextUtils.isEmpty(openKey)) {
            // An empty or null key is refused, and the worker then broadcasts BLE_OPEN_FAIL for
            // it.
            Logger.tag(kTag).error("Invalid key. " + openKey);
            return false;
        }

        if (commandChar == null) {
            Logger.tag(kTag).error("open failed. Characteristic null!");
            return false;
        }
        try {
            keyBytes = openKey.getBytes("ISO-8859-1");
            // Opcode 0x81 carries the key bytes as payload; the device's acknowledgement of it is
            // decoded as BLE_OPEN_RESULT_OK or BLE_OPEN_RESULT_ERROR.
            boolean ret = writeCommand((byte)0x81, keyBytes);
            if (!ret) {
                Logger.tag(kTag).warn("Open door command ret = false");
                return false;
            }

            return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 发送数据.
     *
     * @param data  数据
     * @param command  命令
     */
    private void handleSendCommand(byte[] data, int command) {
        // Runs on the worker thread; the write result is dropped, so callers learn the outcome
        // only from the matching acknowledgement broadcast. Command ids not listed are ignored.
        if(!checkConnected()) return;

        switch(command){
            case BLE_CMD_SET_PASSWORD:
                writeCommand(((byte)0x86), data);
                break;
            case BLE_CMD_SET_KEY:
                writeCommand((byte)0x85, data);
                break;
            case BLE_CMD_SET_LONG_CONNECT:
                writeCommand((byte)0x82, data);
                break;
            case BLE_CMD_SET_DIS_LONG_CONNECT:
                writeCommand((byte)0x8e, data);
                break;
            case BLE_CMD_SET_NAME:
                writeCommand((byte)0x8c, data);
                break;
            case BLE_CMD_SET_TX_POWER:
                writeCommand((byte)0x83, data);
                break;
            case BLE_CMD_SET_DEVICEID:
                writeCommand((byte)0x89, data);
                break;
            case BLE_CMD_SET_TIME:
                writeCommand((byte) 0x8d, data);
                break;
            case BLE_CMD_SET_BLACKNAME:
                writeCommand((byte) 0x8f, data);
                break;
            case BLE_CMD_CLEAN_BLACKNAME:
                writeCommand((byte) 0x90, data);
                break;
            case 4:
                writeCommand((byte) 0x87, data);
                break;
            case 6:
                writeCommand((byte) 0x88, data);
                break;
            case 10:
                writeCommand((byte) 0x8b, data);
                break;
        }
    }

    /**
     * 执行不带数据的任务.
     *
     * @param task  任务
     * @return 是否成功
     */
    private boolean doTask(int task) {
        // Requests without payload: task 1 sends 0x84, whose reply is broadcast as
        // BLE_GET_TXPOWER_OK; task 5 asks for the firmware version over OAD identify; task 8 sends
        // 0x8a; any other number returns false.
        if (!checkConnected()) return false;

        switch (task) {
            case 1: {
                boolean ret = writeCommand((byte) 0x84, null);
                if (!ret) {
                    Logger.tag(kTag).error("send command:" + Integer.toHexString((byte) 0x84)
                            + " ret = " + ret);
                    return false;
                }
                break;
            }
            case 5:
                doGetVersion();
                break;
            case 8: {
                boolean ret = writeCommand((byte) 0x8a, null);
                if (!ret) {
                    Logger.tag(kTag).error("send command:" + Integer.toHexString((byte) 0x8a)
                            + " ret = " + ret);
                    return false;
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /*************************************************************************
     * 固件升级
     *
     * 写入新的block下标到char中，跟着写入新的block数据。
     ************************************************************************/

    /**
     * 打开 identify 特征的通知.
     */
    private boolean enableIdentifyNotification(BluetoothGattCharacteristic ch) {
        // Enables notifications locally and then writes the client configuration descriptor; busy
        // is raised before writeDescriptor so the descriptor-write callback is what releases the
        // caller's waitIdle.
        final BluetoothGatt gatt = this.gatt;
        if (gatt == null || !checkGatt()) return false;
        if (!gatt.setCharacteristicNotification(ch, true)) return false;

        final BluetoothGattDescriptor desc =
                ch.getDescriptor(configDescriptorUuid);
        if (desc == null) return false;

        boolean success = desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // busy is lowered at once when the descriptor write does not start, so later writes are
        // not refused by checkGatt.
        if (success) {
            busy = true;
            success = gatt.writeDescriptor(desc);
            if (!success) busy = false;
        }
        return success;
    }

    /**
     * 请求固件版本.
     */
    private void doGetVersion() {
        // The identify notification is enabled and confirmed first, because the version comes back
        // as an identify notification decoded in handleCharacterChanged.
        if (gatt == null || oadIdentifyChar == null) {
            Logger.tag(kTag).error("Gatt or Identify characteristic null. ");
            return;
        }

        boolean ret = enableIdentifyNotification(oadIdentifyChar);
        if (ret) ret = waitIdle();
        if (ret) ret = writeByte(oadIdentifyChar, (byte)0);
        // Each single-byte write goes through writeAndWait, so the write of 1 starts only after
        // the write of 0 has completed.
        if (ret) writeByte(oadIdentifyChar, (byte)0x1);
    }

    /**
     * 开始烧写固件.
     */
    private boolean doProgramFirmware(String path) {
        // 判断是否连接
        if (gatt == null || oadBlockChar == null) {
            // Runs entirely on the worker thread and blocks it for the whole transfer; missing OAD
            // characteristics end it at once with FIRMWARE_UPDATE_ERROR.
            Logger.tag(kTag).error("Gatt or characteristic null.");

            Intent intent = new Intent(ACTION_FIRMWARE_UPDATE_PROGRESS);
            intent.putExtra(EXTRA_STATUS, FIRMWARE_UPDATE_ERROR);
            context.sendBroadcast(intent);
            return false;
        }

        // 加载文件
        if (!loadFirmware(path)) {
            // A missing or unreadable file is reported as FIRMWARE_UPDATE_INVALID_FILE.
            Intent intent = new Intent(ACTION_FIRMWARE_UPDATE_PROGRESS);
            intent.putExtra(EXTRA_STATUS, FIRMWARE_UPDATE_INVALID_FILE);
            context.sendBroadcast(intent);
            return false;
        }

        // 烧写
        progressState.offset = 0;
        progressState.blockIndex = 0;
        progressState.cursor = 0;
        progressState.blockCount = 0;
        // The header length counts 4-byte words and each block carries 16 bytes, so blocks =
        // length / 4; length 0x1000 gives 1024 blocks, 16384 bytes in all.
        progressState.blockCount = (short)(firmwareInfo.length / 4);

        // 首先写入identify
        {
            // Identify header: version and length little-endian in bytes 0-3, the 4-byte image id
            // in bytes 4-7, zeros in 8-11.
            byte[] buf = new byte[12];
            buf[0] = (byte)(firmwareInfo.version & 0xff);
            buf[1] = (byte)(firmwareInfo.version >> 8);
            buf[2] = (byte)(firmwareInfo.length & 0xff);
            buf[3] = (byte)(firmwareInfo.length >> 8);
            System.arraycopy(firmwareInfo.imageId, 0, buf, 4, 4);

            // write.
            oadIdentifyChar.setValue(buf);
            boolean ret = writeAndWait(oadIdentifyChar);
            if (!ret) {
                Logger.tag(kTag).error("startProgramming writeCharacteristic mCharIdentify fail..");
            } else {
                // programming stays true until a block write fails or the last block has been
                // sent.
                programming = true;
            }
            if (!ret) {
                Intent intent = new Intent(ACTION_FIRMWARE_UPDATE_PROGRESS);
                intent.putExtra(EXTRA_STATUS, FIRMWARE_UPDATE_ERROR);
                context.sendBroadcast(intent);
                return false;
            }
        }

        // 写入块内容
        while (programming) {
            try {
                // Each pass sleeps 10 ms and then sends up to four blocks, so blocks go out in
                // bursts of four.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            for (int i = 0; i < 4 & programming; i++) {
                boolean ret;
                if (!programming) {
                    ret = false;
                } else {
                    {
                        // Block packet: 16-bit block index little-endian in bytes 0-1, then the
                        // next 16 firmware bytes; the 18-byte blockBuffer is reused for every
                        // block.
                        blockBuffer[0] = (byte)(progressState.blockIndex & 0xff);
                        blockBuffer[1] = (byte)(progressState.blockIndex >> 8);
                        System.arraycopy(firmwareData, progressState.offset, blockBuffer,
                                2, 16);

                        // 写入块内容
                        oadBlockChar.setValue(blockBuffer);
                        final boolean success = writeAndWait(oadBlockChar);
                        if (!success) {
                            Logger.tag(kTag).error("programBlock writeCharacteristic mCharBlock fail..");
                            ret = false;
                        } else {
                            progressState.blockIndex++;
                            progressState.offset += 16;
                            ret = true;

                            // Progress is broadcast every 100 blocks as a percentage: at block 500
                            // of 1024 it reports 500 * 100 / 1024 = 48.
                            if (progressState.blockIndex % 100 == 0) {
                                Intent intent = new Intent(ACTION_FIRMWARE_UPDATE_PROGRESS);
                                intent.putExtra(EXTRA_STATUS, FIRMWARE_UPDATE_PROGRESS);
                                intent.putExtra(EXTRA_PROGRESS, progressState.blockIndex *
                                        100 / progressState.blockCount);
                                context.sendBroadcast(intent);
                            }
                        }
                    }
                }

                // A failed write or the last block ends the transfer; clearing programming also
                // ends the outer while loop.
                if (ret == false) {
                    programming = false;
                    break;
                }
                if (progressState.blockIndex >= progressState.blockCount) {
                    programming = false;
                    break;
                }
            }
        }

        // 发送完成
        Intent intent = new Intent(ACTION_FIRMWARE_UPDATE_PROGRESS);
        // DONE only when every block was written, otherwise ERROR with the percentage reached; the
        // method returns true in both cases, so this broadcast is the only result.
        intent.putExtra(EXTRA_STATUS, progressState.blockIndex < progressState.blockCount ?
                FIRMWARE_UPDATE_ERROR : FIRMWARE_UPDATE_DONE);
        intent.putExtra(EXTRA_PROGRESS, progressState.blockIndex * 100 /
                progressState.blockCount);
        context.sendBroadcast(intent);
        Logger.tag(kTag).info("Programming result: " + progressState.blockIndex + " | " +
                progressState.blockCount);
        return true;
    }

    /**
     * 读取固件文件.
     *
     * @return true, 读取成功
     */
    private boolean loadFirmware(String path) {
        // load the data
        File file = new File(path);
        // A missing file is refused before any buffer is touched.
        boolean result = file.exists();
        if (!result) {
            return false;
        }

        // firmwareData is allocated once at 512 KiB and reused by later loads.
        if (firmwareData == null) {
            firmwareData = new byte[512 * 1024];
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            inputStream.read(firmwareData, 0, firmwareData.length);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!result) return result;

        // update firmwareInfo.
        firmwareInfo.version = bytesToShort(firmwareData[5], firmwareData[4]);
        firmwareInfo.length = bytesToInt(firmwareData[7], firmwareData[6]);
        firmwareInfo.imageType = (firmwareInfo.version & 0x1) == 0x1 ? BLE_LOPE_IMAGE_TYPE_B :
                BLE_LOPE_IMAGE_TYPE_A;
        System.arraycopy(firmwareData, 8, firmwareInfo.imageId, 0, 4);
        return true;
    }

    /**
     * 写入一个字节，并等待操作完成.
     */
    private boolean writeByte(BluetoothGattCharacteristic ch, byte val) {
        // Single-byte write used by doGetVersion on the identify characteristic, completed before
        // returning.
        byte[] tmp = new byte[1];
        tmp[0] = val;
        ch.setValue(tmp);
        return writeAndWait(ch);
    }

    /**
     * 写入一个特征值，并等待操作完成.
     *
     * <p>
     * 等待操作完成最多需要 200 * 10ms，只能在辅线程中调用。
     */
    private boolean writeAndWait(BluetoothGattCharacteristic ch) {
        // Copies gatt once so a close on the main thread cannot null it mid-call; checkGatt
        // refuses while another operation is pending.
        final BluetoothGatt gatt = this.gatt;
        if (gatt == null || !checkGatt()) {
            return false;
        }

        // busy is raised before writeCharacteristic because the callback that clears it may run on
        // the main thread before this call returns.
        busy = true;
        boolean result = gatt.writeCharacteristic(ch);
        if (!result) {
            Logger.tag(kTag).error("write characteristic fail...");
            // No write started, so busy is lowered here; otherwise checkGatt would refuse every
            // later write.
            busy = false;
            return false;
        }

        result = waitIdle();
        if (!result) {
            Logger.tag(kTag).error("waitIdle fail..");
            return false;
        }
        return true;
    }

    /**
     * 等待Gatt操作完成.
     *
     * @return true in idle
     */
    private boolean waitIdle() {
        // busy is cleared by mainHandler, so waiting on the main looper would never see it change;
        // calls from any thread other than the worker throw instead.
        if (Looper.myLooper() != workerThread.getLooper()) {
            throw new RuntimeException("not wait in back thread.");
        }

        // Polls busy every 10 ms at most 199 times, about two seconds; returns true if busy
        // dropped before the count reached zero and false on timeout.
        int i = 200;
        while (--i > 0) {
            if (!busy) break;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return i > 0;
    }

    /**
     * 转换为Hex字符串(debug).
     */
    private static String toHexString(byte[] buf) {
        // Each byte becomes a space and two lowercase hex digits: {0x0a, 0xff} gives " 0a ff".
        String hex = "";
        StringBuilder sb = new StringBuilder(hex);
        for (int i = 0; i < buf.length; ++i) {
            hex = Integer.toHexString(buf[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(" ");
            sb.append(hex);
        }

        return sb.toString();
    }
}
