/*
 * Creates the location table with the columns the Location entity maps, storing start_time as
 * BIGINT. It runs outside a transaction and uses no IF NOT EXISTS, so if the table already exists
 * the error is only logged.
 */
package com.lorsatia.tbird.core.engine.persistentStore.migrations;

import com.lorsatia.tbird.core.engine.persistentStore.SqlDatabase;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

public final class LocationTableMigration {
    public static void apply(SqlDatabase sqlDatabase) {
        DebugLog.debug("", "--> performUpdates()");
        try {
            sqlDatabase.execSql("CREATE TABLE location (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "coordinate VARCHAR NOT NULL, " +
                    "start_time BIGINT NOT NULL, " +
                    "time_zone_offset INTEGER NOT NULL " +
                    ")");
        } catch (Exception e) {
            DebugLog.reportError("",
                    DebugLog.format("Error [%s]",
                            new Object[]{e.getMessage()}));
        } finally {
            DebugLog.debug("", "<-- performUpdates()");
        }
    }
}
