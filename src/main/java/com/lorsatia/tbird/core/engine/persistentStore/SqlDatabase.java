package com.lorsatia.tbird.core.engine.persistentStore;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The database operations the store, migrations and trimmer use (SqliteDatabaseWrapper).
 */
public interface SqlDatabase {
    void beginTransactionSql();

    void setTransactionSuccessful();

    void endTransactionSql();

    boolean isOpen();

    long insert2(String tableName, ContentValues values);

    int update2(String tableName, ContentValues values, String whereClause, String[] whereArgs);

    int delete2(String tableName, String whereClause, String[] whereArgs);

    Cursor queryLimited(String table, String[] fields, String selection, String[] selArgs, String groupBy, String sortBy, String limit);

    Cursor queryOrdered(String table, String[] fields, String selection, String[] selArgs, String groupBy, String sortBy);

    Cursor query2(String query, String[] args);

    void execSql(String query);

    int getVersion();
}
