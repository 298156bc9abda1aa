/*
 * Maps broadcast intent action strings, both platform and app-specific, to enum constants so that
 * receivers can switch on a constant instead of comparing strings. Each constant stores its
 * action. fromAction scans the constants in declaration order for the one that matches an incoming
 * action and falls back to Unknown when none does.
 */
package com.velnovel.android.mdm.common.sdk.enums;

import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;

public enum IntentTypeEnum {
    /**
     * Returned by fromAction when no other constant matches.
     */
    Unknown(""),
    /*Global Listened*/
    BootCompleted(Intent.ACTION_BOOT_COMPLETED),
    SystemTimeChanged(Intent.ACTION_TIME_CHANGED),
    SystemDateChanged(Intent.ACTION_DATE_CHANGED),
    SystemTimeZoneChanged(Intent.ACTION_TIMEZONE_CHANGED),
    SystemLocaleChanged("android.intent.action.LOCALE_CHANGED"),
    ScreenOn(Intent.ACTION_SCREEN_ON),
    ScreenOff(Intent.ACTION_SCREEN_OFF),
    PackageAdded(Intent.ACTION_PACKAGE_ADDED),
    PackageRemoved(Intent.ACTION_PACKAGE_REMOVED),
    PackageReplaced(Intent.ACTION_PACKAGE_REPLACED),
    /*Custom Per Process Broadcasts*/
    EngineStarted("com.velnovel.android.mdm.START_SERVICE"),
    AppUpdated("com.velnovel.android.mdm.APP_UPDATE"),
    AppForceUpdated("com.velnovel.android.mdm.APP_FORCE_UPDATE"),
    /*Targeted Broadcasts (Global but only received for enabled receivers)*/
    AlertReceived("com.velnovel.android.mdm.SERVICE_NOTIFICATION"),
    ConnectivityChanged(ConnectivityManager.CONNECTIVITY_ACTION),
    ConnectivityChangeHandled("com.velnovel.android.mdm.AFTER_CONNECTIVITY_CHANGE_HANDLED"),
    SimStateChanged("android.intent.action.SIM_STATE_CHANGED"),
    RatStateChanged("android.intent.action.ANY_DATA_STATE"),
    InstallReferrer("com.android.vending.INSTALL_REFERRER"),
    HourRollover("com.velnovel.android.mdm.HOUR_ROLLOVER"),
    TetherStateChanged("android.net.conn.TETHER_STATE_CHANGED"),
    /**
     * Stored as a suffix only. fromAction matches it with endsWith, so any action ending in
     * .DEBUG_COMMANDS maps here, whatever prefix comes before it.
     */
    DebugCommands(".DEBUG_COMMANDS"),
    LocationProviderChanged(LocationManager.PROVIDERS_CHANGED_ACTION),
    WidgetConfigChanged("com.velnovel.android.mdm.WIDGET_CONFIG_CHANGED"),
    WidgetConfigRemoved("com.velnovel.android.mdm.WIDGET_REMOVED"),
    PowerSavingModeChanged("android.os.action.POWER_SAVE_MODE_CHANGED"),
    ConfigurationChanged(Intent.ACTION_CONFIGURATION_CHANGED);

    private final String mAction;

    public final String getAction() {
        return mAction;
    }

    /**
     * A linear scan that stops at the first match, so declaration order decides ties. A null
     * action throws NullPointerException on the first comparison.
     */
    public static IntentTypeEnum fromAction(String pAction) {
        IntentTypeEnum _ret = Unknown;
        IntentTypeEnum[] _values = values();
        for (IntentTypeEnum _value : _values) {
            // Only DebugCommands uses suffix matching. Every other constant needs an exact,
            // case-sensitive match, so an action that differs only in letter case yields Unknown.
            if (_value == DebugCommands ?
                    pAction.endsWith(_value.getAction())
                    : pAction.equals(_value.getAction())) {
                _ret = _value;
                break;
            }
        }
        return _ret;
    }

    //---------------------------------------------
    // Private Interface
    //---------------------------------------------
    private IntentTypeEnum(String pAction) {
        mAction = pAction;
    }
}
