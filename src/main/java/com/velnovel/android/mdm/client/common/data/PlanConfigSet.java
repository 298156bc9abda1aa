package com.velnovel.android.mdm.client.common.data;

import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Class wrapping up a set of plan configs and alert rules.
 */
public final class PlanConfigSet 
{
	protected List<IPlanConfig> planConfigs;
	protected List<IAlertRule> alertRules;
	
	public PlanConfigSet(IPlanConfig planConfig)
	{
		// Every set starts with at least one config, so getFirstPlanConfig always has an element.
		getPlanConfigs().add(planConfig);
	}	
	
	private IPlanConfig getFirstPlanConfig() 
	{
		// Return first config from our list.
		return getPlanConfigs().get(0);
	}

	public final boolean isConfigured()
	{
		// Return the isConfigured field of the "first" plan config, which dictates whether the system
		// is considered "configured":
		
		IPlanConfig ipc = getFirstPlanConfig();
		
		// The first config added decides the configured state for the whole set.
		return ipc.getIsConfigured();
	}

	private List<IPlanConfig> getPlanConfigs()
	{
		if (planConfigs == null)
		{
			planConfigs = new ArrayList<IPlanConfig>();
		}
		
		return planConfigs;
	}
	
	public final List<IAlertRule> getAlertRules()
	{
		if (alertRules == null)
		{
			alertRules = new ArrayList<IAlertRule>();
		}
		
		return alertRules;
	}

	public final void addPlanConfig(IPlanConfig planConfig)
	{
		// Nulls are never reported as contained, so repeated nulls can be added; equal configs are
		// added once.
		if (!containsPlanConfig(planConfig))
		{
			getPlanConfigs().add(planConfig);
		}
	}
	
	public final void addAlertRule(IAlertRule alertRule)
	{
		// As with configs, duplicate rules are dropped but nulls are not.
		if (!containsAlertRule(alertRule))
		{
			getAlertRules().add(alertRule);
		}
	}
	
	private boolean containsPlanConfig(IPlanConfig planConfig)
	{
		if (planConfig == null)
			return false;

		return getPlanConfigs().contains(planConfig);
	}
	
	private boolean containsAlertRule(IAlertRule alertRule)
	{
		if (alertRule == null)
			return false;

		return getAlertRules().contains(alertRule);
	}
}
