/*
 * Recreates the store_item table from scratch inside one transaction, so any earlier rows are
 * discarded. The drop and the create run in list order. A failure in either one is logged and
 * rolled back without being rethrown, so the caller carries on as if the step had run.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The V730 to V740 Migration
 * <ul>
 *     <li>Add Store table</li>
 * </ul>
 */
public final class V730ToV740Migration {

    /**
     * Upgrades the database
     *
     * @param db Database to upgrade
     */
    public static void upgrade(final SQLiteDatabase db) {
        db.beginTransaction();
        try {
            executeStatements(db);
            // This is only reached when both statements succeeded; without it, endTransaction also
            // rolls back the drop.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logFault("V730_V740", Logger.format("Error [%s]", e.getMessage()));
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

        // Add table for Store items
        statements.add("DROP TABLE IF EXISTS `store_item`;");
        // store_item_id has a UNIQUE constraint, so a later plain insert that repeats an id fails.
        statements.add("CREATE TABLE `store_item` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `limit` INTEGER , `price` INTEGER , `store_item_id` INTEGER NOT NULL , `title` VARCHAR NOT NULL , `type` VARCHAR ,  UNIQUE (`store_item_id`));");
        return statements;
    }
}
