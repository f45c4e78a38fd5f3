/*
 * Base for caches backed by one table of the SDK database. Subclasses implement load, save and
 * drop, each reporting success as a boolean, and share the DbHelper singleton.
 */
package com.dranoto.smartlife.sdk.database2;

import android.database.sqlite.SQLiteDatabase;

/**
 * A cache backed by one table of the SDK's database.
 */
public abstract class BaseTable {
    protected final DbHelper database = DbHelper.getInstance();

    public abstract boolean load();

    public abstract boolean save();

    public abstract boolean drop();

    /**
     * Subclasses that support counting override this; the base implementation throws.
     */
    public int count() {
        throw new UnsupportedOperationException("count");
    }

    protected static void clearTable(SQLiteDatabase db, String table) {
        // A null where clause deletes every row of the table.
        db.delete(table, null, null);
    }
}
