/*
 * Routes alert rule operations to the persistent store, choosing the shared-plan or the
 * individual-plan store method from the plan config's isShared flag and casting the rule or config
 * to the matching concrete type. Each method gets the store afresh from
 * PersistentStoreManager.getInstance, and the class keeps no state of its own. getOrCreateRule
 * looks a rule up by name and, when asked, builds one with createRule and persists it. It returns
 * null if the name maps to no handled PlanRule or if the store refuses the insert. Triggered
 * alerts are read from, and acknowledged through, a caller-supplied AlarmManager.
 */
package com.velnovel.android.mdm.service.controller;

import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.RuleTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.PlanRule;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;
import com.velnovel.android.mdm.service.engine.manager.alarm.AlarmManager;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;

import java.util.ArrayList;
import java.util.List;

public final class AlertController extends BaseController {

    //------------------------------------------------------------------------------------------
    // Alert Rules
    //------------------------------------------------------------------------------------------

    public static boolean addRule(IAlertRule rule) {
        AlertRuleStore ruleStore = PersistentStoreManager.getInstance();
        // The isShared flag must agree with the rule's concrete class: a shared config paired with
        // an AlertRule, or the reverse, throws ClassCastException here and in removeRule and
        // updateRule.
        return (rule.getPlanConfig().getIsShared())
                ? ruleStore.createSharedPlanAlertRule((SharedPlanAlertRule) rule)
                : ruleStore.createAlertRule((AlertRule) rule);
    }

    public static boolean removeRule(IAlertRule rule) {
        AlertRuleStore ruleStore = PersistentStoreManager.getInstance();
        return (rule.getPlanConfig().getIsShared())
                ? ruleStore.deleteSharedPlanAlertRule((SharedPlanAlertRule) rule)
                : ruleStore.deleteAlertRule((AlertRule) rule);
    }

    public static boolean updateRule(IAlertRule rule) {
        AlertRuleStore ruleStore = PersistentStoreManager.getInstance();
        return (rule.getPlanConfig().getIsShared())
                ? ruleStore.updateSharedPlanAlertRule((SharedPlanAlertRule) rule)
                : ruleStore.updateAlertRule((AlertRule) rule);
    }

    public static List<IAlertRule> getRules(IPlanConfig planConfig) {
        // The store's results are added to a new list, so a caller that modifies the returned list
        // does not change the collection the store returned.
        List<IAlertRule> rules = new ArrayList<>();
        AlertRuleStore ruleStore = PersistentStoreManager.getInstance();
        if (planConfig.getIsShared()) {
            rules.addAll(ruleStore.fetchSharedPlanAlertRulesForSharedPlanConfig((SharedPlanPlanConfig) planConfig));
        } else {
            rules.addAll(ruleStore.fetchAlertRulesForPlanConfig((PlanConfig) planConfig));
        }
        return rules;
    }

    public static IAlertRule getOrCreateRule(IPlanConfig planConfig, String ruleName, boolean doCreate) {
        AlertRuleStore ruleStore = PersistentStoreManager.getInstance();
        IAlertRule rule;
        if (planConfig.getIsShared()) {
            rule = ruleStore.fetchSharedPlanAlertRuleByName((SharedPlanPlanConfig) planConfig, ruleName);
        } else {
            rule = ruleStore.fetchAlertRuleForPlanConfigByName((PlanConfig) planConfig, ruleName);
        }
        // A lookup miss with doCreate false returns null without writing to the store; a hit is
        // returned as found even when doCreate is true.
        if (rule == null && doCreate) {
            rule = createRule(planConfig, ruleName);
            if (rule != null) {
                // The new rule is saved with the same shared or individual split as addRule; on
                // failure the rule is logged and replaced by null, so a rule that failed to save
                // is never returned.
                boolean createSuccess = (planConfig.getIsShared())
                        ? ruleStore.createSharedPlanAlertRule((SharedPlanAlertRule) rule)
                        : ruleStore.createAlertRule((AlertRule) rule);
                if (!createSuccess) {
                    Logger.logWarning("AlertController", Logger.format("Failed to create alert rule [%s] for plan [%s], shared [%s]", ruleName,
                            planConfig.getPlanModeType().name(), String.valueOf(planConfig.getIsShared())));
                    rule = null;
                }
            }
        }

        return rule;
    }

    //------------------------------------------------------------------------------------------
    // Triggered Alerts
    //------------------------------------------------------------------------------------------

    public static List<ITriggeredAlert> getTriggeredAlerts(AlarmManager alarmManager) {
        return alarmManager.getTriggeredAlerts();
    }

    public static List<ITriggeredAlert> getTriggeredAlertsForPlan(AlarmManager alarmManager, IPlanConfig planConfig) {
        List<ITriggeredAlert> result = new ArrayList<>();
        for (ITriggeredAlert alert : alarmManager.getTriggeredAlerts()) {
            // An alert is kept when the id of its rule's plan config equals this config's id;
            // alerts keep the order given by getTriggeredAlerts.
            if (alert.getAlertRule().getPlanConfig().getId() == planConfig.getId()) {
                result.add(alert);
            }
        }
        return result;
    }

    public static boolean acknowledgeAlert(AlarmManager alarmManager, ITriggeredAlert alert) {
        alarmManager.acknowledgeAlert(alert);
        // Returns true whenever acknowledgeAlert returns without throwing.
        return true;
    }

    //------------------------------------------------------------------------------------------
    // Private support methods
    //------------------------------------------------------------------------------------------

    /**
     * Produce non-persisted rule for the specified plan configuration with the supplied rule
     * name.
     */
    private static IAlertRule createRule(IPlanConfig planConfig, String ruleName) {
        IAlertRule rule;

        // The concrete class follows isShared so that the casts getOrCreateRule applies before
        // saving succeed.
        rule = (planConfig.getIsShared())
                ? new SharedPlanAlertRule()
                : new AlertRule();

        PlanRule planRule = PlanRule.fromRuleName(ruleName);

        // LEGACY_RULE_DAILY yields a daily rule with interval 1 that is not aligned to the plan.
        // The two plan-limit rules copy the plan's interval instead; for example, a plan with
        // Monthly and a count of 1 gives a Monthly rule with interval 1, aligned to the plan.
        switch (planRule) {
            case LEGACY_RULE_DAILY:
                rule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
                rule.setRuleName(ruleName);
                rule.setPlanConfig(planConfig);
                rule.setIntervalType(IntervalTypeEnum.Daily);
                rule.setInterval(1);
                rule.setIsAlignedToPlan(false);
                break;

            case LEGACY_RULE_PLAN_LOWER:
            case LEGACY_RULE_PLAN_UPPER:
                rule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
                rule.setRuleName(ruleName);
                rule.setPlanConfig(planConfig);
                rule.setIntervalType(planConfig.getIntervalType());
                rule.setInterval(planConfig.getIntervalCount());
                rule.setIsAlignedToPlan(true);
                break;

            default:
                // Any other PlanRule value yields no rule, which getOrCreateRule treats as nothing
                // to save and returns as null.
                rule = null;
                break;
        }

        return rule;
    }
}
