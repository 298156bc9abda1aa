/*
 * Gates the user on the usage-access permission. Each time the engine is reachable on resume, it
 * rereads whether the terms were accepted for this app version and starts the usage-stats watcher.
 * It then either leaves the gate, when usage setup is no longer needed, or keeps it showing, with
 * texts and back handling chosen by the gate status in cached remote config. The settings button
 * and the permission view both open the system usage-access screen and store a pending action,
 * which the next resume turns into a failure title. Leaving through the later button, or with
 * phone-state permission already granted, starts the launcher with extra.cancel.uap set.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.lorsatia.appsupport.permission.UsageStatsWatcher;
import com.lorsatia.appsupport.view.AAUapPermissionView;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.controller.BasePhoenixController;
import com.velnovel.android.mdm.client.common.utils.AppUtils;
import com.velnovel.android.mdm.client.common.utils.CallbackRegistry;
import com.velnovel.android.mdm.client.common.utils.LeanplumEventsEnum;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.common.sdk.entities.AppPermission;
import com.velnovel.android.mdm.common.util.AppPermissionUtil;
import com.velnovel.android.mdm.common.util.AppVersionUtils;
import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class UapGateActivity extends UsageViewBaseActivity implements BasePhoenixController.EngineReadyListener, CallbackRegistry.Listener
{
    /**
     * True when AppVersionUtils reports no version change against the stored terms_of_use_accepted
     * value (default "0"). It is set in onQuestionReady and read by the text choice, the later
     * button and the saving of the resume screen.
     */
    boolean termsAcceptedInThisVersion;
    /**
     * The last button action is kept in pendingAction until the next onQuestionReady reads it and
     * resets it to Default.
     */
    enum GateAction
    {
        UapSettingsButton,
        NotNowButton,
        Default
    };
    /**
     * Built with this activity as its EngineReadyListener. It decides in onResume whether the gate
     * can be evaluated at once.
     */
    private BasePhoenixController permissionController;
    private Button laterButton, givePermissionButton;
    private AAUapPermissionView uapPermissionView;
    /**
     * Created in onCreate, started in every onQuestionReady and stopped only when the activity is
     * finishing.
     */
    private UsageStatsWatcher uapManager;
    /**
     * Makes onUpdate fill in the gate texts only once per activity instance.
     */
    private boolean loaded;
    private GateAction pendingAction = GateAction.Default;
    /**
     * Handed to the usage-stats watcher. It is this class's name unless the intent carries
     * extra.activity.to.launch.
     */
    private String activityName;

    /**
     * The first call sets the texts from the current remote gate status; later calls do nothing,
     * even if the status changes.
     */
    @Override
    public final void onUpdate()
    {
        if (!loaded)
        {
            updateGateText();
            loaded = true;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.uap_gate);

        activityName = getClass().getName();

        permissionController = new BasePhoenixController(this);

        givePermissionButton = findViewById(R.id.btn_give_permission);
        laterButton = findViewById(R.id.btn_later);
        givePermissionButton = findViewById(R.id.btn_give_permission);
        uapPermissionView = findViewById(R.id.uap_view);

        // A caller-supplied target replaces the class name before the watcher is built, so the
        // watcher sees the final value.
        if (getIntent().hasExtra("extra.activity.to.launch"))
        {
            activityName = getIntent().getStringExtra("extra.activity.to.launch");
        }

        uapManager = new UsageStatsWatcher(activityName, this);

        setupButtonListeners();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // With the engine already available, the gate is evaluated at once; otherwise only a
        // connection check is made here.
        if(permissionController.isEngineAvailableOnResume())
        {
            onEngineReady();
        }
        else
        {
            permissionController.checkIsConnectedToEngine();
        }
    }

    @Override
    public final void onEngineReady()
    {
        onQuestionReady();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Removes this activity as a remote-config listener whenever it leaves the foreground.
        RemoteConfigManager.removeListener(this);

        // A trip to the settings screen pauses without finishing, so the watcher keeps running; it
        // stops only when the activity is really closing.
        if (isFinishing())
        {
            if (uapManager != null)
            {
                uapManager.stopWatching();
            }
        }

        if (termsAcceptedInThisVersion)
        {
            saveLastActivity();
        }
    }

    /**
     * Runs on every engine-ready resume, so the terms flag, the watcher and the permission check
     * are refreshed after each return from settings.
     */
    private void onQuestionReady()
    {
        termsAcceptedInThisVersion = !AppVersionUtils.isVersionChanged(this, permissionController.syncFetchPreference("terms_of_use_accepted", "0"));

        uapManager.startWatching();

        RemoteConfigManager.setupLifecycleAndPush(this);

        // The permission is already present: back is allowed, the button disabled, and control
        // passes to the phone-state step, which finishes this activity.
        if (!AppUtils.needsUsageSetup(context))
        {
            super.setBackAllowed(true);
            disablePermissionButton();

            requestPhoneStatePermission();
        }
        else
        {
            // The landing event is logged on every resume that still needs setup, not only the
            // first.
            logGateLanded();

            // Status 2 makes the gate mandatory: back is blocked and the later button hidden.
            // Other statuses keep both.
            if (getUapGateStatus() == 2)
            {
                super.setBackAllowed(false);
                laterButton.setVisibility(View.GONE);
            }
        }

        // The last action was opening settings, so the title switches to the failure text. The
        // action is then cleared, so the text follows only that one return.
        if (pendingAction.equals(GateAction.UapSettingsButton))
        {
            showPermissionFailedTitle();
        }

        pendingAction = GateAction.Default;
    }

    private void setupButtonListeners()
    {
        givePermissionButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                // Both the button and the permission view log the same event and take the same
                // path into settings.
                logMoveToSettings();
                openUsageAccessSettings();
            }
        });

        laterButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                // The not-now event is logged only when the terms were not accepted for this
                // version.
                if (!termsAcceptedInThisVersion)
                {
                    logLeanplumEvent(LeanplumEventsEnum.EVENT_UAP_NOT_NOW);
                }

                handleGateAction(GateAction.NotNowButton);
            }
        });

        uapPermissionView.setOnClickListener(new AAUapPermissionView.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                logMoveToSettings();
                openUsageAccessSettings();
            }
        });
    }

    private void updateGateText()
    {
        final int onboardingType = getUapGateStatus();

        applyGateLayout(onboardingType);
    }

    /**
     * Statuses 1 and 2 share title and explanation texts, picked by the terms flag, and differ
     * only in the button label. Any other status leaves the layout texts as inflated.
     */
    private void applyGateLayout(final int screenId)
    {
        switch (screenId)
        {
            case 1:
                setGateTexts(!termsAcceptedInThisVersion ? R.string.UsagePermissionGoodNews : R.string.LetsGetStarted,
                        !termsAcceptedInThisVersion ? R.string.UsagePermissionGoodNewsExplanation1 : R.string.UsagePermissionInstallExplanation,
                        !termsAcceptedInThisVersion ? R.string.UsagePermissionGoodNewsExplanation2 : R.string.UsagePermissionInstallExplanationSwitch,
                        R.string.GivePermission);

                break;
            // For example, status 2 with terms accepted gives the LetsGetStarted texts and a
            // GoToSettings button; without acceptance it gives the GoodNews texts and OkContinue.
            case 2:
                setGateTexts(!termsAcceptedInThisVersion ? R.string.UsagePermissionGoodNews : R.string.LetsGetStarted,
                        !termsAcceptedInThisVersion ? R.string.UsagePermissionGoodNewsExplanation1 : R.string.UsagePermissionInstallExplanation,
                        !termsAcceptedInThisVersion ? R.string.UsagePermissionGoodNewsExplanation2 : R.string.UsagePermissionInstallExplanationSwitch,
                        termsAcceptedInThisVersion ? R.string.GoToSettings : R.string.OkContinue);
                break;
        }
    }

    private void setGateTexts(@StringRes final int title, @StringRes final int subtitle1, @StringRes final int subtitle2, @StringRes final int actionText)
    {
        ((TextView)findViewById(R.id.txt_uap_title)).setText(title);
        ((TextView)findViewById(R.id.txt_uap_explain1)).setText(subtitle1);
        ((TextView)findViewById(R.id.txt_uap_explain2)).setText(subtitle2);

        givePermissionButton.setText(actionText);
    }

    /**
     * Reads the cached remote config, so every caller sees the same status until that cache
     * changes.
     */
    private static int getUapGateStatus()
    {
        return RemoteConfigManager.getCachedRemoteConfig().getUapGateStatus();
    }

    private void showPermissionFailedTitle()
    {
        ((TextView)findViewById(R.id.txt_uap_title)).setText(R.string.UsagePermissionFailedStart);
    }

    private void disablePermissionButton()
    {
        givePermissionButton.setEnabled(false);
    }

    /**
     * Opens the usage-access screen only while setup is still needed. It always records
     * UapSettingsButton, so the next onQuestionReady shows the failure title.
     */
    private void openUsageAccessSettings()
    {
        if (AppUtils.needsUsageSetup(context))
        {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // Fall back to the settings component directly when the action cannot be resolved
            if (intent.resolveActivity(context.getPackageManager()) == null)
            {
                intent = new Intent().setClassName("com.android.settings", "com.android.settings.Settings$UsageAccessSettingsActivity");
            }

            // A missing or refused settings screen is only logged. The gate stays on screen and
            // the pending action is still recorded.
            try
            {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                Logger.logError("UapGateActivity", "Caught a ActivityNotFoundException. Can't start app usage settings activity: ");
            }
            catch (SecurityException e)
            {
                Logger.logError("UapGateActivity", "Caught a SecurityException. Can't start app usage settings activity: ");
            }
        }

        handleGateAction(GateAction.UapSettingsButton);
    }

    /**
     * Hands over to PermissionGateActivity for read-phone-state, with WelcomeActivity as the next
     * screen, or goes straight to the launcher when that permission is granted. Either way this
     * activity is finished.
     */
    private void requestPhoneStatePermission()
    {
        final Intent callIntent = new Intent();

        if (!AppPermissionUtil.isPermissionGranted(context, AppPermission.ReadPhoneState))
        {
            List<AppPermission> permissions = new ArrayList<>();
            permissions.add(AppPermission.ReadPhoneState);

            callIntent.setClass(this, PermissionGateActivity.class);
            callIntent.putExtra("activity.to.launch", WelcomeActivity.class.getName());
            callIntent.putParcelableArrayListExtra(PermissionGateActivity.PERMISSIONS_EXTRA, (ArrayList<? extends Parcelable>) permissions);
            startActivity(callIntent);
        }
        else
        {
            launchLauncher();
        }

        // The resume screen is saved here as well as in onPause, before finish is called.
        if (termsAcceptedInThisVersion)
        {
            saveLastActivity();
        }

        finish();
    }

    /**
     * Stores the action for the next resume. Only NotNowButton acts at once, by starting the
     * launcher and finishing.
     */
    public final void handleGateAction(final GateAction button)
    {
        pendingAction = button;
        if (button.equals(GateAction.NotNowButton))
        {
            launchLauncher();
            finish();
        }
    }

    private void launchLauncher()
    {
        Intent cancelUAP;

        cancelUAP = new Intent(UapGateActivity.this, LauncherActivity.class);
        cancelUAP.putExtra("extra.cancel.uap", true);
        startActivity(cancelUAP);
    }

    // Remembers which screen to resume at
    private void saveLastActivity()
    {
        Class<?> launcher;
        // An ONBOARDING_COMPLETE value of exactly "1" picks the summary. Any other value,
        // including the default "0", picks the welcome screen. The class name goes into
        // last_activity in mdm_preferences.
        if (super.syncFetchPreference("ONBOARDING_COMPLETE", "0").equals("1"))
        {
            launcher = SummaryActivity.class;
        }
        else
        {
            launcher = WelcomeActivity.class;
        }

        SharedPreferences prefs = getSharedPreferences("mdm_preferences", MODE_PRIVATE);
        prefs.edit().putString("last_activity", launcher.getName()).apply();
    }

    private static void logMoveToSettings()
    {
        logLeanplumEvent(LeanplumEventsEnum.EVENT_MOVE_TO_SETTINGS);
    }

    /**
     * Status 2 counts as a hard-gate landing; every other status counts as a soft one.
     */
    private static void logGateLanded()
    {
        if (getUapGateStatus() == 2)
        {
            logLeanplumEvent(LeanplumEventsEnum.EVENT_HARD_GATE_LANDED);
        }
        else
        {
            logLeanplumEvent(LeanplumEventsEnum.EVENT_SOFT_GATE_LANDED);
        }
    }
}
