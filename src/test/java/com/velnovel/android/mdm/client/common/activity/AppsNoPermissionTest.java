package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.os.Process;

import androidx.fragment.app.Fragment;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.mdm.client.common.application.ActivityType;
import com.velnovel.android.mdm.client.common.fragments.NoPermissionFragment;
import com.velnovel.android.mdm.client.common.fragments.PieFragment;
import com.velnovel.android.mdm.client.common.fragments.UsageListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Its own class: the app-op is set before any screen watches it (Robolectric's watcher list breaks on a later change). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class AppsNoPermissionTest {

    @Test
    public void missingUsageAccessShowsTheNoPermissionPage() throws Exception {
        UsageScreenSupport.engine();
        UsageScreenSupport.usageAccessSettingsPage();
        // MODE_IGNORED takes usage access away. It is set before the screen opens, so the screen
        // reads it when it is created.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_IGNORED);
        AppsActivity apps = UsageScreenSupport.open(ActivityType.Apps);
        boolean noPermission = false;
        for (Fragment f : apps.getSupportFragmentManager().getFragments()) {
            // Any visible NoPermissionFragment counts, whatever order the fragment list has.
            noPermission |= f instanceof NoPermissionFragment && f.isVisible();
            // Without braces only the assertion is conditional: whichever of the list and pie
            // fragments exist must be hidden.
            if (f instanceof UsageListFragment || f instanceof PieFragment)
                assertFalse(f.isVisible());
        }
        assertTrue(noPermission);
    }
}
