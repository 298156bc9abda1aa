/*
 * Declares saving, listing and deleting SharedPlanGroup entities.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;

import java.util.List;

/**
 * Interface for managing group entity
 *
 */
public interface SharedPlanGroupDao {

  /**
   * Each save passes the updatePin flag along with the group and returns a boolean.
   */
  public boolean saveGroup(SharedPlanGroup sharedPlanGroup,boolean updatePin);
  
  List<SharedPlanGroup> findAllGroups();
  
  public boolean deleteGroup(SharedPlanGroup sharedPlanGroup);
}
