package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.persistentStore.upgrades.mobilenetwork.MobileNetworkEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The V72 to V73 Migration
 * <ul>
 * <li>Runs the statement built from each mobile network row</li>
 * </ul>
 */
public final class V72ToV73Migration extends MigrationHelper {

    /**
     * Upgrades the database
     *
     * @param db Database to upgrade
     */
    public static void upgrade(final SQLiteDatabase db) {
        // Reading and writing share one transaction, so all the statements built from the rows are
        // committed together or not at all.
        db.beginTransaction();
        try {
            insertMobileNetworks(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logFault("V72_V73", Logger.format("Error [%s]", e.getMessage()));
        } finally {
            db.endTransaction();
        }
    }

    private static void insertMobileNetworks(SQLiteDatabase db) {
        for (final MobileNetworkEntry entry : loadMobileNetworks(db)) {
            // The statement text comes from the entry's toString(), so that method defines the SQL
            // that runs here.
            db.execSQL(entry.toString());
        }
    }

    /**
     * Reads id, MCC and MNC of every mobile network
     *
     * @param db Database to query
     * @return Entries that could be built from the rows
     */
    private static List<MobileNetworkEntry> loadMobileNetworks(SQLiteDatabase db) {
        Cursor c = null;
        final List<MobileNetworkEntry> list = new ArrayList<MobileNetworkEntry>();
        try {
            final String sql = "SELECT id,mcc,mnc FROM mobile_network";
            c = db.rawQuery(sql, null);

            if (c != null && c.moveToFirst()) {
                final Map<String, Integer> map = columnIndexMap(c);
                do {
                    // Rows for which createIfValid() returns null are skipped, so those networks produce no
                    // statement.
                    final MobileNetworkEntry entry = MobileNetworkEntry.createIfValid(c.getInt(map.get("id")),
                                                                           c.getString(map.get("mcc")),
                                                                           c.getString(map.get("mnc")));
                    if (entry != null) {
                        list.add(entry);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // A read failure keeps the entries collected so far, and upgrade still commits them.
            Logger.logFault("V72_V73", e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

}
