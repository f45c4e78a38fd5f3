/*
 * Network task that uploads stored access records: it turns every Access in AccessCache into a
 * TagEvent, sends them in one UploadAccessBody and passes a successful reply to
 * UploadAccessHandler via factory code 10. Failure posts 3004, the same message the handler posts
 * for unit type 1.
 */
package com.dranoto.smartlife.sdk.request;

import com.dranoto.smartlife.frame.model.Access;
import com.dranoto.smartlife.frame.net.api.UploadAccessBody;
import com.dranoto.smartlife.frame.net.api.UploadAccessResponse;
import com.dranoto.smartlife.config.Config;
import com.dranoto.smartlife.frame.net.api.protocol.Request;
import com.dranoto.smartlife.frame.net.api.protocol.Response;
import com.dranoto.smartlife.frame.protocol.TagEvent;
import com.dranoto.smartlife.frame.net.api.protocol.Unit;
import com.dranoto.smartlife.sdk.handler.base.UnitHandlerFactory;
import com.dranoto.smartlife.sdk.request.task.NetRequestTask;
import com.dranoto.smartlife.sdk.message.MsgDispatcher;
import com.dranoto.smartlife.sdk.database.AccessCache;

import java.util.ArrayList;
import java.util.List;

public final class UploadAccessRequest extends NetRequestTask {

    public UploadAccessRequest(MsgDispatcher dispatcher) {
        super(dispatcher);
    }

    @Override
    public String getPath() {
        return Config.server + "/api/ikey/sdk/lock.uploadAccess";
    }

    @Override
    public Request buildRequest() {
        List<Access> accesses = AccessCache.getInstance().getAll();
        if (accesses.isEmpty()) {
            // No records means no body; LockService.uploadAccess also skips creating this task
            // when the cache count is 0 or less.
            return null;
        }

        // Events keep the cache's order, one per record, copying type, card id as tagId, lock id
        // and result field by field.
        List<TagEvent> events = new ArrayList<>();
        for (Access access : accesses) {
            TagEvent event = new TagEvent();
            event.type = access.getType();
            event.tagId = access.getCardId();
            event.lockId = access.getLockId();
            // The start time is divided by 1000 before sending; with integer division, 12999
            // becomes 12.
            event.time = access.getStartTime() / 1000;
            event.result = access.getResult();
            events.add(event);
        }

        UploadAccessBody body = new UploadAccessBody();
        body.events = events;
        return body;
    }

    @Override
    public Class<? extends Response> getResponseType() {
        return UploadAccessResponse.class;
    }

    @Override
    public void onSuccess(Unit unit, Response response) {
        UnitHandlerFactory.create(this, unit, 10, response).handle();
    }

    @Override
    public void onFail() {
        host.sendEmptyMessageDelayed(3004, 0);
    }
}
