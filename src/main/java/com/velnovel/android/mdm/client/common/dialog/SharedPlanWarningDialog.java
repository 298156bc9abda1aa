/*
 * Asks for confirmation before a shared-plan change, listing up to two reset warnings above a
 * closing question. newInstance records which warnings apply as boolean arguments; onCreateDialog
 * builds the body from them, and setUpContent clears title and subtitle and sets Cancel/OK.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

public final class SharedPlanWarningDialog extends OnBoardingDialogFragment {

    public static SharedPlanWarningDialog newInstance(final boolean hasZeroRatedResetWarning, final boolean hasDailyAlarmsResetWarning) {
        SharedPlanWarningDialog sharedPlanWarningDialog = (SharedPlanWarningDialog) create(DialogType.SharedPlanWarningDialog);
        Bundle args = sharedPlanWarningDialog.getArguments();
        args.putBoolean("ARG_HAS_ZERO_RATED_RESET_WARNING", hasZeroRatedResetWarning);
        args.putBoolean("ARG_HAS_DAILY_ALARMS_RESET_WARNING", hasDailyAlarmsResetWarning);
        sharedPlanWarningDialog.setArguments(args);
        return sharedPlanWarningDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // getBoolean yields false for a missing key, so a fragment made by create alone shows only
        // the closing question.
        final boolean hasZeroRatedWarning = getDialogArguments().getBoolean("ARG_HAS_ZERO_RATED_RESET_WARNING");
        final boolean hasDailyAlarmsWarning = getDialogArguments().getBoolean("ARG_HAS_DAILY_ALARMS_RESET_WARNING");
        String bodyText = "";
        // Each included warning is followed by a blank line; with both flags true the body has
        // three paragraphs in the order zero-rated, daily alarms, question.
        if (hasZeroRatedWarning) {
            bodyText += getResources().getString(R.string.ChangePlanZeroAppsReset);
            bodyText += "\n\n";
        }
        if (hasDailyAlarmsWarning) {
            bodyText += getResources().getString(R.string.Notification_SharePlanDailyAlarmDisabled);
            bodyText += "\n\n";
        }
        bodyText += getResources().getString(R.string.AreYouSureContinue);
        setBodyText(bodyText);

        return dialog;
    }

    @Override
    public void setUpContent() {
        super.setUpContent();
        hideChecklist();
        setTitle(null);
        setSubtitle(null);
        setLeftButtonText(getResources().getString(R.string.Cancel));
        setRightButtonText(getResources().getString(R.string.OK));
    }
}
