/*
 * Screen that lets the user change a plan's start time using an HourPickerFragment. getPlan reads
 * the plan from the intent once and caches it. setPlanDate applies the new start and corrects the
 * usage-limit adjustment date. An unshared plan is then saved locally and the fragment's container
 * is shown at once. A shared plan is sent to the group as an update request, and the container is
 * shown only when onSharedPlanSuccess sees the reply.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.os.Bundle;
import android.os.RemoteException;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.fragments.HourPickerFragment;
import com.velnovel.android.mdm.client.common.interfaces.IPlanDateHolder;
import com.velnovel.android.mdm.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanQuotaTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.Logger;

import java.util.Date;

public class SetHourActivity extends DrawerActivity implements IPlanDateHolder
{
    private HourPickerFragment setHourFragment;
    private IPlanConfig planConfig;

    /**
     * Default constructor
     */
    public SetHourActivity()
    {
        super(R.string.Additional_Option_Set_Hours, true, false, R.layout.phone_layout_standard, true);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHourFragment = HourPickerFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_container, setHourFragment).commit();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);

    }


    @Override
    public final IPlanConfig getPlan()
    {
        // Lazy and cached: PLAN_CONFIG wins over SHARED_PLAN_CONFIG. If neither extra is present,
        // a fault is logged and null is returned on each call.
        if (planConfig == null)
        {
            if (getIntent().hasExtra("PLAN_CONFIG"))
            {
                planConfig = (IPlanConfig) getIntent().getExtras().getSerializable("PLAN_CONFIG");
            }
            else if (getIntent().hasExtra("SHARED_PLAN_CONFIG"))
            {
                planConfig = (IPlanConfig) getIntent().getExtras().getSerializable(
                        "SHARED_PLAN_CONFIG");
            }
            else
            {
                Logger.logFault("SetHourActivity", "PlanConfig not found in Intent");
            }
        }
        return planConfig;
    }

    @Override
    public final void setPlanDate(Date newStartDate)
    {
        Logger.logFormat("<--> onTimeUpdated(%d)", newStartDate.getTime());
        IPlanConfig localPlan = getPlan();
        // Unshared plans are saved straight to the engine. Shared plans go to the group, and the
        // container waits for the reply.
        if (!localPlan.getIsShared())
        {
            applyStartDate(localPlan, newStartDate);
            syncUpdatePlan((PlanConfig) localPlan);
            setHourFragment.setContainerVisible(true);
        }
        else
        {
            applyStartDate(localPlan, newStartDate);

            String guid = getGuid();
            SharedPlanPlanConfig localSharedPlan = (SharedPlanPlanConfig) localPlan;
            // The update is flagged relative when the group's quota type is Relative.
            boolean isRelative = localSharedPlan.getSharedPlanGroup().getQuotaType()
                    .equals(SharedPlanQuotaTypeEnum.Relative);
            asyncSendGroupUpdateRequest(guid, null, localSharedPlan, isRelative, null);
        }

    }

    @Override
    protected final void onSharedPlanSuccess(SharedPlanResponse s)
    {
        // Group update replies only reveal the container. Every other request type goes to the
        // base class.
        if (s.getRequestType() == SharedPlanRequestTypeEnum.SendGroupUpdateRequest)
        {
            setHourFragment.setContainerVisible(true);
        }
        else
        {
            super.onSharedPlanSuccess(s);
        }
    }

    private static void applyStartDate(final IPlanConfig localPlan, final Date startDate)
    {
        // The adjustment date's position in the current period is checked both before and after
        // the start change.
        final boolean wasInCurrentPeriod = DateUtils.isInCurrentPeriod(localPlan,
                localPlan.getUsageLimitAdjustmentDate());

        localPlan.setStartDate(startDate);

        final boolean isInCurrentPeriod = DateUtils.isInCurrentPeriod(localPlan,
                localPlan.getUsageLimitAdjustmentDate());

        // Only an adjustment date that was inside the period and falls out after the change is
        // moved to the new period start. A date already outside before the change is left as it
        // was.
        if (wasInCurrentPeriod && !isInCurrentPeriod)
        {
            // The adjustment date fell out of the period, move it to the period start
            localPlan.setUsageLimitAdjustmentDate(DateUtils.getCurrentPeriodStart(localPlan));
        }
    }

    @Override
    public void onAutomationHelper(AutomationTaskEnum automationTask) throws RemoteException
    {
        super.onAutomationHelper(automationTask);

        // Automation tasks reach the picker only after onCreate has created it.
        if (setHourFragment != null)
        {
            setHourFragment.onAutomationTask(automationTask);
        }

    }
}
