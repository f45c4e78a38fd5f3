/*
 * Describes the calling client and device as a Gson-mapped record, each field bound to its
 * snake_case JSON key through @SerializedName. Apart from platform, a primitive that defaults to
 * 1, every field starts null, and Gson's default settings leave null fields out of the output.
 * toString renders the fields for logging.
 */
package com.dranoto.smartlife.frame.protocol;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public final class RequestClient {
    @SerializedName("caller")
    public String caller;
    @SerializedName("pid")
    public String pid;
    @SerializedName("oid")
    public String oid;
    @SerializedName("thirdparty_id")
    public String thirdpartyId;
    @SerializedName("session")
    public String session;
    /**
     * 应用的ID
     */
    @SerializedName("app_id")
    public String appId;
    @SerializedName("app_name")
    public String appName;

    /**
     * 应用版本号
     */
    @SerializedName("app_version")
    public String appVersion;

    /**
     * 时间戳
     */
    @SerializedName("ts")
    public Long timestamp;

    /**
     * 版本号
     */
    @SerializedName("version")
    public String version;

    /**
     * 客户端平台
     */
    @SerializedName("platform")
    public int platform = 1;

    /**
     * 机型
     */
    @SerializedName("model")
    public String model;

    /**
     * 屏幕分辨率
     */
    @SerializedName("resolution")
    public String resolution;

    /**
     * ROM版
     */
    @SerializedName("rom")
    public String rom;

    /**
     * API版本号
     */
    @SerializedName("api")
    public Integer api;

    /**
     * IMEI
     */
    @SerializedName("imei")
    public String imei;

    /**
     * IMSI
     */
    @SerializedName("imsi")
    public String imsi;

    /**
     * 设备序列号
     */
    @SerializedName("sn")
    public String serialNumber;

    /**
     * MAC地址
     */
    @SerializedName("mac")
    public String mac;

    /**
     * bt mac
     */
    @SerializedName("bt_mac")
    public String btMac;

    /**
     * Outside this class only reflection, as Gson uses, can set or read apIp, idfa, idfv and
     * extra.
     */
    @SerializedName("ap_ip")
    private String apIp;

    /**
     * 网络类型
     */
    @SerializedName("network")
    public Integer network;

    /**
     * latitude and longitude are serialized but left out of toString.
     */
    @SerializedName("latitude")
    public Double latitude;

    @SerializedName("longitude")
    public Double longitude;

    @SerializedName("idfa")
    private String idfa;

    @SerializedName("idfv")
    private String idfv;

    /**
     * Held as a raw JsonElement, so any nested JSON under ex is carried through without a fixed
     * type.
     */
    @SerializedName("ex")
    private JsonElement extra;

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        // Strings are wrapped in single quotes and numbers are not, except that timestamp is
        // quoted under the label ts; a null String prints as the word null, e.g. caller='null'.
        builder.append("TRequestClient{").append("caller='").append(caller)
                .append('\'').append(", pid='").append(pid).append('\'')
                .append(", oid='").append(oid).append('\'')
                .append(", thirdpartyId='").append(thirdpartyId).append('\'')
                .append(", session='").append(session).append('\'')
                .append(", appId='").append(appId).append('\'')
                .append(", appName='").append(appName).append('\'')
                .append(", appVersion='").append(appVersion).append('\'')
                .append(", ts='").append(timestamp).append('\'')
                .append(", version='").append(version).append('\'')
                .append(", platform=").append(platform).append(", model='")
                .append(model).append('\'').append(", resolution='")
                .append(resolution).append('\'').append(", rom='").append(rom)
                .append('\'').append(", imei='").append(imei).append('\'')
                .append(", imsi='").append(imsi).append('\'')
                .append(", sn='").append(serialNumber).append('\'')
                .append(", mac='").append(mac).append('\'')
                .append(", btMac='").append(btMac).append('\'')
                .append(", apIP='").append(apIp).append('\'')
                .append(", network=").append(network).append(", idfa='")
                .append(idfa).append('\'').append(", idfv='").append(idfv)
                .append('\'').append(", ex=").append(extra).append('}');
        return builder.toString();
    }
}
