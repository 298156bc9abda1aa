/*
 * Rebuilds the schema inside one transaction. It drops every table except persistent_context,
 * sqlite_sequence and android_metadata, has PersistentStoreHelper recreate the tables, indices and
 * views, and then deletes two usage stats begin time keys from persistent_context. Because
 * persistent_context survives, its stored keys outlive the rebuild. A failure at any step is
 * logged, and setTransactionSuccessful is skipped.
 */
package com.lorsatia.tbird.core.engine.persistentStore.migrations;

import android.content.Context;
import android.database.Cursor;

import com.lorsatia.tbird.core.common.util.StringUtils;
import com.lorsatia.tbird.core.engine.persistentStore.PersistentStoreHelper;
import com.lorsatia.tbird.core.engine.persistentStore.SqlDatabase;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PhoenixSchemaUpgrade {
    private static String tag = "PhoenixUpgrade";

    public static void upgrade(Context context, SqlDatabase sqlDatabase) {
        DebugLog.debug(tag, "--> performUpdate()");
        sqlDatabase.beginTransaction();
        try {
            updateSchema(context, sqlDatabase);

            sqlDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            DebugLog.reportError(tag, DebugLog.format("Error [%s]", new Object[]{e.getMessage()}));
        } finally {
            sqlDatabase.endTransaction();
            DebugLog.debug(tag, "<-- doUpgrade()");
        }
    }

    private static void updateSchema(Context context, SqlDatabase db) {
        DebugLog.debug(tag, "--> updateDatabaseSchema()");

        // Drop tables.
        ArrayList<String> dropStatements = listDropStatements(db);
        for (String statement : dropStatements) {
            db.execSql(statement);
        }

        // Create tables.
        String databaseName = "";
        new PersistentStoreHelper(context, databaseName, db.getVersion()).createTables(db, false);

        // Create indices.
        PersistentStoreHelper.createIndices(db);

        // Create views
        PersistentStoreHelper.createViews(db);

        // Clean up: remove the usage stats query begin time keys.
        db.execSql(buildKeyCleanupSql());

        DebugLog.debug(tag, "<-- updateDatabaseSchema()");
    }

    private static ArrayList<String> listDropStatements(SqlDatabase db) {
        ArrayList<String> statements = new ArrayList<>();
        // The SQL query itself builds each DROP statement; a table named app yields the row "DROP
        // TABLE IF EXISTS app;".
        String query = "SELECT 'DROP TABLE IF EXISTS ' || name || ';' " +
                "FROM sqlite_master " +
                "WHERE type = 'table' " +
                "AND name NOT IN ('persistent_context', 'sqlite_sequence', 'android_metadata');";

        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            statements.add(cursor.getString(0));
        }
        cursor.close();

        return statements;
    }

    private static String buildKeyCleanupSql() {
        List<String> keys = Arrays.asList(
                "next_usage_stats_query_for_events_begin_time",
                "next_usage_stats_query_for_stats_begin_time"
        );
        // Joining with "','" and wrapping the result in "('" and "')" gives IN
        // ('next_usage_stats_query_for_events_begin_time','next_usage_stats_query_for_stats_begin_time').
        String keysList = StringUtils.join(keys, "','");
        return "DELETE FROM persistent_context WHERE key IN ('" + keysList + "');";
    }
}
