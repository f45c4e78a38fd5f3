/*
 * Keeps BlackCard entries grouped by device id and then by card id, and loads them from and saves
 * them to the black_cards table. Insertions go through putCard, which creates a device's inner map
 * on demand. removeCards deletes a device's map once its last card is gone, so a device emptied
 * that way has no entry. save clears the table and writes every card of every device in one
 * transaction.
 */
package com.dranoto.smartlife.sdk.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dranoto.smartlife.frame.model.BlackCard;
import com.dranoto.smartlife.sdk.database2.BaseTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlackCardCache extends BaseTable {
    private static BlackCardCache instance;

    public static BlackCardCache getInstance() {
        if (instance == null) {
            synchronized (BlackCardCache.class) {
                if (instance == null) {
                    instance = new BlackCardCache();
                }
            }
        }
        return instance;
    }

    /**
     * Outer key is devId and inner key is cardId; putCard copies both from the card itself.
     */
    public Map<Integer, Map<Integer, BlackCard>> cardsByDevice = new HashMap<>();

    private BlackCardCache() { }

    @Override
    public final boolean load() {
        // Cleared first so that load replaces the contents rather than merging into them.
        cardsByDevice.clear();
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor c = db.query("black_cards", null, null, null, null, null, null, null);
        while (c.moveToNext()) {
            BlackCard card = new BlackCard();
            card.devId = c.getInt(c.getColumnIndex("dev_id"));
            card.cardId = c.getInt(c.getColumnIndex("card_id"));
            card.status = c.getInt(c.getColumnIndex("status"));
            // A second row with the same dev_id and card_id replaces the first, since the inner
            // map holds one card per id.
            putCard(card);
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
            clearTable(db, "black_cards");
            for (Map<Integer, BlackCard> cardMap : cardsByDevice.values()) {
                for (BlackCard card : cardMap.values()) {
                    ContentValues values = new ContentValues();
                    values.put("dev_id", card.devId);
                    values.put("card_id", card.cardId);
                    values.put("status", card.status);
                    db.insert("black_cards", null, values);
                }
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
        clearTable(db, "black_cards");
        db.close();
        return true;
    }

    public final Map<Integer, BlackCard> getDeviceCards(int devId) {
        // Returns the live inner map, or null when the device has no entry; changing the returned
        // map changes the cache.
        return cardsByDevice.get(devId);
    }

    public final Map<Integer, BlackCard> getOrCreateDeviceCards(int devId) {
        Map<Integer, BlackCard> cardMap = cardsByDevice.get(devId);
        if (cardMap == null) {
            cardMap = new HashMap<>();
            cardsByDevice.put(devId, cardMap);
        }
        return cardMap;
    }

    public final void putCard(BlackCard card) {
        Map<Integer, BlackCard> cardMap = getOrCreateDeviceCards(card.devId);
        // Replaces any card already stored under the same devId and cardId.
        cardMap.put(card.cardId, card);
    }

    public final void removeDevice(int devId) {
        cardsByDevice.remove(devId);
    }

    public final void removeCards(int devId, List<Integer> cardIds) {
        Map<Integer, BlackCard> cardMap = getDeviceCards(devId);
        if (cardMap == null) {
            return;
        }

        // Ids that are not present are ignored by Map.remove.
        for (Integer c : cardIds) {
            cardMap.remove(c);
        }

        // Example: device 5 holds cards 1 and 2; removeCards(5, [1, 2]) leaves its map empty, so
        // device 5 is removed and getDeviceCards(5) then returns null.
        if (cardMap.isEmpty()) {
            cardsByDevice.remove(devId);
        }
    }
}
