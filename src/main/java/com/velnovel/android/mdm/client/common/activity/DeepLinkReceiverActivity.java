package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.util.BatteryOptimizationUtil;

/**
 * Activity for handling deep links to whitelist the app for background restrictions in android 6+.
 */
public class DeepLinkReceiverActivity extends AppCompatActivity {

    /**
     * This activity shows nothing of its own. It acts on the link and then closes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window keeps the screen underneath visible while the link is handled.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.activity_transparent);

        // Battery optimisation whitelisting exists only from Android 6 (API 23), so earlier
        // versions just finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isWhitelistLink()) {
            // Only the "show_context_screen" action opens the explanation screen. Every other link
            // of this kind, including one with no path, goes straight to the whitelist request.
            if ("show_context_screen".equals(getLinkAction())) {
                startActivity(new Intent(this, BatteryOptimizationUtil.getWhitelistActivityClass(this)));
            } else  {
                BatteryOptimizationUtil.requestIgnoreBatteryOptimizations(this);
            }
        }
        // This always runs, whether or not the link matched, so the activity never stays on the
        // back stack.
        finish();
    }

    /*
     * Checks that the link uses the whitelist request scheme and host.
     */
    private boolean isWhitelistLink() {
        Uri uri = getIntent().getData();
        if (uri != null) {
            // Both the scheme and the host must match; any other data URI is ignored.
            return "mydatamanager".equals(uri.getScheme()) && "requestwhitelist".equals(uri.getHost());
        }
        return false;
    }

    /*
     * The last path segment of the link names the action.
     */
    private String getLinkAction() {
        Uri uri = getIntent().getData();
        // This returns an empty string when there is no data. A URI with no path segments yields
        // null, which the equals call in onCreate handles.
        return uri != null ? uri.getLastPathSegment() : "";
    }
}
