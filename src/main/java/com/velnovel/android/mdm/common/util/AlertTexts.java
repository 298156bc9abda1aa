/*
 * Builds the localised text shown for triggered alerts and maps legacy rule names onto current
 * rule keys. alertTitle picks a title resource key from three things: the alert's rule, whether
 * its plan is shared, and the plan mode. For the lots-of-data rule it then fills a mode label into
 * that title. alertMessage formats a caller-supplied pattern with the formatted usage and, for the
 * lots-of-data rule, a period label. The class holds no state, so its methods can be called in any
 * order.
 */
package com.velnovel.android.mdm.common.util;

import android.content.Context;

import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.sdk.interfaces.ITriggeredAlert;

/**
 * Alert title and message helpers.
 */
public final class AlertTexts
{
    /** Converts a legacy alert rule into its PlanRule counterpart. */
    public static String resolveLegacyRule(PlanConfig config, String ruleName)
    {
        // Rule names are matched in pairs, "1"/"4", "2"/"5" and "3"/"6", and each pair yields the
        // same legacy constant formatted against the given config. A null ruleName throws
        // NullPointerException because equals is called on it.
        if (ruleName.equals("1") || ruleName.equals("4")) {
            return PlanRule.formatConfigRuleKey(config, PlanRule.LEGACY_RULE_PLAN_LOWER);
        } else if (ruleName.equals("2") || ruleName.equals("5")) {
            return PlanRule.formatConfigRuleKey(config, PlanRule.LEGACY_RULE_PLAN_UPPER);
        } else if (ruleName.equals("3") || ruleName.equals("6")) {
            return PlanRule.formatConfigRuleKey(config, PlanRule.LEGACY_RULE_DAILY);
        }
        // Any other name passes through unchanged.
        return ruleName;
    }

    public static boolean isNotLegacyRule3or6(String rule)
    {
        // Returns true for every name except "3" and "6". Like resolveLegacyRule, it calls equals
        // on the argument, so null throws.
        return !rule.equals("3") && !rule.equals("6");
    }

    /** Localised title for an alert, honouring shared plans. */
    public static String alertTitle(Context context, ITriggeredAlert alarm)
    {
        IAlertRule alertRule = alarm.getAlertRule();
        String ruleName = alertRule.getRuleName();
        IPlanConfig planConfig = alertRule.getPlanConfig();
        boolean isPlanShared = planConfig.getIsShared();
        final PlanRule rule = PlanRule.fromRuleName(ruleName);
        final PlanModeTypeEnum planModeType = planConfig.getPlanModeType();
        String titleLocalizationKey;

        // Shared plans get the "_Group" title variants for most automatic rules. Lots-of-data and
        // billing-cycle-summary reuse the same keys as unshared plans.
        if (isPlanShared) {
            switch (rule) {
                case AUTOMATIC_RULE_PLAN_LOTS_OF_DATA:
                    titleLocalizationKey = "Alarm_Title_LotsOfDataLeft";
                    break;
                case AUTOMATIC_RULE_PLAN_THRESHOLD:
                    titleLocalizationKey = "AutoTriggeredNotification_Title_PlanCritical_Group";
                    break;
                case AUTOMATIC_RULE_PLAN_FORECAST:
                    titleLocalizationKey = "AutoTriggeredNotification_Title_ForecastUsage_Group";
                    break;
                case AUTOMATIC_RULE_PLAN:
                    titleLocalizationKey = "AutoTriggeredNotification_Title_PlanLimit_Group";
                    break;
                case AUTOMATIC_RULE_DAILY:
                    titleLocalizationKey = "AutoTriggeredNotification_Title_DailyBudget_Group";
                    break;
                case AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY:
                    // Only Mobile selects the mobile summary title; Wifi, Roaming and any other
                    // mode fall to the roaming key.
                    titleLocalizationKey = planModeType == PlanModeTypeEnum.Mobile
                            ? "AlarmsScreen_Title_MobileBillCycleSummary"
                            : "AlarmsScreen_Title_RoamingBillCycleSummary";
                    break;
                default:
                    // Any rule not listed above falls here, and the alert rule's aligned-to-plan
                    // flag chooses between plan and daily wording.
                    titleLocalizationKey = alertRule.getIsAlignedToPlan()
                            ? "RuleTriggeredNotification_Title_Plan_Group"
                            : "RuleTriggeredNotification_Title_Daily_Group";
            }
        } else {
            switch (rule) {
                case AUTOMATIC_RULE_PLAN:
                    titleLocalizationKey = "Alarm_Title_PlanLimitExceeded";
                    break;
                case AUTOMATIC_RULE_PLAN_FORECAST:
                    titleLocalizationKey = "AutoTriggeredNotification_Title_ForecastUsage";
                    break;
                case AUTOMATIC_RULE_PLAN_LOTS_OF_DATA:
                    titleLocalizationKey = "Alarm_Title_LotsOfDataLeft";
                    break;
                case AUTOMATIC_RULE_PLAN_THRESHOLD:
                    titleLocalizationKey = "AutoTriggeredNotification_Title_PlanCritical";
                    break;
                case AUTOMATIC_RULE_DAILY:
                    titleLocalizationKey = "AutoTriggeredNotification_Title_DailyBudget";
                    break;
                case AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY:
                    titleLocalizationKey = planModeType == PlanModeTypeEnum.Mobile
                            ? "AlarmsScreen_Title_MobileBillCycleSummary"
                            : "AlarmsScreen_Title_RoamingBillCycleSummary";
                    break;
                default:
                    titleLocalizationKey = alertRule.getIsAlignedToPlan()
                            ? "Notification_UsageThresholdExceeded"
                            : "RuleTriggeredNotification_Title_Daily";
            }
        }

        String title = ResourceUtils.getString(context, titleLocalizationKey);

        // The lots-of-data title is a format pattern with one slot for the mode name. For a mode
        // outside the three cases, that slot is filled with an empty string.
        if (rule == PlanRule.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA) {
            String localizedType = "";
            switch (planModeType) {
                case Mobile:
                    localizedType = ResourceUtils.getString(context, "Title_Mobile");
                    break;
                case Wifi:
                    localizedType = ResourceUtils.getString(context, "Title_Wifi");
                    break;
                case Roaming:
                    localizedType = ResourceUtils.getString(context, "Title_Roaming");
                    break;
                default:
                    break;
            }
            title = String.format(title, localizedType);
        }

        return title;
    }

    /** Localised body message for an alert, respecting lots-of-data period wording. */
    public static String alertMessage(Context context, ITriggeredAlert alarm, String messageStringResourceKey, long usageBytes)
    {
        String messageString;
        IAlertRule alarmRule = alarm.getAlertRule();
        PlanRule planRule = PlanRule.fromRuleName(alarmRule.getRuleName());
        IPlanConfig planConfig = alarmRule.getPlanConfig();
        planConfig.getIsShared();

        // messageStringResourceKey is passed straight to String.format as the pattern and is not
        // looked up as a resource. It must therefore already hold the localised text, with slots
        // matching the arguments: two in this branch (usage, then period label) and one in the
        // others.
        if (planRule == PlanRule.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA) {
            // The cast requires the rule's config to be a PlanConfig; any other IPlanConfig
            // implementation throws ClassCastException here.
            String periodLabel = DateUtils.formatPeriodStartLabel((PlanConfig) planConfig);
            messageString = String.format(messageStringResourceKey, BinaryUnit.formatBytes(context, usageBytes), periodLabel);
        } else if (planRule == PlanRule.AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY) {
            messageString = String.format(messageStringResourceKey, BinaryUnit.formatBytes(context, usageBytes));
        } else {
            messageString = String.format(messageStringResourceKey, BinaryUnit.formatBytes(context, usageBytes));
        }

        return messageString;
    }

}
