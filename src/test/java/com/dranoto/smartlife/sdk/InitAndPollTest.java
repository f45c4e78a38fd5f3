/*
 * Robolectric tests of init and poll against the stub backend, using api, backend, recorder,
 * initSdk and idleUntil from SdkTestBase. Init must store the app key, a session and an oid, and a
 * repeated init must not send a second request. Poll replies must end up in ConfigStore and in the
 * black_cards table, and a pull_by_id flag must set off another init. The tests read the SDK's
 * database through their own read-only connection.
 */
package com.dranoto.smartlife.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dranoto.smartlife.config.Config;
import com.dranoto.smartlife.frame.net.api.protocol.BlackCardGroup;
import com.dranoto.smartlife.sdk.database.ConfigStore;
import com.dranoto.smartlife.sdk.database.SdkSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class InitAndPollTest extends SdkTestBase {

    @Test
    public void knownKeyInitsAndStoresSessionAndOid() throws Exception {
        initSdk();
        assertTrue(SdkSettings.isInitialized());
        assertEquals(APP_KEY, ConfigStore.getString("app_id", null));
        assertEquals(36, SdkSettings.getInstance().getSession().length());
        assertEquals(36, SdkSettings.getInstance().getOid().length());
        // backend.requests records each call's method name in arrival order, so index 0 is the
        // first request sent.
        assertEquals("sdk.init", backend.requests.get(0));
    }

    @Test
    public void unknownKeyFails() throws Exception {
        // This key is not in backend.appKeys, so the stub rejects it: the SDK reports initFail and
        // stays uninitialized.
        api.init("someone-else");
        idleUntil(() -> recorder.calls.contains("initFail"));
        assertFalse(recorder.calls.contains("initSuccess"));
        assertFalse(SdkSettings.isInitialized());
    }

    @Test
    public void noBackendFails() throws Exception {
        // Binds a free port and releases it when the try block ends, so nothing is listening there
        // when init connects and the request fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            Config.server = "http://127.0.0.1:" + socket.getLocalPort();
        }
        api.init(APP_KEY);
        idleUntil(() -> recorder.calls.contains("initFail"));
    }

    @Test
    public void alreadyInitializedAnswersWithoutRequest() throws Exception {
        // After a successful init, a second init must answer initSuccess from stored state; the
        // sdk.init count stays at 1.
        initSdk();
        recorder.calls.clear();
        api.init(APP_KEY);
        idleUntil(() -> recorder.calls.contains("initSuccess"));
        assertEquals(1, Collections.frequency(backend.requests, "sdk.init"));
    }

    @Test
    public void pollStoresSettingsAndFetchesBlackCards() throws Exception {
        // The interval is in seconds in the reply; the wait below expects 600 * 1000 = 600000
        // under poll_interval.
        backend.poll.interval = 600;
        backend.poll.pullById = 0;
        backend.poll.pullByMac = 1;
        backend.poll.uploadAccess = 0;
        backend.poll.showLockAd = 1;
        backend.poll.statisticEnable = 0;
        backend.poll.accessLogEnable = 1;
        BlackCardGroup group = new BlackCardGroup();
        // The device id matches the one the tests give the door lock stub.
        group.devId = 0x01020304;
        group.cardIds = Arrays.asList(7, 9);
        backend.blackCards.add(group);

        initSdk();
        // No poll call is made here: the poll follows init on its own, so the test waits for its
        // effects.
        idleUntil(() -> ConfigStore.getLong("poll_interval", 0) == 600000L
                && ConfigStore.getBoolean("access_log_enable") && ConfigStore.getBoolean("show_lock_ad"));

        // Each card id becomes one row, so the cards 7 and 9 give two rows.
        idleUntil(() -> blackCardRows() == 2);
        // ORDER BY card_id fixes the read order, so 7 is checked before 9.
        try (SQLiteDatabase db = openDatabase();
             Cursor c = db.rawQuery("SELECT card_id FROM black_cards WHERE dev_id = ? ORDER BY card_id",
                new String[]{String.valueOf(0x01020304)})) {
            c.moveToFirst();
            assertEquals(7, c.getInt(0));
            c.moveToNext();
            assertEquals(9, c.getInt(0));
        }
    }

    @Test
    public void pollReplyWithoutSomeFlagsStillStoresTheOthers() throws Exception {
        // Null flags stand for fields missing from the reply; the test passes once show_lock_ad is
        // stored despite them.
        backend.poll.pullById = null;
        backend.poll.uploadAccess = null;
        backend.poll.statisticEnable = null;
        backend.poll.showLockAd = 1;
        initSdk();
        idleUntil(() -> ConfigStore.getBoolean("show_lock_ad"));
    }

    /** A connection of the test's own, which the SDK's closing of its helper leaves open. */
    private static SQLiteDatabase openDatabase() {
        // Resolves the lope_sdk database under the app's database directory.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("lope_sdk").getPath();
        // Opened read-only; each caller closes it through try-with-resources.
        return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
    }

    private static int blackCardRows() {
        try (SQLiteDatabase db = openDatabase();
             Cursor c = db.rawQuery("SELECT COUNT(*) FROM black_cards", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void pollAskingPullByIdInitsAgain() throws Exception {
        // A poll reply with pull_by_id set to 1 makes the SDK init again, so sdk.init is seen
        // twice.
        backend.poll.pullById = 1;
        initSdk();
        idleUntil(() -> Collections.frequency(backend.requests, "sdk.init") == 2);
    }

    @Test
    public void everyPollAskingPullByIdInitsAgain() throws Exception {
        // An interval of 0 lets polls follow one another; each one asks for pull by id again, so
        // at least three inits build up.
        backend.poll.interval = 0;
        backend.poll.pullById = 1;
        initSdk();
        idleUntil(() -> Collections.frequency(backend.requests, "sdk.init") >= 3);
        backend.poll.pullById = 0;
    }
}
