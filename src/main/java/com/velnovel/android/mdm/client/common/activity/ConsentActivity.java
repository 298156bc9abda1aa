/*
 * Runs the data-policy consent step: once the engine is connected and remote config has started,
 * it shows one consent fragment chosen from the cached remote config, then submits the user's
 * choices. onResume registers this activity with RemoteConfigManager and shows a spinner while no
 * fragment exists. Both onEngineConnected and the remote-config callback onUpdate call
 * showConsentFragment, whose null check means the fragment is created only once. The fragment
 * drives the rest through the ISettingsView methods, which edit the inherited dataConsentState.
 * showPrompt sends that state through TweetyBird.setDataConsent, and its callback either moves on
 * to the next onboarding screen or shows a failure toast.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lorsatia.tbird.core.common.entities.DataConsentState;
import com.lorsatia.tbird.sdk.TweetyBird;
import com.lorsatia.tbird.sdk.callback.PairedCallback;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.falcon.FalconTestUser;
import com.velnovel.android.mdm.client.common.falcon.FalconTunnel;
import com.velnovel.android.mdm.client.common.fragments.BaseConsentFragment;
import com.velnovel.android.mdm.client.common.fragments.ConsentExistingUsersFragment;
import com.velnovel.android.mdm.client.common.fragments.ConsentFragment;
import com.velnovel.android.mdm.client.common.fragments.ConsentFragment2;
import com.velnovel.android.mdm.client.common.fragments.ConsentFragment3;
import com.velnovel.android.mdm.client.common.interfaces.ISettingsView;
import com.velnovel.android.mdm.client.common.utils.CallbackRegistry;
import com.velnovel.android.mdm.client.common.utils.LeanplumEventsEnum;
import com.velnovel.android.mdm.client.common.utils.RemoteConfig;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

/**
 * Activity used to get user agreement to the data policy.
 **/

public class ConsentActivity extends UsageViewBaseActivity implements ISettingsView, CallbackRegistry.Listener
{
    /**
     * Stays null until showConsentFragment builds it; that null check gates the spinner, fragment
     * creation and back handling.
     */
    private BaseConsentFragment consentFragment;
    private CircularProgressBar circularProgress;
    /**
     * Defaults to true when the "is.new.user" extra is absent, and decides both the fragment
     * family and the screen that follows consent.
     */
    private boolean isNewUser = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_consent);

        Bundle extras = getIntent().getExtras();
        if ((extras != null) && extras.containsKey("is.new.user"))
        {
            isNewUser = extras.getBoolean("is.new.user");
        }

        // Must be found here, because onResume calls setProgressVisibility straight after
        // onCreate.
        circularProgress = (CircularProgressBar) findViewById(R.id.progress_circular);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Paired with removeListener in onPause, so onUpdate callbacks only arrive while this
        // activity is resumed.
        RemoteConfigManager.setupLifecycleAndPush(this);

        if (consentFragment == null)
        {
            setProgressVisibility(true);
        }
    }

    @Override
    protected void onPause()
    {
        setProgressVisibility(false);
        RemoteConfigManager.removeListener(this);
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        // Back is swallowed while the shown fragment still needs consent; before any fragment
        // exists, back behaves normally.
        boolean consent = consentFragment != null && consentFragment.needsConsentGrant();

        if (!consent)
        {
            super.onBackPressed();
        }
    }

    @Override
    protected final void onEngineConnected()
    {
        super.onEngineConnected();

        if (consentFragment == null)
        {
            showConsentFragment();
        }
    }

    @Override
    protected final boolean shouldShowEmptyState()
    {
        // showConsentFragment also checks this, so nothing is built until remote config has
        // started.
        return !RemoteConfigManager.isStarted();
    }

    @Override
    public final void onUpdate()
    {
        // Safe to repeat, because showConsentFragment does nothing once a fragment exists.
        showConsentFragment();
    }

    @Override
    public final void setNotificationsEnabled(boolean enabled)
    {
        // Maps on to level 2 and off to level 1; showPrompt later tests the sync level against 2.
        dataConsentState.setSyncLevel(enabled ? 2 : 1);
    }

    @Override
    public final void setLocationEnabled(boolean enabled)
    {
        // Same mapping for reporting: level 2 also makes hidePrompt log the intel consent event.
        dataConsentState.setReportingLevel(enabled ? 2 : 1);
    }

    @Override
    public final void showPrompt()
    {
        // Only shows the spinner during the asynchronous save; showConsentFailure hides it again.
        setAnalyticsEnabled(true);
        // Terms-of-service acceptance is synced as true only when notifications set the sync level
        // to 2.
        syncAcceptTermsOfService(dataConsentState.getSyncLevel() == 2);
        dataConsentState.setConfigVersion(consentHelper.getVersion());
        dataConsentState.setConsent(true);
        // The onStart branch publishes both consent flags as user attributes, sets tunnel options,
        // then leaves this screen; the onStop branch hides the spinner and shows a toast.
        TweetyBird.setDataConsent(this, dataConsentState, new PairedCallback()
        {
            @Override
            public final void onStart()
            {
                RemoteConfigManager.setUserAttribute("app.consent.state", Boolean.valueOf(hasAppConsent()));
                RemoteConfigManager.setUserAttribute("intel.consent.state", Boolean.valueOf(hasDataConsent()));
                FalconTunnel.setTunnelOptions(getApplicationContext(), hasDataConsent());
                proceedToNextScreen();
            }

            @Override
            public final void onStop()
            {
                showConsentFailure();
            }
        });

    }

    @Override
    public final String getSlots()
    {
        return null;
    }

    @Override
    public final DataConsentState getConsentState()
    {
        return dataConsentState;
    }

    @Override
    public final void hidePrompt()
    {
        logLeanplumEvent(LeanplumEventsEnum.EVENT_APP_DATA_CONSENT_GRANTED);
        // App consent is always logged; intel consent only when reporting level is 2, for example
        // after setLocationEnabled(true).
        if (getConsentState().getReportingLevel() == 2)
        {
            logLeanplumEvent(LeanplumEventsEnum.EVENT_INTEL_DATA_CONSENT_GRANTED);
        }
    }

    @Override
    public final void trackEvent(LeanplumEventsEnum leanplumEvent)
    {
        logLeanplumEvent(leanplumEvent);
    }

    @Override
    public final boolean isPromptVisible()
    {
        // Reports the new-user flag read from the intent.
        return isNewUser;
    }

    @Override
    public final void setReportingEnabled(boolean enabled)
    {
        super.setAlertsEnabled(enabled);
    }

    @Override
    public final void setAnalyticsEnabled(boolean enabled)
    {
        setProgressVisibility(enabled);
    }

    private void showConsentFragment()
    {
        // Both guards return silently; a later onUpdate or onEngineConnected call retries.
        if (shouldShowEmptyState())
        {
            return;
        }

        // Check if engine is connected.
        if (!checkEngineConnection())
        {
            return;
        }

        if (consentFragment == null)
        {
            RemoteConfig remoteConfig = RemoteConfigManager.getCachedRemoteConfig();
            // For new users, variant 2 gives ConsentFragment2, 3 gives ConsentFragment.create(),
            // and any other value (such as 1) gives ConsentFragment3 with true. For existing
            // users, variant 2 gives ConsentFragment3 with false, and anything else gives
            // ConsentExistingUsersFragment.
            if (isNewUser)
            {
                switch (remoteConfig.getConsentVariant())
                {
                    case 2:
                        consentFragment = ConsentFragment2.newInstance();
                        break;
                    case 3:
                        consentFragment = ConsentFragment.create();
                        break;
                    default:
                        consentFragment = ConsentFragment3.newInstance(true);
                        break;
                }
            }
            else if (remoteConfig.getConsentExistingUserVariant() != 2)
            {
                consentFragment = ConsentExistingUsersFragment.newInstance();
            }
            else
            {
                consentFragment = ConsentFragment3.newInstance(false);
            }

            // Hides the waiting spinner once a fragment is ready.
            setProgressVisibility(false);
            trackEvent(LeanplumEventsEnum.EVENT_CONSENT_SCREEN_LANDED);
            // replace leaves a single consent fragment in the container.
            getSupportFragmentManager().beginTransaction()
                                       .replace(R.id.fragment_container, consentFragment)
                                       .commit();
        }
    }

    private void setProgressVisibility(boolean isVisible)
    {
        if (isVisible)
        {
            circularProgress.setVisibility(View.VISIBLE);
        }
        else
        {
            circularProgress.setVisibility(View.GONE);
        }
    }

    private void proceedToNextScreen()
    {
        Intent intent = new Intent();
        boolean is_testuser = FalconTestUser.getInstance().isTestUser();
        if (isNewUser)
        {
            // A new user goes to the UAP gate unless the gate status is 3 or the device runs API
            // 21 or lower. For example, status 1 on API 23 opens UapGateActivity.
            if ((RemoteConfigManager.getCachedRemoteConfig().getUapGateStatus() != 3) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP))
            {
                intent.setClass(this, UapGateActivity.class);
            }
            else
            {
                // The private "mdm_preferences" file holds the "last_activity" onboarding marker.
                SharedPreferences.Editor editor = getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit();
                intent.setClass(this, LauncherActivity.class);
                intent.putExtra("extra.cancel.uap", true);
                // Skip the UAP gate and record the welcome screen as the last onboarding step.
                editor.putString("last_activity", WelcomeActivity.class.getName())
                      .apply();
            }
        }
        else
        {
            // Existing users skip onboarding: test users go to SafeInternetActivity and everyone
            // else goes to SummaryActivity.
            if (is_testuser)
            {
                intent.setClass(this, SafeInternetActivity.class);
            }
            else
            {
                intent.setClass(this, SummaryActivity.class);
            }
        }

        // Turns alerts on in the base class before leaving.
        setReportingEnabled(true);
        startActivity(intent);
        // finish removes the consent screen, so back cannot return to it.
        finish();
        overridePendingTransition(R.anim.enter_from_front, R.anim.none);
    }

    private void showConsentFailure()
    {
        // Hides the spinner so the user can retry from the same fragment.
        setAnalyticsEnabled(false);
        Toast.makeText(ConsentActivity.this, R.string.consent_state_update_failed_toast, Toast.LENGTH_LONG).show();
    }
}
