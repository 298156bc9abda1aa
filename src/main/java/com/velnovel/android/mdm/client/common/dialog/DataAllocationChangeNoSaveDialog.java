/*
 * Two-button prompt asking whether to leave without saving a data allocation change; the first
 * button is Yes and the second No, and the heading reuses the discard button's string.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

public final class DataAllocationChangeNoSaveDialog extends BaseTwoButtonDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setHeading(getString(R.string.DataAllocation_UpdateErrorDialog_Button_Discard));
        setDescription(getString(R.string.LeaveWithoutSaving_Message));
        setButton1Text(getString(R.string.Yes_TitleCase));
        setButton2Text(getString(R.string.No_TitleCase));
        return dialog;
    }
}
