/*
 * Reuses the location heading and permission description in the two-button dialog, but labels
 * button 1 to enable the permission and button 2 as an acknowledgement. Heading and description
 * use getString, while the button labels use the resources field.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

public final class LocationPermissionEnableDialogFragment extends BaseTwoButtonDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Initialize
        setHeading(getString(R.string.Settings_Toggle_LocationBasedUsage));
        setDescription(getString(R.string.LocationServicesPermissionDescription));
        setButton1Text(resources.getString(R.string.Enable_Permission));
        setButton2Text(resources.getString(R.string.OK));
        // Return
        return dialog;
    }
}
