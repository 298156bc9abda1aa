/*
 * Builds the current subscriber's data plans from the persistent store and picks the plan that
 * fits the network the device is on now. Every public query goes through loadPlans and reloads
 * from the store, so nothing is cached between calls. getPlansByType filters that list by mode,
 * and getActivePlan picks a mode from the network context monitor and then takes the first
 * matching plan. While the engine's shared plan manager is ready, each Mobile plan in the loaded
 * list has its limit and period fields overwritten in memory with the shared plan's values before
 * it is returned.
 */
package com.velnovel.android.mdm.service;

import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.service.engine.common.types.MonitorType;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;
import com.velnovel.android.mdm.service.engine.common.interfaces.SharedPlanManager;
import com.velnovel.android.mdm.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link PlanProvider}
 */
public final class DefaultPlanProvider implements PlanProvider {

    /**
     * Host that supplies the subscriber id for the store lookup and the engine, which holds the
     * network monitor and shared plan manager.
     */
    private final ServiceHost context;

    public DefaultPlanProvider(final ServiceHost context) {
        this.context = context;
    }

    @Override
    public final List<PlanConfig> getAllPlans() {
        return loadPlans();
    }

    @Override
    public final PlanConfig getActivePlan() {
        // The engine must have a network context monitor registered, because the result is cast
        // and used without a null check.
        final NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor) context.getEngine().getMonitor(MonitorType.NetworkContextMonitor);

        // Mobile is the fallback, so it is kept when no network is connected and when mobile is
        // connected but not roaming.
        PlanModeTypeEnum planModeType = PlanModeTypeEnum.Mobile;

        // Wifi is tested first, so a device with both Wifi and mobile up gets the Wifi plan;
        // Roaming is chosen only when Wifi is down, mobile is up and the monitor reports roaming.
        if (networkContextMonitor.isWifiConnected()) {
            planModeType = PlanModeTypeEnum.Wifi;
        } else if (networkContextMonitor.isMobileConnected()) {
            if (networkContextMonitor.isRoaming()) {
                planModeType = PlanModeTypeEnum.Roaming;
            }
        }

        // Returns null when no plan of the chosen mode exists.
        final List<PlanConfig> plans = getPlansByType(planModeType);
        // The first plan in store order wins when several plans share the mode.
        return plans.isEmpty() ? null : plans.get(0);
    }

    @Override
    public final List<PlanConfig> getPlansByType(final PlanModeTypeEnum planType) {
        // A new list is built on each call, so it is empty rather than null when no plan has the
        // requested mode.
        final List<PlanConfig> filteredPlans = new ArrayList<PlanConfig>();

        // Filtering the freshly loaded list means Mobile plans returned here already carry any
        // shared plan overrides.
        for (final PlanConfig planConfig : loadPlans()) {
            // Enum constants are compared by identity.
            if (planConfig.getPlanModeType() == planType) {
                filteredPlans.add(planConfig);
            }
        }

        return filteredPlans;
    }

    /**
     * Returns an empty list when the store has no subscriber for the host's subscriber id.
     */
    private List<PlanConfig> loadPlans() {
        final List<PlanConfig> results = new ArrayList<PlanConfig>();

        final AlertRuleStore persistentStoreManager = PersistentStoreManager.getInstance();

        MobileSubscriber mobileSubscriber = persistentStoreManager.fetchMobileSubscriber(context.getSubscriberId());

        if (mobileSubscriber != null) {
            final List<PlanConfig> mobilePlans = persistentStoreManager.fetchPlansForMobileSubscriber(mobileSubscriber);

            for (final PlanConfig planConfig : mobilePlans) {
                // A plan whose mode matches none of the three cases is left out of the result.
                switch (planConfig.getPlanModeType()) {
                case Mobile: {
                    // while a shared plan is active, the mobile plan takes over the shared plan's settings
                    final SharedPlanManager sharedPlanManager = context.getEngine().getSharedPlanManager();
                    // Shared settings are applied only while the shared plan manager reports
                    // ready; otherwise the Mobile plan is returned as stored.
                    if (sharedPlanManager.isReady()) {
                        // The usage limit adjustment is zeroed and the limit and period are then
                        // replaced on the fetched object; this code does not write those changes
                        // back to the store.
                        planConfig.setUsageLimitAdjustment(0);
                        applySharedPlanSettings(sharedPlanManager, planConfig, sharedPlanManager.fetchPlanConfig(PlanModeTypeEnum.Mobile));

                    }

                    // The Mobile plan is added whether or not the shared settings were applied.
                    results.add(planConfig);
                    break;
                }
                case Wifi:
                    results.add(planConfig);
                    break;

                case Roaming:
                    results.add(planConfig);
                    break;

                }
            }
        }

        return results;
    }

    /**
     * The usage limit comes from the manager's allocation for this device, not from the shared
     * plan config, while the start date, interval count, interval type and recurring flag are
     * copied from the config. The plan is then marked as configured. The shared config must not be
     * null, because its getters are called directly.
     */
    private static void applySharedPlanSettings(final SharedPlanManager sharedPlanManager, final PlanConfig planConfig,
            final SharedPlanPlanConfig sharedPlanConfig) {
        planConfig.setUsageLimit(sharedPlanManager.getUsageLimitForDevice(sharedPlanManager.getDevice()));
        planConfig.setStartDate(sharedPlanConfig.getStartDate());
        planConfig.setIntervalCount(sharedPlanConfig.getIntervalCount());
        planConfig.setIntervalType(sharedPlanConfig.getIntervalType());
        planConfig.setIsRecurring(sharedPlanConfig.getIsRecurring());
        planConfig.setIsConfigured(true);
    }

}
