/*
 * Computes how much unused data from the previous plan period carries into the current one.
 * getRolloverAmount derives the previous period's bounds from the plan and checks eligibility
 * against the usage-limit adjustment date or the earliest recorded usage. It then fetches that
 * period's usage from the sync service and returns the part of the limit left unused. Results are
 * kept in a static table keyed by plan and period bounds until clearCache is called.
 */
package com.velnovel.android.mdm.common.util;

import android.os.RemoteException;

import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

public final class DataRolloverUtil {

    /**
     * A Hashtable, so each get and put is synchronized; only successful computations are stored,
     * so ineligible plans and failed fetches are computed again on every call.
     */
    private static Hashtable<String,Long> rolloverCache = new Hashtable<>();

    public static void clearCache() {
    	rolloverCache.clear();
    }
    
    public static long getRolloverAmount(IPlanConfig planConfig, ISyncService syncService) {
        return getRolloverAmount(planConfig, syncService, System.currentTimeMillis());
    }
    
    public static long getRolloverAmount(IPlanConfig planConfig, ISyncService syncService, long asOfCurrentTime) {
        long rolloverAmount = 0;
        
        // The do-while(false) block lets each check break straight to the single return, with
        // rolloverAmount still 0.
        do {
            if (planConfig.getIsShared()) {
                // Shared plans have no rollover amount
                break;
            }
        
            if (!planConfig.getIsConfigured() || !planConfig.getIsRollover() || !planConfig.getIsRecurring()) {
                // Only configured, recurring rollover plans can have a rollover
                break;
            }
        
            // Get the current plan period
            long currentTime = asOfCurrentTime;
            // This is the start of the current period; stepping one second before it and clamping
            // again gives the start of the previous period, so left to right spans exactly the
            // prior period.
            long rightBoundary = planConfig.clampToPeriodBoundary(new Date(currentTime), PeriodBoundary.StartBoundary).getTime();
            long leftBoundary = planConfig.clampToPeriodBoundary(new Date(rightBoundary - 1000), PeriodBoundary.StartBoundary).getTime();
            
            String cacheKey = String.format("", planConfig.getId(), leftBoundary, rightBoundary);
            Long cachedRolloverAmount = rolloverCache.get(cacheKey);
            
            if (cachedRolloverAmount == null) {
                // If there was possible rollover in the previous plan period then we calculate the rollover amount
                boolean isRolloverEligible = isRolloverEligible(planConfig, syncService, leftBoundary, rightBoundary);
                if (isRolloverEligible) {
                    try {
                        // Only non-zero-rated data usage is counted. The cast requires the
                        // concrete PlanConfig class; any other IPlanConfig throws
                        // ClassCastException, which is not caught here.
                        long objectAdjustedDataUsage = syncService.fetchTotalUsage(leftBoundary, rightBoundary, Arrays.asList(new PlanConfig[]{(PlanConfig) planConfig}), UsageCategoryEnum.Data, UsageFilterEnum.NonZeroRatedOnly);
                        // The adjustment in effect just before the previous period ended is added
                        // to the measured usage before it is compared with the limit.
                        long totalAdjustmentAmount = planConfig.getPlanAdjustmentValueAtTime(new Date(rightBoundary - 1000));
                        objectAdjustedDataUsage += totalAdjustmentAmount;

                        long usageLimit = planConfig.getUsageLimit();

                        // Usage over the limit clamps the result to 0. Example: a 5 GB limit, 3 GB
                        // of usage and a 0.5 GB adjustment leave 1.5 GB.
                        rolloverAmount = Math.max(0, usageLimit - objectAdjustedDataUsage);
                        rolloverCache.put(cacheKey, rolloverAmount);
                    } catch (RemoteException e) {
                        Logger.logFault("DataRolloverUtil", Logger.format("Error [%s]", e.getMessage()));
                    }
                }
            } else {
                rolloverAmount = cachedRolloverAmount;
            }

        } while(false);
        
        return rolloverAmount;
    }
    
    private static boolean isRolloverEligible(IPlanConfig planConfig, ISyncService syncService, long leftBoundary, long rightBoundary) {
        boolean result = false;
        
        Date usageLimitAdjustmentDate = planConfig.getUsageLimitAdjustmentDate();
        if (usageLimitAdjustmentDate == null) {
            long earliestUsageDateOfPlan = fetchEarliestUsage(planConfig, syncService);
            // With no adjustment date, the plan qualifies only if usage was recorded before the
            // previous period began; 0 means none was found, and a failed fetch returns
            // Long.MAX_VALUE, which also fails the test.
            result = earliestUsageDateOfPlan != 0 && earliestUsageDateOfPlan < leftBoundary;
        } else {
            // An adjustment dated before the previous period's end makes the plan eligible.
            result = usageLimitAdjustmentDate.getTime() < rightBoundary;
        }
        
        return result;
    }
    
    private static long fetchEarliestUsage(IPlanConfig planConfig, ISyncService syncService) {
        long result = Long.MAX_VALUE; // fail safe
        try {
            result = syncService.fetchEarliestUsageDate(Arrays.asList(new PlanConfig[]{(PlanConfig) planConfig}), UsageCategoryEnum.Data);
        } catch (RemoteException e) {
            Logger.logFault("DataRolloverUtil", Logger.format("Error [%s]", e.getMessage()));
        }
        return result;
    }
}
