package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

/**
 * Asks whether to leave plan set-up without saving; OK (button 2) discards.
 */
public final class SetPlanDiscardChangesDialog extends BaseTwoButtonDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Button 1 keeps editing and button 2 leaves without saving.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setHeading(resources.getString(R.string.Dialog_DiscardChanges_Title));
        setDescription(resources.getString(R.string.LeaveWithoutSaving_Message));
        setButton1Text(resources.getString(R.string.Cancel));
        setButton2Text(resources.getString(R.string.OK));
        return dialog;
    }
}
