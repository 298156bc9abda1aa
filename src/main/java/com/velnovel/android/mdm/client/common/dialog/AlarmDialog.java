/*
 * Shows a dialog for a triggered data-usage alert, with an Adjust button and an OK button.
 * newInstance puts the alert into the fragment arguments. onCreateDialog builds the base
 * two-button dialog, and loadAlert then reads the alert back. The heading and body text come from
 * AlertTexts. The static getMessage picks a format string from the rule name and plan mode, and a
 * number from the alert's description, threshold or plan rollover, so other code can build the
 * same text without a dialog instance.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.application.MyDataManagerApplication;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.mdm.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.mdm.common.util.AlertTexts;
import com.velnovel.android.mdm.common.util.DataRolloverUtil;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.PlanRule;

public final class AlarmDialog extends BaseTwoButtonDialog
{
    private int alertRuleId;
    private boolean isNotAlignedToPlan;
    /**
     * Read from the arguments or the saved state in loadAlert, and null until onCreateDialog has
     * run, so getTitle must not be called before then.
     */
    private ITriggeredAlert triggeredAlert;
    
    public static AlarmDialog newInstance(ITriggeredAlert triggeredAlert)
    {
        // The arguments bundle from BaseDialog.create is filled under the key that loadAlert
        // reads.
        AlarmDialog fragment = (AlarmDialog)BaseDialog.create(DialogType.AlarmDialog);
        Bundle b = fragment.getArguments();
        // Shared-plan alerts are stored as SharedPlanTriggeredAlert and all others as
        // TriggeredAlert, so the passed alert must be of the concrete class that matches its
        // plan's shared flag, or the cast throws ClassCastException.
        b.putParcelable("BundledTriggerAlert",
                triggeredAlert.getAlertRule().getPlanConfig().getIsShared() ? (SharedPlanTriggeredAlert)triggeredAlert
                        : (TriggeredAlert)triggeredAlert);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Super must run first, because the base binds the heading, description and button views
        // that the setters below write to.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before the title and message, which read triggeredAlert set here.
        loadAlert(savedInstanceState);
        setHeading(getTitle());
        setDescription(getMessage(getActivity().getApplicationContext(), triggeredAlert,
                MyDataManagerApplication.getSyncService()));
        // Adjust is button 1, which reports onDialogNegative; OK is button 2, which reports
        // onDialogConfirmed.
        setButton1Text(resources.getString(R.string.Adjust));
        setButton2Text(resources.getString(R.string.OK));
        
        return dialog;
    }
    
    private void loadAlert(Bundle savedInstanceState)
    {
        // Only the arguments ever hold BundledTriggerAlert; saved state without it falls back to them.
        if(savedInstanceState == null || !savedInstanceState.containsKey("BundledTriggerAlert"))
        {
            savedInstanceState = getArguments(); 
        }
        
        // Both concrete alert classes that newInstance stores are read back through the shared
        // interface.
        triggeredAlert = (ITriggeredAlert)savedInstanceState.getParcelable("BundledTriggerAlert");
        final IAlertRule alertRule = triggeredAlert.getAlertRule();

        alertRuleId = alertRule.getId();
        isNotAlignedToPlan = !alertRule.getIsAlignedToPlan();
    }
    
    private String getTitle()
    {
        // Needs the fragment to be attached, since getActivity supplies the context.
        final Context context = getActivity().getApplicationContext();
        return AlertTexts.alertTitle(context, triggeredAlert);
    }
    
    /** The alert's message as this dialog shows it; the engine's alarm notice shows it too. */
    public static String getMessage(Context context, ITriggeredAlert triggeredAlert, ISyncService syncService)
    {
        // Starts empty, and in the default branch a plan mode matched by none of the three cases
        // leaves it empty while the parameter is still the threshold.
        String message = "";
        long messageParameter = 0;

        final Resources resources = context.getResources();
        final IAlertRule alertRule = triggeredAlert.getAlertRule();
        final PlanModeTypeEnum planModeType = alertRule.getPlanConfig().getPlanModeType();
        final long threshold = alertRule.getThreshold();
        // Rollover is computed for every rule, but only the lots-of-data branch adds it in.
        final long currentRollover = DataRolloverUtil.getRolloverAmount(alertRule.getPlanConfig(),
                syncService);

        // The rule name picks the branch; any rule not named below falls to the usage-exceeded
        // text, with the threshold as its number.
        switch(PlanRule.fromRuleName(triggeredAlert.getAlertRule().getRuleName()))
        {
            case AUTOMATIC_RULE_PLAN_FORECAST:
                // Mobile plans get the mobile forecast text, and every other mode gets the roaming
                // text.
                if(alertRule.getPlanConfig().getPlanModeType() == PlanModeTypeEnum.Mobile)
                {
                    message = resources
                            .getString(R.string.AutoTriggeredNotification_Message_MobileForecastUsage);
                }
                else
                // roaming
                {
                    message = resources
                            .getString(R.string.AutoTriggeredNotification_Message_RoamingForecastUsage);
                }

                messageParameter = getUsageValue(triggeredAlert);
                break;
            case AUTOMATIC_RULE_PLAN_LOTS_OF_DATA:
                final boolean isMobile = alertRule.getPlanConfig().getPlanModeType() == PlanModeTypeEnum.Mobile;
                message = resources.getString(R.string.Notification_LotsOfDataLeft_Format);
                // The amount shown is rollover plus the parsed description, e.g. rollover 200 and
                // description "300" give 500.
                messageParameter = currentRollover + getUsageValue(triggeredAlert);

                break;
            case AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY:
                final long previousUsage = getUsageValue(triggeredAlert);
                // Both plan-mode branches choose the same way: a negative parsed usage marks a
                // cycle that ended over the limit.
                if(alertRule.getPlanConfig().getPlanModeType() == PlanModeTypeEnum.Mobile)
                {
                    if(previousUsage < 0)
                    {
                        message = resources
                                .getString(R.string.Notification_LastBillingCycleCompletedOverLimit_Format);
                    }
                    else
                    {
                        message = resources.getString(R.string.YouJustCompletedBillingCycle_Format);
                    }
                }
                else
                {
                    if(previousUsage < 0)
                    {
                        message = resources
                                .getString(R.string.Notification_LastBillingCycleCompletedOverLimit_Format);
                    }
                    else
                    {
                        message = resources.getString(R.string.YouJustCompletedBillingCycle_Format);
                    }
                }

                // The sign only picks the wording, so only the size is shown, e.g. description
                // "-150" gives the over-limit text with 150.
                messageParameter = Math.abs(previousUsage);

                break;
            default:
                switch(planModeType)
                {
                    case Mobile:
                        message = resources.getString(R.string.Notification_MobileUsageExceededAlert);
                        break;
                    case Roaming:
                        message = resources.getString(R.string.Notification_RoamingUsageExceededAlert);
                        break;
                    case Wifi:
                        message = resources.getString(R.string.Notification_WiFiUsageExceededAlert);
                        break;
                }

                messageParameter = threshold;
                break;
        }

        // The chosen format and parameter go to AlertTexts.alertMessage to build the final text; a
        // null message returns null instead.
        return message != null ? AlertTexts.alertMessage(context,
                triggeredAlert,
                message,
                messageParameter) : null;
    }
    
    /**
     * Parses the alert's description as a base-10 long. A non-numeric or null description is
     * logged and gives 0, e.g. "1024" gives 1024 and "abc" gives 0.
     */
    private static long getUsageValue(ITriggeredAlert dataTrigger)
    {
        long previousUsage = 0;
        try
        {
            previousUsage = Long.parseLong(dataTrigger.getDescription(), 10);
        }
        catch(NumberFormatException e)
        {
            Logger.logFault("AlarmDialogFragment",
                    "Caught an exception when converting description to a long. ex: " + e.getMessage());
        }
        return previousUsage;
    }
}
