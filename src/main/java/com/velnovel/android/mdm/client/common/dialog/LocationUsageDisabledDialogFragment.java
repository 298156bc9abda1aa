/*
 * Fills the two-button dialog with a location heading and a message that location-based usage is
 * turned off, with button 1 labelled to enable it and button 2 to cancel. Only texts are set;
 * layout and clicks stay with the parent.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

public final class LocationUsageDisabledDialogFragment extends BaseTwoButtonDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Initialize
        setHeading(resources.getString(R.string.Settings_Toggle_LocationBasedUsage));
        setDescription(resources.getString(R.string.Map_Message_LocationBasedUsageDisabled));
        setButton1Text(resources.getString(R.string.Enable));
        setButton2Text(resources.getString(R.string.Cancel));
        // Return
        return dialog;
    }
}
