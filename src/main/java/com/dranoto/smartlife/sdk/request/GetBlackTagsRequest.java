/*
 * Network task for the black-tags endpoint: it sends the lock ids stored under "lock_id", expects
 * a BlackTagsResponse and passes a successful reply to BlackTagsHandler through factory code 12.
 */
package com.dranoto.smartlife.sdk.request;

import com.dranoto.smartlife.frame.net.api.BlackTagsBody;
import com.dranoto.smartlife.frame.net.api.BlackTagsResponse;
import com.dranoto.smartlife.config.Config;
import com.dranoto.smartlife.frame.net.api.protocol.Request;
import com.dranoto.smartlife.frame.net.api.protocol.Response;
import com.dranoto.smartlife.frame.net.api.protocol.Unit;
import com.dranoto.smartlife.sdk.handler.base.UnitHandlerFactory;
import com.dranoto.smartlife.sdk.request.task.NetRequestTask;
import com.dranoto.smartlife.sdk.message.MsgDispatcher;

import java.util.ArrayList;

public final class GetBlackTagsRequest extends NetRequestTask {

    public GetBlackTagsRequest(MsgDispatcher dispatcher) {
        super(dispatcher);
    }

    @Override
    public String getPath() {
        return Config.server + "/api/ikey/sdk/lock.getBlackTags";
    }

    @Override
    public Request buildRequest() {
        // Reads the same "lock_id" key that LockService.pullLocks fills for PullByIdRequest; the
        // list goes into the body as is.
        ArrayList<String> lockIds = listParams.getStringArrayList("lock_id");

        BlackTagsBody body = new BlackTagsBody();
        body.lockIds = lockIds;
        return body;
    }

    @Override
    public Class<? extends Response> getResponseType() {
        return BlackTagsResponse.class;
    }

    @Override
    public void onSuccess(Unit unit, Response response) {
        UnitHandlerFactory.create(this, unit, 12, response).handle();
    }

    @Override
    public void onFail() {
    }
}
