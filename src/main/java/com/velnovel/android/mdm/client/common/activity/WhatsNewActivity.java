/*
 * Shows the changelog and, when the close icon is tapped, starts the intent passed in
 * postponed.intent, or the summary by default, then finishes.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnovel.android.beta_mdm.R;

/**
 * WhatsNewActivity class.
 *
 * This class contains logic for viewing the "What's new" changelog.
 */
public class WhatsNewActivity extends BaseActivity
{
    // Intent started when the screen is closed
    private Intent targetIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_whats_new);

        Bundle bundle = getIntent().getExtras();

        /* Default target */
        targetIntent = new Intent(this, SummaryActivity.class);

        // Callers can defer a screen by passing it under postponed.intent. Without that key, the
        // summary is used.
        if (bundle != null && bundle.containsKey("postponed.intent"))
        {
            targetIntent = bundle.getParcelable("postponed.intent");
        }

        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                startActivity(targetIntent);

                finish();
            }
        });
    }
}
