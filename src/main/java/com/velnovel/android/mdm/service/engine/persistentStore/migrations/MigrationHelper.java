package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.StringFormatUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for the migrations that read rows back through a cursor; it holds only static helpers, so
 * subclasses call them unqualified.
 */
class MigrationHelper {

    /**
     * Map column names to Cursor index
     *
     * @param c
     *            Cursor object
     * @return Map with column name as key and index as value.
     */
    static Map<String, Integer> columnIndexMap(Cursor c) {
        // If two result columns share a name, the later put overwrites, and the map keeps the
        // index getColumnIndex returns for that name.
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (String name : c.getColumnNames())
            map.put(name, c.getColumnIndex(name));
        return map;
    }

    /**
     * Records in the persistent context that the async data upgrade still has to run.
     */
    static void setAsyncUpgradeRequired(SQLiteDatabase db) {
        // The stored marker value is always 72, the version the async data upgrade brings the data
        // to.
        int version = 72;
        Logger.format("<--> setAsyncUpgradeRequired(%d)", version);
        // INSERT OR REPLACE keeps a single marker row, so calling this again overwrites the value
        // instead of adding a duplicate key.
        db.execSQL(StringFormatUtil
                   .format("INSERT OR REPLACE INTO persistent_context(key,value) VALUES('async_upgrade_version', '%d')",
                           version));
    }

    /**
     * Removes the async upgrade marker from the persistent context.
     */
    static void clearAsyncUpgradeRequired(SQLiteDatabase db) {
        // Deleting when no marker exists is a no-op, so this may run more than once.
        db.execSQL("DELETE FROM persistent_context WHERE key='async_upgrade_version'");
    }

}
