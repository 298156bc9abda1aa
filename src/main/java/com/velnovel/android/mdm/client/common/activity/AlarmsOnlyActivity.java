/*
 * Drives the alarms screen: a toolbar with three plan-mode tabs and a master switch, above two
 * fragments that show alert rules for the selected plan mode. When the engine is connected,
 * fetchData fills the cached alerting flag and selected plan mode, then rebuilds a map of
 * PlanConfigSet objects, each grouping plan configs with their alert rules. getAlertRules serves
 * the rules of the selected mode from that map. refreshAlertState pushes the cached flag and plan
 * mode into the fragments, the switch and the tabs; it runs after all series return, after the
 * master switch toggles and after an accepted tab change. alertsEnabled and selectedPlanType are
 * lazy caches shared by these paths, and alertsEnabled must be filled before refreshAlertState
 * unboxes it.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.tabs.TabLayout;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.BasePeriod;
import com.velnovel.android.mdm.client.common.data.PlanConfigSet;
import com.velnovel.android.mdm.client.common.dialog.AlarmDialogs;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.fragments.AlertsFragment;
import com.velnovel.android.mdm.client.common.fragments.CustomAlarmsFragment;
import com.velnovel.android.mdm.client.common.interfaces.IAlarmsListener;
import com.velnovel.android.mdm.client.common.interfaces.IAlertRuleSource;
import com.velnovel.android.mdm.client.common.utils.ViewHelper;
import com.velnovel.android.mdm.client.common.view.IcomoonIcon;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This Activity handles the "Alarms" screen
 */
public class AlarmsOnlyActivity extends DrawerActivity implements IAlertRuleSource, IAlarmsListener {

    /**
     * Static so the constructor can pass them to super(...), where instance fields cannot yet be
     * read.
     */
    private static boolean showHomeButton = true;
    private static boolean showDrawerIndicator = true;

    private AlertsFragment planManager;
    private CustomAlarmsFragment alarmManager;

    /**
     * Cached alerting flag; null means it has not yet been read from the "alerts_enabled"
     * preference. refreshAlertState unboxes it, so isAlertingEnabled or setNotificationsEnabled
     * must have filled it first.
     */
    private Boolean alertsEnabled;
    /**
     * Plan mode whose tab and rules are shown; null until getPlanMode first picks one.
     */
    private PlanModeTypeEnum selectedPlanType;
    /**
     * Holds one PlanConfigSet per series key and is cleared and refilled by rebuildPlanConfigSets;
     * getAlertRules and onPlanTypeSelected look sets up by plan-mode name.
     */
    private Map<String, PlanConfigSet> usageDataByKey;

    private TabLayout planTabs;
    private SwitchCompat masterSwitch;

    public AlarmsOnlyActivity() {
        super(R.string.Title_MyAlarms, showHomeButton, showDrawerIndicator, R.layout.phone_layout_list_view, true);
        progressEnabled = true;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        planManager = AlertsFragment.newInstance();
        alarmManager = CustomAlarmsFragment.newInstance();

        // Both fragments are registered together because refreshAlertState refreshes both of them.
        addFragment(planManager);
        addFragment(alarmManager);
    }

    @Override
    protected final void setupToolbar(boolean showPlanManagement) {
        super.setupToolbar(showPlanManagement);

        // Both this view and the toggle container come from the layout returned by
        // getToolbarLayoutRes.
        planTabs = (TabLayout) toolbarContainer.findViewById(R.id.tab_container);
        planTabs.setTabMode(TabLayout.MODE_FIXED);

        // Tabs are added in this order, so index 0 is Mobile, which is also the index
        // getTabIndexForPlan falls back to.
        addPlanTab(PlanModeTypeEnum.Mobile);
        addPlanTab(PlanModeTypeEnum.Wifi);
        addPlanTab(PlanModeTypeEnum.Roaming);

        // Each tab's tag holds its plan mode, set in addPlanTab, so a selection maps straight to
        // onPlanTypeSelected.
        planTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public final void onTabSelected(TabLayout.Tab tab) {
                onPlanTypeSelected((PlanModeTypeEnum) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        ViewGroup masterSwitchContainer = (ViewGroup) toolbarContainer.findViewById(R.id.toggle_container);
        TextView masterSwitchLabel = (TextView) masterSwitchContainer.findViewById(R.id.toggle_title);
        masterSwitch = (SwitchCompat) masterSwitchContainer.findViewById(R.id.toggle);

        masterSwitchLabel.setText(getString(R.string.AlarmsScreen_ButtonTitle_EnableAlarms));

        // The whole container takes the click and inverts the switch's current checked state;
        // refreshAlertState then sets the switch from the new cached value.
        masterSwitchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                setNotificationsEnabled(!masterSwitch.isChecked());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed only when the activity is really going away, not when it is
        // destroyed for a configuration change.
        if (isFinishing()) {
            planTabs.clearOnTabSelectedListeners();
        }

        super.onDestroy();
    }

    // ---- Abstract method implementations

    @Override
    protected final void fetchData() {
        if (checkEngineConnection()) {
            // Called for their lazy-loading side effects; the cached values are filled before
            // rebuildPlanConfigSets and refreshAlertState run.
            isAlertingEnabled();
            getPlanMode();

            rebuildPlanConfigSets();
        } // end if

        // These run whether or not the engine was connected.
        setActiveState(false);
        refreshSeriesIfReady();
    } // end fetchData()

    @Override
    protected final void onAllSeriesReturned() {
        super.onAllSeriesReturned();
        // Redraws the fragments, switch and tabs from the cached flag and plan mode once all
        // series are back.
        refreshAlertState();
    }

    @Override
    protected final BasePeriod updateLastActivityFlag() {
        return null;
    }

    @Override
    protected final boolean onComplete() {
        return false;
    }

    // ---- Interface implementations

    @Override
    public final boolean isAlertingEnabled() {
        // The preference is read once; later changes come only through setNotificationsEnabled. A
        // missing preference counts as true.
        if (alertsEnabled == null) {
            alertsEnabled = getBooleanPreferenceDefaultTrue("alerts_enabled");
        }

        return alertsEnabled;
    }

    @Override
    public final PlanModeTypeEnum getPlanMode() {
        if (selectedPlanType == null) {
            // Roaming is fetched even when Mobile wins. get(0) needs at least one roaming plan to
            // exist, or it throws.
            IPlanConfig roamingConfig = syncFetchPlanByType(PlanModeTypeEnum.Roaming).get(0);

            // Fetch the mobile plan config
            IPlanConfig mobileConfig = syncGetIsSharedPlanActive()
                    ? syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile)
                    : syncFetchPlanByType(PlanModeTypeEnum.Mobile).get(0);

            // Order of preference: a configured Mobile plan, then a configured Roaming plan, else
            // Wifi whatever its state. Example: Mobile unconfigured and Roaming configured gives
            // Roaming.
            if (mobileConfig.getIsConfigured()) {
                selectedPlanType = PlanModeTypeEnum.Mobile;
            } else if (roamingConfig.getIsConfigured()) {
                selectedPlanType = PlanModeTypeEnum.Roaming;
            } else {
                selectedPlanType = PlanModeTypeEnum.Wifi;
            }
        } // end if

        return selectedPlanType;
    }

    @Override
    public final List<IAlertRule> getAlertRules() {
        // The set is looked up by the mode's name, such as "Roaming"; if no set sits under that
        // key, the map yields null and the next line throws.
        String plan = getPlanMode().name();
        PlanConfigSet set = getUsageDataByKey().get(plan);

        return set.getAlertRules();
    }

    // ---- Public Methods

    /**
     * Callback method for the master switch.
     *
     * @param enabled
     *         Defines if alerting should be enabled
     */
    public final void setNotificationsEnabled(boolean enabled) {
        Logger.format("onMasterSwitchToggled(%s)", String.valueOf(enabled));

        // Cache, SDK and UI are updated in that order so that refreshAlertState sees the new
        // value.
        alertsEnabled = enabled;
        syncEnableOrDisableAlerts(enabled);

        refreshAlertState();
    }

    /**
     * Callback method for the tab buttons.
     *
     * @param planType Selected plan type
     */
    public final void onPlanTypeSelected(PlanModeTypeEnum planType) {
        Logger.format("onPlanTypePressed(%s)", planType.name());

        // Reselecting the current mode does nothing. This also stops the tab select() calls in
        // refreshAlertState and onDialogDismissed from looping back into a change.
        if (planType != getPlanMode()) {
            // An unconfigured plan is not selected: a dialog is queued instead and
            // selectedPlanType stays as it was, so onDialogDismissed can put the tab back.
            if (((!getUsageDataByKey().get(planType.name()).isConfigured()))) {
                disablePlanAlerts(planType);
            } else {
                selectedPlanType = planType;
                refreshAlertState();
            }
        }
    }

    @Override
    public final void resetAlerts() {
        // Passes the current plan mode and whether a shared plan is active.
        launchAlarms(getPlanMode(), syncGetIsSharedPlanActive());
    }

    @Override
    public final void setRuleEnabled(IAlertRule rule, boolean enabled) {
        // The rule object is changed in place, then saved through the shared or per-plan SDK call
        // according to its plan config's shared flag; the cast has to match that flag.
        rule.setEnabled(enabled);

        if (rule.getPlanConfig().getIsShared()) {
            syncUpdateSharedPlanAlertRuleForSharedPlan((SharedPlanAlertRule) rule);
        } else {
            syncUpdateAlertRuleForPlan((AlertRule) rule);
        }
    }

    @Override
    public final void onDialogDismissed(BaseDialog dialog) {
        super.onDialogDismissed(dialog);

        // Moves the tab strip back to the selected plan, undoing a tap that onPlanTypeSelected
        // refused. If selectedPlanType is still null, no tag matches and tab 0 is chosen.
        int tabPosition = getTabIndexForPlan(selectedPlanType);
        TabLayout.Tab tab = planTabs.getTabAt(tabPosition);
        if (tab != null)
            tab.select();
    }

    // ---- Private Methods

    /**
     * Lazy load the usage slots map.
     *
     * @return Series for data usage slots.
     */
    private Map<String, PlanConfigSet> getUsageDataByKey() {
        if (usageDataByKey == null) {
            usageDataByKey = new HashMap<String, PlanConfigSet>();
        } // end if

        return usageDataByKey;
    }

    /**
     * Creates or updates a series object with the provided usage data.
     *
     * @param config
     *         The configuration data set used for updating.
     * @return The created or updated series object.
     */
    private PlanConfigSet getOrCreateUsageData(IPlanConfig config) {
        PlanConfigSet series = null;

        if (config != null) {
            String key = getSeriesKey(config, UsageCategoryEnum.Data);
            // Configs that map to the same key share one set: the first creates it and later ones
            // are added to it. A null config returns null without touching the map.
            if ((series = getUsageDataByKey().get(key)) == null) {
                getUsageDataByKey().put(key, series = createUsageData(config));
            } else {
                series.addPlanConfig(config);
            } // end if

        } // end if

        return series;
    }

    /**
     * Creates a series object with the provided plan configuration instance.
     *
     * @param config The instance to update the series with.
     * @return The created PlanConfigSet instance.
     */
    private static PlanConfigSet createUsageData(IPlanConfig config) {
        return new PlanConfigSet(config);
    }

    /**
     * Rebuilds the plan configuration sets and their alert rules from the SDK.
     */
    private void rebuildPlanConfigSets() {
        // Cleared first so that sets from an earlier fetch do not keep old configs or rules.
        getUsageDataByKey().clear();

        for (IPlanConfig c : fetchPlanConfigs()) {
            PlanConfigSet series = getOrCreateUsageData(c);

            // Shared configs and database configs need different SDK calls and casts.
            Iterable<? extends IAlertRule> rules = c.getIsShared()
                    ? syncFetchSharedPlanAlertRulesForSharedPlan((SharedPlanPlanConfig) c)
                    : syncFetchAlertRulesForPlan((PlanConfig) c);

            for (IAlertRule rule : rules) {
                series.addAlertRule(rule);
            }
        }
    }

    private List<IPlanConfig> fetchPlanConfigs() {
        List<IPlanConfig> localReport = new ArrayList<IPlanConfig>();
        List<PlanConfig> databasePlans = syncFetchAllPlans();

        for (PlanConfig planConfig : databasePlans) {
            // While a shared plan is active, each database Mobile plan is swapped for the shared
            // Mobile config; plans of every other mode pass through unchanged.
            switch (planConfig.getPlanModeType()) {
                case Mobile:
                    if (!syncGetIsSharedPlanActive()) {
                        localReport.add(planConfig);
                    } else {
                        // Add the shared plan
                        localReport.add(syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile));
                    }
                    break;
                default:
                    localReport.add(planConfig);
                    break;
            }
        }

        return localReport;
    }

    private void refreshAlertState() {
        // Update the plan manager
        planManager.refresh();
        alarmManager.updateButtonState();

        // Update master switch visuals
        masterSwitch.setChecked(alertsEnabled);
        // Tabs are dimmed and disabled while alerting is off.
        updateTabsEnabled(alertsEnabled);

        // Set the correct tab to be selected
        TabLayout.Tab currentTab = null;
        // The selection moves only when the shown tab's tag differs from the plan mode; the
        // select() call then reaches onPlanTypeSelected with the current mode, where it stops.
        if ((currentTab = planTabs.getTabAt(planTabs.getSelectedTabPosition())) != null
                && currentTab.getTag() != getPlanMode()) {
            currentTab = planTabs.getTabAt(getTabIndexForPlan(selectedPlanType));
            if (currentTab != null) {
                currentTab.select();
            }
        }
    }

    private void updateTabsEnabled(boolean enabled) {
        // Disabled tabs are drawn at half opacity.
        planTabs.setAlpha(enabled ? 1.0f : 0.5f);

        // The TabLayout's first child is taken as the layout holding the tab views. Each tab view
        // is disabled too, so taps on it are ignored and not only on the parent.
        LinearLayout container = ((LinearLayout) planTabs.getChildAt(0));
        if (container != null) {
            container.setEnabled(enabled);
            for (int i = 0; i < container.getChildCount(); i++) {
                container.getChildAt(i).setEnabled(enabled);
            }
        }
    }

    private void disablePlanAlerts(PlanModeTypeEnum planType) {
        // Shown through the dialog queue; its dismissal is handled in onDialogDismissed.
        enqueueDialog(AlarmDialogs.createDisableAlertsDialog(planType), false);
    }

    private void addPlanTab(PlanModeTypeEnum planType) {
        TabLayout.Tab tab = planTabs.newTab();

        // Set custom view
        ViewGroup tabLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.tab_icon_with_text, planTabs, false);
        IcomoonIcon icon = (IcomoonIcon) tabLayout.findViewById(R.id.tab_icon);
        // The custom view carries an icon glyph chosen by ViewHelper for this mode.
        icon.setText(ViewHelper.getPlanModeIcon(this, planType));

        // Set the tab title, custom view and plan type tag
        tab.setText(ViewHelper.getPlanModeTitle(this, planType)).setCustomView(tabLayout).setTag(planType);

        planTabs.addTab(tab);
    }

    private int getTabIndexForPlan(PlanModeTypeEnum planType) {
        // Linear search over the tab tags; 0 is returned when no tab matches.
        for (int i = 0; i < planTabs.getTabCount(); i++) {
            TabLayout.Tab tab = planTabs.getTabAt(i);
            if (tab != null && tab.getTag() == planType) {
                return i;
            }
        }

        return 0;
    }

    @Override
    protected final int getToolbarLayoutRes()
    {
        // This layout must contain the tab_container and toggle_container views that setupToolbar
        // reads.
        return R.layout.toolbar_with_tabs_and_switch;
    }

}
