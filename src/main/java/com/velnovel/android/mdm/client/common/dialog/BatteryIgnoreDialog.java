/*
 * A two-button prompt whose heading, description and both button labels come from
 * battery-optimisation string resources, built with button orientation 0.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

public final class BatteryIgnoreDialog extends BaseTwoButtonDialog {


    public static BatteryIgnoreDialog newInstance() {
        // The cast relies on the factory mapping BatteryIgnoreDialog to this class.
        BatteryIgnoreDialog batteryIgnoreDialog = (BatteryIgnoreDialog) BaseDialog.create(DialogType.BatteryIgnoreDialog);
        Bundle args = batteryIgnoreDialog.getArguments();
        if (args != null) {
            // Overwrites the 1 that create stored, giving the same value createVertical would.
            args.putInt("button_orientation", 0);
            batteryIgnoreDialog.setArguments(args);
        }
        return batteryIgnoreDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        setHeading(getString(R.string.BatteryOptimizations_Samsung_Dialog_Title));
        setDescription(getString(R.string.BatteryOptimizations_Samsung_Dialog_Body));
        setButton1Text(getString(R.string.BatteryOptimizations_Samsung_Dialog_Button_Positive));
        setButton2Text(getString(R.string.BatteryOptimizations_Samsung_Dialog_Button_Negative));
        return dialog;
    }

}
