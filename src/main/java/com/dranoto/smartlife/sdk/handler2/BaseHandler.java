/*
 * Base for handlers that receive messages from the MsgDispatcher taken from the ControllerHost at
 * construction. Subclasses declare the types they handle through registerMessageType, and
 * getMessageTypes returns null until the first such call.
 */
package com.dranoto.smartlife.sdk.handler2;

import android.content.Context;
import android.os.Message;

import com.dranoto.smartlife.sdk.message.MsgDispatcher;

import java.util.HashSet;

public abstract class BaseHandler implements MsgDispatcher.MessageHandler {
    private HashSet<Integer> messageTypes;

    protected ControllerHost host;

    public MsgDispatcher dispatcher;

    protected final Context getContext() {
        return host.context;
    }

    public BaseHandler(ControllerHost host) {
        this.host = host;
        // The host's dispatcher is copied here, so it must be set on the host before any handler
        // is built.
        dispatcher = host.dispatcher;
    }

    public abstract void onInit();

    @Override
    public final HashSet<Integer> getMessageTypes() {
        return messageTypes;
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    // registers this handler with the dispatcher on the first message type
    protected final void registerMessageType(int messageType) {
        if (messageTypes == null) {
            messageTypes = new HashSet<>();
            // register runs before the first type is added, so the set is still empty at that
            // moment.
            dispatcher.register(this);
        }
        messageTypes.add(messageType);
    }
}
