/*
 * Shows the PIN-not-recognized heading and message with a single OK button.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

/**
 * Dialog fragment for displaying pin not recognized alert to the user.
 * 
 */
public final class PinNotRecognizedDialog extends BaseTwoButtonDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setHeading(resources.getString(R.string.OnBoarding_Shared_Pin_Caps));
        setDescription(resources.getString(R.string.OnBoarding_Shared_PinNotRecognized));
        // Only button 1 gets text, so OK reports onDialogNegative to the listener before
        // dismissing.
        setButton1Text(resources.getString(R.string.OK));
        return dialog;
    }
}
