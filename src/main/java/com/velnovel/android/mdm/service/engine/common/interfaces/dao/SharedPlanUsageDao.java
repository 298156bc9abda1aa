package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUsage;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUser;

/**
 * Interface for the user usage
 *
 */
public interface SharedPlanUsageDao{
  
  /**
   * Saves the usage to persistent storage
   * @param usage Shared plan usage to save
   * @return
   */

  boolean saveUsage(SharedPlanUsage usage);

  /**
   * Find and return a Shared Plan Usage for the passed startDate
   * @param startDate Start date for which usage record is to be pulled
   * @param device device of the usage
   * @return Returns the usage for the start date
   */
  public SharedPlanUsage findUsage(long startDate,SharedPlanDevice device);
  
  /**
   * Sum the usage for a specific user
   * @param startDate
   * @param endDate
   * @param sharedPlanUser
   * @return
   */
  public long sumUserUsage(long startDate,long endDate,SharedPlanUser sharedPlanUser);
  /**
   * Sum the usage for a device
   * @param startDate
   * @param endDate
   * @param device
   * @return
   */
  public long sumDeviceUsage(long startDate,long endDate,SharedPlanDevice device);
  
  /**
   * Sum all the usage for the group
   * @param startDate
   * @param endDate
   * @param sharedPlanGroup
   * @return
   */
  public long sumGroupUsage(long startDate,long endDate,SharedPlanGroup sharedPlanGroup);
  
  /**
   * Deletes a frame of usage
   * @param usage Usage to delete
   */
  public boolean deleteUsage(SharedPlanUsage usage);
 
  /**
   * Delete usage for the entire device
   * @param device
   * @return
   */
  public boolean deleteDeviceUsage(SharedPlanDevice device);
  
  /**
   * Delete usage for the given plan
   * @param planConfig
   * @return
   */
  public boolean deletePlanUsage(SharedPlanPlanConfig planConfig);
}
