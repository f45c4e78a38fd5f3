/*
 * Events a LockDriver reports to its owner: scan results and errors, connection changes, open
 * outcome, access records, tag-clearing progress, and points where it retries or reconnects.
 */
package com.dranoto.smartlife.sdk.lock;

import com.dranoto.smartlife.frame.model.Access;

import java.util.List;

/**
 * What a LockDriver reports back to its owner.
 */
public interface LockCallback {
    void onScanError(int error);

    /**
     * type, devId and fw come from the advertisement; rssi is the received signal strength in dBm.
     */
    void onDeviceDetected(int type, int devId, int fw, String mac, String ssid, int rssi);

    void onConnected();

    void onDisconnected();

    void onOpened();

    void onOpenError();

    void onAuthRequest();

    void onAccessNotify(List<Access> list);

    void onClearTagsStep();

    void onClearTagsDone();

    void onOpenDelayed();

    void onRetryOpen();

    void onReconnect();

    void onRetryConnect();
}
