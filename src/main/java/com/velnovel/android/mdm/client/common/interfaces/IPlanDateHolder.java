/*
 * Accepts a Date through setPlanDate and returns an IPlanConfig through getPlan.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

import java.util.Date;

public interface IPlanDateHolder
{
    public void setPlanDate(Date date);

    public IPlanConfig getPlan();
}
