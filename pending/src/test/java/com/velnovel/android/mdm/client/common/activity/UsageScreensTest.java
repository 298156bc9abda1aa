package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.fragments.MapDisabledGoogleServicesFragment;
import com.velnovel.android.mdm.client.common.fragments.NoPermissionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Draft, not yet run: waits with the screens in pending/ until the client cycle
 * (MyDataManagerApplication, LauncherActivity, the base activities) compiles. Move to src/test then.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageScreensTest {

    private static Fragment content(androidx.fragment.app.FragmentActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void mapScreenShowsTheMissingServicesPage() {
        // no Play services here: the screen shows the library's missing-services message
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        assertTrue(content(maps) instanceof MapDisabledGoogleServicesFragment);
    }

    @Test
    public void appsScreenWithoutUsageAccessShowsTheNoPermissionPage() {
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class).setup().get();
        boolean shown = false;
        for (Fragment f : apps.getSupportFragmentManager().getFragments())
            shown |= f instanceof NoPermissionFragment;
        assertTrue(shown);
    }
}
