/*
 * Finishes SDK initialisation from an init reply. With unit type 0 and both session and oid
 * present, it marks the SDK initialised, stores both values and posts 1002. A missing reply, a
 * missing value or unit type 1 posts 1003, the same message InitRequest.onFail sends.
 */
package com.dranoto.smartlife.sdk.handler;

import android.text.TextUtils;

import com.dranoto.smartlife.frame.net.api.InitResponse;
import com.dranoto.smartlife.sdk.handler.base.UnitHandler;
import com.dranoto.smartlife.sdk.database.SdkSettings;

public final class InitHandler extends UnitHandler {

    @Override
    public void handle() {
        InitResponse response = null;
        if (this.response instanceof InitResponse) {
            response = (InitResponse) this.response;
        }

        switch (unit.type) {
            case 0:
                if (response == null) {
                    dispatcher.sendEmptyMessageDelayed(1003, 0);
                    return;
                }

                String session = response.session;
                String oid = response.oid;

                // TextUtils.isEmpty is true for null and for "", so a reply with session "" stores
                // nothing and posts 1003.
                if (TextUtils.isEmpty(session) || TextUtils.isEmpty(oid)) {
                    dispatcher.sendEmptyMessageDelayed(1003, 0);
                    return;
                }

                SdkSettings.setInitialized(true);
                SdkSettings.getInstance().setSession(session);
                SdkSettings.getInstance().setOid(oid);

                dispatcher.sendEmptyMessageDelayed(1002, 0);
                break;
            case 1:
                dispatcher.sendEmptyMessageDelayed(1003, 0);
                break;
        }
    }
}
