/*
 * Adds an index on the key column of persistent_context, the column that the key lookups and
 * deletes in these migrations filter on. IF NOT EXISTS makes repeated runs harmless, and any other
 * failure is logged rather than thrown.
 */
package com.lorsatia.tbird.core.engine.persistentStore.migrations;

import com.lorsatia.tbird.core.engine.persistentStore.SqlDatabase;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

public final class PersistentContextIndexMigration {
    public static void apply(SqlDatabase sqlDatabase) {
        DebugLog.debug("", "--> performUpdates()");
        try {
            sqlDatabase.execSql("CREATE INDEX IF NOT EXISTS `persistent_context_key_index` ON `persistent_context` ( `key` )");
        } catch (Exception e) {
            DebugLog.reportError("",
                    DebugLog.format("Error [%s]",
                            new Object[]{e.getMessage()}));
        } finally {
            DebugLog.debug("", "<-- performUpdates()");
        }
    }
}
