/*
 * Fills the shared two-button dialog with text asking the user to allow location services, with
 * button 1 going to settings and button 2 cancelling. Only texts are set here; layout and button
 * handling come from BaseTwoButtonDialog.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

public final class LocationPermissionDialogFragment extends BaseTwoButtonDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Initialize
        setHeading(resources.getString(R.string.Settings_Toggle_LocationBasedUsage));
        setDescription(resources.getString(R.string.LocationServicesPermissionDescription));
        setButton1Text(resources.getString(R.string.GoToSettings));
        setButton2Text(resources.getString(R.string.Cancel));
        // Return
        return dialog;
    }
}
