/*
 * View contract exposing a shared plan's SharedPlanPlanConfig, its device list, a Context, and a
 * refreshPlan hook.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import android.content.Context;

import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;

import java.util.List;

public interface ISharedPlanView {

    void refreshPlan();

    SharedPlanPlanConfig getSharedPlanConfig();

    List<SharedPlanDevice> getDevices();

    Context getContext();
}
