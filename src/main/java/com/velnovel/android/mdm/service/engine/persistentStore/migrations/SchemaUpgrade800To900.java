/*
 * Drops two tables and rebuilds usage with a fixed set of fifteen columns, all inside one
 * transaction. upgrade runs the list from getStatements in order. Any exception is logged under
 * V800_V900 and not rethrown, and endTransaction then rolls back every statement, including the
 * drops. The rebuild creates a copy, fills it, drops the old table and renames the copy, so only
 * the listed columns survive.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Drops the app installation event and screen session tables and rebuilds the usage table.
 */
public final class SchemaUpgrade800To900 {
    public static void upgrade(
            final SQLiteDatabase writableExternalDatabase) {
        writableExternalDatabase.beginTransaction();

        try {
            executeStatements(
                    writableExternalDatabase);

            writableExternalDatabase.setTransactionSuccessful();
            //only set successful if all items were executed without error
        } catch (Exception e) {
            Logger.logFault(
                    "V800_V900",
                    Logger.format(
                            "Error [%s]",
                            e.getMessage()));
        } finally {
            writableExternalDatabase.endTransaction();
        }
    }

    /**
     * Executes the given list of statements to the given database.
     *
     * @param writableDatabase the SQLite database to execute the statements to
     */
    private static void executeStatements(
            final SQLiteDatabase writableDatabase) {
        for (String statement : getStatements()) {
            writableDatabase.execSQL(statement);
        }
    }

    private static List<String> getStatements() {
        List<String> statements = new ArrayList<String>();

        // IF EXISTS lets these drops succeed on databases that never had the tables.
        statements.add("DROP TABLE IF EXISTS `app_installation_event`");
        statements.add("DROP TABLE IF EXISTS `screen_session`");
        // Lists the columns that survive. Any usage column absent here, such as screen_session_id,
        // is lost when the old table is dropped.
        statements.add(
                "CREATE TABLE `usage_backup` " +
                        "(`plan_config_id` INTEGER , " +
                        "`location_id` INTEGER , " +
                        "`app_version_id` INTEGER , " +
                        "`mobile_network_id` INTEGER , " +
                        "`timestamp` BIGINT , " +
                        "`time_zone_offset` INTEGER , " +
                        "`usage_category` INTEGER , " +
                        "`ingress_usage` BIGINT , " +
                        "`egress_usage` BIGINT , " +
                        "`radio_access_technology` INTEGER , " +
                        "`wifi_network_id` INTEGER , " +
                        " `flags` TINYINT , " +
                        "`backfill_period` INTEGER , " +
                        "`phone_number_id` INTEGER ," +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT " +
                        ")"

        );

        // Copies by explicit column name and keeps id, so each row keeps its id. If the old usage
        // table lacks any selected column, for example phone_number_id, this statement throws and
        // nothing in the step is committed.
        statements.add(
                "INSERT INTO `usage_backup` " +
                        "(`id`, " +
                        "`plan_config_id`, " +
                        "`location_id`, " +
                        "`app_version_id`, " +
                        "`mobile_network_id`, " +
                        "`timestamp`," +
                        "`time_zone_offset`, " +
                        "`usage_category`, " +
                        "`ingress_usage`, " +
                        "`egress_usage`, " +
                        "`radio_access_technology`, " +
                        "`wifi_network_id`, " +
                        "`flags`, " +
                        "`backfill_period`, " +
                        "`phone_number_id`) " +
                        "SELECT id, " +
                        "plan_config_id, " +
                        "location_id, " +
                        "app_version_id, " +
                        "mobile_network_id, " +
                        "timestamp, " +
                        "time_zone_offset, " +
                        "usage_category, " +
                        "ingress_usage, " +
                        "egress_usage, " +
                        "radio_access_technology, " +
                        "wifi_network_id, " +
                        "flags, " +
                        "backfill_period, " +
                        "phone_number_id " +
                        "FROM usage"
        );

        // This must come after the copy, since the data would otherwise be gone, and before the
        // rename, since two tables cannot share the name usage.
        statements.add(
                "DROP TABLE `usage`"
        );

        // After the rename, the rebuilt table answers to usage. Any index that existed on the old
        // usage table was dropped with it, and this step does not recreate it.
        statements.add(
                "ALTER TABLE `usage_backup` " +
                        "RENAME TO `usage`"
        );

        return statements;
    }

}
