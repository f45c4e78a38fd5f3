/*
 * Eager singleton over one ConfigStore key. It returns null until account_id has been stored, and
 * ConfigStore.init must have run first.
 */
package com.dranoto.smartlife.sdk.data.local;

import com.dranoto.smartlife.sdk.database.ConfigStore;

/**
 * The account the access records belong to, read from ConfigStore.
 */
public final class AccountStore {
    private static final AccountStore instance = new AccountStore();

    public static AccountStore getInstance() {
        return instance;
    }

    public String getAccountId() {
        return ConfigStore.getString("account_id", null);
    }
}
