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
     * Send an open request
     *
     * @param token    user's key for this lock
     * @param openType open type
     */
    void connect(String token, int openType);

    void disconnect();

    void disconnectByRemote();

    void open(String password);

    void setTime(long timeout);

    /**
     * send a batch command
     *
     * @param cmds commands
     */
    void setBlackTag(int... cmds);

    void clearAllBlackTag();
}
