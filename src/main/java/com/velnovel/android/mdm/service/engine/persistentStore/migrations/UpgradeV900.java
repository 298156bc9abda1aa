/*
 * In one transaction, drops telephony_log and phone_number if present, then rebuilds usage. It
 * copies the rows into a freshly created usage_backup, drops usage and renames the copy. Failures
 * are logged, rolled back and not rethrown.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class UpgradeV900 {

    public static void upgrade(SQLiteDatabase database) {
        database.beginTransaction();
        try {
            executeAll(database);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logFault("V900_V910",
                    Logger.format("Error [%s]", e.getMessage()));
        } finally {
            database.endTransaction();
        }
    }

    private static void executeAll(SQLiteDatabase database) {
        for(String statement : buildStatements()) {
            database.execSQL(statement);
        }
    }

    private static List<String> buildStatements() {
        List<String> statements = new ArrayList<String>();
        // IF EXISTS lets these drops pass when the tables are absent.
        statements.add("DROP TABLE IF EXISTS `telephony_log`");
        statements.add("DROP TABLE IF EXISTS `phone_number`");
        statements.add("CREATE TABLE `usage_backup` (`plan_config_id` INTEGER , `location_id` INTEGER , `app_version_id` INTEGER , `mobile_network_id` INTEGER , `timestamp` BIGINT , `time_zone_offset` INTEGER , `usage_category` INTEGER , `ingress_usage` BIGINT , `egress_usage` BIGINT , `radio_access_technology` INTEGER , `wifi_network_id` INTEGER ,  `flags` TINYINT , `backfill_period` INTEGER , `id` INTEGER PRIMARY KEY AUTOINCREMENT )");
        // Copies ids explicitly so row ids survive. Every listed column, including
        // backfill_period, must exist in usage or this fails and rolls back.
        statements.add("INSERT INTO `usage_backup` (`id`, `plan_config_id`, `location_id`, `app_version_id`, `mobile_network_id`, `timestamp`,`time_zone_offset`, `usage_category`, `ingress_usage`, `egress_usage`, `radio_access_technology`, `wifi_network_id`, `flags`, `backfill_period`) SELECT id, plan_config_id, location_id, app_version_id, mobile_network_id, timestamp, time_zone_offset, usage_category, ingress_usage, egress_usage, radio_access_technology, wifi_network_id, flags, backfill_period FROM usage");
        // The drop must precede the rename, which would otherwise hit the existing name. Indexes
        // of the old table go with it, and none are recreated here.
        statements.add("DROP TABLE `usage`");
        statements.add("ALTER TABLE `usage_backup` RENAME TO `usage`");
        return statements;
    }
}
