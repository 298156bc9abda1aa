/*
 * Declares storage of SharedPlanAlertRule entities, keyed on SharedPlanPlanConfig in the way
 * AlertRuleDao is keyed on PlanConfig. Save, update and delete return a boolean. Rules are found
 * as a list per plan config, singly by plan config and rule name, or as a list per subscriber.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;

import java.util.List;

/**
 * interface for shared plan alert rule dao
 *
 */
public interface SharedPlanAlertRuleDao {

	public boolean saveRule(final SharedPlanAlertRule rule);

	public boolean updateRule(final SharedPlanAlertRule rule);

	public boolean deleteRule(final SharedPlanAlertRule rule);

	public List<SharedPlanAlertRule> findRules(final SharedPlanPlanConfig planConfig);
	
	public SharedPlanAlertRule findRule(SharedPlanPlanConfig planConfig, String ruleName);
	
	List<SharedPlanAlertRule> findRulesBySubscriber(MobileSubscriber subscriber);
}
