package com.dranoto.smartlife.sdk.controller;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;

import com.util.log.Logger;
import com.dranoto.smartlife.sdk.handler2.BaseHandler;
import com.dranoto.smartlife.sdk.handler2.ControllerHost;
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
        // Below API 21 no message types are registered and liftManager stays null, so lift
        // messages never reach this controller.
        if (Build.VERSION.SDK_INT < 21) {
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
                // deviceCode must be exactly 17 characters, the same length as
                // "88:88:88:88:88:88", and time must be positive. Otherwise error 4 is reported
                // through 2603.
                if (deviceCode == null || deviceCode.length() != 17 || time <= 0) {
                    dispatcher.sendMessage(2603, 4);
                } else if (isBleSupport()) {
                    liftManager.resetDuration();
                    beginBroadcasting(deviceCode, time);
                } else {
                    dispatcher.sendMessage(2603, 2);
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
        // The frame is built before any check, so every failure path below has already encoded it.
        byte[] frame = LiftFrameEncoder.encode(deviceCode, time);
        if (frame == null) {
            liftManager.reportResult(4);
            return;
        }
        // Failure codes: 4 means an id that is no MAC, 2 means no Bluetooth, 1 means Bluetooth is
        // off, and 6 means a broadcast is already running.
        if (!MsgDispatcher.isAdvertiseSupported()) {
            liftManager.reportResult(2);
            return;
        }
        if (!MsgDispatcher.isBluetoothEnabled()) {
            liftManager.reportResult(1);
            return;
        }
        if (liftManager.state != MsgDispatcher.BroadcastState.IDLE) {
            liftManager.reportResult(6);
            return;
        }
        // Only the lead advertisement starts here. Main and trail are created now but not started.
        liftManager.preheatAdv = new LiftAdvertisement(frame, 11, 3, liftManager);
        liftManager.preheatAdv.start();
        liftManager.lightAdv = new LiftAdvertisement(frame, liftManager.advDuration, 1, liftManager);
        liftManager.cleanAdv = new LiftAdvertisement(LiftFrameEncoder.encode("88:88:88:88:88:88", 1), 11, 2, liftManager);
        // Setting the state to ADVERTISING makes the IDLE check above reject any overlapping
        // request.
        liftManager.state = MsgDispatcher.BroadcastState.ACTIVE;
        liftManager.handler.sendEmptyMessageDelayed(2610, 11L);
    }

    private boolean isBleSupport() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        return result;
    }
}
