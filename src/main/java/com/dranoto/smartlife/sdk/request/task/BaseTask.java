/*
 * Base for request tasks. It holds the dispatcher that results are reported to and two Bundles of
 * parameters that subclasses read when building a request. instanceCount is static and counts
 * constructed tasks across all subclasses; NetRequestTask.execute also increments it.
 */
package com.dranoto.smartlife.sdk.request.task;

import android.os.Bundle;

import com.dranoto.smartlife.sdk.message.MsgDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务基类
 */

public abstract class BaseTask implements Task {

    protected static int instanceCount = 0;

    protected MsgDispatcher host;

    public BaseTask(MsgDispatcher dispatcher) {
        instanceCount++;
        host = dispatcher;
    }

    // 任务请求参数存放
    protected Bundle listParams = new Bundle();
    protected Bundle intParams = new Bundle();

    public final void putIntParam(String key, int value) {
        intParams.putInt(key, value);
    }

    public final void putListParam(String key, List<String> value) {
        // Copies into an ArrayList because Bundle stores string lists only as ArrayList, so later
        // changes to the caller's list do not reach the task.
        ArrayList<String> list = new ArrayList<>();
        list.addAll(value);
        listParams.putStringArrayList(key, list);
    }

    public final MsgDispatcher getHost() {
        return host;
    }
}
