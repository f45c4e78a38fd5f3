/*
 * Wraps one non-connectable BLE advertisement that carries a lift frame. The frame gets two fixed
 * header bytes, is turned into uppercase hex and is written into the adapter's device name, which
 * the advertisement includes along with the lift service UUID. MsgDispatcher holds three of these
 * (preheat, light, clean) and calls start and stop in turn. A start failure stops the
 * advertisement and, for type 1 only, reports the error code. Below Lollipop, start, stop and both
 * builders do nothing.
 */
package com.dranoto.smartlife.sdk.lift;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.os.ParcelUuid;
import android.util.Log;

import com.dranoto.smartlife.codec.DigestUtil;

public class LiftAdvertisement {
    private static final String TAG = LiftAdvertisement.class.getSimpleName();

    /**
     * Null below Lollipop; it is created once so that stop passes stopAdvertising the same
     * callback object that start used.
     */
    private AdvertiseCallback advertiseCallback;//broadcast listener
    private byte[] data;//broadcast data
    /**
     * Passed unchanged as the AdvertiseSettings timeout, in milliseconds.
     */
    private int duration;//broadcast timeout duration(ms)
    private int type;//broadcast data type
    private MsgDispatcher dispatcher;//message dispatcher

    public LiftAdvertisement(byte[] data, int duration, int type, MsgDispatcher dispatcher) {
        this.data = data;
        this.duration = duration;
        this.type = type;
        this.dispatcher = dispatcher;
        advertiseCallback =
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ?
                        new AdvertiseCallback() {
                            @Override
                            public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
                                if (settingsInEffect != null) {
                                    Log.d(TAG, "onStartSuccess TxPowerLv="
                                            + settingsInEffect.getTxPowerLevel()
                                            + " mode=" + settingsInEffect.getMode()
                                            + " timeout=" + settingsInEffect.getTimeout());
                                } else {
                                    Log.d(TAG, "onStartSuccess, settingInEffect is null");
                                }
                            }

                            @Override
                            public final void onStartFailure(int errorCode) {
                                Log.d(TAG, "onStartFailure errorCode=" + errorCode);
                                Log.i(TAG, "fail, " + LiftAdvertisement.this.toString());
                                if (LiftAdvertisement.this.type == 1) {//only the light broadcast (type 1) reports the failure
                                    LiftAdvertisement.this.dispatcher.reportResult(errorCode);
                                }
                                // Stopping after a failure releases the callback, so the same
                                // object can be used by a later start.
                                stop();
                            }
                        } : null;
    }

    /**
     * buildData runs first because it renames the adapter as a side effect. With null data it
     * returns before renaming, nothing is advertised, and start still returns true.
     */
    public final boolean start() {
        AdvertiseData data = buildData(this.data);
        AdvertiseSettings settings = buildSettings(duration);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (this.data != null) {
                BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser().startAdvertising(settings, data, this.advertiseCallback);
            }
        }
        return true;
    }

    public final void stop() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Log.i(TAG, "stop adv!");
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser().stopAdvertising(advertiseCallback);
        }
    }


    /**
     * Low-latency mode at high transmit power, non-connectable, so the broadcast is picked up fast
     * and ends on its own after duration ms.
     */
    private static AdvertiseSettings buildSettings(int duration) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
            builder.setAdvertiseMode(android.bluetooth.le.AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
            builder.setConnectable(false);
            builder.setTimeout(duration);
            builder.setTxPowerLevel(android.bluetooth.le.AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
            return builder.build();
        }
        return null;
    }

    private static AdvertiseData buildData(byte[] data) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            AdvertiseData.Builder builder = new AdvertiseData.Builder();
            builder.setIncludeDeviceName(true);
            // Checked after the builder is made but before setName, so null input leaves the
            // adapter's name unchanged.
            if (data == null) return null;
            builder.addServiceUuid(new ParcelUuid(Const.LIFT_PROTOCOL_SERVICE_UUID));
            //the frame is carried as hex text in the adapter's device name
            byte[] frame = new byte[data.length + 2];
            // Two fixed header bytes come before the payload. For example, a 10-byte frame from
            // LiftFrameEncoder becomes 12 bytes, which is 24 hex characters.
            frame[0] = 76;
            frame[1] = 79;
            System.arraycopy(data, 0, frame, 2, data.length);
            // The empty separator gives one continuous hex string.
            String name = DigestUtil.toHex(frame, "").toUpperCase();
            // This renames the phone's Bluetooth adapter system-wide, and setIncludeDeviceName
            // puts that name into the advertisement.
            BluetoothAdapter.getDefaultAdapter().setName(name);
            return builder.build();
        }
        return null;
    }

    @Override
    public String toString() {
        // Used by the failure log in onStartFailure.
        return "LiftAdvertisement{" +
                "data=" + data.toString() +
                ", duration=" + duration +
                ", type=" + type +
                '}';
    }

}
