package com.velnovel.android.mdm.service.engine.monitor;

import android.net.TetheringManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric no tethering service ever connects, so TetheringManager's regex queries wait
 * forever. This answers them as a device without tethering interfaces does.
 */
@Implements(value = TetheringManager.class, isInAndroidSdk = false)
public class ShadowTetheringManager {
    @Implementation
    protected String[] getTetherableUsbRegexs() {
        return new String[0];
    }

    @Implementation
    protected String[] getTetherableWifiRegexs() {
        return new String[0];
    }
}
