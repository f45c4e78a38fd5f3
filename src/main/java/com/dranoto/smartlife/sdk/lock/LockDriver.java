package com.dranoto.smartlife.sdk.lock;

public interface LockDriver {

    /**
     * BaseLock returns false here when the device has no Bluetooth adapter.
     */
    boolean initialize(LockCallback callback);

    void reset();

    void startScan();

    void stopScan();

    void register();

    void unregister();

    /**
     * Connect to a lock
     *
     * @param address  the lock's MAC
     * @param fwType   its firmware type: 20 first generation, 32 second
     */
    void connect(String address, int fwType);

    void disconnect();

    void disconnectByRemote();

    void open(String password);

    void setTime(long timestamp);

    /**
     * send a batch of black-listed card ids
     *
     * @param blackList card ids
     */
    void setBlackTag(int... blackList);

    void clearAllBlackTag();
}
