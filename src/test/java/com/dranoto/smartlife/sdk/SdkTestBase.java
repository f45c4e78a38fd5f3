/*
 * Base for SDK tests. Before each test it resets singletons, starts a BackendStub that accepts
 * APP_KEY, points Config.server at it, creates LopeAPI and attaches a Recorder. After each test it
 * pumps the main looper, then stops the backend. Tests wait on callbacks with idleUntil, and
 * initSdk pairs init with a wait for "initSuccess".
 */
package com.dranoto.smartlife.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranoto.smartlife.config.Config;
import com.dranoto.smartlife.stubs.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A fresh SDK for each test, created as an app does, with the backend stand-in behind it.
 */
public abstract class SdkTestBase {
    protected static final String APP_KEY = "app-key-1";

    protected BackendStub backend;
    protected Recorder recorder = new Recorder();
    protected LopeAPI api;

    @Before
    public void createSdk() throws Exception {
        SdkReset.reset();
        backend = new BackendStub();
        backend.appKeys.add(APP_KEY);
        Config.server = backend.url();
        LopeAPI.create(RuntimeEnvironment.getApplication(), true);
        api = LopeAPI.get();
        api.setListener(recorder);
    }

    /**
     * Lets the work still on its way from the SDK's other threads land in this test, not the next.
     */
    @After
    public void drain() throws InterruptedException {
        // Fifty rounds of 100 ms advance the looper clock by 5 s in all, and the 2 ms real sleeps
        // let other threads post their work.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
        // Stopped only after draining, so requests still in flight get an answer.
        backend.stop();
    }

    /** Runs the main looper, letting its clock move, until the condition holds. */
    protected void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Thirty seconds of real time, not looper time; on timeout, the recorded calls go into the
        // failure message.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; callbacks: " + recorder.calls);
            }
            // 10 ms looper steps let delayed posts become due, and the 1 ms sleep yields to
            // background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
    }

    protected void initSdk() throws InterruptedException {
        api.init(APP_KEY);
        // Returns only once "initSuccess" is recorded; an "initFail" leaves it waiting until the
        // 30 s timeout.
        idleUntil(() -> recorder.calls.contains("initSuccess"));
    }
}
