/*
 * Constants for the lift broadcast: error codes, protocol version, broadcast timings, the app's
 * device type and the lift service UUIDs.
 */
package com.dranoto.smartlife.sdk.lift;

import java.util.UUID;

public class Const {

    public static final int ERROR_LIFT_BT_NOT_OPEN = 1;
    public static final int ERROR_LIFT_BT_NOT_SUPPORT = 2;
    public static final int ERROR_LIFT_BROADCAST_DATA_ERR = 4;
    public static final int ERROR_LIFT_SDK_NOT_INIT = 5;
    public static final int ERROR_LIFT_BT_BUSY = 6;


    //protocol version 1
    public static final int LIFT_PROTOCOL_VERSION_1 = 1;

    //broadcast duration (ms)
    public static final int APP_BROADCAST_DURATION = 800;
    /**
     * MsgDispatcher.resetDuration falls back to APP_BROADCAST_DURATION when the duration lies
     * outside this MIN..MAX range.
     */
    public static final int APP_BROADCAST_DURATION_MIN = 50;
    public static final int APP_BROADCAST_DURATION_MAX = 5000;
    /**
     * Delay in ms between starting the clean broadcast and MsgDispatcher reporting success.
     */
    public static final int APP_BROADCAST_DURATION_CLEAN = 11;
    public static final int APP_BROADCAST_DURATION_PREPARE = 11;

    //device type: App
    public static final int DEV_TYPE_APP = 4;
    //UUIDs of the lift protocol
    public static final UUID LIFT_PROTOCOL_SERVICE_UUID = UUID.fromString("00004C4F-0000-1000-8000-00805F9B34FB");
    public static final UUID LIFT_PROTOCOL_CHARACTERISTIC_UUID = UUID.fromString("00004C4E-0000-1000-8000-00805F9B34FB");

}
