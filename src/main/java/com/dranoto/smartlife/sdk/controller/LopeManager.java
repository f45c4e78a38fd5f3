/*
 * Holds the SDK-wide objects that controllers reach through getInstance: the application context,
 * the MsgDispatcher core, the ControllerHost that hands core and context to handlers, the handler
 * registry and the listeners. getInstance only returns the static instance field and throws until
 * that field is assigned, which the constructor does not do. stateListener starts as a no-op so
 * that callbacks such as the one in checkSdkReady can fire before a caller sets one.
 * lightLiftListener has no default.
 */
package com.dranoto.smartlife.sdk.controller;

import android.content.Context;

import com.dranoto.smartlife.frame.model.Access;
import com.dranoto.smartlife.frame.model.Lock;
import com.dranoto.smartlife.sdk.ILightLiftListener;
import com.dranoto.smartlife.sdk.ILopeStateListener;
import com.dranoto.smartlife.sdk.message.MsgDispatcher;
import com.dranoto.smartlife.sdk.handler2.ControllerHost;
import com.dranoto.smartlife.sdk.handler2.HandlerRegistry;
import com.dranoto.smartlife.sdk.database.SdkSettings;

import java.util.List;

/**
 * 管理SDK的实例：使用前必须先初始化
 */
public final class LopeManager {
    // Android上下文
    public Context appContext;

    public HandlerRegistry controllers;         // 消息处理器注册表，是controller的容器
    public ControllerHost controllerHub;        // 管理消息和处理器的中枢节点配置类

    public MsgDispatcher core;                  // 消息中心
    public ILopeStateListener stateListener;    // 监听器
    public ILightLiftListener lightLiftListener;

    public static LopeManager instance;

    public static LopeManager getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new RuntimeException("must init LopeManager first.");
    }

    public LopeManager(Context context) {
        // Keeps the application context rather than the context passed in, which may belong to an
        // Activity.
        appContext = context.getApplicationContext();

        core = new MsgDispatcher();         // 核心分发中心初始化

        // The hub gets the same core and application context, and BaseHandler subclasses receive
        // the hub through their constructor.
        controllerHub = new ControllerHost();
        controllerHub.dispatcher = core;
        controllerHub.context = appContext;

        controllers = new HandlerRegistry();// 消息处理器容器初始化

        // 默认空的事件监听器
        stateListener = new NoOpStateListener();
    }

    /**
     * @return true 已经完成初始化，否则返回false
     */
    public boolean checkSdkReady() {
        // When the SDK is not initialized, the listener's onInitFail fires as a side effect before
        // false is returned.
        if (!SdkSettings.isInitialized()) {
            stateListener.onInitFail();
            return false;
        }

        return true;
    }

    /**
     * Empty bodies for every listener callback, used as the default stateListener so callers need
     * no null checks.
     */
    private final class NoOpStateListener implements ILopeStateListener {

        @Override
        public void onInitSuccess() {

        }

        @Override
        public void onInitFail() {

        }

        @Override
        public void onSetLockSetSuccess() {

        }

        @Override
        public void onSetLockSetFail() {

        }

        @Override
        public void onScanning() {

        }

        @Override
        public void onScanFail(int errorCode) {

        }

        @Override
        public void onScanDetectedImmediately(Lock lock) {

        }

        @Override
        public void onScanDetectedTogether(List<Lock> locks) {

        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onTagAccessNotify(List<Access> accessList) {

        }

        @Override
        public void onOpenSuccess() {

        }

        @Override
        public void onOpenFailed(int errorCode) {

        }
    }
}
