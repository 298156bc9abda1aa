/*
 * Names the plan rules, legacy and automatic, and maps a rule name string back to its constant by
 * suffix. isAutomaticRule builds on fromRuleName, so any string fromRuleName maps to an automatic
 * constant counts as automatic.
 */
package com.velnovel.android.mdm.common.util;

import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

public enum PlanRule
{
	// Not a rule
	UNKNOWN(""), 

	// Legacy type rules
	LEGACY_RULE_DAILY("Legacy_Daily"), LEGACY_RULE_PLAN_LOWER("Legacy_Plan_Lower"), LEGACY_RULE_PLAN_UPPER("Legacy_Plan_Upper"),

	// New Rules
	AUTOMATIC_RULE_DAILY("automatic_rule_daily"), AUTOMATIC_RULE_PLAN("automatic_rule_plan"), AUTOMATIC_RULE_PLAN_THRESHOLD(
			"automatic_rule_plan_threshold"), AUTOMATIC_RULE_PLAN_FORECAST("automatic_rule_plan_forecast"), AUTOMATIC_RULE_PLAN_LOTS_OF_DATA(
			"automatic_rule_plan_lots_of_data"), AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY("automatic_rule_plan_billing_cycle_summary");

	private String	ruleName;

	private PlanRule(String ruleName)
	{
		this.ruleName = ruleName;
	}

	public final String getRuleName()
	{
		return ruleName;
	}

	public static String formatRuleKey(PlanModeTypeEnum planModeType, PlanRule rule)
	{
		return String.format("", planModeType.name(), rule.getRuleName());
	}

	/**
	 * Takes the mode from the config and leaves the key building to formatRuleKey.
	 */
	public static String formatConfigRuleKey(IPlanConfig planConfig, PlanRule rule)
	{
		return formatRuleKey(planConfig.getPlanModeType(), rule);
	}

	public static boolean isAutomaticRule(String ruleName)
	{
		// The six AUTOMATIC constants give true, while legacy rules and UNKNOWN give false, which
		// includes names fromRuleName cannot match.
		switch (PlanRule.fromRuleName(ruleName))
		{
			case AUTOMATIC_RULE_DAILY:
			case AUTOMATIC_RULE_PLAN:
			case AUTOMATIC_RULE_PLAN_THRESHOLD:
			case AUTOMATIC_RULE_PLAN_FORECAST:
            case AUTOMATIC_RULE_PLAN_LOTS_OF_DATA:
            case AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY:
				return true;
			default:
				return false;
		}
	}

	public static PlanRule fromRuleName(String ruleName)
	{
		PlanRule rule = UNKNOWN;

		// When StringUtils.isEmpty reports the name empty, no check runs and UNKNOWN is returned.
		if (!StringUtils.isEmpty(ruleName))
		{
			// The match is by case-sensitive suffix, so a prefix is ignored:
			// "Mobile_automatic_rule_plan" gives AUTOMATIC_RULE_PLAN. The first branch that
			// matches wins.
			if (ruleName.endsWith(AUTOMATIC_RULE_DAILY.getRuleName()))
			{
				rule = AUTOMATIC_RULE_DAILY;
			}
			else if (ruleName.endsWith(AUTOMATIC_RULE_PLAN.getRuleName()))
			{
				rule = AUTOMATIC_RULE_PLAN;
			}
			else if (ruleName.endsWith(AUTOMATIC_RULE_PLAN_THRESHOLD.getRuleName()))
			{
				rule = AUTOMATIC_RULE_PLAN_THRESHOLD;
			}
			else if (ruleName.endsWith(AUTOMATIC_RULE_PLAN_FORECAST.getRuleName()))
			{
				rule = AUTOMATIC_RULE_PLAN_FORECAST;
			}
            else if (ruleName.endsWith(AUTOMATIC_RULE_PLAN_FORECAST.getRuleName()))
            {
                rule = AUTOMATIC_RULE_PLAN_LOTS_OF_DATA;
            }
            else if (ruleName.endsWith(AUTOMATIC_RULE_PLAN_LOTS_OF_DATA.getRuleName()))
            {
                rule = AUTOMATIC_RULE_PLAN_LOTS_OF_DATA;
            }
            else if (ruleName.endsWith(AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY.getRuleName()))
            {
                rule = AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY;
            }
			else if (ruleName.endsWith(LEGACY_RULE_DAILY.getRuleName()))
			{
				rule = LEGACY_RULE_DAILY;
			}
			else if (ruleName.endsWith(LEGACY_RULE_PLAN_LOWER.getRuleName()))
			{
				rule = LEGACY_RULE_PLAN_LOWER;
			}
			else if (ruleName.endsWith(LEGACY_RULE_PLAN_UPPER.getRuleName()))
			{
				rule = LEGACY_RULE_PLAN_UPPER;
			}
		}

		return rule;
	}

}
