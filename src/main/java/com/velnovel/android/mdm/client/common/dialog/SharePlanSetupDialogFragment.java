/*
 * Uses the same roaming heading as the roaming dialog but a message about setting up the plan,
 * with button 2 to continue and button 1 to cancel. Only texts are set; the parent handles layout
 * and clicks.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

public final class SharePlanSetupDialogFragment extends BaseTwoButtonDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        setHeading(getString(R.string.Notification_SharePlanCurrentlyRoamingHeader));
        setDescription(getString(R.string.Notification_SharePlanCurrentlyRoamingSetupPlanMessage));
        setButton2Text(getString(R.string.Continue));
        setButton1Text(getString(R.string.Cancel));
        return dialog;
    }
}
