/*
 * Explains why phone state permission is needed and offers only a button 2 labelled to enable it;
 * no heading or button 1 text is set here. It cannot be cancelled, so the user has to press the
 * button.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

public final class PhoneStatePermissionDialogFragment extends BaseTwoButtonDialog
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        setDescription(getString(R.string.PhoneStatePermissionDescription));
        setButton2Text(resources.getString(R.string.Enable_Permission));
        setCancelable(false);
        return dialog;
    }
}
