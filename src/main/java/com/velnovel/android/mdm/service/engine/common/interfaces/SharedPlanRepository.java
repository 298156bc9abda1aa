/*
 * Declares the storage contract for shared plan data. It replaces the whole device list, and it
 * saves devices, users, usage, groups and plan configs; each save returns an entity of the type it
 * was given. Groups are deleted by pin and users by id. close releases resources, while flush and
 * reload take no arguments and return nothing.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUsage;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUser;

import java.util.List;

public interface SharedPlanRepository {

  
  /**
   * Replace the devices
   * @param devices
   */
  public abstract void replaceDevices(List<SharedPlanDevice> devices);
  
  /**
   * Save device to repository
   * @param device
   * @return
   */
  SharedPlanDevice saveDevice(SharedPlanDevice device);
  
  /**
   * Delete group
   * @param groupPin
   */
  void deleteGroup(String groupPin);
  
  /**
   * Delete User
   * @param userId
   */
  void deleteUser(String userId);
  
  SharedPlanUser saveUser(SharedPlanUser user);
  
  SharedPlanUsage saveUsage(SharedPlanUsage userUsage);

  SharedPlanGroup saveGroup(SharedPlanGroup sharedPlanGroup);

  SharedPlanPlanConfig savePlanConfig(SharedPlanPlanConfig currentPlanConfig);
  
  /**
   * Release resources
   */
  public void close();

  void flush();
  
  /**
   * Reload
   */
  void reload();
}
