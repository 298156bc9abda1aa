package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The V74 to V75 Migration
 * <ul>
 * <li>Add quota type to shared plan groups and quota to shared plan devices</li>
 * </ul>
 */
public final class V74ToV75Migration extends MigrationHelper {

    /**
     * Upgrades the database
     *
     * @param db Database to upgrade
     */
    public static void upgrade(final SQLiteDatabase db) {
        // Both ALTERs commit together, so the two tables never end up with only one of the new
        // columns.
        db.beginTransaction();
        try {
            executeStatements(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logFault("V74_V75", Logger.format("Error [%s]", e.getMessage()));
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

        // Add columns to existing tables
        statements.add("ALTER TABLE `shared_plan_group` ADD COLUMN `quota_type` VARCHAR NOT NULL DEFAULT 'Unknown';");
        statements.add("ALTER TABLE `shared_plan_device` ADD COLUMN `quota` BIGINT NOT NULL DEFAULT 0;");

        return statements;
    }
}
