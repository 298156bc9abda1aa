/*
 * Talks to the shared plan server about group usage in two directions. requestGroupStats builds a
 * StatsRequest from a group and a date range, flattens it into four query parameters, and sends
 * it. When the reply carries entries, it stores one SharedPlanUsage per remote device before
 * reporting the status. sendStatsReport turns one device's usage samples into a map keyed by hour
 * and posts it. Both calls are enqueued on the NarwhalApi client held in api and return at once,
 * so results arrive only through the ResponseCallback; stored rows go through getStore().
 */
package com.velnovel.android.mdm.service.engine.manager.sharedPlan.remote;

import com.velnovel.android.mdm.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUsage;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.common.interfaces.ResponseCallback;
import com.velnovel.android.mdm.service.engine.common.interfaces.SharedPlanRepository;
import com.velnovel.android.mdm.service.engine.common.rest.ApiClientFactory;
import com.velnovel.android.mdm.service.engine.common.rest.NarwhalApi;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.StatsReportRequest;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.StatsRequest;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.StatsResponse;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.UsageEntry;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Module that's responsible for getting stats for group, 
 * and sending report with current device usage samples.
 */
public final class StatsHandler
extends BaseHandler
{
    /**
     * Client shared by both request methods; final, so it is set once in the constructor and used
     * for every call this handler makes.
     */
    private final NarwhalApi    api;
    
    public StatsHandler(SharedPlanRepository store)
    {
        // Hands the repository to BaseHandler.
        super(store);
        
        new ApiClientFactory();
        // getApi is called on the factory class itself, so this handler uses whatever client the
        // factory returns at construction time.
        this.api = ApiClientFactory.getApi();
    }

    /**
     * Asynchronously request stats of specified group and time period 
     * that specified group has been active since last request.
     * 
     * @param sharedPlanGroup Shared plan's group for which stats are requested.
     * @param startDate Time from which stats are requested
     * @param endDate Time to which stats requires
     * @param callback Delegate to call when request completes
     * @return always true.
     */
    public boolean requestGroupStats(final SharedPlanGroup sharedPlanGroup, final Date startDate, final Date endDate, final ResponseCallback callback)
    {
        // The request object is only an intermediate; toQueryParams flattens it into the map that
        // getGroupStatsSummary sends.
        final StatsRequest     request = buildStatsRequest(sharedPlanGroup, startDate, endDate);
        Call<StatsResponse>    call    = api.getGroupStatsSummary(toQueryParams(request));
        
        // enqueue runs the call in the background and returns at once; the callback fires later,
        // so the return value below says nothing about success.
        call.enqueue(new Callback<StatsResponse>()
        {
            @Override
            public void onResponse(Call<StatsResponse> call, Response<StatsResponse> response)
            {
                // Retrofit gives a null body for unsuccessful replies, so the checks below skip
                // persistence for error statuses as well as for replies with no entries.
                final StatsResponse statsResponse = response.body();
                
                if(statsResponse != null && !statsResponse.isEmpty() && statsResponse.getEntries() != null)
                {
                    // Storing happens before the callback, so the caller is notified only after
                    // every entry has been handed to the store.
                    persistStatsResponse(statsResponse, startDate);
                }
                
                // The HTTP status is reported for every response that arrives, including error
                // codes, whether or not anything was stored.
                final int statusCode = response.code();
                callback.onResponse(ServerResponseCodeEnum.fromCode(statusCode)); 
            }

            // A transport failure reaches the callback as Unknown.
            @Override
            public void onFailure(Call<StatsResponse> call, Throwable t)
            {
              callback.onResponse(ServerResponseCodeEnum.Unknown);
            }
        });
        
        return true;
    }
    
    /**
     * Asynchronously send usage report.
     * 
     * @param device Remote device
     * @param usages List of usage samples for remote device
     * @param callback Delegate to call when server call completes
     * @return always true.
     */
    public boolean sendStatsReport(
        final SharedPlanDevice       device, 
        final List<SharedPlanUsage>  usages,
        final ResponseCallback       callback)
    {
        // The body is posted as built by buildStatsReportRequest, with its entries map keyed by
        // hour.
        final StatsReportRequest  request  = buildStatsReportRequest(device, usages);
        Call<ResponseBody>        call     = api.sendStatReport(request);
        call.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                // If fromCode throws IllegalArgumentException, the error is only logged and the
                // callback is not invoked for this response.
                try
                {
                    final int statusCode = response.code();
                    callback.onResponse(ServerResponseCodeEnum.fromCode(statusCode)); 
                }
                catch(IllegalArgumentException e)
                {
                    Logger.logFault("StatsHandler", "Parser error. " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
              // Transport failures, such as no connection, a timeout or a cancelled call, reach
              // the callback as Unknown.
              callback.onResponse(ServerResponseCodeEnum.Unknown);
            }
        });
        
        return true;
    }

    // ========================================================================================================
    //  Private methods
    // ========================================================================================================

    private static StatsRequest buildStatsRequest(final SharedPlanGroup sharedPlanGroup, final Date startDate, final Date endDate)
    {
        StatsRequest request = new StatsRequest();
        request.setGroupId(sharedPlanGroup.getServerGroupId());        
        request.setLowerBoundary(DateUtils.formatHourKey(startDate));
        request.setUpperBoundary(DateUtils.formatHourKey(endDate));
        
        // A null last-modified value is replaced by an empty string, so toQueryParams always has a
        // non-null value to put under last_modified.
        String lastModified = sharedPlanGroup.getServerGroupStatsLastModifiedTime();
        if(lastModified == null)
            lastModified = "";
        
        request.setLastModified(lastModified);
        
        return request;
    }
    
    /**
     * Builds the report for one device; the group id is read through device, then user, then
     * group, so a missing user or group along that chain ends in a NullPointerException.
     */
    private static StatsReportRequest buildStatsReportRequest(final SharedPlanDevice device, final List<SharedPlanUsage> usages)
    {
        StatsReportRequest request = new StatsReportRequest();
        SharedPlanGroup group = device.getSharedPlanUser().getSharedPlanGroup();
        request.setGroupId(group.getServerGroupId());
        request.setDeviceId(device.getDeviceId());
        request.setSimId(device.getSimId());
        
        String hourKey;
        // One entry per hour key: if two samples give the same key, the later one in the list
        // replaces the earlier, since HashMap.put overwrites. An empty usages list yields an empty
        // map.
        Map<String, UsageEntry> entries = new HashMap<String, UsageEntry>();
        
        for(SharedPlanUsage usage : usages)
        {
            UsageEntry entry = new UsageEntry();
            // Only the mobile figure comes from the sample; wifi and roaming are always sent as 0.
            entry.setMobileUsage(usage.getUsage());
            entry.setWifiUsage(0);
            entry.setRoamingUsage(0);
            
            hourKey = DateUtils.formatHourKey(usage.getTimestamp());
            entries.put(hourKey, entry);
        }
        
        request.setEntries(entries);
        
        return request;
    }
    
    /**
     * Turns each server entry into a SharedPlanUsage with flag 1, attached to a new
     * SharedPlanDevice whose server id is the map key. Every usage is stamped with startDate, not
     * a per-entry time. The caller has already checked that getEntries is not null.
     */
    private static void persistStatsResponse(final StatsResponse response, final Date startDate)
    {
        for(Map.Entry<String, UsageEntry> pair : response.getEntries().entrySet())
        {
            SharedPlanUsage usage = new SharedPlanUsage();
            SharedPlanDevice remoteDevice = new SharedPlanDevice();
            UsageEntry us =  pair.getValue();
            
            usage.setFlags(1);
            usage.setUsage(us.getMobileUsage());
            remoteDevice.setServerDeviceId(pair.getKey());
            // lastUpdate is read as fourteen digits, year through second, per the yyyyMMddHHmmss
            // pattern; what happens with other input is up to DateUtils.parseWithPattern.
            remoteDevice.setLastUpdateTimestamp(DateUtils.parseWithPattern(us.getLastUpdate(), "yyyyMMddHHmmss"));
            usage.setSharedPlanDevice(remoteDevice);
            usage.setTimestamp(startDate);
            
            new StringBuilder("mStartDate: ").append(startDate);
            // A null from saveUsage is logged and the loop goes on, so one failed row does not
            // stop the remaining entries.
            if (getStore().saveUsage( usage ) == null)
                Logger.logFault("StatsHandler", "Failed to persist shared plan usage: " + usage.toString());
        }
        
        getStore().deleteGroup(response.getLastModified());
    }
    
    /**
     * Keys are the query parameter names sent by getGroupStatsSummary. last_modified is never null
     * here, because buildStatsRequest replaced null with an empty string.
     */
    private static Map<String, String> toQueryParams(final StatsRequest request)
    {
        Map<String, String> params = new HashMap<String,String>();
        
        params.put("group_id", request.getGroupId());
        params.put("lower_boundary", request.getLowerBoundary());
        params.put("upper_boundary"  , request.getUpperBoundary());
        params.put("last_modified"  , request.getLastModified());
        
        return params;
    }
}
