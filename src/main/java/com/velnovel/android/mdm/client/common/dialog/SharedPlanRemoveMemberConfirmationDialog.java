package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

/**
 * Confirms removing the device named in the "device_to_delete" argument from the shared plan; OK
 * (button 2) confirms.
 */
public final class SharedPlanRemoveMemberConfirmationDialog extends BaseTwoButtonDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setHeading(resources.getString(R.string.SharedPlan_RemoveDevice_Title));
        // A missing "device_to_delete" puts an empty name into the message rather than failing.
        setDescription(resources.getString(R.string.SharedPlan_RemoveDevice_Message,
                getDialogArguments().getString("device_to_delete", "")));
        setButton1Text(resources.getString(R.string.Cancel));
        setButton2Text(resources.getString(R.string.OK));
        return dialog;
    }
}
