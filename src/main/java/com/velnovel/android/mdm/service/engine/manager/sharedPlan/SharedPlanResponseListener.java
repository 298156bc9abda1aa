/*
 * Callback contract for shared-plan server replies. One method takes a plain response code, and
 * the other also passes a plan mode type.
 */
package com.velnovel.android.mdm.service.engine.manager.sharedPlan;

import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.mdm.service.engine.common.event.ListenerAware;

public interface SharedPlanResponseListener extends ListenerAware
{
    void onResponseCode(ServerResponseCodeEnum responseCode);
    void onResponseCodeForPlanMode(ServerResponseCodeEnum responseCode, PlanModeTypeEnum planModeType);
}
