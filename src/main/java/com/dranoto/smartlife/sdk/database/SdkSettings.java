/*
 * Holds SDK-wide values in ConfigStore: an initialized flag, a session and an oid. The session and
 * the oid are also cached in fields after the first read. The table methods it inherits do
 * nothing, so load, save and drop leave these values alone.
 */
package com.dranoto.smartlife.sdk.database;

import com.dranoto.smartlife.sdk.database2.BaseTable;

public class SdkSettings extends BaseTable {
    private static SdkSettings instance;

    public static SdkSettings getInstance() {
        if (instance == null) {
            synchronized (SdkSettings.class) {
                if (instance == null) {
                    instance = new SdkSettings();
                }
            }
        }
        return instance;
    }

    private String oid;
    private String session;

    private SdkSettings() { }

    @Override
    public final boolean load() {
        return true;
    }

    @Override
    public final boolean save() {
        return true;
    }

    @Override
    public final boolean drop() {
        return true;
    }

    @Override
    public final int count() {
        return 0;
    }

    /**
     * Static, so the flag can be read or set without calling getInstance.
     */
    public static void setInitialized(boolean isInitialized) {
        ConfigStore.putBoolean("sdk_init", isInitialized);
    }

    public static boolean isInitialized() {
        return ConfigStore.getBoolean("sdk_init");
    }

    public final void setSession(String session) {
        this.session = session;
        ConfigStore.putString("sdk_session", session);
    }

    public final String getSession() {
        // A null field triggers a read from ConfigStore, with null as the default; after
        // setSession(null), the next call reads the store again.
        if (session == null) {
            session = ConfigStore.getString("sdk_session", null);
        }
        return session;
    }

    public final void setOid(String oid) {
        this.oid = oid;
        ConfigStore.putString("sdk_oid", oid);
    }

    public final String getOid() {
        if (oid == null) {
            oid = ConfigStore.getString("sdk_oid", null);
        }
        return oid;
    }
}
