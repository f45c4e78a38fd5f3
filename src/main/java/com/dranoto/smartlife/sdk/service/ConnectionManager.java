/*
 * Singleton created on first use through double-checked locking. connect builds a new InitRequest
 * with the dispatcher held at that moment and executes it, so the dispatcher must be set before
 * connect is called.
 */
package com.dranoto.smartlife.sdk.service;

import com.dranoto.smartlife.sdk.message.MsgDispatcher;
import com.dranoto.smartlife.sdk.request.InitRequest;

/**
 * A lazily created singleton. LopeAPI.create sets its dispatcher; connect() runs the init request.
 */
public class ConnectionManager {

    private static ConnectionManager instance;

    public static ConnectionManager getInstance() {
        if (instance == null) {
            synchronized (ConnectionManager.class) {
                if (instance == null) {
                    instance = new ConnectionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private ConnectionManager() {
    }

    /**
     * Public and mutable. Each connect reads its current value, so replacing it affects later init
     * requests only.
     */
    public MsgDispatcher dispatcher;

    public final void connect() {
        new InitRequest(dispatcher).execute();
    }
}
