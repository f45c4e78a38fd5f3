/*
 * Singleton front end for lock work: it starts a pull-by-id request, starts an upload of stored
 * access records, and collects new access records, scheduling message 3001 30 seconds after the
 * latest one. Every request it builds uses the public dispatcher field, which must be set before
 * these methods run.
 */
package com.dranoto.smartlife.sdk.service;

import android.text.TextUtils;

import com.dranoto.smartlife.frame.model.Access;
import com.dranoto.smartlife.sdk.request.PullByIdRequest;
import com.dranoto.smartlife.sdk.request.UploadAccessRequest;
import com.dranoto.smartlife.sdk.request.task.BaseTask;
import com.dranoto.smartlife.sdk.message.MsgDispatcher;
import com.dranoto.smartlife.sdk.database.AccessCache;
import com.dranoto.smartlife.sdk.database.ConfigStore;
import com.util.log.Logger;

import java.util.List;

public class LockService {

    private static LockService instance;

    public static LockService getInstance() {
        // Created lazily; the second null check inside the class lock keeps two threads from each
        // building an instance.
        if (instance == null) {
            synchronized (LockService.class) {
                if (instance == null) {
                    instance = new LockService();
                }
            }
        }
        return instance;
    }

    private LockService() {
    }

    public MsgDispatcher dispatcher;

    public final void pullLocks(List<String> lockIds) {
        BaseTask request = new PullByIdRequest(dispatcher);
        request.putListParam("lock_id", lockIds);
        request.execute();
    }

    public final void uploadAccess() {
        int count = AccessCache.getInstance().count();
        if (count <= 0) {
            Logger.tag("LockService").debug("no access record to uploadAccess");
            return;
        }

        Logger.tag("LockService").debug("access record uploadAccess: " + count);

        BaseTask request = new UploadAccessRequest(dispatcher);
        request.execute();
    }

    public final void saveAccess(Access access) {
        ConfigStore.init();
        // access_log_enable is written by PollHandler from the poll reply; when it reads false,
        // the record is dropped and no upload is scheduled.
        if (!ConfigStore.getBoolean("access_log_enable")) {
            Logger.tag("LockService").warn("access log disable. ignore now.");
            return;
        }

        if (TextUtils.isEmpty(access.getLockId())) {
            Logger.tag("LockService").warn("save access record fail. no lock id");
            return;
        }


        AccessCache.getInstance().accesses.add(access);

        // restart the upload countdown
        dispatcher.removeMessages(3001);
        // With the pending 3001 removed first, a burst of saves produces a single 3001, 30000 ms
        // after the last save.
        dispatcher.sendEmptyMessageDelayed(3001, 30000L);
    }

}
