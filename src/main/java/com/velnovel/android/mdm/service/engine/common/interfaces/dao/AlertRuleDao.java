/*
 * Declares storage of AlertRule entities. Insert, update and delete each report success as a
 * boolean. Rules are found as a list for a plan or a subscriber, or singly by plan and rule name.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;

import java.util.List;

/**
 * interface for alert rule dao
 *
 */
public interface AlertRuleDao {

	public boolean insertRule(final AlertRule rule);

	public boolean updateRule(final AlertRule rule);

	public boolean deleteRule(final AlertRule rule);

	public List<AlertRule> findByPlan(final PlanConfig planConfig);
	
	public AlertRule findRule(PlanConfig planConfig, String ruleName);
	
	List<AlertRule> findBySubscriber(MobileSubscriber subscriber);
}
