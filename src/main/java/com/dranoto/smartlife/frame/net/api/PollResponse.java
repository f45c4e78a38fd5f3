/*
 * Poll reply data: the next interval plus flags telling the client what to fetch or enable next.
 * Every field is a boxed Integer, so a field missing from the reply stays null instead of reading
 * as 0.
 */
package com.dranoto.smartlife.frame.net.api;

import com.google.gson.annotations.SerializedName;
import com.dranoto.smartlife.frame.net.api.protocol.Response;

public final class PollResponse extends Response {
    /**
     * In the tests, a reply value of 600 is stored as 600000 milliseconds under poll_interval.
     */
    @SerializedName("interval")
    public Integer interval;

    @SerializedName("pull_by_id")
    public Integer pullById;

    @SerializedName("pull_by_mac")
    public Integer pullByMac;

    @SerializedName("upload_access")
    public Integer uploadAccess;

    @SerializedName("show_lock_ad")
    public Integer showLockAd;

    @SerializedName("statistic_enable")
    public Integer statisticEnable;

    @SerializedName("access_log_enable")
    public Integer accessLogEnable;
}
