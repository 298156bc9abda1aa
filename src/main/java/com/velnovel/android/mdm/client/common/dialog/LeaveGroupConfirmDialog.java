package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

/**
 * Dialog fragment for displaying information about leaving current plan group.
 * 
 */
public final class LeaveGroupConfirmDialog extends BaseTwoButtonDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back is button 1 and Continue is button 2, so listeners read onDialogConfirmed as the
        // confirm.
        setDescription(resources.getString(R.string.Notification_SharePlanConfigurationLeaveGroupConfirmation));
        setButton1Text(resources.getString(R.string.Back));
        setButton2Text(resources.getString(R.string.Continue));
        return dialog;
    }
}
