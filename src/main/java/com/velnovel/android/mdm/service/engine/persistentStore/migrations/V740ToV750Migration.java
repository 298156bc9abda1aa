/*
 * Adds the checkin_milestone_item table, running its one statement in a transaction that commits
 * only on success. An error is logged and swallowed, and the schema is left unchanged.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The V740 to V750 Migration
 * <ul>
 *     <li>add checkin milestone item table</li>
 * </ul>
 */
public final class V740ToV750Migration {

    /**
     * Upgrades the database
     *
     * @param db Database to upgrade
     */
    public static void upgrade(final SQLiteDatabase db) {
        db.beginTransaction();
        try {
            executeStatements(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logFault("V740_V750", Logger.format("Error [%s]", e.getMessage()));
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
        // The UNIQUE constraint on checkin_milestone_id allows at most one item row per milestone
        // id. The plain CREATE fails if the table already exists, and the catch above turns that
        // into a logged rollback.
        List<String> statements = new ArrayList<String>();

        // Start new table
        statements.add("CREATE TABLE `checkin_milestone_item` (`checkin_milestone_id` INTEGER NOT NULL , `checkins` INTEGER , `collected` INTEGER , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `points_max` INTEGER , `points_min` INTEGER , `type` VARCHAR ,  UNIQUE (`checkin_milestone_id`));");
        return statements;
    }
}
