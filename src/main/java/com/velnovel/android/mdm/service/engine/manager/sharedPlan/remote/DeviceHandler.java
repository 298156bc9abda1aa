/*
 * Registers and removes a device on the Shared Plan server through asynchronous Retrofit calls.
 * Each public method builds a DeviceRequest from the local device, its user and its group, queues
 * the call and returns at once. The result reaches the caller only through ResponseCallback, as a
 * ServerResponseCodeEnum mapped from the HTTP status, or Unknown when the call fails in transport.
 * Neither method touches the repository. Registration sends the request object as is, while
 * removal flattens it into query parameters that carry the admin password.
 */
package com.velnovel.android.mdm.service.engine.manager.sharedPlan.remote;

import com.velnovel.android.mdm.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.common.interfaces.ResponseCallback;
import com.velnovel.android.mdm.service.engine.common.interfaces.SharedPlanRepository;
import com.velnovel.android.mdm.service.engine.common.rest.ApiClientFactory;
import com.velnovel.android.mdm.service.engine.common.rest.NarwhalApi;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.DeviceRequest;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * This class is used to hit Shared Plan REST API endpoints for device registration and device removal.
 */
public final class DeviceHandler extends BaseHandler
{
  /**
   * Taken from the static ApiClientFactory.getApi() when the handler is constructed.
   */
  private final NarwhalApi api;

  public DeviceHandler(SharedPlanRepository persistentStore)
  {
    // Stores the repository in BaseHandler's static field, replacing any repository set by an
    // earlier handler.
    super(persistentStore);

    ApiClientFactory factory = new ApiClientFactory();
    api = ApiClientFactory.getApi();
  }

  /**
   * Returns true once the call is queued, not when the server accepts it. The response body is
   * ignored and only the status code is reported.
   */
  public final boolean registerDevice(SharedPlanDevice device, final ResponseCallback callback)
  {
    DeviceRequest apiRequest = toRegisterRequest(device);
    api.registerDevice(apiRequest).enqueue(new retrofit2.Callback<ResponseBody>()
    {
      @Override
      public final void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response)
      {
        try
        {
          // If fromCode throws IllegalArgumentException for this status, the fault is logged and
          // the callback is not called for this request.
          callback.onResponse(ServerResponseCodeEnum.fromCode(response.code()));
        }
        catch (IllegalArgumentException e1)
        {
          Logger.logFault("DeviceHandler", "Parser error. " + e1.getMessage());
        }
      }

      @Override
      public final void onFailure(Call<ResponseBody> call, Throwable t)
      {
        // A transport failure carries no status code, so it is reported as Unknown.
        callback.onResponse(ServerResponseCodeEnum.Unknown);
      }
    });

    return true;
  }

  /**
   * Follows the same flow as registerDevice, but the request carries the admin password and no
   * user id or display name. It is sent as a query map instead of a body.
   */
  public final boolean removeDevice(String password, SharedPlanDevice device, final ResponseCallback callback)
  {
    DeviceRequest apiRequest = toRemoveRequest(password, device);
    api.deleteDevice(toQueryParams(apiRequest)).enqueue(new retrofit2.Callback<ResponseBody>()
    {
      @Override
      public final void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response)
      {
        try
        {
          callback.onResponse(ServerResponseCodeEnum.fromCode(response.code()));
        }
        catch (IllegalArgumentException e1)
        {
          Logger.logFault("DeviceHandler", "Parser error. " + e1.getMessage());
        }
      }

      @Override
      public final void onFailure(Call<ResponseBody> call, Throwable t)
      {
        callback.onResponse(ServerResponseCodeEnum.Unknown);
      }
    });
    return true;
  }

  /**
   * The device's user and that user's group must both be non-null, because the group's server id
   * is read through them.
   */
  private static DeviceRequest toRegisterRequest(SharedPlanDevice device)
  {
    DeviceRequest request = new DeviceRequest();
    request.setGroupId(device.getSharedPlanUser().getSharedPlanGroup().getServerGroupId());
    request.setUserId(device.getSharedPlanUser().getServerUserId());
    request.setDeviceId(device.getDeviceId());
    request.setSimId(device.getSimId());
    request.setDeviceDisplayName(device.getDisplayName());
    return request;
  }

  private static DeviceRequest toRemoveRequest(String password, SharedPlanDevice device)
  {
    DeviceRequest request = new DeviceRequest();
    request.setGroupId(device.getSharedPlanUser().getSharedPlanGroup().getServerGroupId());
    request.setDeviceId(device.getDeviceId());
    request.setSimId(device.getSimId());
    request.setAdminPassword(password);
    return request;
  }

  /**
   * Unlike GroupHandler's version, null fields go into the map as null rather than being replaced
   * by empty strings.
   */
  private static Map<String, String> toQueryParams(DeviceRequest request)
  {
    Map<String, String> params = new HashMap<>();
    params.put("group_id", request.getGroupId());
    params.put("device_id", request.getDeviceId());
    params.put("sim_id", request.getSimId());
    params.put("admin_password", request.getAdminPassword());

    return params;
  }
}
