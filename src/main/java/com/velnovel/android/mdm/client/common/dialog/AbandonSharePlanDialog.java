package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

/**
 * Asks whether to leave the shared plan; OK (button 2) confirms.
 */
public final class AbandonSharePlanDialog extends BaseTwoButtonDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The texts go onto the dialog the base has just built. Button 1 cancels and the caller
        // acts on button 2.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setHeading(resources.getString(R.string.SharePlan_Button_LeaveSharedPlan));
        setDescription(resources.getString(R.string.Notification_SharePlanConfigurationLeaveGroupConfirmation));
        setButton1Text(resources.getString(R.string.Cancel));
        setButton2Text(resources.getString(R.string.OK));
        return dialog;
    }
}
