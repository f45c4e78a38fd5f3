/*
 * Records every SDK callback as a short string in calls, in arrival order, so tests can wait for
 * one (as SdkTestBase.idleUntil does for "initSuccess") and check the sequence. Error codes and
 * list sizes go into the string; for example, a scan failure with code 2 records "scanFail:2".
 * Payloads are also kept in locks and accesses.
 */
package com.dranoto.smartlife.sdk;

import com.dranoto.smartlife.frame.model.Access;
import com.dranoto.smartlife.frame.model.Lock;

import java.util.ArrayList;
import java.util.List;

/**
 * The host app's listeners: each callback is kept as one line, in order.
 */
public final class Recorder implements ILopeStateListener, ILightLiftListener {
    public final List<String> calls = new ArrayList<>();
    public final List<Lock> locks = new ArrayList<>();
    public final List<Access> accesses = new ArrayList<>();

    @Override public void onInitSuccess() { calls.add("initSuccess"); }
    @Override public void onInitFail() { calls.add("initFail"); }
    @Override public void onSetLockSetSuccess() { calls.add("lockSetSuccess"); }
    @Override public void onSetLockSetFail() { calls.add("lockSetFail"); }
    @Override public void onScanning() { calls.add("scanning"); }
    @Override public void onScanFail(int errorCode) { calls.add("scanFail:" + errorCode); }

    @Override
    public void onScanDetectedImmediately(Lock lock) {
        // Both detection callbacks feed the same locks list, so a test sees immediate and batched
        // results together.
        calls.add("detected:" + lock.getMac());
        locks.add(lock);
    }

    @Override
    public void onScanDetectedTogether(List<Lock> lockList) {
        // Only the batch size goes into calls, so "together:3" says nothing about which locks
        // came.
        calls.add("together:" + lockList.size());
        locks.addAll(lockList);
    }

    @Override public void onConnected() { calls.add("connected"); }
    @Override public void onDisconnected() { calls.add("disconnected"); }

    @Override
    public void onTagAccessNotify(List<Access> accessList) {
        // Only the count is recorded here; the events themselves are in accesses.
        calls.add("access:" + accessList.size());
        accesses.addAll(accessList);
    }

    @Override public void onOpenSuccess() { calls.add("openSuccess"); }
    @Override public void onOpenFailed(int errorCode) { calls.add("openFailed:" + errorCode); }
    @Override public void onLightLiftSuccess() { calls.add("liftSuccess"); }
    @Override public void onLightLiftFail(int errorCode) { calls.add("liftFail:" + errorCode); }
}
