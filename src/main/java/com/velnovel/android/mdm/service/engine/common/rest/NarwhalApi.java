/*
 * Declares the Retrofit HTTP calls for groups, users, devices and usage statistics. Each relative
 * path resolves against the base URL of whichever Retrofit instance creates the interface. Calls
 * return Call objects, so the caller decides whether to run them synchronously or queue them.
 * Typed responses go through that instance's converter. Methods returning ResponseBody hand back
 * the raw body, which the caller must close.
 */
package com.velnovel.android.mdm.service.engine.common.rest;

import androidx.annotation.Keep;

import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.DeviceRequest;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.GroupRequest;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.GroupResponse;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.StatsReportRequest;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.StatsResponse;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.UserRequest;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.UserResponse;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

@Keep
public interface NarwhalApi {

    @GET("group")
    Call<GroupResponse> fetchGroupServerIdWithPin(
            @Query("group_pin") String pin
    );

    /**
     * Query names and values come entirely from the caller's map.
     */
    @GET("group")
    Call<GroupResponse> getGroup(
            @QueryMap Map<String, String> queries
    );

    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("group")
    Call<GroupResponse> createGroup(
            @Body GroupRequest request
    );

    /**
     * Same method and path as createGroup, so the server can tell the two apart only by the
     * request body.
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("group")
    Call<GroupResponse> changeGroupPin(
            @Body GroupRequest request
    );

    @Headers("Content-Type: application/json; charset=utf-8")
    @PUT("group")
    Call<GroupResponse> updateGroup(
            @Body GroupRequest request
    );

    /**
     * Both values are sent as query parameters, and this DELETE carries no body.
     */
    @DELETE("group")
    Call<ResponseBody> deleteGroup(
            @Query("group_id") String serverGroupId,
            @Query("admin_password") String adminPassword
    );

    @GET("user")
    Call<UserResponse> getUserProfile(
            @Query("group_id") String serverGroupId,
            @Query("user_id") String deviceId
    );

    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("user")
    Call<UserResponse> createUser(
            @Body UserRequest request
    );

    @DELETE("user")
    Call<ResponseBody> deleteUser(
            @Query("group_id") String serverGroupId,
            @Query("user_id") String deviceId,
            @Query("admin_password") String adminPassword
    );

    @Headers("Content-Type: application/json; charset=utf-8")
    @PUT("device")
    Call<ResponseBody> registerDevice(
            @Body DeviceRequest body
    );

    @DELETE("device")
    Call<ResponseBody> deleteDevice(
            @QueryMap Map<String, String> queries
    );

    @GET("stats")
    Call<StatsResponse> getGroupStatsSummary(
            @QueryMap Map<String, String> queries
    );

    /**
     * Same GET stats request as getGroupStatsSummary; only the caller's query map differs.
     */
    @GET("stats")
    Call<StatsResponse> getStatsDetail(
            @QueryMap Map<String, String> queries
    );

    /**
     * Uses the detail path, not stats, and replies with a raw body.
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @PUT("detail")
    Call<ResponseBody> sendStatReport(
            @Body StatsReportRequest body
    );
}
