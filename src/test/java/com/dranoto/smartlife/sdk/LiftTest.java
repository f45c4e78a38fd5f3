/*
 * Robolectric tests of lightLift, with the radio switched on before each test. A successful call
 * must set the adapter's name to the hex of two prefix bytes followed by LiftFrameEncoder's frame.
 * Each failure has its own code: 6 for a second call while one is running, 4 for a malformed lift
 * id or floor 0, 1 with Bluetooth off, 2 without BLE support, 5 before init.
 */
package com.dranoto.smartlife.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dranoto.smartlife.codec.DigestUtil;
import com.dranoto.smartlife.sdk.lift.LiftFrameEncoder;
import com.dranoto.smartlife.stubs.LockStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LiftTest extends SdkTestBase {
    /**
     * A well-formed lift id; the malformed case below is this value with its last character
     * removed.
     */
    private static final String LIFT = "A1:B2:C3:D4:E5:F6";

    @Before
    public void radio() {
        LockStub.radioOn(RuntimeEnvironment.getApplication(), true);
    }

    @Test
    public void callsTheLiftWithTheEncodedFrame() throws Exception {
        initSdk();
        api.lightLift(LIFT, 12, recorder);
        // Idles 100 ms of virtual time so the adapter's name has been set before it is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        byte[] frame = LiftFrameEncoder.encode(LIFT, 12);
        // Two bytes longer than the frame: two fixed prefix bytes, then the frame copied from
        // index 2. The hex with no separator must equal the adapter name.
        byte[] named = new byte[frame.length + 2];
        named[0] = 0x4C;
        named[1] = 0x4F;
        System.arraycopy(frame, 0, named, 2, frame.length);
        assertEquals(DigestUtil.toHex(named, ""), BluetoothAdapter.getDefaultAdapter().getName());
        idleUntil(() -> recorder.calls.contains("liftSuccess"));
    }

    @Test
    public void secondCallWhileRunningFailsWithSix() throws Exception {
        initSdk();
        api.lightLift(LIFT, 3, recorder);
        // Issued while the first call is still running: it must fail exactly once with 6, and the
        // first call still succeeds.
        api.lightLift(LIFT, 4, recorder);
        idleUntil(() -> recorder.calls.contains("liftSuccess"));
        assertEquals(1, Collections.frequency(recorder.calls, "liftFail:6"));
    }

    @Test
    public void badLiftIdOrFloorFailsWithFour() throws Exception {
        initSdk();
        // The lift id is one hex digit short.
        api.lightLift("A1:B2:C3:D4:E5:F", 3, recorder);
        // Floor 0 is rejected while the same lift id is accepted.
        api.lightLift(LIFT, 0, recorder);
        // Exactly three callbacks in order: initSuccess from initSdk, then one liftFail:4 for each
        // bad call, and no success.
        idleUntil(() -> recorder.calls.size() == 3);
        assertEquals(Arrays.asList("initSuccess", "liftFail:4", "liftFail:4"), recorder.calls);
    }

    @Test
    public void bluetoothOffFailsWithOne() throws Exception {
        initSdk();
        // The radio is turned off only after init, so init itself is unaffected.
        LockStub.radioOn(RuntimeEnvironment.getApplication(), false);
        api.lightLift(LIFT, 3, recorder);
        idleUntil(() -> recorder.calls.contains("liftFail:1"));
    }

    @Test
    public void noBleFailsWithTwo() throws Exception {
        initSdk();
        // Removes the BLE system feature through the shadow package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        api.lightLift(LIFT, 3, recorder);
        idleUntil(() -> recorder.calls.contains("liftFail:2"));
    }

    @Test
    public void beforeInitFailsWithFive() throws Exception {
        // No initSdk here, so the call arrives before init.
        api.lightLift(LIFT, 3, recorder);
        idleUntil(() -> recorder.calls.contains("liftFail:5"));
    }
}
