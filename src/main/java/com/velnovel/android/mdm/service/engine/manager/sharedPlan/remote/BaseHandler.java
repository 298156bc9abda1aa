/*
 * Supplies shared helpers for the Shared Plan handlers. A repository lives in a static field that
 * every handler constructor sets and every helper reads. The helpers convert the local plan-mode
 * and interval enums to and from the server's string names and map a local plan config to the wire
 * PlanConfig. They also turn a server user entry into stored user and device records. Parsing
 * falls back to defaults instead of failing, while the user and device mapping writes to the store
 * as it goes.
 */
package com.velnovel.android.mdm.service.engine.manager.sharedPlan.remote;

import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanInterfaceTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanIntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUser;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.common.interfaces.SharedPlanRepository;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.DeviceResponse;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.PlanConfig;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities.UserResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class BaseHandler
{
  /**
   * Static, so the most recently constructed handler decides which repository every handler,
   * including earlier ones, reaches through getStore().
   */
  private static SharedPlanRepository store;

  static SharedPlanRepository getStore()
  {
    return store;
  }

  BaseHandler(SharedPlanRepository persistentStore)
  {
    store = persistentStore;
  }

  /**
   * The local mode is converted through SharedPlanInterfaceTypeEnum and sent as that constant's
   * name, which is the same name parsePlanModeType reads back with valueOf.
   */
  private static String planModeToString(PlanModeTypeEnum planModeType)
  {
    return SharedPlanInterfaceTypeEnum.fromPlanModeType(planModeType).name();
  }

  /**
   * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for null.
   * The catch covers both, logs the string and returns Mobile, so a missing or unrecognised mode
   * still yields a usable config.
   */
  static PlanModeTypeEnum parsePlanModeType(String planModeStr)
  {
    try
    {
      return SharedPlanInterfaceTypeEnum.valueOf(planModeStr).toPlanModeType();
    }
    catch(Exception ex)
    {
      Logger.logFault("BaseHandler", "Invalid plan mode str: " + planModeStr);
      return PlanModeTypeEnum.Mobile;
    }
  }

  private static String intervalTypeToString(IntervalTypeEnum intervalType)
  {
    return SharedPlanIntervalTypeEnum.fromIntervalType(intervalType).name();
  }

  /**
   * Follows the same fallback pattern as parsePlanModeType: any unknown or null name is logged and
   * becomes Monthly.
   */
  static IntervalTypeEnum parseIntervalType(String intervalTypeStr)
  {
    try
    {
      return SharedPlanIntervalTypeEnum.valueOf(intervalTypeStr).toIntervalType();
    }
    catch(Exception ex)
    {
      Logger.logFault("BaseHandler", "Invalid interval type str: " + intervalTypeStr);
      return IntervalTypeEnum.Monthly;
    }
  }

  /**
   * Maps a stored plan config to its wire form: enums become their server names and both dates go
   * through DateUtils.formatHourKey. GroupHandler then serialises the result to a JSON string.
   */
  static PlanConfig toPlanConfig(SharedPlanPlanConfig planConfig)
  {
    PlanConfig pc = new PlanConfig();
    pc.setInterfaceType(planModeToString(planConfig.getPlanModeType()));
    pc.setUsageLimit(planConfig.getUsageLimit());
    pc.setUsageLimitAdjustment(planConfig.getUsageLimitAdjustment());
    pc.setUsageLimitAdjustmentDate(DateUtils.formatHourKey(planConfig.getUsageLimitAdjustmentDate()));
    pc.setIntervalType(intervalTypeToString(planConfig.getIntervalType()));
    pc.setIntervalCount(planConfig.getIntervalCount());
    pc.setIsRecurring(planConfig.getIsRecurring());
    pc.setStartDate(DateUtils.formatHourKey(planConfig.getStartDate()));
    return pc;
  }

  /**
   * Saves the user first so that each device points at the stored copy. If saveUser returns null,
   * the device map is never read and an empty list comes back. The keys of the response's device
   * map are taken as server device ids.
   */
  static List<SharedPlanDevice> toSharedPlanDevices(UserResponse response)
  {
    List<SharedPlanDevice> sharedPlanDevices = new ArrayList<>();

    SharedPlanUser user = new SharedPlanUser();
    user.setDisplayName(response.getUserDisplayName());
    user.setServerUserId(response.getUserId());
    user = getStore().saveUser(user);

    if (user != null)
    {
      for (Map.Entry<String, DeviceResponse> entry : response.getDevices().entrySet())
      {
        sharedPlanDevices.add(toSharedPlanDevice(user, entry.getKey(), entry.getValue()));
      }
    }

    return sharedPlanDevices;
  }

  private static SharedPlanDevice toSharedPlanDevice(SharedPlanUser user, String serverDeviceId, DeviceResponse response)
  {
    SharedPlanDevice device = new SharedPlanDevice();
    device.setDisplayName(response.getDeviceDisplayName());
    device.setServerDeviceId(serverDeviceId);
    device.setSharedPlanUser(user);
    // lastUpdate is read as a 14-digit year-to-second stamp that matches this pattern.
    device.setLastUpdateTimestamp(DateUtils.parseWithPattern(response.getLastUpdate(), "yyyyMMddHHmmss"));
    device.setQuota(response.getDeviceQuota());

    // Each device is saved here, one at a time, and the caller's list holds whatever saveDevice
    // returns.
    return getStore().saveDevice(device);
  }
}
