/*
 * Single-method contract for work that runs when execute is called.
 */
package com.dranoto.smartlife.sdk.request.task;

public interface Task {
    void execute();
}
