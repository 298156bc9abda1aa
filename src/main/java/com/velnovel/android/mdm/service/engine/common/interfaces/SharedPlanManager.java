/*
 * Declares the engine's shared plan operations over groups, devices, users, plan configs and
 * usage. The methods come in two styles. Synchronous ones return a value or a boolean. Request
 * methods return void and report a ServerResponseCodeEnum through the ResponseCallback they take.
 * Usage is queried per user, device or group over a window from lowerMillis to upperMillis.
 * isReady and isNotInProgress let callers check state before they send a request.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPinRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUser;

import java.util.List;

/**
 * 
 * Engine Shared Plan related operations
 *
 */
public interface SharedPlanManager {

  SharedPlanPlanConfig fetchPlanConfig(PlanModeTypeEnum planModeType);

  boolean updatePlanConfig(SharedPlanPlanConfig planConfig);

  SharedPlanDevice getDevice();

  boolean isReady();

  boolean updateDisplayName(String name);

  List<SharedPlanDevice> getGroupDevices();

  void refreshUsage(boolean includeUserPatterns);

  void requestGroupDetails(String guid, ResponseCallback callback);

  long getUsageLimitForDevice(SharedPlanDevice device);

  void fetchGroupByPin(String guid, String pin, ResponseCallback callback);

  boolean isNotInProgress();

  void lookupGroupByPin(String pin, ResponseCallback callback);

  void updateGroup(String groupName, String pin, SharedPlanPlanConfig plan, boolean configurationEnabled, List<SharedPlanDevice> groupDevices, ResponseCallback callback);

  /**
   * Differs from updateGroup only in taking an includeDevices flag in place of an explicit device
   * list.
   */
  void updateGroupWithOptionalDevices(String groupName, String pin, SharedPlanPlanConfig plan, boolean configurationEnabled, boolean includeDevices, ResponseCallback callback);

  void deleteGroup(String guid, ResponseCallback callback);

  void createGroup(String name, ResponseCallback callback);

  void markPendingPlanChange();

  void changeGroupPin(String guid, SharedPlanPinRequestTypeEnum pinRequestType, ResponseCallback callback);

  void createUser(ResponseCallback callback);

  void reportEnabledStatus(ResponseCallback callback);

  boolean isEnabled();

  /**
   * Returns a SharedPlanPlanConfig directly, unlike the other group operations, which report their
   * outcome through a callback.
   */
  SharedPlanPlanConfig leaveGroupAndGetConfig();

  void pushUsage(long lowerMillis, long upperMillis, ResponseCallback callback);

  void pushMobileUsage(ResponseCallback callback);

  void sendGroupUpdate(ResponseCallback callback);

  void removeDevice(String groupId, SharedPlanDevice device, ResponseCallback callback);

  void createUserThenSendUpdate(ResponseCallback callback);

  /**
   * The three usage getters take the same lowerMillis and upperMillis pair as pushUsage and return
   * the total as a long.
   */
  long getUserUsage(SharedPlanUser user, long lowerMillis, long upperMillis);

  long getDeviceUsage(SharedPlanDevice device, long lowerMillis, long upperMillis);

  long getGroupUsage(SharedPlanGroup group, long lowerMillis, long upperMillis);

  boolean isQuotaRescaled(long fromQuota, long toQuota);

}
