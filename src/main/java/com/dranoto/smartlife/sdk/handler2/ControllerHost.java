/*
 * Mutable holder of the dispatcher and application context shared by controllers; both fields are
 * set from outside.
 */
package com.dranoto.smartlife.sdk.handler2;

import android.content.Context;

import com.dranoto.smartlife.sdk.message.MsgDispatcher;

/**
 * What every controller shares: the one dispatcher and the application context.
 */
public final class ControllerHost {
    public MsgDispatcher dispatcher;
    public Context context;
}
