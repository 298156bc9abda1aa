/*
 * Drives group operations on the Shared Plan server: create, PIN change, delete, fetch, lookup by
 * PIN and update. Each public method maps its arguments to a GroupRequest, queues an asynchronous
 * Retrofit call and returns true at once. For create, PIN change, fetch and update, a non-empty
 * GroupResponse goes to applyGroupResponse, which parses the plan config and rebuilds the group,
 * plan config, users and devices in the repository. A missing or empty body only reloads the
 * repository. Results reach the caller through ResponseCallback as a code mapped from the HTTP
 * status, or as Unknown on transport failure.
 */
package com.velnovel.android.mdm.service.engine.manager.sharedPlan.remote;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.velnovel.android.mdm.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanInterfaceTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPinRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanQuotaTypeEnum;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.common.interfaces.ResponseCallback;
import com.velnovel.android.mdm.service.engine.common.interfaces.SharedPlanRepository;
import com.velnovel.android.mdm.service.engine.common.rest.ApiClientFactory;
import com.velnovel.android.mdm.service.engine.common.rest.NarwhalApi;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.GroupRequest;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.GroupResponse;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.PlanConfig;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.UserResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class is used to hit Shared Plan REST API endpoints for Group creation, update, deletion, PIN changes and fetching Group details.
 */
public final class GroupHandler extends BaseHandler
{
  private final NarwhalApi api;

  public GroupHandler(SharedPlanRepository persistentStore)
  {
    // Replaces the repository held in BaseHandler's static field, which every handler shares.
    super(persistentStore);

    ApiClientFactory factory = new ApiClientFactory();
    api = ApiClientFactory.getApi();
  }

  /**
   * The outcome reaches the caller only through the callback. The store has already been rebuilt
   * or reloaded when the callback runs, because that work happens before callback.onResponse.
   */
  public final boolean createGroup(String password, SharedPlanDevice device, SharedPlanPlanConfig planConfig, final ResponseCallback callback)
  {
    GroupRequest apiRequest = toCreateRequest(password, device, planConfig);
    api.createGroup(apiRequest).enqueue(new Callback<GroupResponse>()
    {
      @Override
      public final void onResponse(Call<GroupResponse> call, Response<GroupResponse> response)
      {
        GroupResponse body = response.body();
        // Retrofit leaves body() null on a non-success status. In that case, or when the body is
        // empty, nothing is rebuilt and the store is only reloaded.
        if (body == null || body.isEmpty())
        {
          getStore().reload();
        }
        else
        {
          try
          {
            // applyGroupResponse throws IllegalArgumentException when no plan config can be parsed
            // or the plan config cannot be saved. That exception is logged here, and the callback
            // still receives the status code.
            applyGroupResponse(body);
          }
          catch (IllegalArgumentException e1)
          {
            Logger.logFault("GroupHandler", "Parser error. " + e1.getMessage());
          }
        }

        callback.onResponse(ServerResponseCodeEnum.fromCode(response.code()));
      }

      @Override
      public final void onFailure(Call<GroupResponse> call, Throwable t)
      {
        // A transport failure changes nothing in the store, and the caller gets Unknown.
        callback.onResponse(ServerResponseCodeEnum.Unknown);
      }
    });

    return true;
  }

  /**
   * operation is sent as its enum constant name, and the reply is handled exactly as in
   * createGroup.
   */
  public final boolean changeGroupPin(String password, SharedPlanGroup group, SharedPlanPinRequestTypeEnum operation,
                                      final ResponseCallback callback)
  {
    GroupRequest apiRequest = toPinRequest(password, group, operation);
    api.changeGroupPin(apiRequest).enqueue(new Callback<GroupResponse>()
    {
      @Override
      public final void onResponse(Call<GroupResponse> call, Response<GroupResponse> response)
      {
        GroupResponse body = response.body();
        if (body == null || body.isEmpty())
        {
          getStore().reload();
        }
        else
        {
          try
          {
            applyGroupResponse(body);
          }
          catch (IllegalArgumentException e1)
          {
            Logger.logFault("GroupHandler", "Parser error. " + e1.getMessage());
          }
        }

        callback.onResponse(ServerResponseCodeEnum.fromCode(response.code()));
      }

      @Override
      public final void onFailure(Call<GroupResponse> call, Throwable t)
      {
        callback.onResponse(ServerResponseCodeEnum.Unknown);
      }
    });
    return true;
  }

  /**
   * Passes the group id and admin password as separate API arguments. The response body is ignored
   * and this method makes no change to the store.
   */
  public final boolean deleteGroup(String password, SharedPlanGroup group, final ResponseCallback callback)
  {
    GroupRequest apiRequest = toDeleteRequest(password, group);
    api.deleteGroup(apiRequest.getGroupId(), apiRequest.getAdminPassword()).enqueue(new retrofit2.Callback<ResponseBody>()
    {
      @Override
      public final void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response)
      {
        try
        {
          // An IllegalArgumentException from fromCode is logged, and no callback follows for this
          // request.
          callback.onResponse(ServerResponseCodeEnum.fromCode(response.code()));
        }
        catch (IllegalArgumentException e1)
        {
          Logger.logFault("GroupHandler", "Parser error. " + e1.getMessage());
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
   * Identifies the group by its server id if one is known, otherwise by its PIN. The stored
   * last-modified time and the password go along as query parameters.
   */
  public final boolean fetchGroup(String password, SharedPlanGroup group, final ResponseCallback callback)
  {
    GroupRequest apiRequest = toFetchRequest(password, group);
    api.getGroup(toQueryParams(apiRequest)).enqueue(new Callback<GroupResponse>()
    {
      @Override
      public final void onResponse(Call<GroupResponse> call, Response<GroupResponse> response)
      {
        GroupResponse body = response.body();
        if (body == null || body.isEmpty())
        {
          getStore().reload();
        }
        else
        {
          try
          {
            applyGroupResponse(body);
          }
          catch (IllegalArgumentException e1)
          {
            Logger.logFault("GroupHandler", "Parser error. " + e1.getMessage());
          }
        }

        callback.onResponse(ServerResponseCodeEnum.fromCode(response.code()));
      }

      @Override
      public final void onFailure(Call<GroupResponse> call, Throwable t)
      {
        callback.onResponse(ServerResponseCodeEnum.Unknown);
      }
    });

    return true;
  }

  public final boolean lookupGroupByPin(String pin, final ResponseCallback callback)
  {
    GroupRequest apiRequest = toPinLookupRequest(pin);
    // Only the PIN is sent, with no password or group id.
    api.fetchGroupServerIdWithPin(apiRequest.getGroupPin()).enqueue(new Callback<GroupResponse>()
    {
      @Override
      public final void onResponse(Call<GroupResponse> call, Response<GroupResponse> response)
      {
        GroupResponse body = response.body();

        // Only a non-empty reply touches the store: deleteUser is called with the returned group
        // id. No group, plan config or devices are built from this reply.
        if (body != null && !body.isEmpty())
        {
          getStore().deleteUser(body.getGroupId());
        }

        callback.onResponse(ServerResponseCodeEnum.fromCode(response.code()));
      }

      @Override
      public final void onFailure(Call<GroupResponse> call, Throwable t)
      {
        callback.onResponse(ServerResponseCodeEnum.Unknown);
      }
    });

    return true;
  }

  /**
   * currentPassword goes as the admin password and newPassword as the new admin password.
   * isRelativeQuota and the device quotas are sent only when devices is non-empty.
   */
  public final boolean updateGroup(SharedPlanGroup group, SharedPlanPlanConfig planConfig, String currentPassword, String newPassword,
                                   boolean isRelativeQuota, List<SharedPlanDevice> devices, final ResponseCallback callback)
  {
    GroupRequest apiRequest = toUpdateRequest(group, planConfig, currentPassword, newPassword, isRelativeQuota, devices);
    api.updateGroup(apiRequest).enqueue(new Callback<GroupResponse>()
    {
      @Override
      public final void onResponse(Call<GroupResponse> call, Response<GroupResponse> response)
      {
        GroupResponse body = response.body();
        if (body == null || body.isEmpty())
        {
          getStore().reload();
        }
        else
        {
          try
          {
            applyGroupResponse(body);
          }
          catch (IllegalArgumentException e1)
          {
            Logger.logFault("GroupHandler", "Parser error. " + e1.getMessage());
          }
        }

        callback.onResponse(ServerResponseCodeEnum.fromCode(response.code()));
      }

      @Override
      public final void onFailure(Call<GroupResponse> call, Throwable t)
      {
        callback.onResponse(ServerResponseCodeEnum.Unknown);
      }
    });
    return true;
  }

  // =================================================================================================================
  // Request Mapping
  // =================================================================================================================

  private static GroupRequest toCreateRequest(String password, SharedPlanDevice device, SharedPlanPlanConfig planConfig)
  {
    // The plan config travels as a JSON string field, not as a nested object.
    Gson gson = new Gson();

    GroupRequest request = new GroupRequest();
    request.setUserDisplayName(device.getSharedPlanUser().getDisplayName());
    request.setDeviceId(device.getDeviceId());
    request.setSimId(device.getSimId());
    request.setDeviceDisplayName(device.getDisplayName());
    request.setAdminPassword(password);

    PlanConfig pc = toPlanConfig(planConfig);
    request.setPlanConfig(gson.toJson(pc));
    // Reads the quota type from the group linked to planConfig, so that link must be set. Relative
    // maps to true and any other type to false.
    request.setUseRelativeQuotas(planConfig.getSharedPlanGroup().getQuotaType().equals(SharedPlanQuotaTypeEnum.Relative));

    return request;
  }

  private static GroupRequest toPinRequest(String password, SharedPlanGroup group, SharedPlanPinRequestTypeEnum operation)
  {
    GroupRequest request = new GroupRequest();
    request.setGroupId(group.getServerGroupId());
    request.setAdminPassword(password);
    request.setPinOperation(operation.name());
    return request;
  }

  private static GroupRequest toDeleteRequest(String password, SharedPlanGroup group)
  {
    GroupRequest request = new GroupRequest();
    request.setGroupId(group.getServerGroupId());
    request.setAdminPassword(password);
    return request;
  }

  private static GroupRequest toFetchRequest(String password, SharedPlanGroup group)
  {
    GroupRequest request = new GroupRequest();
    // The server id takes precedence, so a group with both an id and a PIN is fetched by id only.
    // With neither, a fault is logged and an empty PIN is sent, so the request still goes out.
    if (group.getServerGroupId() != null)
    {
      request.setGroupId(group.getServerGroupId());
    }
    else if (group.getGroupPin() != null)
    {
      request.setGroupPin(group.getGroupPin());
    }
    else
    {
      Logger.logFault("GroupHandler", "Request has no group id or group pin defined.");
      request.setGroupPin("");
    }
    request.setLastModified(group.getServerGroupDetailsLastModifiedTime());
    request.setAdminPassword(password);
    return request;
  }

  private static GroupRequest toPinLookupRequest(String pin)
  {
    Gson gson = new Gson();

    GroupRequest request = new GroupRequest();
    if (pin != null)
    {
      request.setGroupPin(pin);
    }
    else
    {
      Logger.logFault("GroupHandler", "Request has no group pin defined.");
      // A null PIN becomes an empty string, so getGroupPin() never returns null when it is passed
      // to the API.
      request.setGroupPin("");
    }

    return request;
  }

  private static GroupRequest toUpdateRequest(SharedPlanGroup group, SharedPlanPlanConfig planConfig, String currentPassword,
                                              String newPassword, boolean isRelativeQuotas, List<SharedPlanDevice> devices)
  {
    Gson gson = new Gson();

    GroupRequest request = new GroupRequest();
    request.setGroupId(group.getServerGroupId());
    request.setAdminPassword(currentPassword);
    request.setNewAdminPassword(newPassword);

    PlanConfig pc = toPlanConfig(planConfig);
    request.setPlanConfig(gson.toJson(pc));

    // Device quotas and the quota mode are only sent when devices are given
    if (devices != null && !devices.isEmpty())
    {
      Map<String, Long> deviceQuotas = new Hashtable<>();
      for (SharedPlanDevice device : devices)
      {
        // Entries are keyed by server device id, so two devices that share an id keep only the
        // last one's quota. Hashtable throws NullPointerException on a null key or value, so every
        // device needs a non-null server id and quota.
        deviceQuotas.put(device.getServerDeviceId(), device.getQuota());
      }
      request.setUseRelativeQuotas(isRelativeQuotas);
      request.setDeviceQuotas(deviceQuotas);
    }

    return request;
  }

  // =================================================================================================================
  // Response Mapping
  // =================================================================================================================

  private void applyGroupResponse(GroupResponse apiResponse)
  {
    // The plan config arrives as a JSON string that may hold either an array of per-interface
    // configs or a single object. Both forms are tried before anything is written to the store.
    Gson gson = new Gson();

    PlanConfig planConfig = null;
    try // First, try to read the PlanConfig as an array and take the mobile entry (an entry without a type counts as mobile)
    {
      String planConfigStr = apiResponse.getPlanConfig();
      Type planConfigListType = new TypeToken<List<PlanConfig>>()
      {
      }.getType(); // Create a TypeToken for List<PlanConfig>
      // If the string holds a single object, fromJson throws here, and a null string yields a null
      // list that fails in the loop. The outer catch swallows both, so the single-object parse
      // below runs.
      List<PlanConfig> planConfigs = gson.fromJson(planConfigStr, planConfigListType); // Parse list

      for (PlanConfig pc : planConfigs)
      {
        String type = pc.getInterfaceType();
        try
        {
          // The first match wins. For an array whose first entry has an unrecognised type and
          // whose second has none, the second entry is chosen and the rest are ignored.
          if (type == null || SharedPlanInterfaceTypeEnum.valueOf(type) == SharedPlanInterfaceTypeEnum.mobile)
          {
            planConfig = pc;
            break;
          }
        }
        catch (IllegalArgumentException unknownType)
        {
          // Skip entries with an interface type this client does not know
        }
      }
    }
    catch (Exception ignored)
    {
    }

    if (planConfig == null) // If no mobile PlanConfig was found in an array, assume a single object
    {
      try
      {
        // An array with no mobile entry also ends up here. Parsing it as one object throws
        // JsonSyntaxException, a JsonParseException, so planConfig stays null and the method
        // throws below.
        planConfig = gson.fromJson(apiResponse.getPlanConfig(), PlanConfig.class);
      }
      catch (JsonParseException e)
      {
        planConfig = null;
      }
    }

    if (planConfig == null)
    {
      // The throw comes before flush, so a reply whose plan config cannot be read leaves the store
      // as it was.
      throw new IllegalArgumentException("Unable to parse group response");
    }

    // Flush db contents.
    getStore().flush();

    // Build the group from the server response
    SharedPlanGroup group = new SharedPlanGroup();
    group.setServerGroupId(apiResponse.getGroupId());
    group.setGroupPin(apiResponse.getGroupPin());
    group.setHashedAdminPassword(apiResponse.getAdminPassword());
    group.setServerGroupDetailsLastModifiedTime(apiResponse.getLastModified());
    group.setPinExpiryTimestamp(DateUtils.parseWithPattern(apiResponse.getPinExpirationTimestamp(), "yyyyMMddHHmmss"));
    // isPasswordValid from the reply decides whether this device is marked as the group owner.
    group.setAmGroupOwner(apiResponse.getIsPasswordValid());
    // A true getUseRelativeQuotas maps to Relative and a false one to Absolute.
    group.setQuotaType(apiResponse.getUseRelativeQuotas() ? SharedPlanQuotaTypeEnum.Relative : SharedPlanQuotaTypeEnum.Absolute);

    // The plan config is linked below to the group instance that saveGroup returns, not to the
    // unsaved one.
    group = getStore().saveGroup(group);

    // Build the local SharedPlanPlanConfig record
    SharedPlanPlanConfig sharedPlanPlanConfig = new SharedPlanPlanConfig();
    sharedPlanPlanConfig.setStartDate(DateUtils.parseWithPattern(planConfig.getStartDate(), "yyyyMMddHHmmss"));
    // Unknown or missing mode and interval names fall back to Mobile and Monthly instead of
    // aborting the apply.
    sharedPlanPlanConfig.setPlanModeType(parsePlanModeType(planConfig.getInterfaceType()));
    sharedPlanPlanConfig.setSharedPlanGroup(group);
    sharedPlanPlanConfig.setIsRecurring(planConfig.getIsRecurring());
    sharedPlanPlanConfig.setIntervalCount(planConfig.getIntervalCount());
    sharedPlanPlanConfig.setIntervalType(parseIntervalType(planConfig.getIntervalType()));
    sharedPlanPlanConfig.setUsageLimit(planConfig.getUsageLimit());
    sharedPlanPlanConfig.setUsageLimitAdjustment(planConfig.getUsageLimitAdjustment());
    sharedPlanPlanConfig.setUsageLimitAdjustmentDate(DateUtils.parseWithPattern(planConfig.getUsageLimitAdjustmentDate(), "yyyyMMddHHmmss"));

    // Persist the new plan config data
    sharedPlanPlanConfig = getStore().savePlanConfig(sharedPlanPlanConfig);
    // By this point flush has run and the group has been saved, so a failure here reloads the
    // store before throwing. The calling onResponse catches and logs the throw.
    if (sharedPlanPlanConfig == null)
    {
      getStore().reload();
      throw new IllegalArgumentException("Unable to create or update PersistentStore record");
    }

    List<SharedPlanDevice> devices = new ArrayList<SharedPlanDevice>();

    // Build each user along with its devices.
    for (UserResponse userResponse : apiResponse.getUsers())
    {
      // Each call saves the user and then its devices while mapping them.
      devices.addAll(toSharedPlanDevices(userResponse));
    }

    // The full device list across all users is handed over in one call, after every user has been
    // processed.
    getStore().replaceDevices(devices);

    getStore().reload();
    // reload runs before close, and close is the final step of every successful apply.
    getStore().close();
  }

  /**
   * Every key is always present, and null fields are sent as empty strings. For example, a fetch
   * by PIN sends group_id as an empty string alongside group_pin.
   */
  private static Map<String, String> toQueryParams(GroupRequest request)
  {
    Map<String, String> params = new HashMap<>();
    params.put("group_id", request.getGroupId() == null ? "" : request.getGroupId());
    params.put("group_pin", request.getGroupPin() == null ? "" : request.getGroupPin());
    params.put("last_modified", request.getLastModified() == null ? "" : request.getLastModified());
    params.put("admin_password", request.getAdminPassword() == null ? "" : request.getAdminPassword());

    return params;
  }
}
