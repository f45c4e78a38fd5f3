/*
 * Picks the handler for a reply from a fixed code each request passes in: 2 init, 4 poll, 6 pull
 * by id, 8 pull by MAC, 10 upload access, 12 black tags. It wires the handler to the request, unit
 * and reply and returns it. Each request's onSuccess calls create and then handle() at once.
 */
package com.dranoto.smartlife.sdk.handler.base;

import com.dranoto.smartlife.frame.net.api.protocol.Response;
import com.dranoto.smartlife.frame.net.api.protocol.Unit;
import com.dranoto.smartlife.sdk.handler.BlackTagsHandler;
import com.dranoto.smartlife.sdk.handler.InitHandler;
import com.dranoto.smartlife.sdk.handler.PollHandler;
import com.dranoto.smartlife.sdk.handler.PullByIdHandler;
import com.dranoto.smartlife.sdk.handler.PullByMacHandler;
import com.dranoto.smartlife.sdk.handler.UploadAccessHandler;
import com.dranoto.smartlife.sdk.request.task.BaseTask;

public final class UnitHandlerFactory {

    // what identifies the request that produced the response
    public static Handler create(BaseTask request, Unit unit, int what, Response response) {
        // Declared as UnitHandler so the setters below are reachable; callers only see the Handler
        // type.
        UnitHandler handler;

        switch (what) {
            case 2:
                handler = new InitHandler();
                break;
            case 4:
                handler = new PollHandler();
                break;
            case 6:
                handler = new PullByIdHandler();
                break;
            case 8:
                handler = new PullByMacHandler();
                break;
            case 10:
                handler = new UploadAccessHandler();
                break;
            case 12:
                handler = new BlackTagsHandler();
                break;
            default:
                // Any other code throws, so a new request needs its own case here.
                throw new RuntimeException("un-support unit type: " + unit.type);
        }

        // 绑定
        handler.bind(request);
        // 设置参数
        handler.setUnit(unit);
        // All three setters run before the handler is returned, because handle() reads dispatcher,
        // unit and response.
        handler.setResponse(response);

        return handler;
    }
}
