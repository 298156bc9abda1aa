/*
 * Contract for listing the subscriber's plans, filtering them by mode and picking the plan for the
 * current network.
 */
package com.velnovel.android.mdm.service;

import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

import java.util.List;

interface PlanProvider {

    List<PlanConfig> getAllPlans();

    List<PlanConfig> getPlansByType(PlanModeTypeEnum planType);

    PlanConfig getActivePlan();

}
