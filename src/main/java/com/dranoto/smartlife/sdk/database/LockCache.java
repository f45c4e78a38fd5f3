/*
 * Holds the known locks in memory, indexed by id and by MAC address, and mirrors them to the _lock
 * table. load clears both indexes and rebuilds them through addLock. save and getLocks read only
 * the id index, while the MAC index serves lookups. A lock-set flag is kept in ConfigStore, apart
 * from the table.
 */
package com.dranoto.smartlife.sdk.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dranoto.smartlife.frame.model.Lock;
import com.dranoto.smartlife.sdk.database2.BaseTable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LockCache extends BaseTable {
    private static LockCache instance;

    public static LockCache getInstance() {
        if (instance == null) {
            synchronized (LockCache.class) {
                if (instance == null) {
                    instance = new LockCache();
                }
            }
        }
        return instance;
    }

    /**
     * Both maps point to the same Lock objects, and addLock keeps them in step. If an id is added
     * again, the earlier object's MAC entry is dropped.
     */
    public Map<String, Lock> locksById = new HashMap<>();
    /**
     * Filled only by addLock; putting a lock directly into the public locksById leaves it out of
     * this index.
     */
    private Map<String, Lock> locksByMac = new HashMap<>();

    private LockCache() { }

    @Override
    public final boolean load() {
        // Empties both maps so that a reload keeps no locks that are no longer in the table.
        clearLocks();
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor c = db.query("_lock", null, null, null, null, null, null, null);
        while (c.moveToNext()) {
            Lock l = new Lock();
            l.setFwVersion(c.getInt(c.getColumnIndex("fw_version")));
            l.setDevType(c.getInt(c.getColumnIndex("dev_type")));
            l.setDevId(c.getInt(c.getColumnIndex("dev_id")));
            l.setId(c.getString(c.getColumnIndex("lock_id")));
            l.setVendor(c.getString(c.getColumnIndex("vendor")));
            l.setMac(c.getString(c.getColumnIndex("mac")));
            l.setDesc(c.getString(c.getColumnIndex("_desc")));
            l.setPassword(c.getString(c.getColumnIndex("_key")));
            l.setExpire(c.getLong(c.getColumnIndex("expire")));
            addLock(l);
        }
        c.close();
        db.close();
        return true;
    }

    @Override
    public final boolean save() {
        // An empty cache skips the write entirely, so rows already in the table remain; drop is
        // the method that empties it.
        if (locksById.isEmpty()) {
            return true;
        }
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            clearTable(db, "_lock");
            for (Lock l : locksById.values()) {
                ContentValues values = new ContentValues();
                values.put("fw_version", l.getFwVersion());
                values.put("dev_type", l.getDevType());
                values.put("dev_id", l.getDevId());
                values.put("lock_id", l.getId());
                values.put("vendor", l.getVendor());
                values.put("mac", l.getMac());
                values.put("_desc", l.getDesc());
                values.put("_key", l.getPassword());
                values.put("expire", l.getExpire());
                db.insert("_lock", null, values);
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

    @Override
    public final boolean drop() {
        SQLiteDatabase db = database.getWritableDatabase();
        clearTable(db, "_lock");
        db.close();
        return true;
    }

    public static void setLockSetEnabled(boolean enabled) {
        // Kept in ConfigStore rather than in _lock, so load, save and drop do not touch it.
        ConfigStore.putBoolean("lock_set_lock_set", enabled);
    }

    public static boolean isLockSetEnabled() {
        return ConfigStore.getBoolean("lock_set_lock_set");
    }

    // locks are indexed both by id and by MAC address
    public final void addLock(Lock lock) {
        Lock old = locksById.put(lock.getId(), lock);
        // The two-argument remove drops the old MAC only while that MAC still maps to the old
        // object. Example: locks "a" and "b" both use MAC "M" and "b" was added last, so "M" maps
        // to "b"; re-adding "a" with MAC "N" leaves "M" pointing at "b".
        if (old != null) locksByMac.remove(old.getMac(), old);
        // If another lock already uses this MAC, that lock loses its MAC entry but stays in
        // locksById.
        locksByMac.put(lock.getMac(), lock);
    }

    public final Lock getLockByMac(String mac) {
        return locksByMac.get(mac);
    }

    public final Collection<Lock> getLocks() {
        // Iterates the id index, as save does. The result is the map's live values view, not a copy.
        return locksById.values();
    }

    public final void clearLocks() {
        locksById.clear();
        locksByMac.clear();
    }
}
