/*
 * Callback for a lift-light request: success, or failure with an error code.
 */
package com.dranoto.smartlife.sdk;

public interface ILightLiftListener {
    void onLightLiftSuccess();
    void onLightLiftFail(int errorCode);
}
