/*
 * Checks LopeAPI's lifecycle and advertisement parsing under Robolectric. get() before create()
 * must throw, and a second create() must keep the same LopeManager with four controllers.
 * parseAdvertisementData must turn the scan records of two lock generations into Lock objects and
 * give null for another record.
 */
package com.dranoto.smartlife.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.dranoto.smartlife.frame.model.Lock;
import com.dranoto.smartlife.sdk.controller.LopeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LopeApiTest {

    @Before
    public void setUp() throws Exception {
        // Clears the static instances and flags a previous test left behind, so each test starts
        // as if create() had never run.
        SdkReset.reset();
    }

    @Test
    public void getBeforeCreateThrows() {
        // The exact message is pinned, so rewording it in LopeAPI breaks this test.
        RuntimeException e = assertThrows(RuntimeException.class, LopeAPI::get);
        assertEquals("must init lopeAPI first.", e.getMessage());
    }

    @Test
    public void createRegistersFourControllersOnce() {
        LopeAPI.create(RuntimeEnvironment.getApplication(), true);
        LopeManager manager = LopeManager.getInstance();
        // The second create(), with the other boolean, must neither replace the manager nor
        // register controllers again; a count of 4 after two calls shows registration happens
        // once.
        LopeAPI.create(RuntimeEnvironment.getApplication(), false);
        assertSame(manager, LopeManager.getInstance());
        assertEquals(4, manager.controllers.handlers.size());
    }

    @Test
    public void parsesBothLockGenerationsAdvertisements() {
        LopeAPI.create(RuntimeEnvironment.getApplication(), true);
        LopeAPI api = LopeAPI.get();

        // The assertions show this record's last six bytes read in order as the MAC, with device
        // id 0x01020304 and firmware 32 taken from it.
        byte[] second = {2, 1, 6, 3, 3, 0x60, 0x25, 0x0F, (byte) 0xFF, 0x4C, 0x4F, 2, 32,
                0x01, 0x02, 0x03, 0x04, (byte) 0xC0, 0x11, 0x22, 0x33, 0x44, 0x55};
        Lock lock = api.parseAdvertisementData(second);
        assertEquals("C0:11:22:33:44:55", lock.getMac());
        assertEquals(2, lock.getDevType());
        assertEquals(0x01020304, lock.getDevId());
        assertEquals(32, lock.getFwVersion());

        // Here the last six bytes come out reversed in the MAC, and the device id is -1 with
        // firmware 20.
        byte[] first = {2, 1, 6, 3, 3, 0x60, 0x25, 0x07, (byte) 0xFF, 0x55, 0x44, 0x33, 0x22, 0x11, (byte) 0xD0};
        lock = api.parseAdvertisementData(first);
        assertEquals("D0:11:22:33:44:55", lock.getMac());
        assertEquals(1, lock.getDevType());
        assertEquals(-1, lock.getDevId());
        assertEquals(20, lock.getFwVersion());

        // This record differs from the first-generation one in the two bytes after 3, 3 and in its
        // last byte, and must give null.
        byte[] other = {2, 1, 6, 3, 3, 0x0F, 0x18, 0x07, (byte) 0xFF, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00};
        assertNull(api.parseAdvertisementData(other));
    }
}
