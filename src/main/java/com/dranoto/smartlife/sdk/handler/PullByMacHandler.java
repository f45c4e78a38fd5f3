/*
 * Handles a pull-by-MAC reply by adding the reply's locks to LockCache and saving it, then posting
 * 2054 for unit type 0 or 2055 for type 2. A missing reply or unit type 1 posts 2055 with no cache
 * change, matching PullByMacRequest.onFail.
 */
package com.dranoto.smartlife.sdk.handler;

import com.dranoto.smartlife.frame.model.Lock;
import com.dranoto.smartlife.frame.net.api.PullByMacResponse;
import com.dranoto.smartlife.frame.convert.LockConverter;
import com.dranoto.smartlife.frame.protocol.LockInfo;
import com.dranoto.smartlife.sdk.handler.base.UnitHandler;
import com.dranoto.smartlife.sdk.database.LockCache;

import java.util.List;

public final class PullByMacHandler extends UnitHandler {

    @Override
    public void handle() {
        PullByMacResponse response = null;
        if (this.response instanceof PullByMacResponse) {
            response = (PullByMacResponse) this.response;
        }

        switch (unit.type) {
            case 0:
                if (response == null) {
                    dispatcher.sendEmptyMessageDelayed(2055, 0);
                    return;
                }

                cacheLocks(response);

                dispatcher.sendEmptyMessageDelayed(2054, 0);
                break;
            case 1:
                dispatcher.sendEmptyMessageDelayed(2055, 0);
                break;
            case 2:
                if (response == null) {
                    dispatcher.sendEmptyMessageDelayed(2055, 0);
                    return;
                }

                // Same storing step as type 0; type 2 differs only in posting 2055 afterwards.
                cacheLocks(response);

                dispatcher.sendEmptyMessageDelayed(2055, 0);
                break;
        }
    }

    /**
     * Merges instead of replacing: the cache is not cleared, so locks cached earlier, for example
     * by a pull by id, stay. save() runs once after every lock is added.
     */
    private static void cacheLocks(PullByMacResponse response) {
        List<LockInfo> locks = response.locks;
        for (LockInfo proto : locks) {
            Lock lock = LockConverter.toLock(proto);
            LockCache.getInstance().addLock(lock);
        }
        LockCache.getInstance().save();
    }

}
