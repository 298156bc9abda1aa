package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.controller.PlanStateController;
import com.velnovel.android.mdm.client.common.controller.planstate.PlanState;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.planconfig.BaseSetPlanFragment;
import com.velnovel.android.mdm.client.common.planconfig.MobilePlanSetupFragment;
import com.velnovel.android.mdm.client.common.planconfig.RoamingPlanSetupFragment;
import com.velnovel.android.mdm.client.common.planconfig.SharedJoinPlanFragment;
import com.velnovel.android.mdm.client.common.interfaces.IStringSink;
import com.velnovel.android.mdm.client.common.planconfig.SharedPlanCreateOrJoinFragment;
import com.velnovel.android.mdm.client.common.planconfig.SharedPlanView;
import com.velnovel.android.mdm.client.common.planconfig.SharedSetPlanFragment;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.lorsatia.tbird.core.common.util.StringUtils;

/**
 * Sets up one plan: "intent.setup.type" 1 mobile, 2 roaming, 3 shared (create or join; a
 * "ARG_SHARED_PLAN_PIN" goes straight to joining), 4 a new plan of the mobile kind. The plan-setup
 * fragment in content_frame writes into the PlanStateController; Save stores it through the
 * engine. From onboarding ("extra.from.onboarding") the survey and the all-set screen follow.
 */
public class SetPlanActivity extends DrawerActivity implements BaseSetPlanFragment.PlanSetupHost,
        SharedPlanCreateOrJoinFragment.ISharedPlanCreateOrJoin, PlanStateController.PlanStateListener, IStringSink
{
    private PlanStateController planState;
    private int setupType;
    private boolean fromOnboarding;
    private String sharedPlanPin;
    private boolean planValid;
    private boolean fragmentShown;
    /**
     * -1 marks that no shared screen has been shown; refreshSharedFragment records the shown state
     * here.
     */
    private int shownSharedState = -1;

    public SetPlanActivity()
    {
        super(R.string.Title_MyPlans, false, false, R.layout.phone_layout_empty, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // Without extras setupType stays 0, with extras but no key it is 1. Both take the
            // mobile path.
            setupType = extras.getInt("intent.setup.type", 1);
            fromOnboarding = extras.getBoolean("extra.from.onboarding", false);
            sharedPlanPin = extras.getString("ARG_SHARED_PLAN_PIN");
        }
        planState = new PlanStateController();
        planState.setListener(this);
        // Only type 2 is roaming; 1, 4 and any other value use the mobile mode.
        planState.setPlanModeType(setupType == 2 ? PlanModeTypeEnum.Roaming : PlanModeTypeEnum.Mobile);
        if (setupType == 3)
        {
            // Only the shared setup requests a refresh here.
            planState.requestRefresh(); // loads the shared plan config
        }
    }

    /** The plan state takes the engine's answers while the screen is up (it loads the plan). */
    @Override
    protected void onResume()
    {
        super.onResume();
        planState.flushSync();
    }

    @Override
    protected void onPause()
    {
        // The reset runs before super.onPause.
        planState.resetAndSync();
        super.onPause();
    }

    @Override
    public PlanStateController getPlanState()
    {
        return planState;
    }

    /** The shared-plan name dialog answers its host activity: the name goes on to the shared plan screen. */
    @Override
    public void setSubtitle(String name)
    {
        // Has no effect while the shown fragment is not a shared plan screen.
        SharedPlanView shown = shownSharedPlanView();
        if (shown != null)
        {
            shown.setSubtitle(name);
        }
    }

    @Override
    public void showDialog(BaseDialog dialog)
    {
        queueDialog(dialog);
    }

    @Override
    public void openDialog(BaseDialog dialog)
    {
        queueDialog(dialog);
    }

    private void showPlanFragment(Fragment fragment)
    {
        // commitAllowingStateLoss lets engine callbacks swap the screen even after the state was
        // saved. Such a change is not kept if the activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    }

    /** The plan is loaded: show the screen of the asked kind once. */
    @Override
    public void onPlanReady()
    {
        // Later plan loads must not replace the screen the user is editing.
        if (fragmentShown)
        {
            return;
        }
        fragmentShown = true;
        IPlanConfig config = planState.getPlanConfig();
        if (setupType == 3)
        {
            // A PIN from the intent skips the create-or-join choice.
            if (!StringUtils.isEmpty(sharedPlanPin))
            {
                onJoinPlanRequested();
            }
            else
            {
                showPlanFragment(new SharedPlanCreateOrJoinFragment());
            }
        }
        else if (setupType == 2)
        {
            // The cast needs the controller to hold a PlanConfig for every non-shared type.
            showPlanFragment(RoamingPlanSetupFragment.newInstance((PlanConfig) config));
        }
        else
        {
            showPlanFragment(MobilePlanSetupFragment.newInstance((PlanConfig) config));
        }
        // Rebuilds the menu so Save matches the shown plan.
        invalidateOptionsMenu();
    }

    @Override
    public void onCreatePlanRequested()
    {
        // Role 1 creates, 2 joins. refreshSharedFragment does nothing while the role is 0, so the
        // role must be set before it runs.
        planState.setSharedPlanRole(1);
        planState.initSharedPlanState();
        refreshSharedFragment(null);
    }

    @Override
    public void onJoinPlanRequested()
    {
        planState.setSharedPlanRole(2);
        planState.initSharedPlanState();
        // Only this first join screen gets the invitation PIN; later refreshes pass null.
        refreshSharedFragment(sharedPlanPin);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Individual plans are saved here; shared plans are created and joined on their screens.
        if (setupType != 3)
        {
            menu.add(Menu.NONE, R.id.menu_save_plan, Menu.NONE, R.string.SetPlan_Save)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem save = menu.findItem(R.id.menu_save_plan);
        if (save != null)
        {
            // Save follows the latest validity; the item is absent in the shared setup.
            save.setEnabled(planValid);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_save_plan)
        {
            savePlan();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Stores the plan; an invalid plan (the code's own check) is not saved. */
    final boolean savePlan()
    {
        // A failed store also keeps the screen open.
        if (!planValid || !planState.savePlanConfig())
        {
            return false;
        }
        finishSetup();
        return true;
    }

    private void finishSetup()
    {
        if (fromOnboarding)
        {
            // Onboarding is marked complete before the survey starts; the activity finishes either
            // way.
            syncUpdatePreference("ONBOARDING_COMPLETE", "1");
            Intent intent = new Intent(this, SurveyActivity.class);
            intent.putExtra("survey.show.all.set", true);
            intent.putExtra("extra.plan.p", setupType);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onPlanValidityChanged(boolean validRecurringPlan)
    {
        planValid = validRecurringPlan;
        invalidateOptionsMenu();
        // A valid shared plan enables the shown screen's create (setEnabled) or join (setVisible) button.
        SharedPlanView shown = shownSharedPlanView();
        if (shown != null)
        {
            shown.setEnabled(validRecurringPlan);
            shown.setVisible(validRecurringPlan);
        }
    }

    @Override
    public void onStateAdvanced(PlanState state)
    {
        // While the shared state reports active, an advance leaves the shown screen in place.
        if (planState.isSharedPlanStateActive())
        {
            return;
        }
        refreshSharedFragment(null);
    }

    @Override
    public void onStateReversed(PlanState state)
    {
        refreshSharedFragment(null);
    }

    @Override
    public void onStateUpdated(PlanState state, boolean isActive)
    {
        // The join screen's Verify (setAdminMode) goes by the state's own check (a typed PIN), not the plan's limit.
        SharedPlanView shown = shownSharedPlanView();
        if (shown != null)
        {
            shown.setAdminMode(state.isValid(planState));
        }
        // Every edit reports the state: the screen changes only when the state has.
        if (state.getStateId() != shownSharedState)
        {
            refreshSharedFragment(null);
        }
    }

    /** The shared plan screen on show, or null. */
    private SharedPlanView shownSharedPlanView()
    {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return shown instanceof SharedPlanView ? (SharedPlanView) shown : null;
    }

    /** Shows the shared plan screen for the state the machine is in now; the join screen with an invitation's PIN, if any. */
    private void refreshSharedFragment(String invitationPin)
    {
        // Only the shared setup with a chosen role shows these screens. Other types ignore state
        // callbacks here.
        if (setupType != 3 || planState.getSharedPlanRole() == 0)
        {
            return;
        }
        // Recorded so onStateUpdated redraws only when the state changes.
        shownSharedState = planState.getSharedPlanStateValue();
        if (planState.getSharedPlanRole() == 1)
        {
            // The cast needs a SharedPlanPlanConfig whenever setupType is 3.
            showPlanFragment(SharedSetPlanFragment.newInstance((SharedPlanPlanConfig) planState.getPlanConfig(),
                    planState.getSharedPlanStateValue(), null));
        }
        else
        {
            showPlanFragment(SharedJoinPlanFragment.newInstance((SharedPlanPlanConfig) planState.getPlanConfig(),
                    planState.getSharedPlanStateValue(), invitationPin));
        }
    }

    @Override
    public void onConnected()
    {
    }

    @Override
    public void onPlanConfigFetched(IPlanConfig pc)
    {
    }

    @Override
    public void onCycleUsageReady()
    {
    }

    @Override
    public void onSyncStarted()
    {
        setLoadingVisible(true);
    }

    @Override
    public void onSyncFinished()
    {
        setLoadingVisible(false);
    }

    @Override
    public boolean isReadyForRequest()
    {
        // No further requests once the activity is finishing.
        return !isFinishing();
    }

    @Override
    public void onSharedPlanRemoved()
    {
        // A removed shared plan ends the setup.
        finish();
    }

    @Override
    public void onSharedPlanRequestError(SharedPlanRequestTypeEnum requestType)
    {
        // After a failed request the screen is redrawn for the state the machine is in.
        refreshSharedFragment(null);
    }

    @Override
    public void onSharedPlanDeviceDeleted(SharedPlanDevice device)
    {
        // After a device is deleted, the shared screen is redrawn for the current state.
        refreshSharedFragment(null);
    }

    @Override
    public void onPlanStartHourSet(int hourOfDay)
    {
    }
}
