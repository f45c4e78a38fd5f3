/*
 * Keeps one shared SQLiteOpenHelper for the "lope_sdk" database at version 1, which creates four
 * tables the first time it is opened. init must run with a Context before getInstance, otherwise
 * getInstance throws. After that, every caller gets the same helper, built lazily under a class
 * lock.
 */
package com.dranoto.smartlife.sdk.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.util.log.Logger;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Holds the application context, not the caller's, so a passed Activity is not retained by the
     * static field.
     */
    private static Context appContext;
    private static DbHelper instance;

    private DbHelper(Context context){
        // Raising the version number from 1 would make SQLite call onUpgrade, which only logs and
        // changes no tables.
        super(context, "lope_sdk", null, 1);
    }

    public static void init(Context context) {
        DbHelper.appContext = context.getApplicationContext();
    }

    /**
     * Double-checked creation: the appContext check runs only while no instance exists, so once
     * the helper is built, later calls skip both checks.
     */
    public static DbHelper getInstance() {
        if (instance == null) {
            synchronized (DbHelper.class) {
                if (appContext == null) {
                    throw new RuntimeException("init context first");
                }
                if (instance == null) {
                    instance = new DbHelper(appContext);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        int version = 1;
        Logger.tag("DbHelper_sdk").debug("onCreate. version: " + version);
        // One row per lock, keyed by lock_id, so inserting a second row with the same lock_id
        // violates the primary key.
        db.execSQL("CREATE TABLE _lock (" +
                "    lock_id VARCHAR(256) PRIMARY KEY, " +
                "    fw_version INTEGER NOT NULL, " +
                "    dev_type INTEGER NOT NULL, " +
                "    dev_id INTEGER NOT NULL, " +
                "    type INTEGER, " +
                "    vendor VARCHAR(256) NOT NULL," +
                "    mac VARCHAR(256) NOT NULL," +
                "    _desc VARCHAR(2048)," +
                "    _key VARCHAR(256)," +
                "    expire INTEGER" +
                ")");
        // This table has no key, so identical access records can be stored more than once.
        db.execSQL("CREATE TABLE _access (" +
                "    type INTEGER NOT NULL, " +
                "    account_id VARCHAR(256), " +
                "    card_id INTEGER, " +
                "    lock_id VARCHAR(256)," +
                "    _time INTEGER NOT NULL," +
                "    _result INTEGER" +
                ")");
        db.execSQL("CREATE TABLE black_cards (" +
                "    dev_id INTEGER NOT NULL, " +
                "    card_id INTEGER NOT NULL, " +
                "    status INTEGER NOT NULL " +
                ")");
        db.execSQL("CREATE TABLE _app_info (" +
                "    _pkg VARCHAR(256) NOT NULL, " +
                "    _vs VARCHAR(256) NOT NULL, " +
                "    _vi INTEGER NOT NULL " +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.tag("DbHelper_sdk").debug("onUpgrade. version: " + oldVersion + " -> " + newVersion);
    }
}
