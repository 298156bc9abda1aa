/*
 * Creates the cloud_account_info table and clears screen_session_id on usage rows whose
 * usage_category is 0, both in one transaction. upgrade runs the two statements from getStatements
 * in order. An exception is logged under V760_V790 and not rethrown, and endTransaction then rolls
 * back both statements.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the cloud account info table and clears the screen session of usage in category 0.
 */
public final class SchemaUpgrade760To790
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
                    "V760_V790",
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

        // Every column except id is nullable with no default, so inserts may omit any of them.
        statements.add("CREATE TABLE `cloud_account_info` " +
                "(`id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "`timestamp` BIGINT, " +
                "`account_source` VARCHAR, " +
                "`account_id` VARCHAR, " +
                "`account_type` VARCHAR, " +
                "`status` VARCHAR, " +
                "`response_timestamp` BIGINT, " +
                "`age` VARCHAR, " +
                "`gender` VARCHAR" +
                ");");

        // Rows with any other usage_category, or with a NULL category, keep their
        // screen_session_id, because NULL = 0 is not true in SQL.
        statements.add("UPDATE `usage` SET `screen_session_id` = NULL WHERE `usage_category` = 0");

        return statements;
    }
}
