/*
 * Sets a notifications-enabled state and reports through isFlagSet whether a flag is set.
 */
package com.velnovel.android.mdm.client.common.interfaces;

public interface IFlagControl
{
    public void setNotificationsEnabled(boolean enabled);

    public boolean isFlagSet();
}
