/*
 * Asks about the persistent notification setting and shows a warning about accuracy, with button 1
 * to disable and button 2 to enable. setCancelable(false) stops back presses and outside touches
 * from closing it, so the user has to press a button.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

public final class PersistentNotificationDialogFragment extends BaseTwoButtonDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        setHeading(resources.getString(R.string.Settings_Toggle_PersistentNotification));
        setDescription(resources.getString(R.string.PersistentNotificationAccuracyWarning));
        setButton1Text(resources.getString(R.string.Disable));
        setButton2Text(resources.getString(R.string.Enable));
        setCancelable(false);
        return dialog;
    }
}
