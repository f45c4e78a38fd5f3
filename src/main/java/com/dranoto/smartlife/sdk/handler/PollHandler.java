/*
 * Applies a poll reply: it records the poll time, stores the server's poll interval and three
 * on/off settings in ConfigStore, and posts follow-up messages. These are 1006 at once for pulling
 * by id, and 1007 for pulling by MAC and 1009 for uploading access records, each after a random
 * delay. LockService.saveAccess later reads the access_log_enable value written here. Unit type 1
 * only logs an error.
 */
package com.dranoto.smartlife.sdk.handler;

import com.dranoto.smartlife.frame.net.api.PollResponse;
import com.dranoto.smartlife.sdk.handler.base.UnitHandler;
import com.dranoto.smartlife.sdk.device.Clock;
import com.dranoto.smartlife.sdk.database.ConfigStore;
import com.util.log.Logger;

import java.util.Objects;
import java.util.Random;

public final class PollHandler extends UnitHandler {

    @Override
    public void handle() {
        PollResponse response = null;
        if (this.response instanceof PollResponse) {
            response = (PollResponse) this.response;
        }

        switch (unit.type) {
            case 0:
                ConfigStore.init();
                // Written before the null check, so even a type 0 unit with no usable reply
                // updates poll_time.
                ConfigStore.putLong("poll_time", Clock.now());

                if (response == null) {
                    return;
                }
                Integer interval = response.interval;
                Integer pullById = response.pullById;
                Integer pullByMac = response.pullByMac;
                Integer uploadAccess = response.uploadAccess;
                Integer showLockAd = response.showLockAd;
                Integer statisticEnable = response.statisticEnable;
                Integer accessLogEnable = response.accessLogEnable;

                if (interval != null) {
                    ConfigStore.init();
                    // Seconds from the reply are stored as milliseconds: interval 60 becomes
                    // 60000. A null interval keeps the stored value.
                    ConfigStore.putLong("poll_interval", interval * 1000);
                }

                // Objects.equals is used below because the flags are boxed and may be null; a null
                // flag simply fails the test.
                Random random = new Random();
                if (Objects.equals(pullById, 1)) {
                    dispatcher.sendEmptyMessageDelayed(1006, 0); // 需要立即刷新
                }
                if (Objects.equals(pullByMac, 1)) {
                    // nextInt(10) is 0 to 9, so the delay is a whole number of seconds from 0 to
                    // 9000 ms; a draw of 3 gives 3000 ms. Each message draws its own delay, so
                    // 1007 and 1009 need not fire together.
                    dispatcher.sendEmptyMessageDelayed(1007, random.nextInt(10) * 1000);
                }
                if (Objects.equals(uploadAccess, 1)) {
                    dispatcher.sendEmptyMessageDelayed(1009, random.nextInt(10) * 1000);
                }
                // Each flag is written only for 1 or 0. Any other value, or none, leaves the stored
                // setting unchanged.
                if (Objects.equals(showLockAd, 1)) {
                    ConfigStore.init();
                    ConfigStore.putBoolean("show_lock_ad", true);
                } else if (Objects.equals(showLockAd, 0)) {
                    ConfigStore.init();
                    ConfigStore.putBoolean("show_lock_ad", false);
                }
                if (Objects.equals(statisticEnable, 1)) {
                    ConfigStore.init();
                    ConfigStore.putBoolean("statistic_enable", true);
                } else if (Objects.equals(statisticEnable, 0)) {
                    ConfigStore.init();
                    ConfigStore.putBoolean("statistic_enable", false);
                }
                if (Objects.equals(accessLogEnable, 1)) {
                    ConfigStore.init();
                    ConfigStore.putBoolean("access_log_enable", true);
                } else if (Objects.equals(accessLogEnable, 0)) {
                    ConfigStore.init();
                    ConfigStore.putBoolean("access_log_enable", false);
                }
                break;
            case 1:
                Logger.tag("SdkPollHandler").error("Poll response fail.");
                break;
        }
    }

}
