package com.velnovel.android.mdm.service.engine.manager.alarm;

import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.RuleTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.util.DataRolloverUtil;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.ForecastUtil;
import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.velnovel.android.mdm.common.util.PlanRule;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.common.interfaces.SharedPlanManager;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * This class handles the creation and updating of automatic alert rules.
 */
final class AutomaticAlertManager {

	/**
	 * Provides the shared plan device and its remaining limit.
	 */
	private final SharedPlanManager deviceProvider;

	/**
	 * Store for alert rules, plan configs, usage and settings.
	 */
	private final AlertRuleStore settings;

	/**
	 * Cached date when the last daily alert rule check was done.
	 */
	private Date lastDailyCheck;
	/**
	 * Engine context.
	 */
	private final EngineContext usageStore;

	/**
	 * Constructor.
	 */
	AutomaticAlertManager(final SharedPlanManager deviceManager, final AlertRuleStore settings, EngineContext usageStore) {
		this.deviceProvider = deviceManager;
		this.settings = settings;
		// Epoch start, so the first daily check after construction always counts as a new day.
		this.lastDailyCheck = new Date(0);
		this.usageStore = usageStore;
	}
	
	/**
	 * Creates or updates all of the alert rules for the specified plan config.
	 * 
	 * @param planConfig
	 *            Plan config for which to create rules.
	 * @param createOnly
	 *            Pass true if only rule creation should happen, no updating.
	 */
	public void createOrUpdateAutomaticRules(final IPlanConfig planConfig, final boolean createOnly) {
		// The builder is built and then dropped, so this line has no effect on the result.
		new StringBuilder("createOrUpdateAllAutomaticAlertRulesForPlanConfig for planConfig: ").append(planConfig);

		// WiFi plans get no rules at all, and any rules they already have are left as they are.
		if (planConfig.getPlanModeType() == PlanModeTypeEnum.Wifi) {
			// No alerting/automatic alert on WiFi plans
			return;
		}

		final Date now = new Date();

		// Create or update the core alert rules that should apply to all plans
		boolean automaticAlertsEnabled = isAutomaticAlertsEnabled();
		createOrUpdatePlanRule(planConfig, automaticAlertsEnabled, createOnly);
		createOrUpdatePlanThresholdRule(planConfig, automaticAlertsEnabled, createOnly);

		// Shared plans get only the plan, threshold and billing cycle summary rules.
		if (!planConfig.getIsShared()) {
			// Create or update daily and forecast rules for regular plans only.
			createOrUpdateDailyRule(planConfig, now, automaticAlertsEnabled, createOnly);
			createOrUpdateForecastRule(planConfig, now, automaticAlertsEnabled, createOnly);

			// A daily-recurring plan is a daily interval with a count of 1 that recurs. Its daily
			// rule would just repeat the plan rule.
			if (isDailyRecurringPlan(planConfig)) {
				// No lots of data alerts for daily recurrence plans
				deleteAutomaticRule(planConfig, PlanRule.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA);
			} else {
				createOrUpdateLotsOfDataRule(planConfig, createOnly);
			}
		}

		if (isDailyRecurringPlan(planConfig)) {
			// No billing cycle summary alerts for daily recurrence plans
			deleteAutomaticRule(planConfig, PlanRule.AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY);
		} else {
			createOrUpdateBillingCycleSummaryRule(planConfig, automaticAlertsEnabled, createOnly);
		}
	}

	/**
	 * Gets the current period usage.
	 * 
	 * @param planConfig
	 *            Plan config to get usage for.
	 * @return long Value of current period usage in bytes.
	 */
	public long getCurrentPeriodUsage(final IPlanConfig planConfig) {

		return getUsageAtTime(planConfig, new Date());
	}
	
	/**
	 * Gets the usage of the period in which the specified time falls.
	 * 
	 * @param planConfig
	 *            Plan config to get usage for.
	 * @param atTime
	 *            Time within the period.
	 * @return long Value of the period usage in bytes.
	 */
	private long getUsageAtTime(final IPlanConfig planConfig, Date atTime) {

		// Unconfigured or inactive plans report zero usage, not an error.
		if (!planConfig.getIsConfigured() || !planConfig.isActiveAtTime(atTime)) {
			return 0;
		}

		// Get the start time of the period.
		long startTime = planConfig.clampToPeriodBoundary(atTime, PeriodBoundary.StartBoundary).getTime();

		// Get the end time of the period.
		long endTime = planConfig.clampToPeriodBoundary(atTime, PeriodBoundary.EndBoundary).getTime();

		return getUsageBetween(planConfig, startTime, endTime);
	}
	
	/**
	 * Gets the usage of the period in which the specified time falls, using group usage for shared plans.
	 * 
	 * @param planConfig
	 *            Plan config to get usage for.
	 * @param atTime
	 *            Time within the period.
	 * @return long Value of the period usage in bytes.
	 */
	public long getPeriodUsageAtTime(final IPlanConfig planConfig, Date atTime) {

		if (!planConfig.getIsConfigured() || !planConfig.isActiveAtTime(atTime)) {
			return 0;
		}

		// Get the start time of the specified period.
		long startTime = planConfig.clampToPeriodBoundary(atTime, PeriodBoundary.StartBoundary).getTime();

		// Get the end time of the specified period.
		long endTime = planConfig.clampToPeriodBoundary(atTime, PeriodBoundary.EndBoundary).getTime();

		// Unlike getUsageAtTime, shared plans are measured here over the whole group, not this
		// device.
		return getGroupUsageBetween(planConfig, startTime, endTime);
	}

	/**
	 * Gets the average usage for the specified plan config.
	 * 
	 * @param planConfig
	 *            Plan config to get average usage for.
	 * @return Average usage in bytes
	 */
	public long getAveragedUsage(final IPlanConfig planConfig) {

		Date now = new Date();
		Date nowDayEnd = DateUtils.getDayEnd(now);
		Date earliest = getEarliestUsageDate(planConfig);
		Date averagingStart = ForecastUtil.getAdjustedRolloverDate(planConfig, now, earliest);

		new StringBuilder("now: ").append(now).append(". earliestUsageDate: ").append(earliest).append(". averagingWindowStartDate: ").append(averagingStart);

		// Get the non-zeroed usage of the averaging window up to the end of today.
		long averagingWindowUsage = getUsageBetween(planConfig, averagingStart.getTime(), nowDayEnd.getTime());

		// Get the non-zeroed current period usage.
		long currentPeriodUsage = getUsageBetween(planConfig, planConfig.clampToPeriodBoundary(now, PeriodBoundary.StartBoundary).getTime(), planConfig.clampToPeriodBoundary(now, PeriodBoundary.EndBoundary).getTime());

		// The averaging window and the current period are passed separately because they can
		// differ in length.
		return ForecastUtil.forecastFromAverage(planConfig, now, averagingStart, currentPeriodUsage, averagingWindowUsage);
	}

	/**
	 * Check whether we've run through a day since the last time we checked and if we have we need to distribute remaining usage across remaining days and create a daily alert rule.
	 * 
	 * @param planConfig
	 *            Plan config to for which to create/update daily alert rule.
	 */
	public void createDailyRuleIfNewDay(final IPlanConfig planConfig) {

		Date now = new Date();
		// Shared plans never get a daily rule, so lastDailyCheck is not advanced for them.
		if (!DateUtils.isSameDay(now, lastDailyCheck) && !planConfig.getIsShared()) {
			// Called with enable=true and createOnly=false, so an existing daily rule is always
			// recalculated, keeping its enabled flag.
			createOrUpdateDailyRule(planConfig, now, true, false);
		}
	}

	/**
	 * Checks whether a halfway point alert is due.
	 * 
	 * @param rule
	 *            Alert rule whose plan config to check.
	 * @param now
	 *            Time to check at.
	 * @return True if a halfway point alert is due.
	 */
	public boolean isHalfwayAlertDue(final IAlertRule rule, final Date now) {
		IPlanConfig planConfig = rule.getPlanConfig();
		
		if (!planConfig.getIsConfigured() || !planConfig.isActiveAtTime(now)) {
			return false;
		}

		long startTime = planConfig.clampToPeriodBoundary(now, PeriodBoundary.StartBoundary).getTime();
		long endTime = planConfig.clampToPeriodBoundary(now, PeriodBoundary.EndBoundary).getTime();

		// With a usage limit adjustment date present, first-usage suppression is skipped and only
		// the halfway test applies.
		boolean hasUsageAdjustmentDate = planConfig.getUsageLimitAdjustmentDate() != null;

		boolean firstUsageOnPlanStart = false;
		if (!hasUsageAdjustmentDate) {
			final Date firstUsageDate = settings.fetchEarliestUsageDate(Collections.singletonList((PlanConfig) planConfig), UsageCategoryEnum.Data, false);
			Date safeFirstUsageDate = firstUsageDate;
			// A first usage date of 0 means no usage was recorded. Using now instead puts it
			// inside the current period, which suppresses the alert.
			if (firstUsageDate.getTime() == 0) {
				safeFirstUsageDate = now;
			}

			// If first usage falls inside this period, the user started partway through it, so the
			// halfway alert is skipped.
			firstUsageOnPlanStart = safeFirstUsageDate != null && safeFirstUsageDate.getTime() >= startTime && safeFirstUsageDate.getTime() <= endTime;
		}

		long difference = endTime - startTime;
		// For example, a 30-day period starting at day 0 has its midpoint at day 15. The alert is
		// due only strictly after that and strictly before the end.
		Date mid = new Date(startTime + (difference / 2));

		return !firstUsageOnPlanStart && (now.getTime() > mid.getTime()) && (now.getTime() < endTime);
	}

	/**
	 * Update specified billing cycle summary alerts with new time-based threshold.
	 * 
	 * @param alertRule
	 *            Alert rule to update.
	 */
	public void updateBillingCycleSummaryRule(final IAlertRule alertRule) {

		// Other rule types pass through without change and are not saved.
		if (PlanRule.fromRuleName(alertRule.getRuleName()) == PlanRule.AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY) {

			IPlanConfig planConfig = alertRule.getPlanConfig();

			// Calculate billing cycle end date.
			long currentPeriodEnd = DateUtils.getCurrentPeriodEnd(planConfig).getTime();

			// Set threshold to zero if this isn't a recurring plan and the cycle has ended.
			long now = System.currentTimeMillis();
			// A non-recurring plan whose period has ended gets threshold 0, so its summary is not
			// rescheduled for a future end time.
			if ((planConfig.getIsRecurring() == false) && (now > currentPeriodEnd)) {
				alertRule.setThreshold(0);
			} else {
				alertRule.setThreshold(currentPeriodEnd);
			}

			saveAlertRule(alertRule, planConfig.getIsShared());
		}
	}
	
	/**
	 * Creates automatic alert rules, without updating existing ones, for the subscriber's shared plan configs in shared plan mode, else for its plan configs.
	 * 
	 * @param subscriber
	 *            Subscriber whose plan configs to process.
	 */
	public void createOrUpdateAlertRulesForSubscriber(final MobileSubscriber subscriber) {
		if (deviceProvider.isReady()) {
			// createOnly=true here means existing rules and their settings are never overwritten.
			for (SharedPlanPlanConfig sharedPlanConfig : settings.fetchSharedPlanPlansForMobileSubscriber(subscriber)) {
				createOrUpdateAutomaticRules(sharedPlanConfig, true);
			}
		} else {
			for (PlanConfig planConfig : settings.fetchPlansForMobileSubscriber(subscriber)) {
				createOrUpdateAutomaticRules(planConfig, true);
			}
		}
	}

	/**
	 * Creates or updates the automatic plan alert rule for the specified plan config.
	 * 
	 * @param planConfig
	 *            Plan Config to apply automatic plan rule to
	 * @param enableAlertRule
	 *            Tells whether the alert rule should be enabled or disabled
	 * @param createOnly
	 *            Tells whether to only create (not update)
	 */
	private void createOrUpdatePlanRule(final IPlanConfig planConfig, final boolean enableAlertRule, final boolean createOnly) {

		// Format the rule name based on the rule type
		String ruleName = PlanRule.formatConfigRuleKey(planConfig, PlanRule.AUTOMATIC_RULE_PLAN);
		IAlertRule planRule = findOrCreateAlertRule(planConfig, ruleName);

		// An id of 0 marks a rule that is not yet stored. findOrCreateAlertRule returns such a
		// rule when no match is found.
		if (planRule.getId() != 0 && createOnly) {
			// Rule already exists and only create requested.
			return;
		}

		// A limit of -1 means unlimited. Any stored rule is removed and none is recreated.
		if (deleteRuleIfUnlimited(planRule, planConfig.getUsageLimit())) {

			// Nothing left to do.
			return;
		}

		planRule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
		planRule.setRuleName(ruleName);
		planRule.setPlanConfig(planConfig);
		planRule.setIntervalType(planConfig.getIntervalType());
		planRule.setInterval(planConfig.getIntervalCount());
		planRule.setIsAlignedToPlan(true);

		// If existing rule, don't update enabled property.
		if (planRule.getId() == 0) {
			planRule.setEnabled(enableAlertRule);
		}

		planRule.setThreshold(planConfig.getUsageLimit());

		saveAlertRule(planRule, planConfig.getIsShared());
	}

	/**
	 * Creates or updates the automatic plan threshold alert rule for the specified plan/shared plan config. A plan threshold rule triggers when a certain percentage of the plan is used.
	 * 
	 * @param planConfig
	 *            Plan Config to apply automatic plan threshold rule to
	 * @param enableAlertRule
	 *            Tells whether the alert rule should be enabled or disabled
	 * @param createOnly
	 *            Tells whether to only create (not update)
	 */
	private void createOrUpdatePlanThresholdRule(final IPlanConfig planConfig, final boolean enableAlertRule, final boolean createOnly) {

		// Format the rule name based on the rule type
		String ruleName = PlanRule.formatConfigRuleKey(planConfig, PlanRule.AUTOMATIC_RULE_PLAN_THRESHOLD);
		IAlertRule planRule = findOrCreateAlertRule(planConfig, ruleName);

		if (planRule.getId() != 0 && createOnly) {
			// Rule already exists and only create requested.
			return;
		}

		if (deleteRuleIfUnlimited(planRule, planConfig.getUsageLimit())) {

			// Nothing left to do.
			return;
		}

		planRule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
		planRule.setRuleName(ruleName);
		planRule.setPlanConfig(planConfig);
		planRule.setIntervalType(planConfig.getIntervalType());
		planRule.setInterval(planConfig.getIntervalCount());
		planRule.setIsAlignedToPlan(true);
		// 90% of the limit, truncated. For example, a limit of 1,000,000,000 bytes gives a
		// threshold of 900,000,000. Float precision may shift large values slightly.
		planRule.setThreshold((long) (planConfig.getUsageLimit() * .9f));
		
		// If existing rule, don't update enabled property.
		if (planRule.getId() == 0) {
			planRule.setEnabled(enableAlertRule);
		}
		
		saveAlertRule(planRule, planConfig.getIsShared());
	}

	/**
	 * Creates the daily allowance alert rule.
	 * 
	 * @param planConfig
	 *            PlanConfig to create daily rule for.
	 * @param fromDate
	 *            Date for which to compute the daily allowance.
	 * @param enableAlertRule
	 *            Whether a new rule is enabled
	 * @param createOnly
	 *            Whether or not to only create, won't be overwritten if rule already exists
	 */
	private void createOrUpdateDailyRule(final IPlanConfig planConfig, final Date fromDate, final boolean enableAlertRule, final boolean createOnly) {
		// Format the rule name based on the rule type
		String ruleName = PlanRule.formatConfigRuleKey(planConfig, PlanRule.AUTOMATIC_RULE_DAILY);
		IAlertRule plandailyRule = findOrCreateAlertRule(planConfig, ruleName);
		if (plandailyRule.getId() != 0 && createOnly) {
			// Rule already exists and only create requested.
			return;
		}

		// -1 (unlimited) flows through getDailyAllowance to deleteRuleIfUnlimited, as long as
		// getDailyAllowance keeps -1.
		long remainingAllowance = getRemainingDailyAllowance(planConfig, fromDate);
		long remainingAllowanceWithRollover = ForecastUtil.scaleUsageByDayFraction(planConfig, fromDate, remainingAllowance);
		if (deleteRuleIfUnlimited(plandailyRule, remainingAllowanceWithRollover)) {

			// No rule for unlimited plans; the day still counts as checked.
			lastDailyCheck = fromDate;
			return;
		}

		plandailyRule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
		plandailyRule.setRuleName(ruleName);
		plandailyRule.setPlanConfig(planConfig);
		plandailyRule.setIntervalType(IntervalTypeEnum.Daily);
		plandailyRule.setInterval(1);
		// Not aligned to the plan: the daily rule resets at each calendar day, not at the plan
		// period boundary.
		plandailyRule.setIsAlignedToPlan(false);
		// If existing rule, don't update enabled property.
		if (plandailyRule.getId() == 0) {
			plandailyRule.setEnabled(enableAlertRule);
		}

		plandailyRule.setThreshold(remainingAllowanceWithRollover);

		saveAlertRule(plandailyRule, planConfig.getIsShared());

		// Set only after a successful save, and skipped on the createOnly early return, so a later
		// call still recomputes today.
		lastDailyCheck = fromDate;
	}

	/**
	 * Creates the forecast alert rule.
	 * 
	 * @param planConfig
	 *            PlanConfig to create forecast rule for.
	 * @param fromDate
	 *            Date from which to get the remaining limit.
	 * @param enableAlertRule
	 *            Whether a new rule is enabled
	 * @param createOnly
	 *            Whether or not to only create, won't be overwritten if rule already exists
	 */
	private void createOrUpdateForecastRule(final IPlanConfig planConfig, final Date fromDate, final boolean enableAlertRule, final boolean createOnly) {
		// Format the rule name based on the rule type
		String ruleName = PlanRule.formatConfigRuleKey(planConfig, PlanRule.AUTOMATIC_RULE_PLAN_FORECAST);
		IAlertRule planRule = findOrCreateAlertRule(planConfig, ruleName);

		if (planRule.getId() != 0 && createOnly) {
			// Rule already exists and only create requested.
			return;
		}
		
		long remainingLimitAtTime = getRemainingLimitAtTime(planConfig, fromDate);
		if (deleteRuleIfUnlimited(planRule, remainingLimitAtTime)) {
			// Nothing left to do.
			return;
		}

		planRule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
		planRule.setRuleName(ruleName);
		planRule.setPlanConfig(planConfig);
		planRule.setIntervalType(planConfig.getIntervalType());
		planRule.setInterval(planConfig.getIntervalCount());
		planRule.setIsAlignedToPlan(true);

		// If existing rule, don't update enabled property.
		if (planRule.getId() == 0) {
			planRule.setEnabled(enableAlertRule);
		}

		// The adjustment is added back because getRemainingLimitAtTime subtracted it. The
		// threshold is therefore total usage against the full limit, not the reduced remainder.
		planRule.setThreshold(remainingLimitAtTime + planConfig.getPlanAdjustmentValueAtTime(fromDate));

		saveAlertRule(planRule, planConfig.getIsShared());
	}

	/**
	 * Creates or updates the lots-of-data rule. A new rule starts disabled whatever the global
	 * automatic-alerts setting says.
	 */
	private void createOrUpdateLotsOfDataRule(final IPlanConfig planConfig, final boolean createOnly) {
		/*
		 * We are creating a lot of data alert with lower threshold (80% of the total allowance) and not enabled by default
		 */

		// Format the rule name based on the rule type
		final String ruleName = PlanRule.formatConfigRuleKey(planConfig, PlanRule.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA);
		IAlertRule planRule = findOrCreateAlertRule(planConfig, ruleName);

		if (planRule.getId() != 0 && createOnly) {
			// Rule already exists and only create requested.
			return;
		}

		if (deleteRuleIfUnlimited(planRule, planConfig.getUsageLimit())) {

			// Nothing left to do.
			return;
		}

		planRule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
		planRule.setRuleName(ruleName);
		planRule.setPlanConfig(planConfig);
		planRule.setIntervalType(planConfig.getIntervalType());
		planRule.setInterval(planConfig.getIntervalCount());
		planRule.setIsAlignedToPlan(true);
		// 80% of the limit, truncated. For example, 1,000,000,000 bytes gives 800,000,000.
		planRule.setThreshold((long) (planConfig.getUsageLimit() * .8f));

		// If existing rule, don't update enabled property. If new rule, default to disabled
		if (planRule.getId() == 0) {
			planRule.setEnabled(false);
		}

		saveAlertRule(planRule, planConfig.getIsShared());
	}

	/**
	 * Creates the automatic billing cycle summary alert rule for the specified PlanConfig.
	 * 
	 * @param planConfig
	 *            Plan Config to create automatic billing cycle summary rule for
	 * @param enableAlertRule
	 *            Tells whether the alert rule is enabled or disabled
	 * @param createOnly
	 *            Tells whether to only create (update will replace existing alert)
	 */
	private void createOrUpdateBillingCycleSummaryRule(final IPlanConfig planConfig, final boolean enableAlertRule, final boolean createOnly) {

		// Format the rule name based on the rule type
		String ruleName = PlanRule.formatConfigRuleKey(planConfig, PlanRule.AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY);
		IAlertRule summaryRule = findOrCreateAlertRule(planConfig, ruleName);

		if (summaryRule.getId() != 0 && createOnly) {
			// Rule already exists and only create requested.
			return;
		}

		// The summary rule is the only one removed when the plan is unconfigured. The unlimited
		// check follows it.
		if (deleteRuleIfUnconfigured(summaryRule, planConfig)) {

			// Nothing left to do.
			return;
		}

		if (deleteRuleIfUnlimited(summaryRule, planConfig.getUsageLimit())) {

			// Nothing left to do.
			return;
		}

		// A Time rule: its threshold is an epoch-millisecond timestamp, not a byte count.
		summaryRule.setRuleType(RuleTypeEnum.Time);
		summaryRule.setRuleName(ruleName);
		summaryRule.setPlanConfig(planConfig);
		summaryRule.setIntervalType(planConfig.getIntervalType());
		summaryRule.setInterval(planConfig.getIntervalCount());
		summaryRule.setIsAlignedToPlan(true);

		// Calculate billing cycle end date.
		long currentPeriodEnd = DateUtils.getCurrentPeriodEnd(planConfig).getTime();

		summaryRule.setThreshold(currentPeriodEnd);

		// If existing rule, don't update enabled property.
		if (summaryRule.getId() == 0) {
			summaryRule.setEnabled(enableAlertRule);
		}

		saveAlertRule(summaryRule, planConfig.getIsShared());
	}

	/**
	 * Deletes the specified automatic rule from the database, if it exists.
	 * 
	 * @param planConfig
	 *            Plan config to load alert rule information from
	 * @param planRuleType
	 *            Rule type to delete
	 */
	private void deleteAutomaticRule(final IPlanConfig planConfig, PlanRule planRuleType) {

		String ruleName = PlanRule.formatConfigRuleKey(planConfig, planRuleType);
		// A freshly created rule has id 0, so nothing is deleted when no stored rule exists.
		IAlertRule rule = findOrCreateAlertRule(planConfig, ruleName);

		if (rule.getId() != 0) {
			if (!planConfig.getIsShared()) {
				settings.deleteAlertRule((AlertRule) rule);
			} else {
				settings.deleteSharedPlanAlertRule((SharedPlanAlertRule) rule);
			}
		}
	}

	/**
	 * Get the remaining usage limit at a specified time for a plan config.
	 * 
	 * @param planConfig
	 *            Plan config for which to get remaining plan limit.
	 * @param fromDate
	 *            Date from which to get the remaining limit. 
	 * @return long Value of remaining plan limit in bytes or -1 if the plan is unlimited.
	 */
	private long getRemainingLimitAtTime(final IPlanConfig planConfig, final Date fromDate) {
		long usageLimit = planConfig.getUsageLimit();
		long remainingLimit = -1;

		if (usageLimit != -1) {

			// Clamped at 0 so an adjustment larger than the limit does not give a negative value
			// that could be mistaken for -1 (unlimited).
			remainingLimit = Math.max(0, usageLimit - planConfig.getPlanAdjustmentValueAtTime(fromDate));

			if (planConfig.getIsShared()) {
				// For shared plans the value from deviceProvider replaces the local calculation.
				// The local value only gates the unlimited case.
				remainingLimit = deviceProvider.getUsageLimitForDevice(deviceProvider.getDevice());
			}

		}

		return remainingLimit;
	}

	/**
	 * gets the non-zeroed data usage between the specified times for a plan config or plan.
	 * 
	 * @param planConfig
	 *            Plan config to get usage for.
	 * @param startTime
	 *            Start time for which to get usage.
	 * @param endTime
	 *            End time for which to get usage.
	 * @return Usage in bytes.
	 */
	private long getUsageBetween(final IPlanConfig planConfig, long startTime, long endTime) {

		long usage = 0;

		if (planConfig.getIsShared()) {
			
			SharedPlanDevice sharedDevice = deviceProvider.getDevice();
			// Shared device usage comes without the NonZeroRatedOnly filter that is applied to
			// regular plans.
			usage = settings.fetchTotalSharedPlanUsageForDevice(startTime, endTime, sharedDevice);
		} else {

			List<PlanConfig> planConfigList = Collections.singletonList((PlanConfig) planConfig);
			usage = settings.fetchTotalUsage(startTime, endTime, planConfigList, UsageFilterEnum.NonZeroRatedOnly, UsageCategoryEnum.Data);
		}

		return usage;
	}
	
	/**
	 * gets the group usage between the specified times for a shared plan config, else the plan config's usage
	 * 
	 * @param planConfig
	 *            Plan config to get usage for.
	 * @param startTime
	 *            Start time for which to get usage.
	 * @param endTime
	 *            End time for which to get usage.
	 * @return Usage in bytes.
	 */
	private long getGroupUsageBetween(final IPlanConfig planConfig, long startTime, long endTime) {
		
		long usage = 0;
		
		if (planConfig.getIsShared()) {
			
			SharedPlanGroup group = (SharedPlanGroup) planConfig.getGroup();
			usage = settings.fetchTotalSharedPlanUsageForGroup(startTime, endTime, group);
		} else {
			
			usage = getUsageBetween(planConfig, startTime, endTime);
		}
		
		return usage;
	}

	/**
	 * Gets the remaining allowance for the interval day with which the specified date falls.
	 * 
	 * @param planConfig
	 *            PlanConfig to get daily allowance for.
	 * @param date
	 *            Date for which to get remaining interval allowance.
	 * @return Remaining allowance or -1 if plan is unlimited.
	 */
	private long getRemainingDailyAllowance(final IPlanConfig planConfig, final Date date) {

		// Get the start time of the current interval day.
		Date intervalStart = DateUtils.clampToIntervalBoundary(date, IntervalTypeEnum.Daily, 1, null, PeriodBoundary.StartBoundary);

		// Get the start time of the current period.
		Date billingStart = planConfig.clampToPeriodBoundary(date, PeriodBoundary.StartBoundary);

		// Get remaining plan limit.
		long nonBillableAmount = DataRolloverUtil.getRolloverAmount(planConfig, usageStore.getService().getSyncService());
		// Rollover is added even when the limit is -1. A non-zero rollover would then turn
		// unlimited into a finite value, so the -1 test below only holds when rollover is 0.
		long remainingLimit = getRemainingLimitAtTime(planConfig, date) + nonBillableAmount;
		long remainingDailyAllowance = -1;

		// If the plan is limited, the daily allowance is the remaining allowance minus the usage from the beginning of the current plan period to the start of the current interval day.
		if (remainingLimit != -1) {
			// Usage from the period start up to today's start is subtracted, so today's own usage
			// stays inside the allowance.
			remainingDailyAllowance = remainingLimit - getUsageBetween(planConfig, billingStart.getTime(), intervalStart.getTime());
			// Clamped so an overspent period gives 0, not a negative value or an accidental -1.
			remainingDailyAllowance = Math.max(0, remainingDailyAllowance);
		} else {
			remainingDailyAllowance = remainingLimit;
		}

		return remainingDailyAllowance;
	}

	/**
	 * Attempts to get an existing alert rule. If it doesn't exist, creates one.
	 * 
	 * @param planConfig
	 *            Plan Config to apply automatic plan rule to
	 * @param ruleName
	 *            Name of rule to look for (doesn't exist is fine)
	 * @return Existing or newly created rule
	 */
	private IAlertRule findOrCreateAlertRule(final IPlanConfig planConfig, final String ruleName) {
		
		IAlertRule planRule;

		// Shared and regular configs use different rule types and stores. The casts here and in
		// saveAlertRule rely on getIsShared matching the concrete class.
		if (planConfig.getIsShared()) {
			// see if the alert for the shared plan config already exists
			
			planRule = settings.fetchSharedPlanAlertRuleByName((SharedPlanPlanConfig)planConfig, ruleName);
			if (planRule == null) {
				planRule = new SharedPlanAlertRule();
			}
		} else {
			// see if the alert for the plan config already exists
			planRule = settings.fetchAlertRuleForPlanConfigByName((PlanConfig) planConfig, ruleName);
			if (planRule == null) {
				planRule = new AlertRule();
			}
		}
		
		return planRule;
	}

	/**
	 * Saves the supplied alert rule, creating a new rule if id == 0 or updating an existing rule.
	 */
	private void saveAlertRule(final IAlertRule planRule, final boolean isShared) {

		if (planRule.getId() != 0) {

			// rule already exists, save it
			if (isShared) {
				settings.updateSharedPlanAlertRule((SharedPlanAlertRule) planRule);
			} else {
				settings.updateAlertRule((AlertRule) planRule);
			}
			// This builder is discarded and has no effect.
			new StringBuilder("Updated alert rule: ").append(planRule);
		} else {

			// rule doesn't exist, create it
			if (isShared) {
				settings.createSharedPlanAlertRule((SharedPlanAlertRule) planRule);
			} else {
				settings.createAlertRule((AlertRule) planRule);
			}
			new StringBuilder("Created alert rule: ").append(planRule);
		}
	}

	/**
	 * If the specified usage limit is unlimited, deletes the supplied alert rule if it exists and returns true. If the limit is not unlimited, returns false without doing anything.
	 * 
	 * @param rule
	 *            Alert rule to delete.
	 * @param usageLimit
	 *            Usage limit to test.
	 * @return True if the usage limit is unlimited.
	 */
	private boolean deleteRuleIfUnlimited(final IAlertRule rule, long usageLimit) {

		if (usageLimit == -1) {

			if (rule.getId() != 0) {
				// The rule's own plan config decides which delete method is used, so it must be
				// set on any stored rule.
				if (rule.getPlanConfig().getIsShared()) {
					settings.deleteSharedPlanAlertRule((SharedPlanAlertRule) rule);
				} else {
					settings.deleteAlertRule((AlertRule) rule);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * If the specified plan config is unconfigured, deletes the supplied alert rule if it exists and returns true. If the plan is configured, returns false without doing anything.
	 * 
	 * @param rule
	 *            Alert rule to delete.
	 * @param planConfig
	 *            Plan Config to test.
	 * @return True if the plan config is unconfigured.
	 */
	private boolean deleteRuleIfUnconfigured(final IAlertRule rule, final IPlanConfig planConfig) {

		// A null planConfig counts as configured and returns false.
		if ((planConfig != null) && (!planConfig.getIsConfigured())) {

			if (rule.getId() != 0) {
				if (rule.getPlanConfig().getIsShared()) {
					settings.deleteSharedPlanAlertRule((SharedPlanAlertRule) rule);
				} else {
					settings.deleteAlertRule((AlertRule) rule);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Gets the earliest date for which usage exists.
	 * 
	 * @param planConfig
	 *            Plan Config for which to get date.
	 * @return Date
	 */
	private Date getEarliestUsageDate(final IPlanConfig planConfig) {

		if (!planConfig.getIsShared()) {

			final List<PlanConfig> planConfigList = Collections.singletonList((PlanConfig) planConfig);

			// May return a date at epoch 0 when there is no usage, as isHalfwayAlertDue treats
			// that value.
			return settings.fetchEarliestUsageDate(planConfigList, UsageCategoryEnum.Data, false);

		} else {

			/*
			 * For shared plans we start from plan start date.
			 */
			return planConfig.getStartDate();
		}
	}

	/**
	 * Tells whether the planConfig is on a daily recurrence or not
	 * 
	 * @param planConfig
	 *            Plan config to check.
	 * @return True if the plan recurs every single day.
	 */
	static private boolean isDailyRecurringPlan(IPlanConfig planConfig) {

		// All three conditions are required. For example, a 1-day non-recurring plan does not
		// count as daily-recurring.
		return (planConfig.getIntervalType() == IntervalTypeEnum.Daily) && (planConfig.getIntervalCount() == 1) && (planConfig.getIsRecurring());
	}

	/**
	 * Tells whether automatic alerts are enabled or not based on alert rule setting. A set value is read once and then reset to "-1".
	 * 
	 * @return True if automatic alerts are enabled.
	 */
	private boolean isAutomaticAlertsEnabled() {
		boolean rulesEnabled = true;
		
		// The setting is one-shot: "0" disables newly created rules, any other non-"-1" value
		// enables them, and unset defaults to enabled.
		String enabledValue = settings.getPersistentValue("automatic_alerts_enabled", "-1");
		if (!"-1".equals(enabledValue)) {
			rulesEnabled = !"0".equals(enabledValue);
			// Clear the value once it has been read
			settings.updatePersistentContext("automatic_alerts_enabled", "-1");
		}
		
		return rulesEnabled;
	}
	
	
	
}
