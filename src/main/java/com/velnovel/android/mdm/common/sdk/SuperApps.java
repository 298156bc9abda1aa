package com.velnovel.android.mdm.common.sdk;

import android.content.Context;

import com.velnovel.android.mdm.common.util.ResourceUtils;
import com.lorsatia.tbird.core.common.util.StringUtils;

public class SuperApps
{

    /**
     * Pseudo uids start here so they do not collide with real app uids below this value;
     * isSuperApp relies on that boundary.
     */
    private static final int PSEUDO_APP_UID_BASE = 20999; //this is the base value for super apps
    private static final int PSEUDO_BATTERY_APP_UID_BASE = 22999;
    /**
     * STREAMING_MEDIA uses 1013, which is below the base, so isSuperApp returns false for it even
     * though it is a super app.
     */
    private static final int STREAMING_MEDIA_UID = 1013;
    /**
     * Base plus offset, for example 20999 + 7 = 27006... no: 20999 + 7 = 21006. These offsets do
     * not line up with the uids set in SuperAppEnum, such as OS_SERVICES = 21004.
     */
    public static final int GOOGLE_BROWSER_STREAMING_UID = PSEUDO_APP_UID_BASE + 7;
    public static final int OS_SERVICES_UID = PSEUDO_APP_UID_BASE + 5;
    public static final int PKT_COUNT_UID = PSEUDO_APP_UID_BASE + 6;
    public static final int ANDROID_BROWSER_STREAMING_UID = PSEUDO_APP_UID_BASE + 8;
    public static final int DOLPHIN_STREAMING_UID = PSEUDO_APP_UID_BASE + 9;
    public static final int DOLPHIN_MINI_STREAMING_UID = PSEUDO_APP_UID_BASE + 10;
    public static final int OPERA_MINI_STREAMING_UID = PSEUDO_APP_UID_BASE + 11;
    public static final int OPERA_MOBILE_STREAMING_UID = PSEUDO_APP_UID_BASE + 12;
    public static final int FIREFOX_STREAMING_UID = PSEUDO_APP_UID_BASE + 13;
    public static final int CHROME_STREAMING_UID = PSEUDO_APP_UID_BASE + 14;
    public static final int UNTRACKED_USAGES_UID = PSEUDO_APP_UID_BASE + 15;


    public static final String TETHER_USB0_IFNAME = "usb0";
    public static final String TETHER_WL01_IFNAME = "wl0.1";
    public static final String TETHER_WL02_IFNAME = "wl0.2";
    public static final String TETHER_WL03_IFNAME = "wl0.3";
    public static final String TETHER_WL04_IFNAME = "wl0.4";

    /**
     * Returns true if the given application is the streaming media super app.
     *
     * @param inUid The application uid.
     * @return True if the uid is the streaming media uid.
     */
    public static boolean getIsAppMediaServices(int inUid) {
        return (inUid == SuperAppEnum.STREAMING_MEDIA.getUid());
    }

    public static boolean getIsAppUsbTethering(int inUid) {
        return (inUid == SuperAppEnum.USB_TETHERING.getUid());
    }

    public static boolean getIsAppWifiTethering(int inUid) {
        return (inUid == SuperAppEnum.WIFI_TETHERING.getUid());
    }

    public static boolean getIsAppAnyTethering(int inUid) {
        return (inUid == SuperAppEnum.ANY_TETHERING.getUid());
    }

    public static int[] getSuperAppUidsWithHiddenFacetime() {
        // Only the health-check pseudo app is listed here.
        return new int[] { SuperAppEnum.ENGINE_HEALTH_CHECK.getUid() };
    }


    /**
     * Always reports that the uid is not the OS services app.
     *
     * @param inUid The application uid.
     * @return Always false.
     */
    public static boolean getIsAppOsServices(int inUid) {
        return false;
    }

    /** Get the base uid for pseudo-apps.
     * @return The base uid for pseudo-apps
     */
    public static int getPseudoAppBaseUid()
    {
        return PSEUDO_APP_UID_BASE;
    }

    /**
     * Return true for super app uids.
     *
     * @param inUid Input application uid.
     * @return True if the uid is at or above the pseudo-app base uid.
     */
    public static boolean isSuperApp(int inUid) {
        // Any uid at or above 20999 counts, including values not listed in SuperAppEnum. For
        // example, 1013 gives false and 21022 gives true.
        return (inUid >= PSEUDO_APP_UID_BASE);
    }

    public enum SuperAppEnum
    {
        /**
         * The arguments are uid, display-name resource name, package name, version, and fallback
         * display name.
         */
        OS_SERVICES(21004, "AppName_OSServices", "OS Services", "1.0.0.0", "OS Services"),
        USB_TETHERING(21019, "usb_tethering", "Usb Tethering", "1.0.0.0", "USB Tethering"),
        WIFI_TETHERING(21020, "wifi_tethering", "Wifi Tethering", "1.0.0.0", "Wi-Fi Tethering"),
        STREAMING_MEDIA(STREAMING_MEDIA_UID, "streaming_media", "system.media", "1.0.0.0", "Streaming Media"),
        UNTRACKED_USAGES(21014, "android_untracked_usages", "Android Untracked Usages", "1.0.0.0", "Android Untracked Usages"),
        /**
         * The default name holds an HTML entity and is used as it stands whenever the resource
         * lookup comes back empty.
         */
        ANY_TETHERING(21021, "any_tethering", "All Tethering", "1.0.0.0", "Tethering &amp; portable hotspot"),
        ENGINE_HEALTH_CHECK(21022, "engine_health_check", "com.velnovel.phoenix", "8.5.0.0002", "Engine Health Check");

        private int mUid;
        private String mDisplayNameResName;
        private String mPackageNameResName;
        private String mVersionString;
        private String mDefaultDisplayName;

        private SuperAppEnum(int inUid, String inDisplayNameResName, String inPackageNameResName, String inVersionString, String inDefaultDisplayName)
        {
            mUid = inUid;
            mDisplayNameResName = inDisplayNameResName;
            mPackageNameResName = inPackageNameResName;
            mVersionString = inVersionString;
            mDefaultDisplayName = inDefaultDisplayName;
        }

        public static final int getSuperAppsCount()
        {
            // Counts the enum constants, which is 7 at present, and changes when members are
            // added.
            return values().length;
        }

        public final int getUid()
        {
            return mUid;
        }

        public final String getDisplayName(Context in_Context)
        {
            // Prefer the localized resource string, falling back to the default name
            String resourceString = ResourceUtils.getString(in_Context,mDisplayNameResName);
            // Uses the resource string when it is non-empty; otherwise it falls back to the
            // hard-coded English default.
            String appDisplayName = !StringUtils.isEmpty((CharSequence) resourceString) ? resourceString : mDefaultDisplayName;

            return appDisplayName;
        }

        public final String getPackageName()
        {
            return mPackageNameResName;

        }

        public final String getVersionString()
        {
            return mVersionString;

        }

        public final String getDefaultDisplayName()
        {
            return mDefaultDisplayName;
        }
    }
}
