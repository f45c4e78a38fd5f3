/*
 * Network task for pulling locks by MAC address: it sends the list stored under "mac", expects a
 * PullByMacResponse and hands a successful reply to PullByMacHandler via factory code 8. Failure
 * posts 2055, which PullByMacHandler also posts for a missing reply, unit type 1 and unit type 2.
 */
package com.dranoto.smartlife.sdk.request;

import com.dranoto.smartlife.frame.net.api.PullByMacBody;
import com.dranoto.smartlife.frame.net.api.PullByMacResponse;
import com.dranoto.smartlife.config.Config;
import com.dranoto.smartlife.frame.net.api.protocol.Request;
import com.dranoto.smartlife.frame.net.api.protocol.Response;
import com.dranoto.smartlife.frame.net.api.protocol.Unit;
import com.dranoto.smartlife.sdk.handler.base.UnitHandlerFactory;
import com.dranoto.smartlife.sdk.request.task.NetRequestTask;
import com.dranoto.smartlife.sdk.message.MsgDispatcher;

import java.util.ArrayList;

public final class PullByMacRequest extends NetRequestTask {

    public PullByMacRequest(MsgDispatcher dispatcher) {
        super(dispatcher);
    }

    @Override
    public String getPath() {
        return Config.server + "/api/ikey/sdk/lock.pullByMac";
    }

    @Override
    public Request buildRequest() {
        // Uses the "mac" key, not "lock_id"; whoever schedules this task must store the MAC list
        // under that name.
        ArrayList<String> macs = listParams.getStringArrayList("mac");

        PullByMacBody body = new PullByMacBody();
        body.macs = macs;
        return body;
    }

    @Override
    public Class<? extends Response> getResponseType() {
        return PullByMacResponse.class;
    }

    @Override
    public void onSuccess(Unit unit, Response response) {
        UnitHandlerFactory.create(this, unit, 8, response).handle();
    }

    @Override
    public void onFail() {
        host.sendEmptyMessageDelayed(2055, 0);
    }
}
