/*
 * Robolectric tests of openLock and scanning against LockStub locks. The second-generation door
 * has firmware 32 and device id 0x01020304; some tests add a first-generation gate with firmware
 * 20 and device id -1. Both generations must report connected, openSuccess, disconnected in that
 * order. Failures carry codes: 2 for a wrong key after one pull by MAC, 6 with Bluetooth off, 5
 * after 30 s of silence. The tests also cover nothing happening before init, access records and
 * scan results reaching the listener, and the second-generation driver recovering after a refused
 * write.
 */
package com.dranoto.smartlife.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import app.ble.BleDoorImpl;
import app.ble.BleManager;

import com.dranoto.smartlife.frame.model.Lock;

import com.dranoto.smartlife.stubs.LockStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockTest extends SdkTestBase {
    private LockStub door;

    @Before
    public void radio() {
        LockStub.radioOn(RuntimeEnvironment.getApplication(), true);
        // A fresh door for each test; the arguments are MAC, firmware, device id and the key the
        // lock accepts.
        door = new LockStub("C0:11:22:33:44:55", 32, 0x01020304, "door-key");
    }

    @Test
    public void secondGenerationOpens() throws Exception {
        initSdk();
        // Drops initSuccess, so the exact-list check below sees only the open's callbacks.
        recorder.calls.clear();
        // The third argument matches the firmware value given to the stub: 32 here, 20 for the
        // gate.
        api.openLock(door.mac, "door-key", 32);
        idleUntil(() -> recorder.calls.contains("disconnected"));
        assertEquals(Arrays.asList("connected", "openSuccess", "disconnected"), recorder.calls);
    }

    @Test
    public void firstGenerationOpens() throws Exception {
        // A first-generation lock; its device id is -1.
        LockStub gate = new LockStub("D0:11:22:33:44:66", 20, -1, "gate-key");
        initSdk();
        recorder.calls.clear();
        api.openLock(gate.mac, "gate-key", 20);
        idleUntil(() -> recorder.calls.contains("disconnected"));
        assertEquals(Arrays.asList("connected", "openSuccess", "disconnected"), recorder.calls);
    }

    @Test
    public void wrongKeyFailsAfterOnePullByMac() throws Exception {
        initSdk();
        recorder.calls.clear();
        // With a wrong key, the SDK must report openFailed:2 after exactly one lock.pullByMac
        // request, and must never report success.
        api.openLock(door.mac, "not-the-key", 32);
        idleUntil(() -> recorder.calls.contains("openFailed:2"));
        assertEquals(1, Collections.frequency(backend.requests, "lock.pullByMac"));
        assertFalse(recorder.calls.contains("openSuccess"));
    }

    @Test
    public void firstGenerationWrongKeyFailsAfterOnePullByMac() throws Exception {
        LockStub gate = new LockStub("D0:11:22:33:44:66", 20, -1, "gate-key");
        initSdk();
        recorder.calls.clear();
        api.openLock(gate.mac, "not-the-key", 20);
        idleUntil(() -> recorder.calls.stream().anyMatch(c -> c.startsWith("openFailed")));
        assertEquals(1, Collections.frequency(backend.requests, "lock.pullByMac"));
        // The failure must be the second callback after the clear.
        assertEquals("openFailed:2", recorder.calls.get(1));
    }

    @Test
    public void secondGenerationOpensAfterTheStackRefusedAWrite() throws Exception {
        // Drives the second-generation driver directly, without LopeAPI or init, and follows the
        // statuses it broadcasts.
        BleDoorImpl v2x = BleManager.getInstance().implV2x;
        v2x.connect(door.mac, false);
        // Waits until status 3 has been broadcast before writing anything.
        idleUntil(() -> statuses().contains(3));
        // From here the stub refuses writes, and the open attempt must broadcast status 9.
        door.refuseWrites(true);
        v2x.openDoor("door-key");
        idleUntil(() -> statuses().contains(9));
        door.refuseWrites(false);
        v2x.openDoor("door-key");
        // Waits for 7 or for a second 9, so a failed retry also ends the wait. The exact list then
        // requires 3, 9, 7 with nothing extra.
        idleUntil(() -> statuses().contains(7) || Collections.frequency(statuses(), 9) > 1);
        assertEquals(Arrays.asList(3, 9, 7), statuses());
    }

    /** The statuses the lock driver has broadcast so far. */
    private static List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("lope.door.ACTION_BLE_RET_STATUS".equals(intent.getAction())) {
                statuses.add(intent.getIntExtra("lope.door.EXTRA_STATUS", -1));
            }
        }
        return statuses;
    }

    @Test
    public void bluetoothOffFailsWithSix() throws Exception {
        initSdk();
        // The radio is turned off after init, so only the open is affected.
        LockStub.radioOn(RuntimeEnvironment.getApplication(), false);
        recorder.calls.clear();
        api.openLock(door.mac, "door-key", 32);
        idleUntil(() -> recorder.calls.contains("openFailed:6"));
        // The failure comes before any connection attempt reports connected.
        assertFalse(recorder.calls.contains("connected"));
    }

    @Test
    public void silentLockTimesOutAfterThirtySeconds() throws Exception {
        // A silent stub never answers, so the open can only end by timing out.
        door.silent = true;
        initSdk();
        recorder.calls.clear();
        // uptimeMillis is the virtual clock that idling advances, so 30 seconds pass without real
        // waiting.
        long start = SystemClock.uptimeMillis();
        api.openLock(door.mac, "door-key", 32);
        idleUntil(() -> recorder.calls.contains("openFailed:5"));
        assertTrue(SystemClock.uptimeMillis() - start >= 30000);
        // The connection itself succeeds; only the open that follows times out.
        assertEquals("connected", recorder.calls.get(0));
    }

    @Test
    public void openBeforeInitDoesNothing() throws Exception {
        // No initSdk here. The 40 s of idling goes past the 30 s timeout, so any delayed open
        // callback would already have run.
        api.openLock(door.mac, "door-key", 32);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertFalse(recorder.calls.contains("connected"));
        // No callback starting with open may appear, neither success nor failure.
        assertTrue(recorder.calls.stream().noneMatch(c -> c.startsWith("open")));
    }

    @Test
    public void accessRecordsReachTheListener() throws Exception {
        initSdk();
        api.openLock(door.mac, "door-key", 32);
        idleUntil(() -> recorder.calls.contains("connected"));
        // The arrays hold card ids, times in seconds and result values. The assertions expect
        // times times 1000 (1700000000 becomes 1700000000000) and the result values swapped: 1
        // comes out as 0 and 0 as 1.
        door.sendAccessRecords(new int[]{0x0A0B0C0D, 42}, new long[]{1700000000L, 1700000060L}, new int[]{1, 0});
        idleUntil(() -> recorder.calls.contains("access:2"));
        assertEquals(0x0A0B0C0D, recorder.accesses.get(0).getCardId());
        assertEquals(0, recorder.accesses.get(0).getResult());
        assertEquals(1700000000000L, recorder.accesses.get(0).getStartTime());
        assertEquals(42, recorder.accesses.get(1).getCardId());
        assertEquals(1, recorder.accesses.get(1).getResult());
    }

    @Test
    public void scanReportsEachLockOnceThenTimesOut() throws Exception {
        LockStub gate = new LockStub("D0:11:22:33:44:66", 20, -1, "gate-key");
        // The door advertises twice but must be reported only once, since repeats of a MAC are
        // dropped.
        door.advertise();
        door.advertise();
        gate.advertise();
        // A 5000 ms scan in immediate mode ends at the timeout with scanFail:3.
        api.startScan(5000, true);
        idleUntil(() -> recorder.calls.contains("scanFail:3"));
        assertEquals("scanning", recorder.calls.get(0));
        assertEquals(1, Collections.frequency(recorder.calls, "detected:" + door.mac));
        assertEquals(1, Collections.frequency(recorder.calls, "detected:" + gate.mac));
        // calls starts with scanning, which has no lock, so the lock behind call i is at locks
        // index i - 1; for example, detected at call 1 is locks entry 0.
        Lock lock = recorder.locks.get(recorder.calls.indexOf("detected:" + door.mac) - 1);
        assertEquals(0x01020304, lock.getDevId());
        assertEquals(32, lock.getFwVersion());
    }

    @Test
    public void scanWithoutDuplicatesReportsTogetherAtTimeOut() throws Exception {
        door.advertise();
        // With false, nothing is reported per lock; one together call arrives at the timeout, with
        // no scanFail.
        api.startScan(5000, false);
        idleUntil(() -> recorder.calls.contains("together:1"));
        // The exact list shows that no timeout failure follows the together report in this mode.
        assertEquals(Arrays.asList("scanning", "together:1"), recorder.calls);
        assertEquals(door.mac, recorder.locks.get(0).getMac());
    }

    @Test
    public void scanWithBluetoothOffFailsWithTwo() throws Exception {
        // With the radio off before the scan, it must fail with 2 and never report scanning.
        LockStub.radioOn(RuntimeEnvironment.getApplication(), false);
        api.startScan(5000, true);
        idleUntil(() -> recorder.calls.contains("scanFail:2"));
        assertFalse(recorder.calls.contains("scanning"));
    }

    @Test
    public void stopScanEndsWithNoLaterCallback() throws Exception {
        api.startScan(5000, false);
        idleUntil(() -> recorder.calls.contains("scanning"));
        api.stopScan();
        // Idles 10 s, past the 5 s scan timeout, so any together or scanFail callback would have
        // shown up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("scanning"), recorder.calls);
    }
}
