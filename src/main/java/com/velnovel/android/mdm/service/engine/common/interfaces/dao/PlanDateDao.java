package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;

import java.util.Date;
import java.util.List;

/**
 * 
 * interface for plan date dao
 * 
 * 
 */
public interface PlanDateDao
{

  /**
   * finds the start date for billing cycle
   * 
   * @param planConfigList
   * 
   * @return Date of the start plan
   */
  public Date findBillingStartDate(List<PlanConfig> planConfigList);

}
