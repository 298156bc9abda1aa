/*
 * Adds the zero_rated_app_rule table, rebuilds wifi_network with NOT NULL text columns and a
 * unique (bssid, ssid) index, then trims usage flags and deletes orphaned alerts. upgrade runs the
 * schema statements first and runDataFixes second inside the same transaction, so a failure in
 * either undoes both. Exceptions are logged under V75_V76 and not rethrown.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the zero rated app rule table, rebuilds the wifi network table and cleans up stale data.
 */
public final class SchemaUpgrade75To76
{
    public static void upgrade(
        final SQLiteDatabase writableExternalDatabase)
    {
        writableExternalDatabase.beginTransaction();

        try
        {
            executeStatements(
                writableExternalDatabase);

            runDataFixes(writableExternalDatabase);

            writableExternalDatabase.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Logger.logFault(
                "V75_V76",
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

        statements.add("CREATE TABLE `zero_rated_app_rule` " +
                "(`app_id` INTEGER NOT NULL , " +
                "`plan_config_id` INTEGER NOT NULL , " +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT " +
                ");");

        // SQLite's ALTER TABLE cannot change the constraints of existing columns, so wifi_network
        // is rebuilt: create a copy, fill it, drop the old table and rename the copy.
        statements.add("CREATE TABLE `wifi_network_temp` " +
                "(`bssid` VARCHAR NOT NULL , " +
                "`ssid` VARCHAR NOT NULL , " +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT , " +
                "`is_public` SMALLINT" +
                ");");
        // Copying id keeps each network's existing id unchanged. A row with NULL ssid or bssid
        // fails the NOT NULL check here and rolls back the whole step.
        statements.add("INSERT INTO 'wifi_network_temp' ('id', 'ssid', 'bssid', 'is_public') " +
                "SELECT id, ssid, bssid, is_public FROM wifi_network;");
        statements.add("DROP TABLE 'wifi_network';");
        statements.add("ALTER TABLE 'wifi_network_temp' RENAME TO 'wifi_network';");
        // The index is created after the rename so it belongs to the final table; if two copied
        // rows share both bssid and ssid, index creation throws and the step is rolled back.
        statements.add("CREATE UNIQUE INDEX `wifi_network_unique_index` ON `wifi_network` " +
                "( `bssid`, `ssid` );");

        return statements;
    }

    private static void runDataFixes(final SQLiteDatabase writableDatabase) {
        // Keeps only the three lowest bits of flags; for example, 13 (binary 1101) becomes 5
        // (binary 101).
        writableDatabase.execSQL("UPDATE 'usage' SET flags = flags & 7;");

        // Remove triggered alerts whose alert rule no longer exists
        writableDatabase.execSQL("DELETE FROM 'triggered_alert' WHERE alert_rule_id " +
                "NOT IN (SELECT id FROM 'alert_rule');");
        writableDatabase.execSQL("DELETE FROM 'shared_plan_triggered_alert' WHERE " +
                "shared_plan_alert_rule_id NOT IN (SELECT id FROM 'shared_plan_alert_rule');");
    }
}
