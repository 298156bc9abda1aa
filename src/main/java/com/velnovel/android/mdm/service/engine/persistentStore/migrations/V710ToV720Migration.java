package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The V710 to V720 Migration
 * <ul>
 *     <li>Add device count to plan table, default to 0</li>
 *     <li>Duplicate the cost from the current plan to persistent context for display</li>
 * </ul>
 */
public final class V710ToV720Migration {

    /**
     * Upgrades the database
     *
     * @param db Database to upgrade
     */
    public static void upgrade(final SQLiteDatabase db) {
        // Both statements commit together; a failure is logged and rethrown, and the plan table
        // stays without device_count.
        db.beginTransaction();
        try {
            executeStatements(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logFault("V710_V720", Logger.format("Error [%s]", e.getMessage()));
            throw e;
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

        // Add columns to existing table
        statements.add("ALTER TABLE `available_plan` ADD COLUMN `device_count` INTEGER NOT NULL DEFAULT 0;");
        // Copies the cost of every plan whose is_my_plan equals '1'. An existing key with a
        // unique constraint is replaced, so the ALTER is not rolled back by it.
        statements.add("INSERT OR REPLACE INTO `persistent_context` (key, value) SELECT 'my_plan_cost', cost FROM `available_plan` WHERE is_my_plan = '1';");
        return statements;
    }
}
