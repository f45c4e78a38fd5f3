/*
 * Mutable holder with no behaviour, filled from a scanned lock's advertisement fields.
 */
package app.ble;

/**
 * A lock seen in a scan, as read from its advertisement.
 */
public final class BleDeviceInfo {
    public int type;
    public int devId;
    public int fwVersion;
    public int flagHigh;
    public int flagLow;
    public String address;
    public String name;
}
