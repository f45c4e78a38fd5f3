/*
 * Holds one lock record as Gson maps it, each field bound to its snake_case JSON key. Because the
 * class has a no-argument constructor, Gson keeps the field initializers when a key is absent, so
 * devType stays 1 and type stays 0, while the other boxed fields stay null.
 */
package com.dranoto.smartlife.frame.protocol;

import com.google.gson.annotations.SerializedName;

public final class LockInfo {

    /**
     * 锁id
     */
    @SerializedName("lock_id")
    public String lockId;

    /**
     * 设备id
     */
    @SerializedName("dev_id")
    public Integer devId;

    /**
     * 锁类型
     */
    @SerializedName("dev_type")
    public Integer devType = 1;

    /**
     * 固件版本
     */
    @SerializedName("fw_version")
    public Integer fwVersion;

    /**
     * 类型
     */
    @SerializedName("type")
    public Integer type = 0;

    /**
     * 设备厂商
     */
    @SerializedName("vendor")
    public String vendor;

    /**
     * mac地址
     */
    @SerializedName("mac")
    public String mac;

    /**
     * 密钥
     */
    @SerializedName("key")
    public String key;

    /**
     * 描述
     */
    @SerializedName("desc")
    public String desc;

    /**
     * 过期时间
     */
    @SerializedName("expire")
    public Long expire;
}
