/*
 * Creates the phone_number and telephony_log tables, adds a nullable phone_number_id column to
 * usage and puts a unique index on telephony_log, all in one transaction. upgrade runs the four
 * statements from getStatements in order. An exception is logged under V81_V82, not rethrown, and
 * every statement is rolled back.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the phone number and telephony log tables and the usage phone number column.
 */
public final class SchemaUpgrade81To82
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
                    "V81_V82",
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

        statements.add("CREATE TABLE `phone_number` ( `country_iso` TEXT, `area_code` TEXT, `number` " +
                "INTEGER, `is_short_code` TINYINT, `is_toll_free` TINYINT, " +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT );");
        statements.add("CREATE TABLE `telephony_log` ( `usage_category` INTEGER, `log_id` INTEGER, " +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT );");

        // Existing usage rows get NULL, since no default is given.
        statements.add("ALTER TABLE `usage` ADD COLUMN `phone_number_id` INTEGER");

        // This must follow the CREATE of telephony_log. The table is new and empty, so the index
        // cannot fail on existing duplicates; afterwards, inserting a second row with the same
        // usage_category and log_id fails.
        statements.add("CREATE UNIQUE INDEX `telephony_log_unique_index` ON `telephony_log` " +
                "( `usage_category`, `log_id` );");

        return statements;
    }
}
