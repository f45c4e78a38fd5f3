/*
 * Single-method contract for a unit of work that runs when handle is called.
 */
package com.dranoto.smartlife.sdk.handler.base;

public interface Handler {
    void handle();
}
