package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.application.ActivityType;
import com.velnovel.android.mdm.client.common.fragments.PieFragment;
import com.velnovel.android.mdm.client.common.fragments.UsageListFragment;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class AppsScreenTest {

    @Test
    public void appsListIsOrderedByUsageAndTheToggleShowsThePie() throws Exception {
        ISyncService sync = UsageScreenSupport.engine();
        PlanConfig mobile = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        AppVersion small = null, large = null;
        for (AppVersion v : sync.fetchAllAppVersions()) {
            // Both apps are found by display name in the engine's catalogue. A name that isn't
            // there leaves null to be stored.
            if ("Streaming media".equals(v.getLocalizedDisplayName())) small = v;
            if ("USB tethering".equals(v.getLocalizedDisplayName())) large = v;
        }
        long now = System.currentTimeMillis();
        // The large app's amounts are 9,000,000 and 1,000,000 against 2,000,000 and 0, so it comes
        // first however the list combines them.
        UsageScreenSupport.store(mobile, small, 2000000L, 0L, now - 120000);
        UsageScreenSupport.store(mobile, large, 9000000L, 1000000L, now - 60000);
        AppsActivity apps = UsageScreenSupport.open(ActivityType.Apps);
        UsageListFragment list = null;
        PieFragment pie = null;
        for (Fragment f : apps.getSupportFragmentManager().getFragments()) {
            if (f instanceof UsageListFragment) list = (UsageListFragment) f;
            if (f instanceof PieFragment) pie = (PieFragment) f;
        }
        assertTrue(list.isVisible());
        assertFalse(pie.isVisible());
        // largest first (the amounts themselves print through the build's hidden format strings)
        ListView rows = (ListView) list.getView();
        // Two rows, since only these two apps have stored usage.
        assertEquals(2, rows.getAdapter().getCount());
        // Passing a null convertView makes the adapter build each row fresh.
        assertEquals("USB tethering", UsageScreenSupport.text(rows.getAdapter().getView(0, null, rows), R.id.app_name));
        assertEquals("Streaming media", UsageScreenSupport.text(rows.getAdapter().getView(1, null, rows), R.id.app_name));

        // the toolbar toggle swaps the list for the pie
        apps.onAppsSelected();
        for (int i = 0; i < 5; i++)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(pie.isVisible());
        assertFalse(list.isVisible());
    }
}
