/*
 * Shows a RolloverFragment in the drawer layout and exposes one plan's rollover flag to it through
 * IFlagControl. The plan is fetched once, as the first result for the plan mode type in the
 * intent, and cached. Toggling the flag writes it back at once with syncUpdatePlan. fetchData asks
 * for series data, and when all series return the fragment refreshes its checked state.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.fragments.RolloverFragment;
import com.velnovel.android.mdm.client.common.interfaces.IFlagControl;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

public class DataRolloverActivity extends DrawerActivity implements IFlagControl {

    /**
     * Cached by getRolloverPlan, so reads and updates act on one object.
     */
    private PlanConfig planConfig;

    private RolloverFragment rolloverFragment;

    public DataRolloverActivity ()
    {
        super (R.string.DataRollover_Title, true, false, R.layout.phone_layout_empty, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // A fresh fragment replaces the container content on each onCreate.
        rolloverFragment = new RolloverFragment();

        getSupportFragmentManager().beginTransaction()
                .replace (R.id.content_frame, rolloverFragment)
                .commit();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);

    }

    //********* Control methods ************
    //**************************************

    @Override
    protected final boolean onComplete() {
        return false;
    }

    @Override
    protected final void fetchData () {

        checkEngineConnection ();
        setActiveState(false);
        // When all series have returned, onAllSeriesReturned updates the fragment.
        refreshSeriesIfReady();
    }

    @Override
    protected final void onAllSeriesReturned () {

        rolloverFragment.updateCheckedState();
    }

    //********* FlagControl Methods ************
    //***********************
    @Override
    public final boolean isFlagSet() {
        return getRolloverPlan().getIsRollover();
    }

    @Override
    public final void setNotificationsEnabled(boolean isRollover) {
        // Changes the cached plan, then saves it synchronously.
        getRolloverPlan().setIsRollover(isRollover);
        syncUpdatePlan(getRolloverPlan());
    }

    //********* Getters ************
    //**********************

    private PlanConfig getRolloverPlan() {
        if (planConfig == null)
        {
            // Takes the first plan that matches the "ARG_PLAN_MODE_TYPE" extra; the intent must
            // carry extras.
            planConfig = syncFetchPlanByType((PlanModeTypeEnum)getIntent().getExtras().getParcelable("ARG_PLAN_MODE_TYPE")).get(0);
        }
        return planConfig;
    }
}
