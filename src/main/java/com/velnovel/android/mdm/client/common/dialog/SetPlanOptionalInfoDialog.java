package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

/**
 * Explains the optional plan details.
 */
public final class SetPlanOptionalInfoDialog extends BaseTwoButtonDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Informational only, so button 2 alone is labelled.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setHeading(resources.getString(R.string.Dialog_OptionalInfo_Title));
        setDescription(resources.getString(R.string.Dialog_OptionalInfo_Message));
        setButton2Text(resources.getString(R.string.OK));
        return dialog;
    }
}
