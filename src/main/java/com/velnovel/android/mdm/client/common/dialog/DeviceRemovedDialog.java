/*
 * Shows a fixed shared-plan device-removed notice with Yes and No buttons.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

public final class DeviceRemovedDialog extends BaseTwoButtonDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog onCreateDialog = super.onCreateDialog(savedInstanceState);

        setHeading(getString(R.string.SharedPlan_DeviceRemovedAlert_Title));
        setDescription(getString(R.string.SharedPlan_DeviceRemovedAlert_Body));

        // Yes is button 1 and so reports onDialogNegative; No reports onDialogConfirmed.
        setButton1Text(getString(R.string.Yes_CAPS));
        setButton2Text(getString(R.string.No_CAPS));

        return onCreateDialog;
    }
}
