/*
 * Executes the SQL held in PersistentStoreHelper.viewAieSql inside one transaction, reading that
 * field directly so the statement here always matches it. On error the message is logged, the
 * exception is swallowed and setTransactionSuccessful is skipped.
 */
package com.lorsatia.tbird.core.engine.persistentStore.migrations;

import com.lorsatia.tbird.core.engine.persistentStore.PersistentStoreHelper;
import com.lorsatia.tbird.core.engine.persistentStore.SqlDatabase;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public final class StoreConstantMigration {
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

    /**
     * The list holds a single statement, which runStatements executes; any further entries would
     * run in order within the same transaction.
     */
    private static List<String> statements() {
        List<String> statements = new ArrayList<>();

        statements.add(PersistentStoreHelper.viewAieSql);

        return statements;
    }
}
