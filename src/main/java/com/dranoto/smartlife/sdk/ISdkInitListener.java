/*
 * Callback reporting whether SDK initialisation succeeded or failed.
 */
package com.dranoto.smartlife.sdk;

public interface ISdkInitListener {
    void onInitSuccess();
    void onInitFail();
}
