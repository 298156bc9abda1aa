package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

/**
 * Asks before usage history older than the chosen limit is removed; OK (button 2) confirms.
 */
public final class RemoveHistoricalDataDialog extends BaseTwoButtonDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Button 1 cancels and button 2 confirms removing the history.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setHeading(resources.getString(R.string.HistoricalDataStorage_Title));
        setDescription(resources.getString(R.string.Dialog_RemoveHistoricalData_Message));
        setButton1Text(resources.getString(R.string.Cancel));
        setButton2Text(resources.getString(R.string.OK));
        return dialog;
    }
}
