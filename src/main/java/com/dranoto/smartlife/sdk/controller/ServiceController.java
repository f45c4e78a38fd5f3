/*
 * Controller that registers no message types; once the base handler declines a message, it still
 * reports that message as handled by returning true.
 */
package com.dranoto.smartlife.sdk.controller;

import android.os.Message;

import com.dranoto.smartlife.sdk.handler2.BaseHandler;
import com.dranoto.smartlife.sdk.handler2.ControllerHost;

public final class ServiceController extends BaseHandler {

    public ServiceController(ControllerHost host) {
        super(host);
    }

    @Override
    public void onInit() {
    }

    @Override
    public boolean handleMessage(Message message) {
        if (super.handleMessage(message)) {
            return true;
        }

        return true;
    }
}
