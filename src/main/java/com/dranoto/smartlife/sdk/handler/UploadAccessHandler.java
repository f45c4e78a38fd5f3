/*
 * Turns the upload reply's unit type into a message: type 0 posts 3003, and type 1 posts 3004,
 * which UploadAccessRequest.onFail also sends. The reply body is not read.
 */
package com.dranoto.smartlife.sdk.handler;

import com.dranoto.smartlife.sdk.handler.base.UnitHandler;

public final class UploadAccessHandler extends UnitHandler {

    @Override
    public void handle() {
        switch (unit.type) {
            case 0:
                dispatcher.sendEmptyMessageDelayed(3003, 0);
                break;
            case 1:
                dispatcher.sendEmptyMessageDelayed(3004, 0);
                break;
        }
    }

}
