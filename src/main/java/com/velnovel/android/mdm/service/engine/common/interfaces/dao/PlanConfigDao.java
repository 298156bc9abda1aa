/*
 * Declares storage of PlanConfig entities. Save, remove and update each return a boolean, and
 * plans are listed per subscriber or all at once.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;

import java.util.List;

/**
 * 
 * plan dao
 * 
 */
public interface PlanConfigDao {

  /**
   * find subscriber plans
   * 
   * @param subscriber
   * @return
   */
	public List<PlanConfig> findPlansBySubscriber(MobileSubscriber subscriber);

  public boolean savePlan(PlanConfig planConfig);

  public boolean removePlan(PlanConfig planConfig);

  public boolean updatePlan(PlanConfig planConfig);
  
  List<PlanConfig> findAllPlans();
}
