/*
 * Static wrapper over one private SharedPreferences file named lope_sdk_config. init(Context) must
 * run before any get or put, because load reads the stored context and every accessor uses the
 * preferences that load sets. The instance returned by getInstance holds no state of its own.
 * Writes use apply, so they show in memory at once and reach disk asynchronously.
 */
package com.dranoto.smartlife.sdk.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value settings, kept in SharedPreferences. LopeAPI.create gives it the context.
 */
public final class ConfigStore {
    private static final ConfigStore instance = new ConfigStore();
    private static Context context;
    private static SharedPreferences preferences;

    private ConfigStore() { }

    public static ConfigStore getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // Keeps the application context rather than the caller's, so a passed-in activity is not
        // held for the life of the process.
        ConfigStore.context = context.getApplicationContext();
        load();
    }

    /**
     * Reloads from the context stored by an earlier init(Context).
     */
    public static void init() {
        load();
    }

    public static void load() {
        preferences = context.getSharedPreferences("lope_sdk_config", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key) {
        // A missing key reads as false.
        return preferences.getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
