/*
 * Eager singleton over one ConfigStore key. It returns null until thirdparty_id has been stored,
 * and ConfigStore.init must have run first.
 */
package com.dranoto.smartlife.sdk.data.database;

import com.dranoto.smartlife.sdk.database.ConfigStore;

/**
 * The host app's third-party id sent with each request, read from ConfigStore.
 */
public final class ThirdpartyStore {
    private static final ThirdpartyStore instance = new ThirdpartyStore();

    public static ThirdpartyStore getInstance() {
        return instance;
    }

    public String getThirdpartyId() {
        return ConfigStore.getString("thirdparty_id", null);
    }
}
