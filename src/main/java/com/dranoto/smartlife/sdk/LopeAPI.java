package com.dranoto.smartlife.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.logging.core.LogManager;
import com.dranoto.smartlife.frame.model.Lock;
import com.dranoto.smartlife.sdk.device.AppContextHolder;
import com.dranoto.smartlife.sdk.device.Clock;
import com.dranoto.smartlife.sdk.device.ContextHolder;
import com.dranoto.smartlife.sdk.device.DeviceInfo;
import com.dranoto.smartlife.sdk.base.util.NetworkInfo;
import com.dranoto.smartlife.sdk.base.util.StorageHelper;
import com.dranoto.smartlife.sdk.service.ConnectionManager;
import com.dranoto.smartlife.sdk.service.LockService;
import com.dranoto.smartlife.sdk.controller.LightLiftController;
import com.dranoto.smartlife.sdk.controller.LockController;
import com.dranoto.smartlife.sdk.controller.LopeManager;
import com.dranoto.smartlife.sdk.controller.ServiceController;
import com.dranoto.smartlife.sdk.controller.SystemController;
import com.dranoto.smartlife.sdk.controller.core.BaseController;
import com.dranoto.smartlife.sdk.handler2.ControllerHost;
import com.dranoto.smartlife.sdk.controller.core.ControllerRegistry;
import com.dranoto.smartlife.sdk.lock.AdvertisementParser;
import com.dranoto.smartlife.sdk.database.AccessCache;
import com.dranoto.smartlife.sdk.database.AppInfoCache;
import com.dranoto.smartlife.sdk.database.BlackCardCache;
import com.dranoto.smartlife.sdk.storage.cache.CardCache;
import com.dranoto.smartlife.sdk.storage.cache.CommunityCache;
import com.dranoto.smartlife.sdk.database.ConfigStore;
import com.dranoto.smartlife.sdk.database.LockCache;
import com.dranoto.smartlife.sdk.database2.DbHelper;
import com.stats.agent.StatAgent;
import com.stats.agent.StatConfig;

public class LopeAPI {
    private static final String TAG = "LopeAPI";
    private static LopeAPI sInstance;

    /**
     * Only the first call does anything. Later calls return early, so their debug flag is ignored
     * and the log level stays as first set.
     */
    public static void create(Context context, boolean debug) {
        if (sInstance != null) {
            Log.w(TAG, "LopeAPI instance exist.");
            return;
        }

        sInstance = new LopeAPI(context);

        // The LopeManager may already exist even when LopeAPI did not. In that case setup is
        // skipped, but the log level below is still applied.
        if (LopeManager.sInstance != null) {
            LogManager.getLogger("LopeManager").warn("LopeManager has already created.");
        } else {
            LopeManager manager = LopeManager.sInstance = new LopeManager(context);
            long startTime = Clock.now();
            if (manager.context != null) {
                ContextHolder.context = manager.context;
            }
            AppContextHolder.appContext = manager.context.getApplicationContext();
            // DbHelper is initialised before the caches below are loaded.
            DbHelper.init(manager.context);
            DeviceInfo.init(manager.context);
            NetworkInfo.init(manager.context);
            StorageHelper.init(manager.context);
            // The services get the manager's dispatcher before any controller exists, so their
            // messages share one main-thread queue.
            ConnectionManager.getInstance().dispatcher = manager.dispatcher;
            LockService.getInstance().dispatcher = manager.dispatcher;
            LockCache.getInstance().load();
            AccessCache.getInstance().load();
            CardCache.getInstance().load();
            BlackCardCache.getInstance().load();
            CommunityCache.getInstance().load();
            AppInfoCache.getInstance().load();
            // statistics reporting, only when a key is configured
            if (!TextUtils.isEmpty("")) {
                ConfigStore.getInstance();
                if (ConfigStore.getBoolean("statistic_enable")) {
                    StatConfig.setVersion("1.0");
                    StatAgent.init(manager.context, "http://stats.example/stat/ikey/sdk/index.php?/ums", "");
                    StatAgent.start();
                    StatAgent.report(manager.context);
                }
            }
            // one controller for each type 1..4
            ControllerRegistry registry = manager.registry;
            ControllerHost host = manager.host;
            // One controller per type 1 to 4, and type 4 falls to default. Each controller is
            // initialised before it becomes visible in the registry.
            for (int type = 1; type < 5; type++) {
                BaseController controller;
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
                controller.init();
                registry.controllers.put(type, controller);
            }
            long cost = Clock.now() - startTime;
            // Setup taking longer than 100 Clock.now units is logged as a warning and nothing
            // else.
            if (cost > 100L) {
                LogManager.getLogger("LopeManager").warn("LopeAPI init cost: " + cost);
            }
        }
        LopeManager.getInstance();
        LogManager.getConfig("Lope").level = debug ? 4 : 100;
    }

    /**
     * Throws until create() has been called.
     */
    public static LopeAPI get() {
        if (sInstance == null) {
            throw new RuntimeException("must init lopeAPI first.");
        }
        return sInstance;
    }

    private LopeAPI(Context context) {

    }

    public void setListener(ILopeStateListener listener) {
        LopeManager.getInstance().stateListener = listener;
    }

    /**
     * The key is stored as "app_id" before message 1001 is queued. Init work runs later on the
     * main thread, not inside this call.
     */
    public void init(String key) {
        LopeManager manager = LopeManager.getInstance();
        LogManager.getLogger("LopeManager").info("Lope API init. ");
        ConfigStore.getInstance();
        ConfigStore.putString("app_id", key);
        manager.dispatcher.sendEmptyMessageDelayed(1001, 0L);
    }

    /**
     * time and useDuplicates go through unchanged, and "key_2" is always false here. The scan
     * starts asynchronously via message 2004.
     */
    public void startScan(int time, boolean useDuplicates)
    {
        LopeManager manager = LopeManager.getInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("time", time);
        bundle.putBoolean("key_2", false);
        bundle.putBoolean("key_3", useDuplicates);
        Message message = Message.obtain();
        message.what = 2004;
        message.setData(bundle);
        manager.dispatcher.postMessage(message, 0L);
    }

    public void stopScan()
    {
        LopeManager.getInstance().dispatcher.sendEmptyMessageDelayed(2009, 0L);
    }

    /**
     * Parses directly on the calling thread without going through the dispatcher.
     */
    public Lock parseAdvertisementData(byte[] data) {
        LopeManager.getInstance();
        return AdvertisementParser.parse(data);
    }

    /**
     * When the manager is not ready, nothing is sent and no callback fires.
     */
    public void openLock(String mac, String password, int fwType) {
        LopeManager manager = LopeManager.getInstance();
        if (manager.isReady()) {
            Bundle bundle = new Bundle();
            bundle.putString("mac", mac);
            bundle.putString("password", password);
            bundle.putInt("fw_type", fwType);
            Message message = Message.obtain();
            message.what = 2022;
            message.setData(bundle);
            manager.dispatcher.postMessage(message, 0L);
        }
    }

    /**
     * The listener is stored before the readiness check, so the not-ready message 2603 can still
     * reach it.
     */
    public void lightLift(String liftId, int floor, ILightLiftListener listener)
    {
        LopeManager manager = LopeManager.getInstance();
        manager.lightLiftListener = listener;
        if (!manager.isReady()) {
            manager.dispatcher.sendMessage(2603, 5);
            return;
        }
        // floor goes in arg1, 2 in arg2 and liftId in obj.
        manager.dispatcher.sendMessageWithArgs(2601, floor, 2, liftId);
    }
}
