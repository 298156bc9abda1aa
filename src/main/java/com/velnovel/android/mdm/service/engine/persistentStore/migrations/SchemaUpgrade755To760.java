/*
 * Creates the usage_stat table and a composite index on it inside one transaction. upgrade wraps
 * executeStatements, which runs the two statements from getStatements in order. An exception is
 * logged under V755_V760 and not rethrown, and the transaction is rolled back, so neither the
 * table nor the index is left behind.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the usage stat table and its index.
 */
public final class SchemaUpgrade755To760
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
                "V755_V760",
                Logger.format(
                    "Error [%s]",
                    e.getMessage()));
        }
        finally
        {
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

        // There is no IF NOT EXISTS, so a database that already has usage_stat makes this
        // statement throw, and the step rolls back.
        statements.add(
                "CREATE TABLE `usage_stat` " +
                        "(`app_version_id` INTEGER, " +
                        "`end_time` BIGINT, " +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "`interval_type` INTEGER, " +
                        "`last_time_used` BIGINT, " +
                        "`plan_config_id` INTEGER, " +
                        "`start_time` BIGINT, " +
                        "`time_in_foreground` BIGINT, " +
                        "`last_event` INTEGER, " +
                        "`launch_count` INTEGER" +
                        ");");
        // This must follow the CREATE TABLE. Column order matters: SQLite can use the index for
        // filters on plan_config_id alone or on both columns, but not on app_version_id alone.
        statements.add("CREATE INDEX `usagestat_index` ON `usage_stat` " +
                "( `plan_config_id`, `app_version_id` )");

        return statements;
    }
}
