package com.lorsatia.tbird.core.engine.persistentStore;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The database operations the store, migrations and trimmer use (SqliteDatabaseWrapper).
 */
public interface SqlDatabase {
    void beginTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    boolean inTransaction();

    long insert(String tableName, ContentValues values);

    int update(String tableName, ContentValues values, String whereClause, String[] whereArgs);

    int delete(String tableName, String whereClause, String[] whereArgs);

    /**
     * Same query as queryOrdered with a row limit added; the limit is passed as a string, like the
     * other clause parts.
     */
    Cursor queryLimited(String table, String[] fields, String selection, String[] selArgs, String groupBy, String sortBy, String limit);

    Cursor queryOrdered(String table, String[] fields, String selection, String[] selArgs, String groupBy, String sortBy);

    Cursor rawQuery(String query, String[] args);

    /**
     * Returns nothing, so it suits statements whose result is not read.
     */
    void execSql(String query);

    int getVersion();
}
