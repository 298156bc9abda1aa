package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

/**
 * Warns that the change resets the plan's zero-rated apps; OK (button 2) confirms.
 */
public final class ResetZeroRatedAppsDialog extends BaseTwoButtonDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Button 2 confirms the change, which resets the plan's zero-rated apps.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setHeading(resources.getString(R.string.SetZeroRatedApps));
        setDescription(resources.getString(R.string.ChangePlanZeroAppsReset));
        setButton1Text(resources.getString(R.string.Cancel));
        setButton2Text(resources.getString(R.string.OK));
        return dialog;
    }
}
