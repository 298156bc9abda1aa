/*
 * Adds the carrier table inside a single transaction. A failure is only logged, and endTransaction
 * then rolls the statement back, so callers get no exception and the schema stays as it was.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The V73 to V74 Migration
 * <ul>
 * <li>Add carrier table</li>
 * </ul>
 */
public final class V73ToV74Migration extends MigrationHelper {

    /**
     * Upgrades the database
     *
     * @param db Database to upgrade
     */
    public static void upgrade(final SQLiteDatabase db) {
        db.beginTransaction();
        try {
            executeStatements(db);
            // Marks the transaction for commit; this is skipped when execSQL throws, which makes
            // endTransaction roll back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logFault("V73_V74", Logger.format("Error [%s]", e.getMessage()));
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
        // The CREATE has no IF NOT EXISTS, so running this on a database that already has a
        // carrier table throws and takes the logged rollback path.
        List<String> statements = new ArrayList<String>();

        // Start new table
        statements.add("CREATE TABLE `carrier` (`timestamp` BIGINT , `tel_code` VARCHAR , `tel` VARCHAR , `iso_country` VARCHAR , `iso_lang` VARCHAR , `mobile_network_id` INTEGER , `name` VARCHAR , `sms` VARCHAR , `sms_payload` VARCHAR , `is_toll` SMALLINT , `is_recurring` SMALLINT , `id` INTEGER PRIMARY KEY AUTOINCREMENT );");

        return statements;
    }
}
