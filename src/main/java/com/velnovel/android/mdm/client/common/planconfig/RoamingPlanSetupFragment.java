/*
 * Builds the roaming plan setup screen on top of the plan setup form. It adds no rows or handlers
 * of its own and only supplies its layout. Once the view exists, it reads the plan config, builds
 * every row and then loads the config into them.
 */
package com.velnovel.android.mdm.client.common.planconfig;

import android.os.Bundle;
import android.view.View;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;

public final class RoamingPlanSetupFragment extends PlanSetupFragment
{
    public static RoamingPlanSetupFragment newInstance(PlanConfig planConfig)
    {
        RoamingPlanSetupFragment fragment = new RoamingPlanSetupFragment();
        fragment.setArguments(planConfigBundle(planConfig));
        return fragment;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Load config data
        PlanConfig planConfig = getPlanConfig();

        // Bind views
        bindViews();

        // Set initial view state based on config data
        loadConfig(planConfig);
    }

    /** Initialize views */
    private void bindViews()
    {
        // Same row order as the mobile screen, and it finishes before onViewCreated calls
        // loadConfig, which writes into these rows.
        createPlanTypeRow();
        createBillingCycleRow();
        initStartDateRow();
        initDataLimitRow();
        initUsedThisCycleRow();
        initOptionalInfoRow();
        markConfigured();
    }

    @Override
    final int getLayoutId()
    {
        return R.layout.fragment_plan_setup_roaming;
    }
}
