package com.velnovel.android.mdm.service.controller;

import android.content.Context;

import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.util.ResourceUtils;

import java.util.Locale;

/**
 * Logic shared by the controllers.
 */

abstract class BaseController {

    private static String osServicesName;
    private static String cachedLocale;

    // Special uids are reported under a single uid.
    static int getEffectiveUid(Usage usage) {
        // Apps with a special uid are counted under the single uid 21004.
        int uid = usage.getAppVersion().getApp().getUid();
        // A special uid is 21004 or 21005, so usage from 21005 is reported under 21004.
        if (AppLists.isSpecialUid(uid)) {
            uid = 21004;
        }
        return uid;
    }

    /**
     * Looks up the localized OS services name. The name is cached and looked up again when the
     * locale has changed.
     */
    static synchronized void refreshOsServicesName(Context context) {
        String locale = Locale.getDefault().toString();
        // Looks the name up again on first use or when the default locale string differs from the
        // cached one, for example a change from en_US to fr_FR.
        if (osServicesName == null || !locale.equals(cachedLocale)) {
            osServicesName = ResourceUtils.getString(context, "AppName_OSServices");
            // Fall back to the legacy resource name, then to a fixed default.
            if (osServicesName == null) {
                osServicesName = ResourceUtils.getString(context, "os_services");
            }
            if (osServicesName == null) {
                // Falls back to a fixed default so osServicesName is never null after this method
                // returns.
                osServicesName = "OS Services";
            }
            // The locale is stored only after a name is set, so the cache and the name always
            // refer to the same locale.
            cachedLocale = locale;
        }
    }
}
