/*
 * Callback reporting whether a lock-setting request succeeded or failed.
 */
package com.dranoto.smartlife.sdk;

public interface ISetLockSetListener {
    void onSetLockSetSuccess();
    void onSetLockSetFail();
}
