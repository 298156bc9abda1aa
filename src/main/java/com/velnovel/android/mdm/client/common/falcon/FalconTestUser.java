/*
 * Keeps a process-wide test-user flag in a lazily created singleton. refreshTestUser reads the
 * cached remote config and combines its two security flags with a value saved in
 * SharedPreferences. It stores the result in the singleton and returns it. isTestUser only returns
 * the last refreshed value, which is false before any refresh.
 */
package com.velnovel.android.mdm.client.common.falcon;

import android.content.SharedPreferences;

import com.velnovel.android.mdm.client.common.utils.RemoteConfig;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;

public final class FalconTestUser
{
    private static FalconTestUser instance;
    private boolean testUser = false;

    private FalconTestUser()
    {

    }

    public static synchronized FalconTestUser getInstance()
    {
        if (instance == null)
            instance = new FalconTestUser();

        return instance;
    }

    public final boolean isTestUser()
    {
        return testUser;
    }

    private void setTestUser(boolean testUser)
    {
        this.testUser = testUser;
    }

    public final boolean refreshTestUser(SharedPreferences prefs)
    {
        boolean testUser = computeTestUser(prefs);
        setTestUser(testUser);

        return testUser;
    }

    private static boolean computeTestUser(SharedPreferences prefs)
    {
        RemoteConfig config = RemoteConfigManager.getCachedRemoteConfig();

        boolean safeAlertsEnabled   = config.getSecurityFeatureEnabled();
        boolean wantNotificationEnabled = config.getSecurityFeatureOpen();

        // Even when the saved flag is true, the result is false whenever getSecurityFeatureEnabled
        // is false, while the saved preference stays true.
        return applyTestUserFlag(prefs, safeAlertsEnabled, wantNotificationEnabled) && safeAlertsEnabled;
    }


    // The test user flag is persisted on first app open when both remote flags are enabled
    private static boolean applyTestUserFlag(SharedPreferences prefs, boolean safeAlertsEnabled, boolean wantNotificationEnabled)
    {
        boolean testUser = prefs.getBoolean("security.test.user", false);

        final int total_sessions = prefs.getInt("app.open.count", 0);

        // With an app.open.count of 0 and both flags true, true is saved; with a count of 1, the
        // saved value is left as it was.
        boolean assignTestUser = total_sessions == 0 && safeAlertsEnabled && wantNotificationEnabled;

         if (assignTestUser)
        {
            prefs.edit().putBoolean("security.test.user", true).apply();
            testUser = true;
        }

        return testUser;
    }
}
