/*
 * Creates the widget_config table in one transaction. upgrade runs the single CREATE from
 * getStatements; an exception is logged under V78_V79, not rethrown, and the transaction rolls
 * back.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the widget config table.
 */
public final class SchemaUpgrade78To79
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
                "V78_V79",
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

        // Declaring PRIMARY KEY (`id`) on a single INTEGER column makes id an alias of the rowid,
        // so an insert without id gets one assigned. Without AUTOINCREMENT, the id of a deleted
        // highest row can be reused. The other columns are nullable and have no defaults.
        statements.add("CREATE TABLE `widget_config` (`height` INTEGER , " +
                "`id` INTEGER , " +
                "`page` INTEGER , " +
                "`type` INTEGER , " +
                "`width` INTEGER , " +
                "PRIMARY KEY (`id`) )");

        return statements;
    }
}
