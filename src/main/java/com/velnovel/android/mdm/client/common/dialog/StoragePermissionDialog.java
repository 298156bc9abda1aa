/*
 * Asks the user to enable the storage permission, with Enable and Dismiss buttons.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

/**
 * Dialog fragment asking the user to enable the storage permission.
 * 
 */
public final class StoragePermissionDialog extends BaseTwoButtonDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setDescription(getString(R.string.StoragePermissionDescription));
        setButton1Text(resources.getString(R.string.Enable_Permission));
        setButton2Text(resources.getString(R.string.PlanConfigScreen_Button_DismissTitle));
        // Not cancelable, so the back button cannot close it. Enable (button 1) reports
        // onDialogNegative and Dismiss (button 2) reports onDialogConfirmed.
        setCancelable(false);
        return dialog;
    }
}
