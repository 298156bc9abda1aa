/*
 * Builds the mobile plan setup screen: the rows of the parent form plus an EU coverage checkbox
 * that only appears when planState reports a home network. Once the view exists, the saved plan
 * config is read, every row is built, and only then does loadConfig fill them, because loading
 * writes into those rows. Checking the EU box writes the roaming-subscriber flag into planState.
 * While coverage applies, the optional-info action opens a mobile-specific dialog instead of the
 * parent's.
 */
package com.velnovel.android.mdm.client.common.planconfig;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;

public final class MobilePlanSetupFragment extends PlanSetupFragment
{

    /**
     * Created in initOptionalInfoRow and null until then, which setEuCoverage checks before using
     * it.
     */
    private UnlimitedRow euCoverageRow;

    public static MobilePlanSetupFragment newInstance(PlanConfig planConfig)
    {
        MobilePlanSetupFragment fragment = new MobilePlanSetupFragment();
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
        // The rows are built in this order and markConfigured runs after all of them;
        // onViewCreated calls loadConfig only once this method has returned, since loading writes
        // into these rows.
        createPlanTypeRow();
        createBillingCycleRow();
        initStartDateRow();
        initDataLimitRow();
        initUsedThisCycleRow();
        initOptionalInfoRow();
        markConfigured();
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked)
    {
        if (compoundButton.getTag() != null)
        {
            // The tag is the boxed row id that initUnlimitedCheckBox stored. The EU row is handled
            // here, every other tagged box goes to the parent, and untagged boxes are ignored.
            int rowId = (Integer) compoundButton.getTag();
            if (rowId == R.id.row_has_eu_coverage)
            {
                setEuCoverage(checked);
            }
            else
            {
                super.onCheckedChanged(compoundButton, checked);
            }
        }
    }

    @Override
    protected final void showOptionalInfoDialog()
    {
        // Show the mobile plan optional info dialog when EU coverage applies
        if (hasEuCoverage())
        {
            host.openDialog(BaseDialog.create(DialogType.SetMobilePlanOptionalInfoDialog));
        }
        else
        {
            super.showOptionalInfoDialog();
        }
    }

    @Override
    protected final void initOptionalInfoRow()
    {
        super.initOptionalInfoRow();

        euCoverageRow = new UnlimitedRow(R.id.row_has_eu_coverage, R.string.PlanConfigScreen_HasEUCoverage);
        // Without EU coverage the row is hidden, not skipped, so the checkbox and its listener
        // still exist.
        euCoverageRow.container.setVisibility(hasEuCoverage() ? View.VISIBLE : View.GONE);
        initUnlimitedCheckBox(this, euCoverageRow.rowId, euCoverageRow.checkBox);
    }

    @Override
    protected final void loadConfig(PlanConfig config)
    {
        super.loadConfig(config);
        // Runs after the parent has restored the other rows and seeds the checkbox from
        // planState.checkSubscriberMatch. setEuCoverage also writes that value back as the
        // roaming-subscriber flag.
        setEuCoverage(planState.checkSubscriberMatch());
    }

    private void setEuCoverage(boolean checked)
    {
        // Without EU coverage this does nothing: the checkbox keeps its state and planState is not
        // written.
        if (hasEuCoverage())
        {
            if (euCoverageRow != null)
            {
                euCoverageRow.checkBox.setChecked(checked);
            }

            planState.setRoamingSubscriber(checked);
        }
    }

    private boolean hasEuCoverage()
    {
        return planState.isHomeNetwork();
    }

    @Override
    final int getLayoutId()
    {
        return R.layout.fragment_plan_setup_mobile;
    }
}
