/*
 * Creates the zero_rated_time_slot table in one transaction. upgrade runs the single CREATE from
 * getStatements. An exception, such as one from the table already existing, is logged under
 * V77_V78, not rethrown, and rolled back by endTransaction.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the zero rated time slot table.
 */
public final class SchemaUpgrade77To78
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
                "V77_V78",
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

        // The table starts empty, so the NOT NULL rules only bind later inserts: each must supply
        // start_time, duration, days and plan_config_id, since none has a default. AUTOINCREMENT
        // keeps the ids of deleted rows from being handed out again.
        statements.add("CREATE TABLE `zero_rated_time_slot` " +
                "(`start_time` INTEGER NOT NULL, " +
                "`duration` INTEGER NOT NULL, " +
                "`days` INTEGER NOT NULL, " +
                "`plan_config_id` INTEGER NOT NULL, " +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT " +
                ");");

        return statements;
    }
}
