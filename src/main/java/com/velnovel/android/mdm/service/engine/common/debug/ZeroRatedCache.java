/*
 * Memoizes two store lookups for a plan: whether a moment falls inside any zero-rated time slot,
 * and whether an app has a zero-rated rule. Results live in two static, size-bounded maps keyed by
 * plan id plus the millisecond time or the app id. They stay until evicted or until clearCaches
 * empties both.
 */
package com.velnovel.android.mdm.service.engine.common.debug;

import com.velnovel.android.mdm.common.sdk.entities.App;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedTimeSlot;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class ZeroRatedCache {
    private static final LinkedHashMap<String, Boolean> timeSlotCache = createLruCache(10);
    private static final LinkedHashMap<String, Boolean> appCache = createLruCache(200);

    public static boolean isZeroRatedAtTime(AlertRuleStore alertRuleStore, PlanConfig planConfig, Date date) {
        // The key uses the exact millisecond value, so only repeated calls with the same instant
        // hit the cache.
        final String cacheKey = buildCacheKey(planConfig.getId(), date.getTime());
        boolean booleanValue = false;

        if (timeSlotCache.get(cacheKey) == null) {
            // True as soon as any slot contains the date. With no slots the result is false.
            for (final ZeroRatedTimeSlot zeroRatedTimeSlot : alertRuleStore.fetchZeroRatedTimeSlots(planConfig)) {


                if (zeroRatedTimeSlot.getIsTimeInSlot(date)) {

                    booleanValue = true;
                    break;
                }

                booleanValue = false;
            }


            timeSlotCache.put(cacheKey, booleanValue);
        } else {
            booleanValue = timeSlotCache.get(cacheKey);
        }
        return booleanValue;
    }

    public static boolean isZeroRatedApp(AlertRuleStore alertRuleStore, PlanConfig planConfig, App app) {
        final String s = buildCacheKey(planConfig.getId(), app.getId());

        boolean booleanValue = false;


        if (appCache.get(s) == null) {


            // Only the presence of a rule counts; its contents are not examined.
            if (alertRuleStore.fetchZeroRatedAppRuleForApp(app, planConfig) != null) {
                booleanValue = true;
            } else {
                booleanValue = false;
            }


            appCache.put(s, booleanValue);
        } else {
            booleanValue = appCache.get(s);
        }
        return booleanValue;
    }

    public static void clearCaches() {
        appCache.clear();
        timeSlotCache.clear();
    }

    private static String buildCacheKey(int planId, long value) {
        // Locale.ENGLISH keeps the digits ASCII, so plan 3 and app 42 give "3:42".
        return String.format(Locale.ENGLISH, "%d:%d", new Object[]{planId, value});
    }

    // Access-ordered map that drops its eldest entry once it holds more than maxSize entries
    private static <K, V> LinkedHashMap<K, V> createLruCache(final int maxSize) {
        // Initial capacity times the load factor is about maxSize, for example 200 gives 250 × 0.8
        // = 200, so the map need not grow before eviction starts.
        return new LinkedHashMap<K, V>(maxSize * 5 / 4, 0.8f, true) {
            @Override
            protected final boolean removeEldestEntry(Map.Entry<K, V> entry) {

                // Called after each put. With access order, the eldest entry is the one least
                // recently read or written.
                return this.size() > maxSize;
            }
        };
    }
}
