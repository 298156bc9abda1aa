/*
 * Fills the two-button dialog for when a new device joins a shared plan. It shows a heading and
 * body about the join, with button 1 to adjust the allocation and button 2 to put it off. Texts
 * are set only after the parent dialog is built.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

public final class NewDeviceJoinedDialogFragment extends BaseTwoButtonDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Initialize
        setHeading(getString(R.string.SharedPlan_NewDeviceJoinedAlert_Title));
        setDescription(getString(R.string.SharedPlan_NewDeviceJoinedAlert_Body));
        setButton1Text(getString(R.string.SharedPlan_AdjustAllocation));
        setButton2Text(getString(R.string.SharedPlan_NewDeviceDialog_Button_Later));

        // Return
        return dialog;
    }
}
