package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.utils.AppUtils;

/**
 * Asks the user to rate the app: Later (button 1) closes, Rate (button 2) opens the store page.
 */
public final class RateTheAppDialog extends BaseTwoButtonDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final because the click listener below closes this dialog.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        setHeading(resources.getString(R.string.RateTheApp_Title));
        setDescription(resources.getString(R.string.RateTheApp_Message));
        setButton1Text(resources.getString(R.string.Notification_ThemeLater));
        setButton2Text(resources.getString(R.string.RateTheApp_Rate));
        // setOnClickListener replaces any listener already on btn2, so this one must dismiss the
        // dialog itself.
        dialog.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The store page opens first and the dialog closes afterwards.
                AppUtils.openStorePage(getActivity());
                dialog.dismiss();
            }
        });
        return dialog;
    }
}
