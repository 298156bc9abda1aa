/*
 * Callbacks for app start and for a navigation item click, which carries the chosen ActivityType.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.client.common.application.ActivityType;

public interface IAppLifecycle
{
    public void onAppStarted();

    public void onNavItemClick(ActivityType activityType);
}
