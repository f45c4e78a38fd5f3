package com.dranoto.smartlife.sdk.lock;

public interface LockDriver {

    /**
     * BaseLock returns false here when the device has no Bluetooth adapter.
     */
    boolean initialize(LockCallback callback);

    void startScan();

    void stopScan();

    void connect();

    void disconnect();

    void syncTime();

    /**
     * Send an open request
     *
     * @param token    user's key for this lock
     * @param openType open type
     */
    void openLock(String token, int openType);

    void pullLock();

    void resetLock();

    void setPassword(String password);

    void setTimestamp(long timeout);

    /**
     * send a batch command
     *
     * @param cmds commands
     */
    void sendCommand(int... cmds);

    void release();
}
