/*
 * Asks the user to exempt the app from battery optimization: the negative button just finishes,
 * the positive button opens the battery optimization settings, and each resume finishes the
 * activity once the app is ignoring battery optimizations.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.util.BatteryOptimizationUtil;

public class BatteryWhitelistActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_whitelist);

        findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BatteryOptimizationUtil.openBatteryOptimizationSettings(BatteryWhitelistActivity.this);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on the first resume, so the screen closes at once if the exemption already
        // exists.
        if (BatteryOptimizationUtil.isIgnoringBatteryOptimizations(this)) {
            finish();
        }
    }
}
