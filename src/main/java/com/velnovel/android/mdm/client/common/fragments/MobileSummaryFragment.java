/*
 * Specializes the shared cycle-usage summary for mobile data. Building the views adds a
 * UsageStatsFragment child and a usage-permission banner whose layout and position come from the
 * cached remote config. Each view update then refreshes the stats child, sets the configure button
 * and daily-budget state, and adds or removes a RecentAppsFragment child. The uapGateRequired flag
 * is read from the hosting DrawerActivity at creation and re-read from summaryHost on the first
 * resume after a pause. That flag decides whether the banner, which opens UapGateActivity when
 * tapped, or the recent-apps list is shown. The fragment also acts as the IUsageCategoryTotals
 * provider for the stats child and answers with real values only for the Data category.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.activity.DrawerActivity;
import com.velnovel.android.mdm.client.common.activity.UapGateActivity;
import com.velnovel.android.mdm.client.common.interfaces.IUsageCategoryTotals;
import com.velnovel.android.mdm.client.common.utils.RemoteConfig;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.client.common.view.CustomTypeFaceButton;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.util.ForecastUtil;

/**
 * Mobile interface for summary screen
 */
public final class MobileSummaryFragment extends SummaryCycleUsageFragment implements IUsageCategoryTotals {


    /**
     * Null whenever the child is not attached: hideDaysLeft creates it lazily and removes and
     * nulls it when the gate is required.
     */
    private RecentAppsFragment recentAppsFragment;
    /**
     * True when the usage-permission banner must be shown instead of the recent-apps list.
     */
    protected boolean uapGateRequired = false;
    /**
     * Guards onResume so the gate status is re-read only once between an onPause and the following
     * onResume.
     */
    private boolean resumeHandled = false;
    private CustomTypeFaceButton configureButton;
    /**
     * Created in clearViewTree; callers check isAdded before driving it because
     * FragmentTransaction.commit attaches the child later, not at once.
     */
    private UsageStatsFragment statsFragment;
    /**
     * Banner inflated in clearViewTree; its visibility and click handler follow uapGateRequired.
     */
    private ViewGroup usageVariantContainer;

    public static MobileSummaryFragment newInstance(PlanModeTypeEnum planType) {
        MobileSummaryFragment fragment = new MobileSummaryFragment();
        // The plan type travels in the fragment arguments built by the base class helper.
        fragment.setArguments(BaseSummaryFragment.createBundle(planType));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // Casts the host to DrawerActivity, so this fragment must be attached to one;
            // getSeriesComparator supplies the initial gate flag.
            uapGateRequired = ((DrawerActivity) getActivity()).getSeriesComparator();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //refresh the uap gate status once per resume
        if ((summaryHost.isPaused()) &&
                (!resumeHandled)) {
            // Reached only when the host reports it was paused and this resume has not been
            // handled yet; the banner is then laid out again with the fresh flag.
            uapGateRequired = summaryHost.isUsageSetupNeeded(); // get the updated value of uap gate

            waitForIndicatorMeasure();
            resumeHandled = true;
        }
        // Re-registers this fragment as the stats provider on every resume, independent of the
        // gate refresh above.
        if (statsFragment != null) {
            //Set the Mobile Usage Provider for the Usage Stats Fragment
            statsFragment.setUsageProvider(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting the guard lets the next onResume refresh the gate status again.
        resumeHandled = false;
    }

    /**
     * Hide the configure button, reset the text colors and update the daily budget display for the plan status
     */
    @SuppressLint("SwitchIntDef")
    private void updateDaysLeft() {

        // Called from updateViews after the base update. The base update may have shown the button
        // through updatePlanStatus; it is hidden here, and waitForIndicatorMeasure later shows it
        // again only for planStatus 5.
        configureButton.setVisibility(View.GONE);
        // Restores the color captured from the remaining-usage text when the plan-set layout was
        // inflated.
        setTextColors(remainingTextColor);

        if (isUnlimited && statsFragment.isAdded()) {
            statsFragment.enableDailyBudgetMode();
        }

        // Statuses 0, 1 and 5 are the not-started, expired and no-plan cases named in the base
        // class, where the daily budget container is hidden.
        switch (planStatus) {
            case 0:
            case 1:
            case 5:
                if (statsFragment.isAdded()) {
                    statsFragment.hideDailyBudgetContainer();
                }
                break;
            default:
                //do Nothing
                break;
        }
    }

    /**
     * Manages the recent-apps child: shown and fed the current usageData when no gate is required,
     * removed otherwise.
     */
    private void hideDaysLeft() {

        if (!uapGateRequired) {
            if (recentAppsFragment == null) {
                // Created only once; later calls reuse the instance and just push new usage data.
                recentAppsFragment = RecentAppsFragment.newInstance();
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.recent_apps_container, recentAppsFragment).commit();
            }
            recentAppsFragment.setUsageData(usageData);
        } else {
            if (recentAppsFragment != null) {
                getChildFragmentManager().beginTransaction()
                        .remove(recentAppsFragment).commit();
                // Nulling lets a later ungated update create and attach a fresh instance.
                recentAppsFragment = null;
            }
        }
    }

    private void waitForIndicatorMeasure() {
        // The click listener is attached anew each time the banner is shown, and it opens the gate
        // activity from the current host.
        if (uapGateRequired) {
            usageVariantContainer.setVisibility(View.VISIBLE);

            usageVariantContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), UapGateActivity.class));
                }
            });
        } else {
            usageVariantContainer.setVisibility(View.GONE);
        }
        // For example, during a refresh with planStatus 5, updateDaysLeft hides the button and
        // this line shows it again; for any other status it stays hidden.
        configureButton.setVisibility(planStatus == 5 ? View.VISIBLE : View.GONE);
    }

    private void setTextColors(int color) {
        remainingUsageText.setTextColor(color);
        remainingUsageUnitsText.setTextColor(color);
        remainingUsageDescriptionText.setTextColor(color);
    }

    /**
     * Passing false clears the listener so the view no longer launches the apps activity.
     */
    public void setClickEnabled(View view, boolean isEnabled) {
        if (isEnabled) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    summaryHost.launchAppsActivity();
                }
            });
        } else {
            view.setOnClickListener(null);
        }
    }

    @Override
    protected void updatePlanStatus() {
        // The base version switches the cycle area to the no-plan layout; this override also hides
        // the stats child's usage containers and shows the configure button wired to the base
        // details listener.
        super.updatePlanStatus();
        //Update Stats Fragment
        if (statsFragment != null && statsFragment.isAdded()) {
            statsFragment.hideUsageContainers();
        }
        configureButton.setVisibility(View.VISIBLE);
        configureButton.setOnClickListener(detailsClickListener);
    }

    @Override
    public long getCategoryUsage(UsageCategoryEnum planType) {

        // Only Data has a value here; totalUsage is returned unchanged and any other category
        // yields 0.
        switch (planType) {
            case Data:
                return totalUsage;

            default:
                new StringBuilder().append("Unknown type: ").append(planType.name()).toString();
                return 0;

        }
    }


    @Override
    public long getCategoryLimit(UsageCategoryEnum planType) {
        switch (planType) {
            case Data:
                // Returns the base usageLimit for Data and 0 for any other category.
                return usageLimit;
            default:
                new StringBuilder().append("Unknown type: ").append(planType.name()).toString();
                return 0;

        }
    }

    @Override
    public long getCategoryRemaining(UsageCategoryEnum planType) {
        switch (planType) {
            case Data:
                // For example, limit 1000, cycle usage 600 and totalUsage 100 give 1000 - (600 -
                // 100) = 500, which ForecastUtil then scales by a day fraction measured from the
                // plan start date.
                long currentMonthlyRemaining = dataLimit - (dataCycleUsage - totalUsage);
                return ForecastUtil.scaleUsageByDayFraction(planConfig, usageData.getPlanStartDate(), currentMonthlyRemaining);
            default:
                new StringBuilder().append("Daily budget not supported for type: ").append(planType.name()).toString();
                // -100 marks an unsupported category, unlike the 0 returned by the other two
                // lookups.
                return -100;
        }
    }

    @Override
    protected void updateViews() {
        // Order matters: the base update can show the configure button, updateDaysLeft hides it,
        // and waitForIndicatorMeasure decides its final visibility.
        super.updateViews();
        if (statsFragment != null && statsFragment.isAdded()) {
            statsFragment.updateForecastUsage();
            statsFragment.updateDailyBudget();
            statsFragment.updateTodaysUsage();
        }
        updateDaysLeft();
        hideDaysLeft();
        waitForIndicatorMeasure();
    }

    @Override
    protected void clearViewTree(View rootView) {
        super.clearViewTree(rootView);
        // Runs after the base class has bound the shared views, so the inherited fields are
        // available below.
        configureButton = (CustomTypeFaceButton) rootView.findViewById(R.id.configure_button);

        //Creat fragment and add it to the children
        statsFragment = new UsageStatsFragment();
        // The child attaches asynchronously, so the provider is set directly on the instance right
        // away.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.summary_stats_container, statsFragment).commit();
        statsFragment.setUsageProvider(this);

        String description;
        // Roaming plans get the Configure text, other plan types get SetOrJoinPlan, and the
        // onboarding text is used outside the usage view activity.
        if (isUsageViewActivity()) {
            if (planType == PlanModeTypeEnum.Roaming) {
                description = resources.getString(R.string.Summary_Plan_Button_Configure);
            } else {
                description = resources.getString(R.string.Summary_Plan_Button_SetOrJoinPlan);
            }
        } else {
            description = resources.getString(R.string.OnBoarding_SetMobilePlan);
        }
        configureButton.setText(description);

        ViewGroup parent = (ViewGroup) rootView.findViewById(R.id.summary_root);
        // Defaults that the remote-config choice below overwrites; addAtTop becomes true only for
        // style 3.
        int layoutId = 0;
        boolean addAtTop = false;

        RemoteConfig config = RemoteConfigManager.getCachedRemoteConfig();

        if (config != null) {
            // Styles 1 and 2 append their variant to summary_root, and style 3 inserts at index 0
            // of summaryView. Any other value, or a missing config, falls back to variant 1 under
            // summary_root.
            switch (config.getUsagePermissionSummaryNotificationStyle()) {
                case 1:
                    parent = (ViewGroup) rootView.findViewById(R.id.summary_root);
                    layoutId = R.layout.summary_usage_permission_variant_1;
                    break;
                case 2:
                    parent = (ViewGroup) rootView.findViewById(R.id.summary_root);
                    layoutId = R.layout.summary_usage_permission_variant_2;
                    break;
                case 3:
                    parent = (ViewGroup) rootView.findViewById(R.id.summaryView);
                    layoutId = R.layout.summary_usage_permission_variant_3;
                    addAtTop = true;
                    break;
                default:
                    layoutId = R.layout.summary_usage_permission_variant_1;
                    break;
            }
        } else {
            //no cached config, fall back to the default variant
            layoutId = R.layout.summary_usage_permission_variant_1;
        }
        // Inflated without attaching so the parent supplies layout params while the insertion
        // index is chosen below.
        usageVariantContainer = (ViewGroup) inflater.inflate(layoutId, parent, false);

        if (addAtTop)
        {
            parent.addView(usageVariantContainer, 0);
        } else {
            parent.addView(usageVariantContainer);
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.summary_mobile;
    }

    @Override
    protected boolean isPlanUsageTracked() {
        return false;
    }
}
