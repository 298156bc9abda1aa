/*
 * Answers usage queries by calling the usage aggregator and wrapping its result in a
 * UsageResponse. For bucketed usage, the combinedQuery flag picks one of two paths,
 * per-application lists per bucket or a single combined Usage per bucket. Each path also sets the
 * response content type and records the interval type, the interval count and a bucket epoch.
 * Location usage follows its own single path and is tagged as LocationUsage. The host is used only
 * to supply the Android context to the per-application aggregation.
 */
package com.velnovel.android.mdm.service;

import com.velnovel.android.mdm.common.sdk.entities.BucketedAppUsage;
import com.velnovel.android.mdm.common.sdk.entities.BucketedUsage;
import com.velnovel.android.mdm.common.sdk.entities.GeoRegion;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MdmDate;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponseTypeEnum;
import com.velnovel.android.mdm.service.controller.UsageAggregator;

import java.util.HashMap;
import java.util.List;

public final class UsageServiceImpl implements UsageService {

    /**
     * Supplies the Android context for the per-application aggregation.
     */
    private final ServiceHost context;

    public UsageServiceImpl(final ServiceHost context) {
        this.context = context;
    }

    @Override
    public final UsageResponse getBucketedUsage(long startTimestamp, long endTimestamp, List<PlanConfig> plans, boolean combinedQuery,
            boolean appDetails, IntervalTypeEnum intervalType, int intervalCount, MdmDate resetDate, UsageFilterEnum usageFilter) {
        UsageResponse res = new UsageResponse();

        // When combinedQuery is false the response holds per-application usage; when it is true it
        // holds one combined Usage per bucket.
        if (!combinedQuery) {
            BucketedAppUsage appUsage = new BucketedAppUsage();
            res.setContentType(UsageResponseTypeEnum.ApplicationUsage);

            // Only this path passes the Android context, appDetails and the reset date to the
            // aggregator; each bucket key maps to a list of Usage.
            HashMap<Long, List<Usage>> usage = UsageAggregator.loadUsageByInterval(context.getContext(), startTimestamp, endTimestamp,
                    plans, appDetails, intervalType, intervalCount, resetDate, usageFilter);

            // The bucket epoch is the first key returned by the map's iterator, or 0 when no
            // buckets come back.
            appUsage.setBucketEpoch(usage.size() > 0 ? usage.keySet().iterator().next() : 0);
            appUsage.setGroupingIntervalType(intervalType);
            appUsage.setGroupingIntervalCount(intervalCount);
            // The aggregator's map is set on the response directly.
            appUsage.setUsage(usage);

            res.setAppUsage(appUsage);
        } else {
            BucketedUsage bucketedUsage = new BucketedUsage();
            res.setContentType(UsageResponseTypeEnum.CombinedUsage);

            // The combined path passes neither the context, appDetails nor the reset date to the
            // aggregator.
            HashMap<Long, Usage> fullBucketedUsage = UsageAggregator.loadUsageByTimestamp(startTimestamp, endTimestamp, plans, intervalType,
                    intervalCount, usageFilter);

            // Uses the same first-key-or-0 rule as the per-application path.
            bucketedUsage.setBucketEpoch(fullBucketedUsage.size() > 0 ? fullBucketedUsage.keySet().iterator().next() : 0);
            bucketedUsage.setGroupingIntervalType(intervalType);
            bucketedUsage.setGroupingIntervalCount(intervalCount);
            bucketedUsage.setUsage(fullBucketedUsage);

            res.setUsage(bucketedUsage);
        }

        return res;
    }

    @Override
    public final UsageResponse getLocationUsage(long epochTimestampStart, long epochTimestampEnd, GeoRegion region,
            List<PlanConfig> plans, boolean appLevel, UsageFilterEnum ufe) {
        UsageResponse locationUsageResponse = new UsageResponse();
        // The content type is set before the aggregator is called.
        locationUsageResponse.setContentType(UsageResponseTypeEnum.LocationUsage);

        // The region, plans, app-level flag and filter are passed to the aggregator unchanged.
        locationUsageResponse.setLocationUsage(UsageAggregator.loadUsageByRegion(epochTimestampStart, epochTimestampEnd, region, plans,
                appLevel, ufe));

        return locationUsageResponse;
    }
}
