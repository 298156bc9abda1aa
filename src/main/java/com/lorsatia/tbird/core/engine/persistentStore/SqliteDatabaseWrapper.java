/*
 * Adapts Android's SQLiteDatabase to the SqlDatabase interface that the store works against.
 * Transaction calls and getVersion pass straight through. Insert, update, delete, both query forms
 * and execSql repeat their call for as long as it throws SQLiteDatabaseLockedException, but only
 * when this connection has no open transaction. Inside a transaction the call runs once, and any
 * exception, including a lock, goes to the caller. The attempt counts only feed the warning log.
 */
package com.lorsatia.tbird.core.engine.persistentStore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import com.lorsatia.tbird.core.common.util.LocaleFormat;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

public final class SqliteDatabaseWrapper implements SqlDatabase {
    private SQLiteDatabase database;

    /**
     * Package-private, so wrappers are created inside this package, for example by
     * PersistentStoreHelper around the connections it opens.
     */
    SqliteDatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public final void beginTransaction() {
        this.database.beginTransaction();
    }

    @Override
    public final void setTransactionSuccessful() {
        this.database.setTransactionSuccessful();
    }

    @Override
    public final void endTransaction() {
        this.database.endTransaction();
    }

    @Override
    public final boolean inTransaction() {
        return this.database.inTransaction();
    }

    /**
     * rowId starts at 0 but is always replaced by SQLiteDatabase.insert, which returns the new row
     * id or -1 when the insert fails (for example, on a unique index conflict).
     */
    @Override
    public final long insert(String tableName, ContentValues values) {
        long rowId = 0;

        // The same rule holds in every write and query method here: retry on a lock only outside a
        // transaction, otherwise run once.
        if (!this.database.inTransaction()) {
            int attempt = 0;
            boolean success = false;

            while (!success) {
                try {
                    rowId = this.database.insert(tableName, null, values);
                    success = true;
                } catch (SQLiteDatabaseLockedException e) {
                    attempt++;
                    DebugLog.warn("SQLiteDatabaseWrapper", LocaleFormat.format("insert() - SQLiteDatabaseLockedException (attempt %d): %s", attempt, e.getMessage()));
                }
            }
        } else {
            rowId = this.database.insert(tableName, null, values);
        }

        return rowId;
    }

    /**
     * Returns the number of rows changed; a whereClause of null updates every row.
     */
    @Override
    public final int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        int numRows = 0;

        if (!this.database.inTransaction()) {
            int attempt = 0;
            boolean success = false;

            while (!success) {
                try {
                    numRows = this.database.update(tableName, values, whereClause, whereArgs);
                    success = true;
                } catch (SQLiteDatabaseLockedException e) {
                    attempt++;
                    DebugLog.warn("SQLiteDatabaseWrapper", LocaleFormat.format("update() - SQLiteDatabaseLockedException (attempt %d): %s", attempt, e.getMessage()));
                }
            }
        } else {
            numRows = this.database.update(tableName, values, whereClause, whereArgs);
        }

        return numRows;
    }

    /**
     * Returns the number of rows removed; a whereClause of null deletes every row.
     */
    @Override
    public final int delete(String tableName, String whereClause, String[] whereArgs) {
        int numRows = 0;

        if (!this.database.inTransaction()) {
            int attempt = 0;
            boolean success = false;

            while (!success) {
                try {
                    numRows = this.database.delete(tableName, whereClause, whereArgs);
                    success = true;
                } catch (SQLiteDatabaseLockedException e) {
                    attempt++;
                    DebugLog.warn("SQLiteDatabaseWrapper", LocaleFormat.format("delete() - SQLiteDatabaseLockedException (attempt %d): %s", attempt, e.getMessage()));
                }
            }
        } else {
            numRows = this.database.delete(tableName, whereClause, whereArgs);
        }

        return numRows;
    }

    /**
     * No HAVING clause is ever passed (always null). limit is passed as given, and null means no
     * limit. The caller owns the returned Cursor and must close it.
     */
    @Override
    public final Cursor queryLimited(String table, String[] fields, String selection, String[] selArgs, String groupBy, String sortBy, String limit) {
        Cursor cursor = null;

        if (!this.database.inTransaction()) {
            int attempt = 0;
            boolean success = false;

            while (!success) {
                try {
                    cursor = this.database.query(table, fields, selection, selArgs, groupBy, null, sortBy, limit);
                    success = true;
                } catch (SQLiteDatabaseLockedException e) {
                    attempt++;
                    DebugLog.warn("SQLiteDatabaseWrapper", LocaleFormat.format("query() - SQLiteDatabaseLockedException (attempt %d): %s", attempt, e.getMessage()));
                }
            }
        } else {
            cursor = this.database.query(table, fields, selection, selArgs, groupBy, null, sortBy, limit);
        }

        return cursor;
    }

    /**
     * The same query with no limit, so it inherits the lock-retry behavior of queryLimited.
     */
    @Override
    public final Cursor queryOrdered(String table, String[] fields, String selection, String[] selArgs, String groupBy, String sortBy) {
        return queryLimited(table, fields, selection, selArgs, groupBy, sortBy, null);
    }


    /**
     * args fill the "?" placeholders in order; the caller must close the returned Cursor.
     */
    @Override
    public final Cursor rawQuery(String query, String[] args) {
        Cursor cursor = null;

        if (!this.database.inTransaction()) {
            int attempt = 0;
            boolean success = false;

            while (!success) {
                try {
                    cursor = this.database.rawQuery(query, args);
                    success = true;
                } catch (SQLiteDatabaseLockedException e) {
                    attempt++;
                    DebugLog.warn("SQLiteDatabaseWrapper", LocaleFormat.format("rawQuery() - SQLiteDatabaseLockedException (attempt %d): %s", attempt, e.getMessage()));
                }
            }
        } else {
            cursor = this.database.rawQuery(query, args);
        }

        return cursor;
    }

    /**
     * The branches are ordered the other way round from the methods above, but the rule is the
     * same: run once inside a transaction, retry on a lock outside one.
     */
    @Override
    public final void execSql(String query) {
        if (this.database.inTransaction()) {
            this.database.execSQL(query);
        } else {
            int attempt = 0;
            boolean success = false;

            while (!success) {
                try {
                    this.database.execSQL(query);
                    success = true;
                } catch (SQLiteDatabaseLockedException e) {
                    attempt++;
                    DebugLog.warn("SQLiteDatabaseWrapper", LocaleFormat.format("execSQL() - SQLiteDatabaseLockedException (attempt %d): %s", attempt, e.getMessage()));
                }
            }
        }
    }

    /**
     * Reads the schema version that SQLiteOpenHelper stores, with no retry.
     */
    @Override
    public final int getVersion() {
        return this.database.getVersion();
    }
}
