/*
 * Runs a scripted walk through the SDK's public API as a JUnit test under Robolectric, started
 * from main through JUnitCore. App registers itself as the listener and drives init, scan, open
 * and lift in that order. After each call it blocks in runUntil until the matching callback has
 * been printed. Every callback writes its first word into last, which is the only state runUntil
 * watches. The stub backend and the advertising lock must be in place before LopeAPI.create and
 * init, because init sends its request to Config.server.
 */
package com.dranoto.smartlife.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dranoto.smartlife.config.Config;
import com.dranoto.smartlife.frame.model.Access;
import com.dranoto.smartlife.frame.model.Lock;
import com.dranoto.smartlife.sdk.ILightLiftListener;
import com.dranoto.smartlife.sdk.ILopeStateListener;
import com.dranoto.smartlife.sdk.LopeAPI;
import com.dranoto.smartlife.stubs.BackendStub;
import com.dranoto.smartlife.stubs.LockStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * The host app's part, run on Robolectric's Android with the backend and a second-generation
 * lock from stubs/: init, scan, open the lock, call a lift, printing each callback.
 */
public final class Example {

    /**
     * The process exits with 0 when the test passed and 1 otherwise, after printing the stack
     * trace of each failure.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(App.class);
        result.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The Robolectric runner supplies the Android classes and a controllable main looper. App
     * implements both listener interfaces, so it can pass itself as this to setListener and to
     * lightLift.
     */
    @RunWith(RobolectricTestRunner.class)
    public static final class App implements ILopeStateListener, ILightLiftListener {
        /**
         * Holds the first word of the latest callback. It starts empty so that the first runUntil
         * keeps waiting until some callback has arrived.
         */
        private String last = "";

        @Test
        public void run() throws Exception {
            Application context = RuntimeEnvironment.getApplication();
            BackendStub backend = new BackendStub();
            // Only keys in appKeys are accepted by the stub, so init with this key succeeds.
            backend.appKeys.add("demo-app-key");
            // Must be set before init, because that request goes to the stub's address.
            Config.server = backend.url();
            // The radio has to be on before scanning and opening, or both report failures instead.
            LockStub.radioOn(context, true);
            // The arguments are MAC, firmware 32, device id 0x01020304 and the key that openLock
            // must send.
            LockStub lock = new LockStub("C0:11:22:33:44:55", 32, 0x01020304, "door-key");
            lock.advertise();

            LopeAPI.create(context, false);
            LopeAPI api = LopeAPI.get();
            api.setListener(this);
            api.init("demo-app-key");
            runUntil("onInitSuccess");
            // The scan times out after 10000 ms. With true, each lock is reported as soon as it is
            // seen, through onScanDetectedImmediately.
            api.startScan(10000, true);
            runUntil("onScanDetectedImmediately");
            api.stopScan();
            // A successful open reports onConnected, onOpenSuccess and then onDisconnected, so the
            // wait ends on the last of the three.
            api.openLock(lock.mac, "door-key", 32);
            runUntil("onDisconnected");
            api.lightLift("A1:B2:C3:D4:E5:F6", 12, this);
            runUntil("onLightLiftSuccess");
            backend.stop();
        }

        private void print(String callback) {
            System.out.println(callback);
            // Splitting on a space drops the argument, so "onScanFail 3" leaves last as
            // onScanFail.
            last = callback.split(" ")[0];
        }

        /**
         * Each pass runs the main looper's tasks for 10 ms of virtual time, then sleeps 1 ms of
         * real time so background work such as HTTP to the stub can progress. Only the named
         * callback ends the loop; a different one, such as onInitFail, does not.
         */
        private void runUntil(String callback) throws InterruptedException {
            while (!last.equals(callback)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(1);
            }
        }

        @Override public void onInitSuccess() { print("onInitSuccess"); }
        @Override public void onInitFail() { print("onInitFail"); }
        @Override public void onSetLockSetSuccess() { print("onSetLockSetSuccess"); }
        @Override public void onSetLockSetFail() { print("onSetLockSetFail"); }
        @Override public void onScanning() { print("onScanning"); }
        @Override public void onScanFail(int errorCode) { print("onScanFail " + errorCode); }

        @Override
        public void onScanDetectedImmediately(Lock lock) {
            print("onScanDetectedImmediately " + lock.getMac() + " type " + lock.getDevType()
                    + " firmware " + lock.getFwVersion());
        }

        @Override public void onScanDetectedTogether(List<Lock> lockList) { print("onScanDetectedTogether " + lockList.size()); }
        @Override public void onConnected() { print("onConnected"); }
        @Override public void onDisconnected() { print("onDisconnected"); }
        @Override public void onTagAccessNotify(List<Access> accessList) { print("onTagAccessNotify " + accessList.size()); }
        @Override public void onOpenSuccess() { print("onOpenSuccess"); }
        @Override public void onOpenFailed(int errorCode) { print("onOpenFailed " + errorCode); }
        @Override public void onLightLiftSuccess() { print("onLightLiftSuccess"); }
        @Override public void onLightLiftFail(int errorCode) { print("onLightLiftFail " + errorCode); }
    }
}
