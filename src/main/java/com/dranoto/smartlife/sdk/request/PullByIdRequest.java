/*
 * Network task for pulling locks by id: it sends the "lock_id" list, expects a PullByIdResponse
 * and hands a successful reply to PullByIdHandler via factory code 6. Failure posts 2052, the same
 * message the handler uses for every path that does not post 2051.
 */
package com.dranoto.smartlife.sdk.request;

import com.dranoto.smartlife.frame.net.api.PullByIdBody;
import com.dranoto.smartlife.frame.net.api.PullByIdResponse;
import com.dranoto.smartlife.config.Config;
import com.dranoto.smartlife.frame.net.api.protocol.Request;
import com.dranoto.smartlife.frame.net.api.protocol.Response;
import com.dranoto.smartlife.frame.net.api.protocol.Unit;
import com.dranoto.smartlife.sdk.handler.base.UnitHandlerFactory;
import com.dranoto.smartlife.sdk.request.task.NetRequestTask;
import com.dranoto.smartlife.sdk.message.MsgDispatcher;

import java.util.ArrayList;

public final class PullByIdRequest extends NetRequestTask {

    public PullByIdRequest(MsgDispatcher dispatcher) {
        super(dispatcher);
    }

    @Override
    public String getPath() {
        return Config.server + "/api/ikey/sdk/lock.pullById";
    }

    @Override
    public Request buildRequest() {
        // LockService.pullLocks stores this list with putListParam before execute(), so the key
        // here must stay "lock_id" to match.
        ArrayList<String> lockIds = listParams.getStringArrayList("lock_id");

        PullByIdBody body = new PullByIdBody();
        body.lockIds = lockIds;
        return body;
    }

    @Override
    public Class<? extends Response> getResponseType() {
        return PullByIdResponse.class;
    }

    @Override
    public void onSuccess(Unit unit, Response response) {
        UnitHandlerFactory.create(this, unit, 6, response).handle();
    }

    @Override
    public void onFail() {
        host.sendEmptyMessageDelayed(2052, 0);
    }
}
