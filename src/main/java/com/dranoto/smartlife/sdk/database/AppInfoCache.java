/*
 * Mirrors the _app_info table, whose rows hold a package name, a version name and a version code,
 * in a private in-memory list. load replaces the list with the table's rows. save does the
 * reverse, clearing the table and writing the list back inside one transaction.
 */
package com.dranoto.smartlife.sdk.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dranoto.smartlife.frame.protocol.AppInfo;
import com.dranoto.smartlife.sdk.database2.BaseTable;

import java.util.ArrayList;
import java.util.List;

public class AppInfoCache extends BaseTable {
    private static AppInfoCache instance;

    public static AppInfoCache getInstance() {
        if (instance == null) {
            synchronized (AppInfoCache.class) {
                if (instance == null) {
                    instance = new AppInfoCache();
                }
            }
        }
        return instance;
    }

    /**
     * Rebuilt from scratch by each load, so edits not yet saved are lost if load runs first.
     */
    private List<AppInfo> apps = new ArrayList<>();

    private AppInfoCache() { }

    @Override
    public final boolean load() {
        apps.clear();
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor c = db.query("_app_info", null, null, null, null, null, null, null);
        while (c.moveToNext()) {
            AppInfo ai = new AppInfo();
            ai.pkg = c.getString(c.getColumnIndex("_pkg"));
            ai.versionName = c.getString(c.getColumnIndex("_vs"));
            ai.versionCode = c.getInt(c.getColumnIndex("_vi"));
            apps.add(ai);
        }
        c.close();
        db.close();
        return true;
    }

    @Override
    public final boolean save() {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            // Called on the same db inside the transaction, and called even when apps is empty, so
            // saving an empty list leaves the table with no rows.
            clearTable(db, "_app_info");
            for (AppInfo ai : apps) {
                ContentValues values = new ContentValues();
                values.put("_pkg", ai.pkg);
                values.put("_vs", ai.versionName);
                values.put("_vi", ai.versionCode);
                db.insert("_app_info", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
        return true;
    }

    /**
     * Empties the table without touching apps, so a later save writes the in-memory list back.
     */
    @Override
    public final boolean drop() {
        SQLiteDatabase db = database.getWritableDatabase();
        clearTable(db, "_app_info");
        db.close();
        return true;
    }
}
