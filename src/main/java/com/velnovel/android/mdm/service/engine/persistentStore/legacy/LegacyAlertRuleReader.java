package com.velnovel.android.mdm.service.engine.persistentStore.legacy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.RuleTypeEnum;
import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the legacy alerts table (plan_id, name, enabled, threshold, percentage) for the legacy
 * plans of the same kind (net_type, roam_allowed) as a restored plan.
 */
final class LegacyAlertRuleReader extends LegacyController {
    private static final String TAG = "LegacyAlertRuleReader";

    static List<AlertRule> readAlertRules(SQLiteDatabase database, PlanConfig restoredPlan) {
        List<AlertRule> rules = new ArrayList<AlertRule>();
        boolean mobile = restoredPlan.getPlanModeType() != PlanModeTypeEnum.Wifi;
        Cursor cursor = null;
        try {
            String sql = "SELECT a.* FROM alerts a JOIN plans p ON a.plan_id = p.plan_id WHERE p.obsolete = 'false'"
                    + (mobile ? " AND p.net_type = 'mobile'" : " AND p.net_type <> 'mobile'")
                    + (restoredPlan.getIsRoaming() ? " AND" : " AND NOT") + " lower(ifnull(p.roam_allowed, '')) IN ('true', '1')";
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                Map<String, Integer> columns = buildColumnIndex(cursor);
                do {
                    rules.add(readAlertRule(cursor, columns, restoredPlan));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A legacy database without an alerts table has no rules to restore.
            Logger.logFault(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rules;
    }

    private static AlertRule readAlertRule(Cursor cursor, Map<String, Integer> columns, PlanConfig restoredPlan) {
        AlertRule rule = new AlertRule();
        rule.setPlanConfig(restoredPlan);
        rule.setRuleName(cursor.getString(columns.get("name")));
        rule.setEnabled(parseBoolean(cursor.getString(columns.get("enabled"))));
        rule.setThreshold(cursor.getLong(columns.get("threshold")));
        rule.setRuleType(parseBoolean(cursor.getString(columns.get("percentage")))
                ? RuleTypeEnum.PercentageThreshold : RuleTypeEnum.AbsoluteThreshold);
        rule.setIntervalType(restoredPlan.getIntervalType());
        rule.setInterval(restoredPlan.getIntervalCount());
        rule.setIsAlignedToPlan(true);
        return rule;
    }
}
