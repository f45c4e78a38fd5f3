/*
 * Serializable, mutable description of a lock device, filled field by field through setters or
 * copied whole from another Lock. copy and the copy constructor share one field-by-field copy.
 * reset puts fields back to blank values, with empty strings rather than null. getDevTypeStr and
 * getDevIdStr turn the numeric device type and id into display strings.
 */
package com.dranoto.smartlife.frame.model;

import java.io.Serializable;

public class Lock implements Serializable
{
    private int type = 0;
    private int fwVersion;
    /**
     * A new Lock reports "iKey" from getDevTypeStr once mac is set, because this default is 1.
     * reset sets it to 0, which reports "Unknown" instead.
     */
    private int devType = 1;
    /**
     * -1 means no device id, and getDevIdStr then returns an empty string.
     */
    private int devId = -1;
    private String id;
    private String ssid;
    private String vendor;
    private String mac;
    private String desc;
    private String password;
    private long expire;
    private boolean exist;
    private int rssi;
    private int communityId;

    public Lock() { }

    /**
     * Delegates to copy, so lock must not be null.
     */
    public Lock(Lock lock) {
        copy(lock);
    }

    public int getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(int fwVersion) {
        this.fwVersion = fwVersion;
    }

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getDevId() {
        return devId;
    }

    public void setDevId(int devId) {
        this.devId = devId;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getCommunityId() {
        return communityId;
    }

    public void setCommunityId(int communityId) {
        this.communityId = communityId;
    }

    public String getDevTypeStr() {
        // Without a MAC no type is shown, whatever devType holds. After reset mac is "", so this
        // returns "".
        if (mac == null || mac.isEmpty()) {
            return "";
        }

        if (devType == 1) {
            return "iKey";
        } else if (devType == 2) {
            return "iKey+";
        } else {
            return "Unknown";
        }
    }

    public String getDevIdStr() {
        if (devId == -1) {
            return "";
        }

        // Splits devId into four bytes, most significant first, so the hex string reads in the
        // same order as the int.
        byte[] devIdBuf = new byte[4];

        devIdBuf[0] = (byte) ((devId >> 24) & 0xff);
        devIdBuf[1] = (byte) ((devId >> 16) & 0xff);
        devIdBuf[2] = (byte) ((devId >> 8) & 0xff);
        devIdBuf[3] = (byte) (devId & 0xff);

        StringBuilder builder = new StringBuilder("");
        for (int i = 0; i < devIdBuf.length; i++) {
            // Masking undoes byte sign extension, so 0xC4 becomes 196 rather than -60 and never
            // yields a long "ffffffc4" string.
            int v = devIdBuf[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Pads single digits, so the result is always eight lowercase hex characters. For
            // example, 0x01A2B3C4 gives "01a2b3c4".
            if (hv.length() < 2) {
                hv = "0" + hv;
            }
            builder.append(hv);
        }

        return builder.toString();
    }

    /**
     * Overwrites every field of this Lock with the values from lock, including rssi. String
     * references are shared rather than duplicated.
     */
    public void copy(Lock lock) {
        type = lock.type;
        fwVersion = lock.fwVersion;
        devType = lock.devType;
        devId = lock.devId;
        id = lock.id;
        ssid = lock.ssid;
        rssi = lock.rssi;
        vendor = lock.vendor;
        mac = lock.mac;
        desc = lock.desc;
        password = lock.password;
        expire = lock.expire;
        exist = lock.exist;
        communityId = lock.communityId;
    }

    /**
     * Unlike copy, this leaves rssi unchanged. It also sets devType to 0, not to the constructor
     * default of 1.
     */
    public void reset() {
        type = 0;
        fwVersion = 0;
        devType = 0;
        devId = -1;
        id = "";
        ssid = "";
        vendor = "";
        mac = "";
        desc = "";
        password = "";
        expire = 0;
        exist = false;
        communityId = 0;
    }
}
