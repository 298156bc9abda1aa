package com.lorsatia.tbird;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The tethering service is not there under Robolectric: TetheringManager would wait for it
 * forever. This answers that no interface can be tethered.
 */
@Implements(className = "android.net.TetheringManager", isInAndroidSdk = false)
public class ShadowTetheringManager {

    /**
     * An empty list means no USB interface matches, so none counts as tetherable.
     */
    @Implementation
    protected String[] getTetherableUsbRegexs() {
        return new String[0];
    }

    /**
     * Likewise for Wi-Fi: no interface matches.
     */
    @Implementation
    protected String[] getTetherableWifiRegexs() {
        return new String[0];
    }
}
