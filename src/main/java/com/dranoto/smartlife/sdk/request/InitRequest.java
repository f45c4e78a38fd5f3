/*
 * Network task for the SDK init endpoint: it sends an empty InitBody, expects an InitResponse and
 * hands a successful reply to InitHandler via factory code 2. On failure it posts 1003, the
 * message InitHandler also posts when the reply is unusable, so whatever handles 1003 sees both
 * cases.
 */
package com.dranoto.smartlife.sdk.request;

import com.dranoto.smartlife.frame.net.api.InitBody;
import com.dranoto.smartlife.frame.net.api.InitResponse;
import com.dranoto.smartlife.config.Config;
import com.dranoto.smartlife.frame.net.api.protocol.Request;
import com.dranoto.smartlife.frame.net.api.protocol.Response;
import com.dranoto.smartlife.frame.net.api.protocol.Unit;
import com.dranoto.smartlife.sdk.handler.base.Handler;
import com.dranoto.smartlife.sdk.handler.base.UnitHandlerFactory;
import com.dranoto.smartlife.sdk.request.task.NetRequestTask;
import com.dranoto.smartlife.sdk.message.MsgDispatcher;

public final class InitRequest extends NetRequestTask {

    public InitRequest(MsgDispatcher dispatcher) {
        super(dispatcher);
    }

    @Override
    public String getPath() {
        return Config.server + "/api/ikey/sdk/sdk.init";
    }

    @Override
    public Request buildRequest() {
        // Carries no parameters; each call builds a fresh InitBody.
        return new InitBody();
    }

    @Override
    public Class<? extends Response> getResponseType() {
        return InitResponse.class;
    }

    @Override
    public void onSuccess(Unit unit, Response response) {
        Handler handler = UnitHandlerFactory.create(this, unit, 2, response);
        handler.handle();
    }

    @Override
    public void onFail() {
        host.sendEmptyMessageDelayed(1003, 0);
    }
}
