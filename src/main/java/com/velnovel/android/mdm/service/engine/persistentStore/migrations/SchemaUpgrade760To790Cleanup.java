/*
 * Drops three tables in one transaction, each with IF EXISTS so a database that never had one of
 * them does not fail. upgrade logs any exception under V760_V790, the same tag used by
 * SchemaUpgrade760To790, and does not rethrow it; the drops are then rolled back together.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Drops the available plan, available region and plan cost calculation tables.
 */
public final class SchemaUpgrade760To790Cleanup
{
    public static void upgrade(
            final SQLiteDatabase writableExternalDatabase)
    {
        writableExternalDatabase.beginTransaction();

        try
        {
            executeStatements(
                    writableExternalDatabase);

            // Reached only when all three drops return, committing them as a unit.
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

        // In SQLite, dropping a table also removes its indexes and triggers, so no separate
        // statements are needed.
        statements.add("DROP TABLE IF EXISTS `available_plan`");
        statements.add("DROP TABLE IF EXISTS `available_region`");
        statements.add("DROP TABLE IF EXISTS `plan_cost_calculation`");

        return statements;
    }
}
