/*
 * Callback for SDK state. Its parents cover init and lock-setting results, and it adds scanning,
 * connection changes, access records, and lock-opening outcomes.
 */
package com.dranoto.smartlife.sdk;

import com.dranoto.smartlife.frame.model.Access;
import com.dranoto.smartlife.frame.model.Lock;

import java.util.List;

public interface ILopeStateListener extends ISdkInitListener, ISetLockSetListener {
    void onScanning();
    void onScanFail(int errorCode);
    void onScanDetectedImmediately(Lock lock);
    void onScanDetectedTogether(List<Lock> lockList);
    void onConnected();
    void onDisconnected();
    void onTagAccessNotify(List<Access> accessList);
    void onOpenSuccess();
    void onOpenFailed(int errorCode);
}
