/*
 * Runs one database cleanup in a single transaction. It drops the sdk_app table, deletes four
 * identifier keys from persistent_context, and inserts a reporter_enabled row with value '1' when
 * the stored terms_of_use_accepted value starts with "5.9.5-". Any exception is logged and
 * swallowed, setTransactionSuccessful is skipped before endTransaction, and the finally block
 * closes the cursor.
 */
package com.lorsatia.tbird.core.engine.persistentStore.migrations;

import android.database.Cursor;

import com.lorsatia.tbird.core.engine.persistentStore.SqlDatabase;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

public final class LegacyKeyCleanupMigration {
    private static String TAG = "";

    public static void apply(SqlDatabase sqlDatabase) {
        DebugLog.debug(TAG, "--> performUpdate()");
        sqlDatabase.beginTransaction();
        Cursor cursor = null;
        try {
            sqlDatabase.execSql("DROP TABLE IF EXISTS `sdk_app`;");

            sqlDatabase.execSql("DELETE FROM `persistent_context` WHERE `key` = 'macaddress'");
            sqlDatabase.execSql("DELETE FROM `persistent_context` WHERE `key` = 'imei'");
            sqlDatabase.execSql("DELETE FROM `persistent_context` WHERE `key` = 'androidid'");
            sqlDatabase.execSql("DELETE FROM `persistent_context` WHERE `key` = 'google_advertising_id'");

            // Reads only the value column of the terms_of_use_accepted row, and only the first row
            // returned is checked.
            cursor = sqlDatabase.queryOrdered(
                    "persistent_context",
                    new String[]{"value"},
                    "key = ?",
                    new String[]{"terms_of_use_accepted"},
                    null,
                    null
            );

            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(cursor.getColumnIndex("value"));
                // A null value throws here; control moves to the catch block and the transaction
                // is left unmarked.
                if (value.startsWith("5.9.5-")) {
                    sqlDatabase.execSql("INSERT INTO `persistent_context` ('key', 'value') VALUES ('reporter_enabled', '1')");
                }
            }

            sqlDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            DebugLog.reportError(TAG,
                    DebugLog.format("Error [%s]",
                            new Object[]{e.getMessage()}));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            sqlDatabase.endTransaction();
            DebugLog.debug(TAG, "<-- performUpdate()");
        }
    }
}
