/*
 * Reads each row of the legacy operators table and turns it into a LegacyImportItem. Each item
 * holds a MobileNetwork built from the mcc and mnc columns and two UpgradeMappings that link the
 * row's _id to the new mobile network and to its legacy plan_id. Column positions are cached once
 * before the row loop, and the cursor is closed in the finally block whether or not reading fails.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.legacy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.service.engine.persistentStore.entities.UpgradeMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class LegacyOperatorController extends LegacyController {
    private static final String TAG = StringUtils.left("LegacyOperatorController", 23);

    public static List<LegacyImportItem> readOperators(SQLiteDatabase database) {
        List<LegacyImportItem> legacyOperators = new ArrayList<LegacyImportItem>();
        Cursor cursor = null;
        try {
            // Only these four columns are selected, so the column index and the helpers that read
            // from it see no other field of the row.
            String sql = "SELECT _id,plan_id,mcc,mnc FROM operators";
            cursor = database.rawQuery(sql, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Cache the index for each column
                Map<String, Integer> columns = buildColumnIndex(cursor);

                do {
                    MobileNetwork mobileNetwork = readMobileNetwork(cursor, columns, "mcc", "mnc");
                    UpgradeMapping mapping = readUpgradeMapping(cursor, columns, "operator_id_mobile_network_id", "_id", null);
                    // Unlike the mapping above, this one also passes plan_id as the third
                    // argument, which is what lets the operator be linked to its legacy plan.
                    UpgradeMapping planMapping = readUpgradeMapping(cursor, columns, "operator_id_legacy_plan_id", "_id", "plan_id");
                    LegacyImportItem item = new LegacyImportItem();
                    item.setMobileNetwork(mobileNetwork);
                    item.setMapping(mapping);
                    item.setPlanMapping(planMapping);
                    legacyOperators.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any exception ends the scan. Rows added before it stay in the returned list, so a
            // caller gets a partial import rather than an exception.
            Logger.logFault(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return legacyOperators;
    }
}
