/*
 * Handles a pull-by-id reply by replacing the whole LockCache with the reply's locks, then posting
 * 2051 for unit type 0 or 2052 for type 2. A missing reply or unit type 1 posts 2052 without
 * touching the cache, the same message PullByIdRequest.onFail sends.
 */
package com.dranoto.smartlife.sdk.handler;

import com.dranoto.smartlife.frame.model.Lock;
import com.dranoto.smartlife.frame.net.api.PullByIdResponse;
import com.dranoto.smartlife.frame.convert.LockConverter;
import com.dranoto.smartlife.frame.protocol.LockInfo;
import com.dranoto.smartlife.sdk.handler.base.UnitHandler;
import com.dranoto.smartlife.sdk.database.LockCache;

import java.util.List;

public final class PullByIdHandler extends UnitHandler {

    @Override
    public void handle() {
        PullByIdResponse response = null;
        if (this.response instanceof PullByIdResponse) {
            response = (PullByIdResponse) this.response;
        }

        switch (unit.type) {
            case 0:
                if (response == null) {
                    dispatcher.sendEmptyMessageDelayed(2052, 0);
                    return;
                }

                saveLocks(response);

                dispatcher.sendEmptyMessageDelayed(2051, 0);
                break;
            case 1:
                dispatcher.sendEmptyMessageDelayed(2052, 0);
                break;
            case 2:
                if (response == null) {
                    dispatcher.sendEmptyMessageDelayed(2052, 0);
                    return;
                }

                // Type 2 stores the locks exactly as type 0 does; only the posted message differs,
                // 2052 instead of 2051.
                saveLocks(response);

                dispatcher.sendEmptyMessageDelayed(2052, 0);
                break;
        }
    }

    // replaces all cached locks with the pulled ones
    private static void saveLocks(PullByIdResponse response) {
        // Clearing first means locks absent from the reply are dropped, unlike PullByMacHandler,
        // which only adds.
        LockCache.getInstance().clearLocks();

        List<LockInfo> locks = response.locks;
        for (LockInfo proto : locks) {
            Lock lock = LockConverter.toLock(proto);
            LockCache.getInstance().addLock(lock);
        }
        LockCache.getInstance().save();
    }

}
