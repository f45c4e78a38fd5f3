/*
 * Routes Android messages on the main looper to every registered handler whose type set contains
 * the message's what. Handlers are held through weak references, so registration does not keep
 * them alive, and references found cleared are pruned during dispatch. The dispatcher must be
 * built on the main thread. Its send methods wrap the internal Handler, so delivery is always
 * later and asynchronous.
 */
package com.dranoto.smartlife.sdk.message;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.util.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class MsgDispatcher {

    /**
     * getMessageTypes is called again for every message, so a handler can change what it receives.
     * A null set receives nothing.
     */
    public interface MessageHandler {
        HashSet<Integer> getMessageTypes();
        boolean handleMessage(Message message);
    }

    /**
     * Not synchronised. Dispatch reads and prunes it on the main thread, and register does no
     * thread check of its own.
     */
    List<WeakReference<MessageHandler>> handlers = new ArrayList<WeakReference<MessageHandler>>();
    
    private Handler handler = null;

    public MsgDispatcher() {
        // Throws Error rather than an Exception when not on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new Error("Trying to create MsgDispatcher in non-UI thread!");
        }
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public final void handleMessage(Message message) {
                boolean isHandled = false;
                // Walks backwards so removing a cleared reference does not skip the next entry. As
                // a result, later registrations run first. Every matching handler is called, not
                // just the first, and handleMessage's return value is ignored.
                for (int i = handlers.size() - 1; i >= 0; --i) {
                    WeakReference<MessageHandler> handlerRef = handlers.get(i);
                    MessageHandler handler = handlerRef.get();
                    if (handler == null) {
                        Logger.tag("MsgDispatcher").debug("detect an un-referred IMessageHandler, remove it");
                        handlers.remove(i);
                    }
                    else {
                        HashSet<Integer> msgIds = handler.getMessageTypes();
                        if (msgIds != null && msgIds.contains(message.what)) {
                            isHandled = true;
                            handler.handleMessage(message);
                        }
                    }
                }

                // An unmatched message is only logged and is otherwise dropped.
                if (!isHandled) {
                    Logger.tag("MsgDispatcher").error("No handler found for message: " + message);
                }
            }
        };
    }

    /**
     * Duplicates are detected by identity against live references only, so a handler whose earlier
     * reference was cleared can be added again.
     */
    public final void register(MessageHandler messageHandler) {
        for (WeakReference<MessageHandler> handlerRef : handlers) {
            if (handlerRef.get() != null && handlerRef.get() == messageHandler) {
                return;
            }
        }

        Logger.tag("MsgDispatcher").debug("[weak-ref] register: " + messageHandler);
        handlers.add(new WeakReference<MessageHandler>(messageHandler));
    }

    /**
     * Even with a delay of 0 the message is queued and runs after the current message finishes.
     */
    public final boolean sendEmptyMessageDelayed(int msgId, long delay) {
        Message message = handler.obtainMessage(msgId);
        return handler.sendMessageDelayed(message, delay);
    }

    /**
     * Sends with arg2 set to 0 and obj set to null.
     */
    public final boolean sendMessage(int what, int arg1) {
        return sendMessageWithArgs(what, arg1, 0, null);
    }

    public final boolean sendMessageWithArgs(int what, int arg1, int arg2, Object obj) {
        return sendMessageWithArgsDelayed(what, arg1, arg2, obj, 0);
    }

    public final boolean sendMessageWithArgsDelayed(int what, int arg1, int arg2, Object obj, long delay) {
        Message message = handler.obtainMessage(what, arg1, arg2, obj);
        return handler.sendMessageDelayed(message, delay);
    }

    /**
     * Sends the caller's Message object as is, so any data already set on it, such as a Bundle, is
     * kept.
     */
    public final boolean postMessage(Message message, long delay) {
        return handler.sendMessageDelayed(message, delay);
    }

    /**
     * Drops only pending messages with this id that have not yet been dispatched.
     */
    public final void removeMessages(int msgId) {
        handler.removeMessages(msgId);
    }
}
