/*
 * Static entry point to the SDK. create must run once before anything else: it builds the
 * singleton and the LopeManager, initialises the stores, loads the caches and registers one
 * controller for each type from 1 to 4. Most public calls then turn into numbered messages queued
 * on the manager's core dispatcher, so work runs later on the main thread rather than inside the
 * call. Results come back through the listener given to setListener.
 */
package com.dranoto.smartlife.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.util.log.Logger;
import com.dranoto.smartlife.frame.model.Lock;
import com.dranoto.smartlife.sdk.device.Clock;
import com.dranoto.smartlife.sdk.device.ByteHexFormatter;
import com.dranoto.smartlife.sdk.device.DeviceInfo;
import com.dranoto.smartlife.sdk.device.LocationHelper;
import com.dranoto.smartlife.sdk.service.ConnectionManager;
import com.dranoto.smartlife.sdk.service.LockService;
import com.dranoto.smartlife.sdk.controller.LightLiftController;
import com.dranoto.smartlife.sdk.controller.LockController;
import com.dranoto.smartlife.sdk.controller.LopeManager;
import com.dranoto.smartlife.sdk.controller.ServiceController;
import com.dranoto.smartlife.sdk.controller.SystemController;
import com.dranoto.smartlife.sdk.handler2.BaseHandler;
import com.dranoto.smartlife.sdk.handler2.ControllerHost;
import com.dranoto.smartlife.sdk.handler2.HandlerRegistry;
import com.dranoto.smartlife.sdk.lift.Const;
import com.dranoto.smartlife.sdk.lock.LopeBleLockStrategy;
import com.dranoto.smartlife.sdk.database.AccessCache;
import com.dranoto.smartlife.sdk.database.AppInfoCache;
import com.dranoto.smartlife.sdk.database.BlackCardCache;
import com.dranoto.smartlife.sdk.database.ConfigStore;
import com.dranoto.smartlife.sdk.database.LockCache;
import com.dranoto.smartlife.sdk.database2.DbHelper;
import com.stats.agent.StatAgent;
import com.stats.agent.StatConfig;

public class LopeAPI {
    private static final String TAG = "LopeAPI";
    private static LopeAPI sInstance;

    /**
     * A second call returns at once and does not change the debug level set by the first call.
     */
    public static void create(Context context, boolean debug) {
        if (sInstance != null) {
            Log.w(TAG, "LopeAPI instance exist.");
            return;
        }

        sInstance = new LopeAPI(context);

        // If a LopeManager already exists, sInstance is still set here, but all store, cache and
        // controller setup is skipped.
        if (LopeManager.instance != null) {
            Logger.tag("LopeManager").warn("LopeManager has already created.");
        } else {
            LopeManager manager = LopeManager.instance = new LopeManager(context);
            long startTime = Clock.now();
            // Only this assignment is guarded. The init calls below receive appContext even when
            // it is null.
            if (manager.appContext != null) {
                ByteHexFormatter.context = manager.appContext;
            }
            DbHelper.init(manager.appContext);
            DeviceInfo.init(manager.appContext);
            LocationHelper.init(manager.appContext);
            ConfigStore.init(manager.appContext);
            // Both services queue their messages on the same core dispatcher that the API methods
            // use.
            ConnectionManager.getInstance().dispatcher = manager.core;
            LockService.getInstance().dispatcher = manager.core;
            LockCache.getInstance().load();
            AccessCache.getInstance().load();
            BlackCardCache.getInstance().load();
            AppInfoCache.getInstance().load();
            // statistics reporting, only when a key is configured
            if (!TextUtils.isEmpty("")) {
                if (ConfigStore.getBoolean("statistic_enable")) {
                    StatConfig.setVersion("1.0");
                    StatAgent.init(manager.appContext, "http://stats.example/stat/ikey/sdk/index.php?/ums", "");
                    StatAgent.start();
                    StatAgent.report(manager.appContext);
                }
            }
            // one controller for each type 1..4
            HandlerRegistry registry = manager.controllers;
            ControllerHost host = manager.controllerHub;
            // Types 1, 2 and 3 get their own controllers, and type 4 falls through to default as
            // the light-lift controller. Each controller runs onInit before it is stored under its
            // type key.
            for (int type = 1; type < 5; type++) {
                BaseHandler controller;
                switch (type) {
                    case 1:
                        controller = new SystemController(host);
                        break;
                    case 2:
                        controller = new LockController(host);
                        break;
                    case 3:
                        controller = new ServiceController(host);
                        break;
                    default:
                        controller = new LightLiftController(host);
                        break;
                }
                controller.onInit();
                registry.handlers.put(type, controller);
            }
            // Only a warning is logged above 100 Clock units; setup still completes.
            long cost = Clock.now() - startTime;
            if (cost > 100L) {
                Logger.tag("LopeManager").warn("LopeAPI init cost: " + cost);
            }
        }
        LopeManager.getInstance();
        // Reached only on the call that created sInstance, so the debug flag of later calls is
        // ignored.
        Logger.level = debug ? 4 : 100;
    }

    /**
     * Throws until create has run.
     */
    public static LopeAPI get() {
        if (sInstance == null) {
            throw new RuntimeException("must init lopeAPI first.");
        }
        return sInstance;
    }

    /**
     * Takes a context but ignores it, and is private, so instances come only from create.
     */
    private LopeAPI(Context context) {

    }

    /**
     * Replaces any earlier listener; the manager holds only one.
     */
    public void setListener(ILopeStateListener listener) {
        LopeManager.getInstance().stateListener = listener;
    }

    /**
     * The key is stored as app_id before message 1001 is queued. Completion is reported
     * asynchronously, not by this method.
     */
    public void init(String key) {
        LopeManager manager = LopeManager.getInstance();
        Logger.tag("LopeManager").info("Lope API init. ");
        ConfigStore.putString("app_id", key);
        manager.core.sendEmptyMessageDelayed(1001, 0L);
    }

    /**
     * Unlike openLock, this queues message 2004 without a readiness check. key_2 is always sent as
     * false.
     */
    public void startScan(int time, boolean useDuplicates)
    {
        LopeManager manager = LopeManager.getInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("time", time);
        bundle.putBoolean("key_2", false);
        bundle.putBoolean("use_duplicates", useDuplicates);
        Message message = Message.obtain();
        message.what = 2004;
        message.setData(bundle);
        manager.core.postMessage(message, 0L);
    }

    public void stopScan()
    {
        LopeManager.getInstance().core.sendEmptyMessageDelayed(2009, 0L);
    }

    /**
     * Parses synchronously through the lock strategy without going through the dispatcher; the
     * getInstance call's result is unused.
     */
    public Lock parseAdvertisementData(byte[] data) {
        LopeManager.getInstance();
        return LopeBleLockStrategy.parseLock(data);
    }

    /**
     * When checkSdkReady fails, nothing is queued and this method reports nothing itself.
     */
    public void openLock(String mac, String password, int fwType) {
        LopeManager manager = LopeManager.getInstance();
        if (manager.checkSdkReady()) {
            Bundle bundle = new Bundle();
            bundle.putString("mac", mac);
            bundle.putString("password", password);
            bundle.putInt("fw_type", fwType);
            Message message = Message.obtain();
            message.what = 2022;
            message.setData(bundle);
            manager.core.postMessage(message, 0L);
        }
    }

    /**
     * The listener is stored before the readiness check, so the not-initialised error sent as
     * message 2603 can still reach it.
     */
    public void lightLift(String liftId, int floor, ILightLiftListener listener)
    {
        LopeManager manager = LopeManager.getInstance();
        manager.lightLiftListener = listener;
        if (!manager.checkSdkReady()) {
            manager.core.sendMessage(2603, Const.ERROR_LIFT_SDK_NOT_INIT);
            return;
        }
        // Message 2601 carries the floor as arg1, the constant 2 as arg2, and liftId as obj.
        manager.core.sendMessageWithArgs(2601, floor, 2, liftId);
    }
}
