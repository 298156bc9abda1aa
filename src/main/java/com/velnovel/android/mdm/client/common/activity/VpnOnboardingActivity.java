/*
 * Shows the VPN onboarding fragment full screen and records a screen event when it is created. The
 * fragment reports the user's decision through setEnabled. That call marks
 * ONBOARDING_VPN_COMPLETE, logs enabled or skipped plus a completion event, and moves on to the
 * next setup step. Once the flag is stored, a new instance starts the summary and finishes.
 * Activity results with request code 1000 are forwarded to the fragment.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.BasePeriod;
import com.velnovel.android.mdm.client.common.fragments.VpnOnboardingFragment;
import com.velnovel.android.mdm.client.common.interfaces.IEnabledSetter;
import com.velnovel.android.mdm.client.common.utils.LeanplumEventsEnum;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;

/**
 * Onboarding screen offering the VPN; skipped once it has been completed.
 */
public class VpnOnboardingActivity extends SetupActivity implements IEnabledSetter
{
    private static final boolean SHOULD_SHOW_TOOLBAR = false;
    private static final boolean SHOULD_SHOW_BACK_BUTTON = true;
    private static final boolean SHOULD_SHOW_NAVIGATION = false;

    private VpnOnboardingFragment vpnFragment;

    /**
     * Default Constructor.
     */
    public VpnOnboardingActivity()
    {
        super(SHOULD_SHOW_TOOLBAR, SHOULD_SHOW_NAVIGATION, SHOULD_SHOW_BACK_BUTTON);

        drawerEnabled = true;

        suppressAlarmDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // setEnabled stores this flag, so after any decision the screen sends the user straight to
        // the summary.
        if (preferences.getBoolean("ONBOARDING_VPN_COMPLETE", false))
        {
            Intent intent = new Intent(this, SummaryActivity.class);
            startActivity(intent);
            finish();
        }

        ActionBar supportActionBar = getSupportActionBar();
        // The action bar may be absent, so it is hidden only when present.
        if (supportActionBar != null)
        {
            supportActionBar.hide();
        }

        vpnFragment = new VpnOnboardingFragment();

        getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, vpnFragment)
        .commit();

        RemoteConfigManager.trackEvent(LeanplumEventsEnum.EVENT_SECURITY_ONBOARDING_FALCON_SCREEN);
    }

    @Override
    protected void onResume()
    {
        // Remote config is set up for this screen before the base class resumes.
        RemoteConfigManager.setupLifecycleAndPush(this);
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results with request code 1000 are passed to the fragment; every result still
        // reaches the base class first.
        if (requestCode == 1000)
        {
            vpnFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onEngineConnected()
    {
        super.onEngineConnected();

        refreshSetupState();
    }

    @Override
    protected final boolean allowsBack()
    {
        return false;
    }

    @Override
    protected final BasePeriod updateLastActivityFlag()
    {
        return null;
    }

    /**
     * The flag is stored whatever the choice, so skipping also counts as done. For example,
     * enabled false logs skipped, then completed, then proceeds.
     */
    @Override
    public final void setEnabled(final boolean enabled)
    {
        preferences.edit().putBoolean("ONBOARDING_VPN_COMPLETE", true).apply();

        if (enabled)
        {
            RemoteConfigManager.trackEvent(LeanplumEventsEnum.EVENT_SECURITY_ONBOARDING_FALCON_ENABLED);
        }
        else
        {
            RemoteConfigManager.trackEvent(LeanplumEventsEnum.EVENT_SECURITY_ONBOARDING_FALCON_SKIPPED);
        }

        RemoteConfigManager.trackEvent(LeanplumEventsEnum.EVENT_SECURITY_ONBOARDING_COMPLETED);

        proceedToNextStep();
    }
}
