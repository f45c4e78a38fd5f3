/*
 * Queues Access records in memory and appends them to the _access table, while reading history
 * back straight from the database. Callers add entries to the public accesses list. save writes
 * the whole list in one transaction and empties it only once every insert has run, so getAll and
 * count reflect saved rows, not queued ones. load does nothing because history is never held in
 * memory.
 */
package com.dranoto.smartlife.sdk.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dranoto.smartlife.frame.model.Access;
import com.dranoto.smartlife.sdk.database2.BaseTable;

import java.util.ArrayList;
import java.util.List;

// access history
public class AccessCache extends BaseTable {
    private static AccessCache instance;

    public static AccessCache getInstance() {
        if (instance == null) {
            synchronized (AccessCache.class) {
                if (instance == null) {
                    instance = new AccessCache();
                }
            }
        }
        return instance;
    }

    /**
     * Entries not yet written; a successful save clears the list, so each entry is inserted once.
     */
    public List<Access> accesses = new ArrayList<>();

    private AccessCache() { }

    @Override
    public final boolean load() {
        // Nothing is read into accesses; history is fetched on demand through getAll.
        return true;
    }

    @Override
    public final boolean save() {
        // With nothing queued, no database is opened.
        if (accesses.isEmpty()) {
            return true;
        }
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Access a : accesses) {
                ContentValues values = new ContentValues();
                values.put("type", a.getType());
                values.put("account_id", a.getAccountId());
                values.put("card_id", a.getCardId());
                values.put("lock_id", a.getLockId());
                values.put("_time", a.getStartTime());
                values.put("_result", a.getResult());
                db.insert("_access", null, values);
            }
            db.setTransactionSuccessful();
            // Runs after setTransactionSuccessful, so if an insert throws, the list keeps its
            // entries for a later save and endTransaction discards the partial inserts.
            accesses.clear();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
        return true;
    }

    @Override
    public final boolean drop() {
        SQLiteDatabase db = database.getWritableDatabase();
        clearTable(db, "_access");
        db.close();
        return true;
    }

    @Override
    public final int count() {
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + "_access", null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        db.close();
        return count;
    }

    public final List<Access> getAll() {
        List<Access> list = new ArrayList<>();
        SQLiteDatabase db = database.getReadableDatabase();
        // Each call builds fresh Access objects from every row, in the order the query returns
        // them; entries still waiting in accesses are not included.
        Cursor c = db.query("_access", null, null, null, null, null, null, null);
        while (c.moveToNext()) {
            Access a = new Access();
            a.setType(c.getInt(c.getColumnIndex("type")));
            a.setAccountId(c.getString(c.getColumnIndex("account_id")));
            a.setCardId(c.getInt(c.getColumnIndex("card_id")));
            a.setLockId(c.getString(c.getColumnIndex("lock_id")));
            a.setStartTime(c.getLong(c.getColumnIndex("_time")));
            a.setResult(c.getInt(c.getColumnIndex("_result")));
            list.add(a);
        }
        c.close();
        db.close();
        return list;
    }
}
