/*
 * Holds one tag event as Gson maps it: type defaults to 0 and result to 1, and time, a primitive
 * long, is 0 when absent and is always serialized.
 */
package com.dranoto.smartlife.frame.protocol;

import com.google.gson.annotations.SerializedName;

public final class TagEvent {
    /**
     * 类型
     */
    @SerializedName("type")
    public Integer type = 0;

    /**
     * 卡ID
     */
    @SerializedName("tag_id")
    public Integer tagId;

    /**
     * 锁ID
     */
    @SerializedName("lock_id")
    public String lockId;

    /**
     * 时间
     */
    @SerializedName("time")
    public long time;

    /**
     * 结果
     */
    @SerializedName("result")
    public int result = 1;
}
