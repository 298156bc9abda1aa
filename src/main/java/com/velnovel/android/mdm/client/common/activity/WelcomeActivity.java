/*
 * Runs the plan-choice step of onboarding and skips straight to the summary once
 * ONBOARDING_COMPLETE is set. Choices from the fragment, or from dismissing the no-plan dialog,
 * are held in pendingChoice. applyPendingChoice carries a choice out only when the data consent
 * sync level is 2, no empty state is showing and the engine is connected. It is retried from
 * onResume, onEngineConnected and onUpdate. A shared-plan pin from the intent is passed to the
 * fragment and to plan setup.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.BasePeriod;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.fragments.WelcomeFragment;
import com.velnovel.android.mdm.client.common.interfaces.IDialogListener;
import com.velnovel.android.mdm.client.common.interfaces.IWelcomeListener;
import com.velnovel.android.mdm.client.common.utils.LeanplumEventsEnum;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.common.sdk.entities.HistoricalUsageInterval;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.JsonPreferenceUtil;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.util.List;

public class WelcomeActivity extends SetupActivity implements IDialogListener, IWelcomeListener
{
    private static final boolean SHOULD_SHOW_TOOLBAR = false;
    private static final boolean SHOULD_SHOW_BACK_BUTTON = true;
    private static final boolean SHOULD_SHOW_NAVIGATION = false;

    private WelcomeFragment planFragment;
    /**
     * The pin comes from the ARG_SHARED_PLAN_PIN extra. When it is non-empty, every plan-setup
     * choice opens SetPlanActivity with setup type 3 instead of launchSetPlan.
     */
    private String sharedPlanPin;
    /**
     * Unselected means no choice is waiting. recordChoice accepts a new choice only in that state,
     * so taps made while one is pending are ignored.
     */
    private PlanChoice pendingChoice = PlanChoice.Unselected;
    /**
     * Limits the terms-screen event to one per instance across repeated engine connections.
     */
    private boolean tosShown = false;

    /**
     * Default Constructor.
     */
    public WelcomeActivity()
    {
        super(SHOULD_SHOW_TOOLBAR, SHOULD_SHOW_NAVIGATION, SHOULD_SHOW_BACK_BUTTON);

        drawerEnabled = true;

        suppressAlarmDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (preferences.getBoolean("ONBOARDING_COMPLETE", false))
        {
            Intent intent = new Intent(this, SummaryActivity.class);
            startActivity(intent);
            finish();
        }

        final Bundle bundle = getIntent().getExtras();

        if (bundle != null)
            sharedPlanPin = bundle.getString("ARG_SHARED_PLAN_PIN");
        new StringBuilder("mSharedPlanPin: ").append(sharedPlanPin);

        getSupportActionBar().hide();

        planFragment = new WelcomeFragment();

        Bundle bundleData = new Bundle();
        bundleData.putString("ARG_SHARED_PLAN_PIN", sharedPlanPin);
        planFragment.setArguments(bundleData);

        getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, planFragment)
        .commit();

        logLeanplumEvent(LeanplumEventsEnum.EVENT_WELCOME_SCREEN_LANDED);

    }

    @Override
    protected void onResume()
    {
        RemoteConfigManager.setupLifecycleAndPush(this);
        super.onResume();

        // If the choice could not be carried out here, the loader is hidden and the choice
        // dropped, so a later tap is accepted again.
        applyPendingChoice();
        if (pendingChoice != PlanChoice.Unselected)
        {
            setLoadingVisible(false);
        }
        pendingChoice = PlanChoice.Unselected;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    public final void onEngineConnected()
    {
        super.onEngineConnected();

        refreshSetupState();

        // With a configured mobile plan or an active shared plan, the fragment is reduced to a
        // continue option.
        if (hasMobilePlanConfigured())
        {
            planFragment.showContinueOnly();
        }

        if (!tosShown)
        {
            tosShown = true;
            logLeanplumEvent(LeanplumEventsEnum.EVENT_SCREEN_TOS);
        }

        applyPendingChoice();
    }

    @Override
    public final void onUpdate()
    {
        applyPendingChoice();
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

    @Override
    public final void onChoiceSelected(final PlanChoice choice)
    {
        recordChoice(choice);
    }

    /**
     * Skipping asks for confirmation first. Dismissing the dialog records TrackWithoutPlan, and
     * confirming it re-enables the fragment buttons.
     */
    @Override
    public final void onWelcomeDone()
    {
        logLeanplumEvent(LeanplumEventsEnum.EVENT_SCREEN_SKIP_PLAN);
        showDialog(DialogType.OnBoardingNoPlanConfigured);
    }

    @Override
    public final void onDialogDismissed(final BaseDialog dialog)
    {
        super.onDialogDismissed(dialog);

        if (dialog.getDialogType() == DialogType.OnBoardingNoPlanConfigured)
        {
            recordChoice(PlanChoice.TrackWithoutPlan);
        }
    }

    @Override
    public final void onDialogConfirmed(final BaseDialog dialog)
    {
        super.onDialogConfirmed(dialog);

        if (dialog.getDialogType() == DialogType.OnBoardingNoPlanConfigured)
        {
            planFragment.enableButtons();
        }
    }

    /**
     * Example: SetRoamingPlan with a configured mobile plan goes straight to the next step, and
     * without one it opens plan setup. TrackWithoutPlan first stores ONBOARDING_COMPLETE as "1".
     * Every applied choice clears pendingChoice and then saves the hourly usage limit.
     */
    private void applyPendingChoice()
    {
        // With consent unset, or at any sync level other than 2, the choice stays pending for a
        // later callback.
        if (dataConsentState != null && dataConsentState.getSyncLevel() == 2)
        {
            if (pendingChoice != PlanChoice.Unselected)
            {
                if (!shouldShowEmptyState() && checkEngineConnection())
                {
                    prepareForNavigation();

                    if (pendingChoice == PlanChoice.TrackWithoutPlan)
                    {
                        syncUpdatePreference("ONBOARDING_COMPLETE", "1");
                        proceedToNextStep();
                    }
                    else if (pendingChoice == PlanChoice.SetMobilePlan)
                    {
                        navigateToPlanSetup(pendingChoice);
                    }
                    else if (pendingChoice == PlanChoice.SetRoamingPlan)
                    {
                        if (hasMobilePlanConfigured())
                        {
                            proceedToNextStep();
                        }
                        else
                        {
                            navigateToPlanSetup(pendingChoice);
                        }
                    }
                    else if (pendingChoice == PlanChoice.SetSharedPlan)
                    {
                        navigateToPlanSetup(pendingChoice);
                    }

                    pendingChoice = PlanChoice.Unselected;

                    saveHourlyUsageLimit();
                }
            }
        }
    }

    /**
     * Buttons are disabled and the loader shown before the first attempt, so the user cannot stack
     * choices while waiting.
     */
    private void recordChoice(final PlanChoice choice)
    {
        if (pendingChoice == PlanChoice.Unselected)
        {
            planFragment.disableButtons();
            setLoadingVisible(true);

            pendingChoice = choice;

            applyPendingChoice();
        }
    }

    private boolean hasMobilePlanConfigured()
    {
        List<PlanConfig> mobilePlans = syncFetchPlanByType(PlanModeTypeEnum.Mobile);

        // Only the first mobile plan is checked. A null or empty list counts as no mobile plan,
        // but an active shared plan still makes the result true.
        return  ((mobilePlans != null && mobilePlans.size() > 0) && mobilePlans.get(0)
                .getIsConfigured()) || syncGetIsSharedPlanActive();
    }

    private void navigateToPlanSetup(final PlanChoice choice)
    {
        if (!StringUtils.isEmpty(sharedPlanPin))
        {
            Intent intent = new Intent(WelcomeActivity.this, SetPlanActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("ARG_SHARED_PLAN_PIN", sharedPlanPin);
            bundle.putInt("intent.setup.type", 3);
            bundle.putBoolean("extra.from.onboarding", true);

            intent.putExtras(bundle);

            startActivity(intent);
        }
        else
        {
            launchSetPlan(choice);
        }
    }

    /**
     * Parses the default hourly collapsing duration from cached remote config and writes it under
     * both the active key and the remote-config key. A null parse result writes neither.
     */
    private static void saveHourlyUsageLimit()
    {
        HistoricalUsageInterval interval = DateUtils.parseHistoricalUsageInterval(RemoteConfigManager.getCachedRemoteConfig()
                .getDefaultHourlyCollapsingDuration());

        if (interval != null)
        {
            JsonPreferenceUtil.writePreference("hourly_usage_data_limit", interval, HistoricalUsageInterval.class, getSyncService());
            JsonPreferenceUtil.writePreference("HOURLY_USAGE_DATA_LIMIT_FROM_REMOTE_CONFIG", interval, HistoricalUsageInterval.class,
                    getSyncService());
        }
    }

    public enum PlanChoice
    {
        Unselected,
        SetMobilePlan,
        SetSharedPlan,
        SetRoamingPlan,
        TrackWithoutPlan
    }
}
