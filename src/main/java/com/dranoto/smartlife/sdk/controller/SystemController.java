/*
 * Runs the SDK lifecycle on the message dispatcher. 1001 starts initialization, 1002 and 1003
 * report its result to the state listener, and 1004 polls the server on a 30-minute loop. 1007
 * requests black tags for the cached locks, and 40001, 40002 and 1006 restart initialization.
 * onInit registers these types plus a screen receiver that turns screen-on, screen-off and unlock
 * broadcasts into messages 50001, 50002 and 50003. retryCount is shared between reinitSdk and the
 * init result messages.
 */
package com.dranoto.smartlife.sdk.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.util.log.Logger;
import com.stats.core.EventTracker;
import com.dranoto.smartlife.frame.model.Lock;
import com.dranoto.smartlife.sdk.device.Clock;
import com.dranoto.smartlife.sdk.handler2.BaseHandler;
import com.dranoto.smartlife.sdk.handler2.ControllerHost;
import com.dranoto.smartlife.sdk.database.ConfigStore;
import com.dranoto.smartlife.sdk.database.LockCache;
import com.dranoto.smartlife.sdk.database.SdkSettings;
import com.dranoto.smartlife.sdk.request.GetBlackTagsRequest;
import com.dranoto.smartlife.sdk.request.PollRequest;
import com.dranoto.smartlife.sdk.request.task.BaseTask;
import com.dranoto.smartlife.sdk.service.ConnectionManager;
import com.dranoto.smartlife.sdk.service.LockService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SystemController extends BaseHandler {

    public SystemController(ControllerHost host) {
        super(host);
    }

    private BroadcastReceiver screenReceiver;
    /**
     * Prevents registering the screen receiver a second time if onInit runs again.
     */
    private boolean receiverRegistered = false;

    @Override
    public void onInit() {
        // 系统控制
        registerMessageType(40001);
        registerMessageType(40002);

        registerMessageType(1001);
        registerMessageType(1002);
        registerMessageType(1003);
        registerMessageType(1004);
        registerMessageType(1006);
        registerMessageType(1007);

        // 屏幕事件监听
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);

            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_SCREEN_ON.equals(action)) {
                        // A delay of 0 hands the event to the dispatcher instead of acting inside
                        // the broadcast callback.
                        dispatcher.sendEmptyMessageDelayed(50001, 0L);
                    } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        dispatcher.sendEmptyMessageDelayed(50002, 0L);
                    } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                        dispatcher.sendEmptyMessageDelayed(50003, 0L);
                    }
                }
            };
            receiverRegistered = true;
            getContext().registerReceiver(screenReceiver, filter);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // 消息处理
        if (super.handleMessage(message)) {
            return true;
        }

        switch (message.what) {
            // 开始SDK初始化
            case 1001:
                // SDK未初始化才进行初始化
                // An already initialized SDK reports onInitSuccess at once and makes no network
                // call.
                if (!SdkSettings.isInitialized()) {
                    EventTracker.track(getContext(), "ev_init");
                    SdkSettings.getInstance().getSession();
                    SdkSettings.getInstance().getOid();
                    SdkSettings.setInitialized(false);

                    // 启动网络同步
                    ConnectionManager.getInstance().connect();
                } else {
                    LopeManager.getInstance().stateListener.onInitSuccess();
                    // Starts the poll loop the same way the success case 1002 does.
                    dispatcher.sendEmptyMessageDelayed(1004, 0L);
                }
                break;

            // SDK初始化成功
            case 1002:
                // A finished init clears retryCount so that the next reinitSdk call connects
                // again.
                retryCount = 0;
                EventTracker.track(getContext(), "ev_init_s");
                LopeManager.getInstance().stateListener.onInitSuccess();
                // start the periodic poll
                dispatcher.sendEmptyMessageDelayed(1004, 0L);
                break;

            // SDK初始化失败
            case 1003:
                retryCount = 0;
                LopeManager.getInstance().stateListener.onInitFail();
                break;

            // 定时同步
            case 1004:
                // Only arg1 equal to 1 forces a poll regardless of how long ago the last one was.
                boolean screenWake = message.arg1 == 1;

                if (SdkSettings.isInitialized()) {

                    long pollTime = ConfigStore.getLong("poll_time", 0L);
                    long pollInterval = ConfigStore.getLong("poll_interval", 2 * 60 * 60 * 1000L);
                    long now = Clock.now();
                    // Example: with the default two-hour interval of 7,200,000 ms, a poll_time
                    // 7,000,000 ms before now skips the request. With no stored poll_time, the
                    // default 0 makes the elapsed time equal to now itself.
                    boolean pollNecessary = screenWake || now - pollTime >= pollInterval;

                    if (!pollNecessary) {
                        Logger.tag("MainController").debug("not need poll.");
                    } else {
                        Logger.tag("MainController").debug("need poll.");
                        ConnectionManager connectionManager = ConnectionManager.getInstance();
                        // The interval is sent to the server in seconds, so the default becomes
                        // 7200.
                        int intervalSeconds = (int) pollInterval / 1000;
                        BaseTask pollTask = new PollRequest(connectionManager.dispatcher);
                        pollTask.putIntParam("interval", intervalSeconds);
                        pollTask.execute();
                    }
                }

                // 30分钟后再次同步
                dispatcher.removeMessages(1004);
                dispatcher.sendEmptyMessageDelayed(1004, 30 * 60 * 1000L);
                break;

            // 同步黑名单
            case 1007:
                // Collects the id of every cached lock for the lock_id list; an empty cache yields
                // an empty list.
                List<String> lockIds = new ArrayList<>();
                Collection<Lock> locks = LockCache.getInstance().getLocks();
                for (Lock lock : locks) {
                    lockIds.add(lock.getId());
                }
                LockService lockService = LockService.getInstance();
                BaseTask blackTagsTask = new GetBlackTagsRequest(lockService.dispatcher);
                blackTagsTask.putListParam("lock_id", lockIds);
                blackTagsTask.execute();
                break;

            case 1009:
                break;

            // 重新初始化
            case 1006:
            case 40001:
                reinitSdk();
                break;

            // 清除会话后重新初始化
            case 40002:
                // The stored oid and session are cleared before reinitSdk, unlike 40001 and 1006,
                // which keep them.
                SdkSettings.setInitialized(false);
                SdkSettings.getInstance().setOid(null);
                SdkSettings.getInstance().setSession(null);
                reinitSdk();
                break;

            default:
                return false;
        }
        return true;
    }

    private int retryCount = 0;

    private void reinitSdk() {
        // The first call connects and sets the counter to 1. Another call before that init ends
        // (1002 or 1003 clears the counter) only resets it to 0 without connecting.
        if (retryCount > 0) {
            retryCount = 0;
        } else {
            retryCount++;
            SdkSettings.getInstance().getSession();
            SdkSettings.getInstance().getOid();
            ConnectionManager.getInstance().connect();
        }
    }

}
