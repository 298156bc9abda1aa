/*
 * Supplies the list of alert rules, lets callers enable or disable a single rule and reset alerts,
 * and reports the plan mode and whether alerting is on.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;

import java.util.List;

public interface IAlertRuleSource
{

	public void setRuleEnabled(IAlertRule alertRule, boolean enabled);

	public boolean isAlertingEnabled();

	public PlanModeTypeEnum getPlanMode();

	public void resetAlerts();

	public List<IAlertRule> getAlertRules();

}
