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

  /**
   * @return if shared plan is enabled
   */
  public boolean isEnabled();
  /**
   * Deletes the device
   * @param deviceName device to remove
   * @param callback callback after deletion
   */
  public void deleteDevice(String deviceName,ResponseCallback callback);
  
  /**
   * Delete currently logged in user
   * @param callback callback after deletion
   */
  public void deleteCurrentUser(ResponseCallback callback);
  
  /**
   * Fetch all the users
   * @param callback Callback
   */
  public void fetchUsers(ResponseCallback callback);
  
  /**
   * Returns true if the given name can be used; the parameter is taken as the name to test.
   */
  public boolean isNameAvailable(String onCode);
  
  /**
   * Refreshes usage for the period
   * @param startDate Start Date for the duration
   * @param endDate End Date for the duration
   * @param callback Reponse callback to receive result of refresh usage
   */
  public void refreshUsage(long startDate, long endDate, ResponseCallback callback);
  
  /**
   * Save the device with new nick name
   * @param nickName New name to update
   * @param sharedPlanDevice Device to modify
   * @param callback Callback
   */
  void updateDevice(String nickName, SharedPlanDevice sharedPlanDevice,
      ResponseCallback callback);

  /**
   * Request a pin number to be sent
   * @param mobileNumber New Mobile number to which the pin is sent
   * @param requestType request type  @see {@link SharedPlanPinRequestTypeEnum}
   * @param callback Response callback to receive errors and status
   */
  public void requestPin(String mobileNumber, SharedPlanPinRequestTypeEnum requestType, ResponseCallback callback);
  
  /**
   * Join a shared plan
   * @param pin pin number to join
   * @param callback Response call back
   */
  public void joinGroup(String pin,ResponseCallback callback);
  
  /**
   * Creates a group and user
   * @param groupName group name
   * @param userName user name
   * @param planConfig Plan config to use for the group
   * @param isOwner if current user is owner of the group
   * @param makePrivate make private
   * @param callback response callback
   */
  void createGroup(String groupName, String userName,
      SharedPlanPlanConfig planConfig, boolean isOwner, boolean makePrivate,
      ResponseCallback callback);
  
  /**
   * Creates the group, user and devices
   * @param groupName
   * @param userName
   * @param planConfig
   * @param isOwner
   * @param sharedPlanDevices
   * @param callback
   */
  void createGroup(String groupName, String userName,
      SharedPlanPlanConfig planConfig, boolean isOwner,
      List<SharedPlanDevice> sharedPlanDevices, ResponseCallback callback);
  
  /**
   * Update the device
   * @param mobileNumber Mobile number to use
   * @param callback call back to receive response
   */
  public void updateDevice(String mobileNumber,ResponseCallback callback);
  
  /**
   * Refresh devices for current group
   * @param callback callback
   */
  public void refreshDevices(ResponseCallback callback);
  
  /**
   * Fetch Shared PLan Groups
   * @param callback callback
   */
  public void fetchGroups(ResponseCallback callback);
  
  /**
   * Refresh all plan data for the current subscriber
   * @param cback callback
   */
  public void refreshAll(ResponseCallback cback);
  
  /**
   * Change the nick name for the group
   * @param groupName
   */
  public void changeNickName(String groupName, ResponseCallback cback);
  
  /**
   * @return List of devices
   */
  public List<SharedPlanDevice> getDevices();
  
  /**
   * Is Shared plan syncing?
   * @return is sync in progress
   */
  boolean isSyncing();
  
  /**
   * Get the local usage for the given device
   * @param sharedPlanDevice device to retrieve usage
   * @return Usage for the passed device
   */
  public long getDeviceUsage(SharedPlanDevice sharedPlanDevice);
  
  /**
   * @see {@link SharedPlanManager#getDeviceUsage(SharedPlanDevice)}
   * @param device
   * @param startDt
   * @param endDt
   * @return
   */
  public long getDeviceUsage(final SharedPlanDevice device,final long startDt,final long endDt);
  
  /**
   * Get Usage for a group
   * @param group Group to retrieve usage
   * @param startDate Start date for which usage should be fetched
   * @param endDate End date for which usage should be fetched
   * @return Usage between the start date and end date
   */
  public long getGroupUsage(SharedPlanGroup group, long startDate, long endDate);
  
  /**
   * Get Usage for single user
   * @param user User for which usage is to be retrieved
   * @param startDate Start date for which usage should be fetched
   * @param endDate End date for which usage should be fetched
   * @return Usage between start date and end date for the user
   */
  public long getUserUsage(SharedPlanUser user,long startDate,long endDate);

  /**
   * @return Plan config associated for this shared plan instance
   */
  public SharedPlanPlanConfig getPlanConfig(PlanModeTypeEnum planTypeModeId);

  /**
   * Call clean up
   */
  void reset();
  
  /**
   * Does this device have usage for the specified period.
   * @param periodStartDt start date of the query
   * @param periodEndDt end date of the query
   * @return true if there is usage
   */
  public boolean hasUsage(long periodStartDt,long periodEndDt);

  /**
   * Set enabled
   */
  public void setEnabled(boolean enabled);

  /**
   * Plan config currently in effect, as opposed to getPlanConfig, which selects by mode.
   */
  public SharedPlanPlanConfig getCurrentPlanConfig();
  
  /**
   * Checks the passed config, so callers may test a config other than the current one.
   */
  boolean isPlanValid(SharedPlanPlanConfig currentPlanConfig);
  
  
  /**
   * Role is a plain string; the outcome arrives through the callback rather than a return value.
   */
  void changeUserRole(String userName, String role,ResponseCallback cbk);

  /**
   * @return the currentDevice
   */
  public SharedPlanDevice getCurrentDevice();

  /**
   * True when a shared plan group exists for this device.
   */
  boolean hasGroup();

}
