/*
 * Migrates the schema in one transaction. It creates five tables (available_plan,
 * available_region, plan_cost_calculation, store_item, completed_survey), then adds voice_limit,
 * text_limit and cost columns to both shared_plan_plan_config and plan_config. upgrade opens the
 * transaction and executeAll runs the statements from buildStatements in list order. The
 * transaction is marked successful only when all of them finish. Any exception is logged and not
 * rethrown, so the caller gets no signal that the migration rolled back.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class UpgradeV82 {

    /**
     * One statement per entry because execSQL runs a single statement. SQLite only allows adding a
     * NOT NULL column when it has a non-null default, hence DEFAULT 0.
     */
    private static final String[] SHARED_PLAN_CONFIG_COLUMNS =
            new String[]{
            "ALTER TABLE `shared_plan_plan_config` ADD COLUMN `voice_limit` INTEGER NOT NULL DEFAULT 0; ",
            "ALTER TABLE `shared_plan_plan_config` ADD COLUMN `text_limit` INTEGER NOT NULL DEFAULT 0; ",
            "ALTER TABLE `shared_plan_plan_config` ADD COLUMN `cost` FLOAT NOT NULL DEFAULT 0;"
    };

    /**
     * The same three columns for plan_config, under the same NOT NULL and default rules.
     */
    private static final String[] PLAN_CONFIG_COLUMNS =
            new String[]{
                    "ALTER TABLE `plan_config` ADD COLUMN `voice_limit` INTEGER NOT NULL DEFAULT 0; ",
                    "ALTER TABLE `plan_config` ADD COLUMN `text_limit` INTEGER NOT NULL DEFAULT 0; ",
                    "ALTER TABLE `plan_config` ADD COLUMN `cost` FLOAT NOT NULL DEFAULT 0;"
            };

    public static void upgrade(SQLiteDatabase database) {
        database.beginTransaction();
        try {
            executeAll(database);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // The transaction is not marked successful here, so endTransaction below rolls back
            // every statement already run.
            Logger.logFault("V82_V710",
                    Logger.format("Error [%s]", e.getMessage()));
        } finally {
            database.endTransaction();
        }
    }



    private static void executeAll(SQLiteDatabase database) {
        // Stops at the first failing statement, and its exception reaches upgrade.
        for(String statement : buildStatements()) {
            database.execSQL(statement);
        }
    }

    private static List<String> buildStatements() {
        List<String> statements = new ArrayList<String>();
        // No IF NOT EXISTS: if any of these tables already exists, the statement fails and the
        // whole migration rolls back.
        statements.add("CREATE TABLE `available_plan` (`carrier_logo` VARCHAR , `carrier_name` VARCHAR NOT NULL , `cost` FLOAT NOT NULL , `data_limit` BIGINT NOT NULL , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `is_my_plan` SMALLINT NOT NULL , `is_recommended` SMALLINT NOT NULL , `is_valid` SMALLINT , `last_recommended_priority` INTEGER NOT NULL , `mobile_subscriber_id` INTEGER NOT NULL , `recommended_priority` INTEGER NOT NULL , `plan` VARCHAR , `plan_id` VARCHAR NOT NULL , `plan_name` VARCHAR , `feature_score` INTEGER NOT NULL , `plan_price` FLOAT NOT NULL , `text_limit` BIGINT NOT NULL , `timestamp` VARCHAR , `voice_limit` BIGINT NOT NULL ,  UNIQUE (`plan_id`))");
        statements.add("CREATE TABLE `available_region` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `name` VARCHAR , `region_code` VARCHAR );");
        statements.add("CREATE TABLE `plan_cost_calculation` (`available_plan_id` INTEGER NOT NULL , `data_buffer` DOUBLE PRECISION NOT NULL , `data_overage_cost` FLOAT NOT NULL , `data_roaming_cost` FLOAT NOT NULL , `end_date` BIGINT NOT NULL , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `actual_price` FLOAT NOT NULL , `start_date` BIGINT NOT NULL , `text_buffer` DOUBLE PRECISION NOT NULL , `text_long_distance_cost` FLOAT NOT NULL , `text_overage_cost` FLOAT NOT NULL , `text_roaming_cost` FLOAT NOT NULL , `timestamp` BIGINT NOT NULL , `voice_buffer` DOUBLE PRECISION NOT NULL , `voice_long_distance_cost` FLOAT NOT NULL , `voice_overage_cost` FLOAT NOT NULL , `voice_roaming_cost` FLOAT NOT NULL );");
        statements.add("CREATE TABLE `store_item` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `store_item_id` INTEGER NOT NULL , `title` VARCHAR NOT NULL , `label` VARCHAR NOT NULL , `icon_label` VARCHAR NOT NULL , `price` INTEGER , `limit` INTEGER , UNIQUE (`store_item_id`));");
        statements.add("CREATE TABLE `completed_survey` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `survey_id` INTEGER NOT NULL , `timestamp` BIGINT NOT NULL , UNIQUE (`survey_id`));");
        // Columns are added after the tables are created. Adding a column that already exists also
        // fails and rolls everything back.
        statements.addAll(Arrays.asList(SHARED_PLAN_CONFIG_COLUMNS));
        statements.addAll(Arrays.asList(PLAN_CONFIG_COLUMNS));
        return statements;
    }
}
