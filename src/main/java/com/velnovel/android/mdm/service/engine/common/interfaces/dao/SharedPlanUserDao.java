package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUser;

import java.util.List;

/**
 * The dao for accessing user details
 *
 */
public interface SharedPlanUserDao {
  
  
  /**
   * Find and return the user based on the string name
   * @param group
   * @param name
   * @return
   */
  public SharedPlanUser findUser(SharedPlanGroup group, String name);

  /**
   * Saves the user
   * @param user
   * @return
   */
  public boolean saveUser(SharedPlanUser user);
  
  /**
   * Update the user
   * @param user
   * @return
   */
  public boolean updateUser(SharedPlanUser user);
  
  /**
   * Retrieve all users for this group
   * @param group Group for which users to be retrieved
   * @return 
   */
  List<SharedPlanUser> findUsersByGroup(SharedPlanGroup group);
  
  /**
   * Boolean result reports whether the delete succeeded.
   */
  public boolean deleteUser(SharedPlanUser user);
  
}
