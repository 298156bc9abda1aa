/*
 * Adds an is_rollover column to plan_config within a transaction. upgrade runs the single
 * statement from getStatements. If it throws, for example because the column already exists, the
 * fault is logged under V76_V77, nothing is rethrown and the transaction rolls back.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the plan rollover column, defaulting to false.
 */
public final class SchemaUpgrade76To77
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
                "V76_V77",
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

        // Because of DEFAULT 0, SQLite fills every existing plan_config row with 0 instead of
        // NULL. The column stays nullable, so later inserts can still store NULL explicitly.
        statements.add("ALTER TABLE `plan_config` ADD COLUMN `is_rollover` SMALLINT " +
                "DEFAULT 0;");

        return statements;
    }
}
