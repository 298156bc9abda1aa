/*
 * Applies four schema changes in one transaction. It creates app_installation_event with the
 * columns the AppInstallationEvent entity maps, adds a nullable backfill_period column to usage,
 * creates usage_stat, and indexes usage_stat. A failure in any statement is logged, stops the
 * remaining statements, and leaves the transaction unmarked.
 */
package com.lorsatia.tbird.core.engine.persistentStore.migrations;

import com.lorsatia.tbird.core.engine.persistentStore.SqlDatabase;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public final class UsageStatTableMigration {
    private static String TAG = "";

    public static void apply(SqlDatabase sqlDatabase) {
        DebugLog.debug(TAG, "--> performUpdate()");
        sqlDatabase.beginTransaction();
        try {
            runStatements(sqlDatabase);
            sqlDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            DebugLog.reportError(TAG,
                    DebugLog.format("Error [%s]",
                            new Object[]{e.getMessage()}));
        } finally {
            sqlDatabase.endTransaction();
            DebugLog.debug(TAG, "<-- performUpdate()");
        }
    }

    private static void runStatements(SqlDatabase sqlDatabase) {
        for (String statement : statements()) {
            sqlDatabase.execSql(statement);
        }
    }

    private static List<String> statements() {
        List<String> statements = new ArrayList<>();

        statements.add("CREATE TABLE `app_installation_event` (`app_version_id` INTEGER NOT NULL, `event_type` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT, `plan_config_id` INTEGER NOT NULL, `timestamp` BIGINT NOT NULL);");
        statements.add("ALTER TABLE `usage` ADD COLUMN `backfill_period` INTEGER;");
        statements.add("CREATE TABLE `usage_stat` (`app_version_id` INTEGER, `end_time` BIGINT, `id` INTEGER PRIMARY KEY AUTOINCREMENT, `interval_type` INTEGER, `last_time_used` BIGINT, `plan_config_id` INTEGER, `start_time` BIGINT, `time_in_foreground` BIGINT, `last_event` INTEGER, `launch_count` INTEGER);");
        // The index must come after the CREATE TABLE for usage_stat because it names that table.
        // It covers plan_config_id first, then app_version_id.
        statements.add("CREATE INDEX `usagestat_index` ON `usage_stat` ( `plan_config_id`, `app_version_id` )");

        return statements;
    }
}
