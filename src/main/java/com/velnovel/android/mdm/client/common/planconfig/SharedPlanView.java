/*
 * Callbacks a shared-plan screen answers: showing devices and errors, loading, admin mode and
 * enabled state. SharedPlanFragment implements all of them with empty bodies except
 * isSharedPlanEnabled, which reports whether planState has an active shared plan.
 */
package com.velnovel.android.mdm.client.common.planconfig;

import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;

public interface SharedPlanView
{

    void showDevice(SharedPlanDevice device);

    void setEnabled(boolean enabled);

    void setAdminMode(boolean adminMode);

    void setSubtitle(String subtitle);

    boolean isSharedPlanEnabled();

    void setSelectedIndex(int index);

    void showDialog(BaseDialog dialog);

    void setLoading(boolean loading);

    void onDevicesChanged();

    void onDeviceRemoved();

    void setVisible(boolean visible);

    void showError(String error);
}
