/*
 * Two-button error prompt for a failed save, offering Retry on the first button and Discard on the
 * second; all texts are set after the parent's onCreateDialog has returned the dialog.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

public final class DataAllocationDialog extends BaseTwoButtonDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setHeading(getString(R.string.Notification_Error_Oops));
        setDescription(getString(R.string.SharedPlan_Error_SaveFailed));
        setButton1Text(getString(R.string.Retry));
        setButton2Text(getString(R.string.DataAllocation_UpdateErrorDialog_Button_Discard));
        return dialog;
    }
}
