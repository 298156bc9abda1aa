/*
 * Static helpers that read usage rows from the PersistentStoreManager singleton and reshape them
 * in one of three ways: keyed by bucket timestamp, grouped under a single interval start with rows
 * merged per effective uid, or limited to a geographic region with rows merged per uid and
 * location. The grouping and region passes add later rows' ingress and egress bytes into the first
 * Usage seen for each key, so the returned objects are the fetched ones, modified in place. Both
 * merging passes test the thread's interrupt flag once per row; Thread.interrupted() also clears
 * that flag.
 */
package com.velnovel.android.mdm.service.controller;

import android.content.Context;

import com.velnovel.android.mdm.common.sdk.entities.GeoRegion;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UsageAggregator extends BaseController {
    /**
     * Bucketing is done entirely by fetchBucketedUsage; this only indexes the buckets by their
     * timestamp in milliseconds. If two buckets share a timestamp, the later one in the list
     * replaces the earlier one in the map.
     */
    public static HashMap<Long, Usage> loadUsageByTimestamp(long startDate, long endDate, List<PlanConfig> planConfigs,
                                                            IntervalTypeEnum intervalTypeEnum, int numberOfIntervals,
                                                            UsageFilterEnum usageType) {
        final PersistentStoreManager psm = PersistentStoreManager.getInstance();

        HashMap<Long, Usage> usageMap = new HashMap<>();
        List<Usage> bucketedUsage = psm.fetchBucketedUsage(startDate, endDate, planConfigs, intervalTypeEnum,
                                                            numberOfIntervals, usageType);
        for (Usage u : bucketedUsage) {
            usageMap.put(u.getUsageTimestamp().getTime(), u);
        }
        return usageMap;
    }

    /**
     * Only Data-category rows are fetched. The service names are refreshed before any grouping
     * happens. The returned map holds at most one key: the interval start. It is empty when
     * nothing was fetched.
     */
    public static HashMap<Long, List<Usage>> loadUsageByInterval(Context context, long startDate, long endDate,
                                                                 List<PlanConfig> planConfigs, boolean isAggregated,
                                                                 IntervalTypeEnum intervalTypeEnum, int numberOfIntervals,
                                                                 Date intervalDate,
                                                                 UsageFilterEnum usageType) {
        refreshOsServicesName(context);

        //  Get the usage from the database
        final PersistentStoreManager psm = PersistentStoreManager.getInstance();
        final List<Usage> usageList = psm.fetchUsageByCategory(startDate, endDate, planConfigs, isAggregated,
                                                               UsageCategoryEnum.Data, usageType);

        // A caller-supplied intervalDate is used as the key unchanged. Otherwise startDate is
        // clamped down to the start of its interval, and the intervalDate passed to the clamp is
        // still null at that point.
        if (intervalDate == null) {
            Date start = new Date(startDate);
            intervalDate = DateUtils.clampToIntervalBoundary(start, intervalTypeEnum, numberOfIntervals, intervalDate,
                                                             PeriodBoundary.StartBoundary);
        }

        return groupByInterval(usageList, intervalDate);
    }

    /**
     * The fetch does the date and plan filtering. filterByRegion then drops rows outside the
     * region and merges the rest per uid and location.
     */
    public static List<Usage> loadUsageByRegion(final long startDate, final long endDate, final GeoRegion region,
                                                final List<PlanConfig> planConfigs, final boolean isAggregated,
                                                final UsageFilterEnum usageType) {
        final PersistentStoreManager psm = PersistentStoreManager.getInstance();
        return filterByRegion(psm.fetchUsageInRegion(startDate, endDate, planConfigs, isAggregated,
                                                      usageType),
                              region, isAggregated
        );
    }

    /**
     * Every row lands under the single key usageDate. The result does not split rows by their own
     * timestamps. A null or empty list gives an empty map.
     */
    private static HashMap<Long, List<Usage>> groupByInterval(final List<Usage> usageList, Date usageDate) {
        /* Organize usage by interval first */
        HashMap<Long, List<Usage>> usageMap = new HashMap<>();
        if (usageList != null && usageList.size() > 0) {
            /* Store usage for this interval here */
            List<Usage> usageHour = new ArrayList<>();

            /* We will aggregate usage by app ID */
            Map<Integer, Usage> combinedUsageByAppId = new LinkedHashMap<>();

            for (Usage u : usageList) {
                if (Thread.interrupted()) {
                    Logger.format("Thread %s INTERRUPTED", Thread.currentThread().getName());
                    // usageMap is still empty at this point. After the break, the rows merged so
                    // far in combinedUsageByAppId are still put under usageDate below.
                    usageMap.clear();
                    break; // out of for loop
                }

                // resolve the linux uid of the application against which we will aggregate the usage in this interval
                int uid = getEffectiveUid(u);

                Usage aggU = combinedUsageByAppId.get(uid);

                if (aggU == null) {
                    // The first row for a uid becomes the accumulator itself, so later rows for
                    // that uid add their bytes into this input object.
                    aggU = u; // first time this uid was encountered during this interval
                    combinedUsageByAppId.put(uid, aggU);
                } else {
                    aggU.addIngressUsage(
                            u.getIngressUsage()); // update the bytes of the usage that was seen before during this interval
                    aggU.addEgressUsage(u.getEgressUsage());
                }
            }

            for (Map.Entry<Integer, Usage> entry : combinedUsageByAppId.entrySet()) {
                usageHour.add(entry.getValue());
            }
            usageMap.put(usageDate.getTime(), usageHour);
        }

        return usageMap;
    }

    private static List<Usage> filterByRegion(final List<Usage> usageList, GeoRegion region, boolean isAggregated) {
        //  Store usage grouped by location
        final Map<Long, Usage> usageMap = new LinkedHashMap<>();

        boolean regionContains;

        // A null region means every location counts as inside, and no contains() check is made.
        regionContains = (region == null);

        // Caches location ids that failed contains(), so each excluded location is tested only
        // once. Lookups in the list are linear.
        final List<Integer> excludedLocations = new ArrayList<>();

        if (usageList != null && usageList.size() > 0) {
            for (Usage u : usageList) {
                if (Thread.interrupted()) {
                    Logger.format("Thread %s INTERRUPTED", Thread.currentThread().getName());
                    // Clearing before the break makes an interrupted call return an empty list.
                    usageMap.clear();
                    break; // out of for loop
                }

                int locationId = u.getLocation().getId();

                // Rows whose location id is -1 are never counted, even when region is null.
                if (locationId == -1) {
                    continue; // next usage
                }

                //  Resolve the effective linux uid of the application against which we will aggregate the usage.
                //  If usage was already aggregated, the uid is not part of the key.
                int uid = isAggregated ? 0 : getEffectiveUid(u);

                //  Build a long of form [int uid, int locationId]
                long key = ((long) uid << 32) | ((long) locationId & 0xFFFFFFFFL);

                // The key packs uid into the high 32 bits and location id into the low 32. For
                // example, uid 10123 (0x278B) at location 5 gives 0x0000278B00000005. The mask
                // stops a negative location id from sign-extending over the uid bits. When
                // isAggregated is true, uid is 0, so rows merge per location only.
                Usage aggU = usageMap.get(key);

                // Only the first row for a key is tested against the region. Later rows with the
                // same key share its location id and are merged directly.
                if (aggU == null) {
                    boolean inRegion;
                    if (!regionContains && !excludedLocations.contains(locationId)) {
                        //  Only check this location if not already excluded previously
                        inRegion = region.contains(u.getLocation().getLatitude(),
                                                   u.getLocation().getLongitude());

                        if (!inRegion) {
                            //  Remember which locations were excluded from region grouping
                            excludedLocations.add(locationId);
                        }
                    } else {
                        // Two cases reach here. A null region gives true. A location already
                        // excluded gives regionContains, which is false whenever region is
                        // non-null.
                        inRegion = regionContains;
                    }

                    if (inRegion) {
                        aggU = u;
                        usageMap.put(key, aggU);
                        Logger.format("Key [%#016X]", key);
                    }
                } else {
                    aggU.addIngressUsage(u.getIngressUsage());
                    aggU.addEgressUsage(u.getEgressUsage());
                }
            }
        }

        // Values come out in the order their keys were first accepted.
        return new ArrayList<>(usageMap.values());
    }
}
