package com.velnovel.android.mdm.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import com.velnovel.android.mdm.client.common.data.UpdateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppVersionUtilsTest {

    @Test
    public void versionChangeIsReadFromTheInstalledPackage() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("1.0.0", AppVersionUtils.getVersionName(app));
        assertFalse(AppVersionUtils.isVersionChanged(app, "1.0.0"));
        assertTrue(AppVersionUtils.isVersionChanged(app, "5.6.2"));
        assertFalse("no stored version is no change", AppVersionUtils.isVersionChanged(app, null));
    }

    @Test
    public void supportedVersionsStartAtFiveSix() {
        assertTrue(AppVersionUtils.isSupported("5.6.1-beta"));
        assertFalse(AppVersionUtils.isSupported("5.5.9"));
        assertTrue("a two-digit minor comes after 5.6", AppVersionUtils.isSupported("5.10"));
        assertEquals(UpdateType.PlanMatcherUpdate, UpdateType.fromVersion("5.10"));
        assertEquals(-1.0F, AppVersionUtils.parseVersionNumber("beta"), 0F);
    }
}
