/*
 * Moves the external database schema one step by adding a nullable backfill_period column to
 * usage, dropping three tables and deleting eleven keys from persistent_context. upgrade opens a
 * transaction, executeStatements runs the list built by getStatements in order, and the
 * transaction commits only if every statement returns without throwing. Any exception is logged
 * under the tag V750_V755 and not rethrown, so the caller carries on while endTransaction rolls
 * back every statement of the step.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the usage backfill period column, drops unused tables and removes obsolete persistent context keys.
 */
public final class SchemaUpgrade750To755
{
    public static void upgrade(
        final SQLiteDatabase writableExternalDatabase)
    {
        writableExternalDatabase.beginTransaction();

        try
        {
            executeStatements(
                writableExternalDatabase);

            writableExternalDatabase.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Logger.logFault(
                "V750_V755",
                Logger.format(
                    "Error [%s]",
                    e.getMessage()));
        }
        finally
        {
            // Without a prior setTransactionSuccessful this rolls back; for example, if
            // backfill_period already exists, the ALTER throws first, and the three drops and the
            // delete never take effect.
            writableExternalDatabase.endTransaction();
        }
    }

    /**
     * Executes the given list of statements to the given database.
     *
     * @param writableDatabase the SQLite database to execute the statements to
     */
    private static void executeStatements(
        final SQLiteDatabase writableDatabase)
    {
        for (String statement : getStatements())
        {
            writableDatabase.execSQL(statement);
        }
    }

    private static List<String> getStatements() {
        List<String> statements = new ArrayList<String>();

        // Rows already in usage get NULL for the new column, since no default is declared.
        statements.add("ALTER TABLE `usage` ADD COLUMN `backfill_period` INTEGER;");

        statements.add("DROP TABLE IF EXISTS `checkin_milestone_item`;");
        statements.add("DROP TABLE IF EXISTS `completed_survey`;");
        statements.add("DROP TABLE IF EXISTS `store_item`;");

        statements.add("DELETE FROM `persistent_context` WHERE key IN ('checkin_count', 'store_request_last_modified_time', 'data_buffer_balance','data_buffer_max_balance','data_buffer_total_balance','data_buffer_bonus_balance','data_buffer_redeem_was_succesful','checkin_milestone_request_last_modified_time','next_data_buffer_checkin_time','last_data_buffer_metadata_check_time','last_data_buffer_check_time');");

        return statements;
    }
}
