package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.App;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedAppRule;

/**
 * 
 * interface for zero rated rule dao
 * 
 * 
 */
public interface ZeroRatedRuleDao
{

  /**
   * does this plan have active zero rated rules
   * 
   * @param planConfig
   * @return
   */
  public boolean hasRules(PlanConfig planConfig);

  /**
   * finds an active rule for a particular application
   * 
   * @param app
   * @param planConfig
   * @return
   */
  public ZeroRatedAppRule findRule(App app, PlanConfig planConfig);

}
