/*
 * Base for reply handlers, holding the task, dispatcher, unit and reply that handle() reads.
 * UnitHandlerFactory fills them through the three final setters before handing the handler out.
 */
package com.dranoto.smartlife.sdk.handler.base;

import com.dranoto.smartlife.frame.net.api.protocol.Response;
import com.dranoto.smartlife.frame.net.api.protocol.Unit;
import com.dranoto.smartlife.sdk.request.task.BaseTask;
import com.dranoto.smartlife.sdk.message.MsgDispatcher;

public abstract class UnitHandler implements Handler {

    protected BaseTask request;

    protected MsgDispatcher dispatcher;

    protected Unit unit;

    protected Response response;

    public final void bind(BaseTask request) {
        this.request = request;
        // Handlers post their messages to whatever getHost() returns for the bound task.
        this.dispatcher = request.getHost();
    }

    public final void setUnit(Unit unit) {
        this.unit = unit;
    }

    public final void setResponse(Response response) {
        this.response = response;
    }
}
