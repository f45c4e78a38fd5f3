/*
 * Network task for the poll endpoint: it sends the "interval" int parameter with the ids of every
 * lock in LockCache, expects a PollResponse and passes a successful reply to PollHandler via
 * factory code 4. Failure posts 1005.
 */
package com.dranoto.smartlife.sdk.request;

import com.dranoto.smartlife.frame.model.Lock;
import com.dranoto.smartlife.frame.net.api.PollBody;
import com.dranoto.smartlife.frame.net.api.PollResponse;
import com.dranoto.smartlife.config.Config;
import com.dranoto.smartlife.frame.net.api.protocol.Request;
import com.dranoto.smartlife.frame.net.api.protocol.Response;
import com.dranoto.smartlife.frame.net.api.protocol.Unit;
import com.dranoto.smartlife.sdk.handler.base.Handler;
import com.dranoto.smartlife.sdk.handler.base.UnitHandlerFactory;
import com.dranoto.smartlife.sdk.request.task.NetRequestTask;
import com.dranoto.smartlife.sdk.message.MsgDispatcher;
import com.dranoto.smartlife.sdk.database.LockCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PollRequest extends NetRequestTask {

    public PollRequest(MsgDispatcher dispatcher) {
        super(dispatcher);
    }

    @Override
    public String getPath() {
        return Config.server + "/api/ikey/sdk/sdk.poll";
    }

    @Override
    public Request buildRequest() {
        // Taken from the task's int parameters; PollHandler later stores the server's own interval
        // separately under poll_interval.
        int interval = intParams.getInt("interval");

        // The id list mirrors the cache at build time, so locks stored by earlier pull-by-id or
        // pull-by-MAC replies are included; an empty cache sends an empty list.
        Collection<Lock> locks = LockCache.getInstance().getLocks();
        List<String> lockIds = new ArrayList<>();
        for (Lock lock : locks) {
            lockIds.add(lock.getId());
        }
        PollBody body = new PollBody();
        body.interval = interval;
        body.lockIds = lockIds;
        return body;
    }

    @Override
    public Class<? extends Response> getResponseType() {
        return PollResponse.class;
    }

    @Override
    public void onSuccess(Unit unit, Response response) {
        Handler handler = UnitHandlerFactory.create(this, unit, 4, response);
        handler.handle();
    }

    @Override
    public void onFail() {
        host.sendEmptyMessageDelayed(1005, 0);
    }

}
