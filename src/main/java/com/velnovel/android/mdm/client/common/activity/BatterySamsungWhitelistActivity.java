/*
 * Asks the user to exempt the app from battery optimization. The positive button opens the battery
 * optimization settings. The negative button shows BatteryIgnoreDialog, and confirming that dialog
 * finishes the activity, while its negative and dismiss callbacks leave the screen open. Each
 * resume checks the exemption and finishes once it is granted, so returning from settings with it
 * granted closes the screen.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.BatteryIgnoreDialog;
import com.velnovel.android.mdm.client.common.interfaces.IDialogListener;
import com.velnovel.android.mdm.common.util.BatteryOptimizationUtil;

public class BatterySamsungWhitelistActivity extends AppCompatActivity implements IDialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_samsung_whitelist);

        findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBatteryIgnoreDialog();
            }
        });

        findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BatteryOptimizationUtil.openBatteryOptimizationSettings(BatterySamsungWhitelistActivity.this);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (BatteryOptimizationUtil.isIgnoringBatteryOptimizations(this)) {
            finish();
        }
    }

    private void showBatteryIgnoreDialog() {
        // Its result comes back through the IDialogListener callbacks below.
        BatteryIgnoreDialog.newInstance().show(getSupportFragmentManager(), "BatteryIgnoreDialog");
    }

    @Override
    public void onDialogConfirmed(BaseDialog dialog) {
        finish();
    }

    /**
     * Left empty: declining in the dialog keeps this screen open.
     */
    @Override
    public void onDialogNegative(BaseDialog dialog) {

    }

    @Override
    public void onDialogDismissed(BaseDialog dialog) {

    }
}
