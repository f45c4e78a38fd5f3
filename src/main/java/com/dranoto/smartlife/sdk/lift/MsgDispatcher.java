package com.dranoto.smartlife.sdk.lift;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dranoto.smartlife.sdk.handler2.ControllerHost;

/**
 * Runs the preheat, light and clean sequence on the main thread and reports the outcome through
 * the controllers' dispatcher.
 */
public class MsgDispatcher {

    private static final String TAG = MsgDispatcher.class.getSimpleName();

    //handler which dispatches message and performs callback
    public Handler handler;
    //broadcast status.
    //IDLE: no broadcast running; ACTIVE: device is broadcasting
    public int state = BroadcastState.IDLE;
    //the controllers' dispatcher, which carries the result
    private ControllerHost host;

    public int advDuration = Const.APP_BROADCAST_DURATION;

    //Broadcasts:
    //broadcast used for preheating
    public LiftAdvertisement preheatAdv;
    //broadcast used for turning on light
    public LiftAdvertisement lightAdv;
    //broadcast used for data cleaning
    public LiftAdvertisement cleanAdv;

    public static final class BroadcastState {
        public static final int IDLE = 1;
        public static final int ACTIVE = 2;
    }

    /**
     * Throws Error unless called on the main thread. All three advertisements must be set before
     * message 0x0A32 arrives.
     */
    public MsgDispatcher(ControllerHost host) {
        this.host = host;
        //add Handler
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new Error("Trying to create MsgDispatcher in non-UI thread!");
        }
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                switch (msg.what) {
                    // 0x0A32 is posted elsewhere to end preheating. Each step stops the previous
                    // advertisement before it starts the next one.
                    case 0x0A32:
                        Log.i(TAG, "预热广播完成");
                        preheatAdv.stop();
                        lightAdv.start();
                        state = BroadcastState.ACTIVE;
                        handler.sendEmptyMessageDelayed(0x0A33, advDuration);//点亮广播完成
                        break;
                    case 0x0A33:
                        Log.i(TAG, "点亮广播完成");
                        lightAdv.stop();
                        cleanAdv.start();
                        state = BroadcastState.ACTIVE;
                        handler.sendEmptyMessageDelayed(0x0A34, Const.APP_BROADCAST_DURATION_CLEAN);//清理广播完成
                        break;
                    // state returns to IDLE only after the success result has been dispatched.
                    case 0x0A34:
                        Log.i(TAG, "清理广播完成");
                        cleanAdv.stop();
                        reportResult(0);
                        state = BroadcastState.IDLE;
                }
            }
        };
    }

    /**
     * Resets to 800 ms. The range check keeps advDuration within 50 to 5000 ms.
     */
    public final void resetDuration() {
        //refresh broadcast duration
        this.advDuration = Const.APP_BROADCAST_DURATION;
        if (this.advDuration < Const.APP_BROADCAST_DURATION_MIN
                || this.advDuration > Const.APP_BROADCAST_DURATION_MAX) {
            this.advDuration = Const.APP_BROADCAST_DURATION;
        }
    }

    public static boolean isAdvertiseSupported() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Assumes the device has a Bluetooth adapter, since getDefaultAdapter() returns null
     * otherwise.
     */
    public static boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * 0 is dispatched as 0xA2A. Any other value, such as an advertise error code, goes out as
     * 0xA2B with that code.
     */
    public final void reportResult(int result) {
        if (result == 0) {
            host.dispatcher.sendMessage(0xA2A, result);
        } else {
            host.dispatcher.sendMessage(0xA2B, result);
        }
    }

}
