package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The V720 to V730 Migration
 * <ul>
 *     <li>Rename the next trim start time key to the next hourly collapse start time key</li>
 * </ul>
 */
public final class V720ToV730Migration {

    /**
     * Upgrades the database
     *
     * @param db Database to upgrade
     */
    public static void upgrade(final SQLiteDatabase db) {
        // A failure is logged and rolled back; the old key is left as it was.
        db.beginTransaction();
        try {
            executeStatements(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logFault("V720_V730", Logger.format("Error [%s]", e.getMessage()));
        } finally {
            db.endTransaction();
        }
    }

    private static void executeStatements(SQLiteDatabase db) {
        for (final String statement : getStatements()) {
            db.execSQL(statement);
        }
    }

    private static List<String> getStatements() {
        List<String> statements = new ArrayList<String>();

        // Rename the persistent context key
        statements.add("UPDATE persistent_context SET key = 'next_hourly_collapse_start_time' WHERE key = 'next_trim_start_time';");
        return statements;
    }
}
