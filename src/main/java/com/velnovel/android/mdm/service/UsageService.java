/*
 * Contract for usage queries over an epoch time range and a set of plans. Usage can be bucketed by
 * interval, either per application or combined, or grouped by geographic region. Each kind of
 * result is wrapped in a UsageResponse whose content type tells the caller which kind it holds.
 */
package com.velnovel.android.mdm.service;

import com.velnovel.android.mdm.common.sdk.entities.GeoRegion;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MdmDate;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;

import java.util.List;

interface UsageService {

    UsageResponse getBucketedUsage(long epochTimestampStart, long epochTimestampEnd, List<PlanConfig> plans, boolean combinedQuery,
            boolean appDetails, IntervalTypeEnum intervalType, int intervalCount, MdmDate resetDate, UsageFilterEnum usageFilter);
    
    UsageResponse getLocationUsage(long epochTimestampStart, long epochTimestampEnd, GeoRegion region, List<PlanConfig> plans,
            boolean appLevel, UsageFilterEnum ufe);
}
