/*
 * Wraps System.currentTimeMillis, so callers read wall-clock time through one method.
 */
package com.dranoto.smartlife.sdk.device;

public final class Clock {

    /**
     * Wall-clock time in milliseconds.
     */
    public static long now() {
        return System.currentTimeMillis();
    }
}
