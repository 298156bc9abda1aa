package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertTrue;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.application.ActivityType;
import com.velnovel.android.mdm.client.common.fragments.MapDisabledGoogleServicesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class MapScreenTest {

    @Test
    public void withoutPlayServicesTheMapShowsTheMissingServicesPage() throws Exception {
        // Robolectric has no Play services, so the map falls back to the missing-services page.
        UsageScreenSupport.engine();
        MapsActivity maps = UsageScreenSupport.open(ActivityType.Maps);
        assertTrue(maps.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MapDisabledGoogleServicesFragment);
    }
}
