/*
 * Drives the lift light request. Message 2601 carries a device id in obj and a duration in arg1;
 * it is validated and then starts a three-stage advertisement sequence on a MsgDispatcher.
 * Messages 2602 and 2603 forward success, or an error code in arg1, to the LopeManager lift
 * listener. onInit must run first, because it creates the MsgDispatcher whose state, advertisement
 * fields and handler beginBroadcasting reads and writes. After the preheat advertisement starts,
 * message 2610 is posted on that dispatcher's handler, which carries the sequence on beyond this
 * class.
 */
package com.dranoto.smartlife.sdk.controller;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;

import com.util.log.Logger;
import com.dranoto.smartlife.sdk.handler2.BaseHandler;
import com.dranoto.smartlife.sdk.handler2.ControllerHost;
import com.dranoto.smartlife.sdk.lift.Const;
import com.dranoto.smartlife.sdk.lift.LiftAdvertisement;
import com.dranoto.smartlife.sdk.lift.LiftFrameEncoder;
import com.dranoto.smartlife.sdk.lift.MsgDispatcher;

public final class LightLiftController extends BaseHandler {

    private MsgDispatcher liftManager;

    public LightLiftController(ControllerHost host) {
        super(host);
    }

    @Override
    public void onInit() {
        // Below API 21 no lift message type is registered and liftManager stays null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        registerMessageType(2601);
        registerMessageType(2602);
        registerMessageType(2603);

        liftManager = new MsgDispatcher(host);
        liftManager.resetDuration();
    }

    @Override
    public boolean handleMessage(Message message) {
        if (super.handleMessage(message)) {
            return true;
        }

        Logger.tag("LiftController").error("handleMessage: %d", message.what);

        switch (message.what) {
            case 2601:
                String deviceCode = (String) message.obj;
                int time = message.arg1;
                // The id must be exactly 17 characters, the length of a colon form such as
                // 88:88:88:88:88:88, and the duration must be positive. Otherwise error 2603 goes
                // out without any Bluetooth check.
                if (deviceCode == null || deviceCode.length() != 17 || time <= 0) {
                    dispatcher.sendMessage(2603, Const.ERROR_LIFT_BROADCAST_DATA_ERR);
                } else if (isBleSupport()) {
                    // Restores the dispatcher's duration before each request, because lightAdv
                    // below is built from advDuration.
                    liftManager.resetDuration();
                    beginBroadcasting(deviceCode, time);
                } else {
                    dispatcher.sendMessage(2603, Const.ERROR_LIFT_BT_NOT_SUPPORT);
                }
                break;

            case 2602:
                LopeManager.getInstance().lightLiftListener.onLightLiftSuccess();
                break;

            case 2603:
                int errorCode = message.arg1;
                LopeManager.getInstance().lightLiftListener.onLightLiftFail(errorCode);
                break;

            default:
                return false;
        }

        return true;
    }

    // 检查蓝牙状态后开始电梯广播
    private void beginBroadcasting(String deviceCode, int time) {
        // A null frame from the encoder is reported as a data error before Bluetooth support,
        // power or busy state is examined.
        byte[] frame = LiftFrameEncoder.encode(deviceCode, time);
        if (frame == null) {
            liftManager.reportResult(Const.ERROR_LIFT_BROADCAST_DATA_ERR);
            return;
        }
        // Failure codes: 4 means an id that is no MAC, 2 means no Bluetooth, 1 means Bluetooth is
        // off, and 6 means a broadcast is already running.
        if (!MsgDispatcher.isAdvertiseSupported()) {
            liftManager.reportResult(Const.ERROR_LIFT_BT_NOT_SUPPORT);
            return;
        }
        if (!MsgDispatcher.isBluetoothEnabled()) {
            liftManager.reportResult(Const.ERROR_LIFT_BT_NOT_OPEN);
            return;
        }
        if (liftManager.state != MsgDispatcher.BroadcastState.IDLE) {
            liftManager.reportResult(Const.ERROR_LIFT_BT_BUSY);
            return;
        }
        // Only the preheat advertisement starts here. Light and clean are created now but not
        // started.
        liftManager.preheatAdv = new LiftAdvertisement(frame, Const.APP_BROADCAST_DURATION_PREPARE, 3, liftManager);
        liftManager.preheatAdv.start();
        liftManager.lightAdv = new LiftAdvertisement(frame, liftManager.advDuration, 1, liftManager);
        // The clean stage encodes a fixed id with time 1, not the caller's id.
        liftManager.cleanAdv = new LiftAdvertisement(LiftFrameEncoder.encode("88:88:88:88:88:88", 1), Const.APP_BROADCAST_DURATION_CLEAN, 2, liftManager);
        // Setting the state to ACTIVE makes the IDLE check above reject any overlapping
        // request.
        liftManager.state = MsgDispatcher.BroadcastState.ACTIVE;
        // 2610 is delayed by the same prepare duration that the preheat advertisement was given,
        // and it is posted on the dispatcher's own handler rather than on this controller.
        liftManager.handler.sendEmptyMessageDelayed(2610, Const.APP_BROADCAST_DURATION_PREPARE);
    }

    private boolean isBleSupport() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Asks the package manager for the BLE system feature; below API 21 the result is
            // false without asking.
            result = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        return result;
    }
}
