/*
 * Declares saving, deleting and updating SharedPlanPlanConfig entities with boolean results, and
 * listing the configs found for a given MobileSubscriber.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;

import java.util.List;

public interface SharedPlanConfigDao {

  boolean savePlanConfig(SharedPlanPlanConfig planConfig);
  boolean deletePlanConfig(SharedPlanPlanConfig planConfig);
  boolean updatePlanConfig(SharedPlanPlanConfig planConfig);
  List<SharedPlanPlanConfig> findPlanConfigs(MobileSubscriber subscriber);
}
