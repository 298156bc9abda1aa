/*
 * Runs the common upgrade sequence with an empty statement list. upgrade opens a transaction,
 * executeStatements loops zero times, and the empty transaction is marked successful and ended,
 * leaving the schema unchanged. Any exception would still be logged under V79_V80 without being
 * rethrown.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Schema upgrade step without any statements.
 */
public final class SchemaUpgrade79To80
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
                    "V79_V80",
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

    /**
     * Returns a new empty list each call; adding statements here is all it takes for upgrade to
     * run them in order under the transaction.
     */
    private static List<String> getStatements() {
        List<String> statements = new ArrayList<String>();

        return statements;
    }
}
