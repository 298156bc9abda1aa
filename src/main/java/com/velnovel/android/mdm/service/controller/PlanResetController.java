/*
 * Returns a plan to unconfigured defaults. It deletes the plan's zero-rated app rules and time
 * slots from the store, then sets a recurring one-month interval that starts at the current
 * month's start boundary, with limits, cost and rollover cleared. Finally it writes the config
 * back with updatePlanConfig.
 */
package com.velnovel.android.mdm.service.controller;

import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;

import java.util.Date;

public final class PlanResetController extends BaseController {

    public static void resetPlan(PlanConfig planConfig) {
        AlertRuleStore alertRuleStore = PersistentStoreManager.getInstance();

        // Clear the zero rated items in two separate calls.
        alertRuleStore.deleteZeroRatedAppRulesForPlanConfig(planConfig);
        alertRuleStore.deleteZeroRatedTimeSlotsForPlanConfig(planConfig);

        // Reset the plan to its defaults.
        Date defaultStartDate = DateUtils.clampToIntervalBoundary(new Date(System.currentTimeMillis()),
                IntervalTypeEnum.Monthly, 1, null, PeriodBoundary.StartBoundary);

        // Zero limits and cost, combined with isConfigured false, leave the plan unconfigured; the
        // start date is the value computed above, clamped to the start of a one-month interval.
        planConfig.setUsageLimit(0L);
        planConfig.setUsageLimitAdjustment(0L);
        planConfig.setUsageLimitAdjustmentDate(null);
        planConfig.setIntervalType(IntervalTypeEnum.Monthly);
        planConfig.setIntervalCount(1);
        planConfig.setIsRecurring(true);
        planConfig.setIsConfigured(false);
        planConfig.setStartDate(defaultStartDate);

        planConfig.setCost(0.0F);
        planConfig.setVoiceLimit(0);
        planConfig.setTextLimit(0);
        planConfig.setIsRollover(false);

        // Save the reset plan.
        alertRuleStore.updatePlanConfig(planConfig);
    }
}
