/*
 * Defines the fixed set of analytics events, each constant carrying the event-name string that
 * gets sent and a flag marking screen events. Constants built with only a name report false for
 * the flag; those passing true report true. Parceling writes only the constant's ordinal, and
 * reading indexes values() with it, so the order of the constants is the parcel format and must be
 * the same on the writing and reading side.
 */
package com.velnovel.android.mdm.client.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

public enum LeanplumEventsEnum implements Parcelable {

    EVENT_ACCEPT_TOS("accept_tos"),

    EVENT_MENU_OPENED("menu_opened"),

    EVENT_SET_MOBILE_PLAN_COMPLETED("set_mobile_plan_completed"),

    EVENT_SET_ROAMING_PLAN_COMPLETED("set_roaming_plan_completed"),

    EVENT_DATA_USE_ADJUSTED_SHARED_INDIVIDUAL("data_use_shared_individual_adjusted"),

    EVENT_DATA_USE_ADJUSTED_ROAMING("data_use_roaming_adjusted"),

    EVENT_SHOW_USAGE_PERMISSION_POP_UP("show_usage_permission_pop_up"),

    EVENT_ON_USAGE_PERMISSION_GRANTED("usage_permission_granted"),

    EVENT_ON_USAGE_PERMISSION_NOT_GRANTED("usage_permission_not_granted"),

    DUMMY_EVENT("dummy_event"),

    EVENT_ONBOARDING_START("onboarding_start"),

    /**
     * This is the first constant that passes true. From here on the flag is set only where a
     * second argument appears, and every other constant reports false.
     */
    EVENT_SCREEN_TOS("screen_tos", true),

    EVENT_WELCOME_SCREEN_LANDED("welcome_screen_landed"),

    EVENT_SCREEN_SKIP_PLAN("screen_skip_plan", true),

    EVENT_SCREEN_SET_MOBILE_PLAN("screen_set_mobile_plan", true),

    EVENT_SCREEN_SET_ROAMING_PLAN("screen_set_roaming_plan", true),

    EVENT_SCREEN_SET_OR_JOIN_SHARED_PLAN("screen_set_or_join_shared_plan", true),

    EVENT_SCREEN_SET_SHARED_PLAN("screen_set_shared_plan", true),

    EVENT_SCREEN_JOIN_SHARED_PLAN("screen_join_shared_plan", true),

    EVENT_SCREEN_SHARED_PLAN_FOUND("screen_shared_plan_found", true),

    EVENT_SCREEN_SHARED_PLAN_REMOTE_CREATED("screen_shared_plan_remote_created", true),

    EVENT_SCREEN_SHARED_PLAN_CONFIGURED("screen_shared_plan_configured", true),

    EVENT_SCREEN_ON_BOARDING_PLAN_SET("screen_on_boarding_plan_set", true),

    /**
     * The sent name ends in "complete", not "completed", so it differs from the constant name.
     */
    EVENT_SCREEN_ON_BOARDING_COMPLETED("screen_on_boarding_complete", true),

    EVENT_SECURITY_ONBOARDING_START("security_onboarding_start"),

    EVENT_SECURITY_ONBOARDING_FALCON_SCREEN("security_onboarding_falcon_screen", true),

    EVENT_SECURITY_ONBOARDING_FALCON_ENABLED("security_onboarding_falcon_enabled", true),

    EVENT_SECURITY_ONBOARDING_FALCON_SKIPPED("security_onboarding_falcon_skipped", true),

    EVENT_SECURITY_ONBOARDING_COMPLETED("security_onboarding_complete", true),

    EVENT_ON_BOARDING_SURVEY_LANDING("survey_landing"),

    EVENT_ON_BOARDING_SURVEY_SKIP("survey_skip"),

    EVENT_ON_BOARDING_SURVEY_START("survey_start"),

    EVENT_ON_BOARDING_SURVEY_SUBMIT("survey_submit"),

    EVENT_ON_BOARDING_SURVEY_COMPLETED("survey_completed"),

    EVENT_ON_BOARDING_SURVEY_NOTIFY("survey_notify"),

    EVENT_TAP_USAGE_PERMISSION_BUTTON_SUMMARY("tap_usage_permission_button_summary"),

    EVENT_HEARTBEAT("heartbeat"),


    /**
     * Plan Matcher
     */
    EVENT_HAS_USED_PLAN_MATCHER("has_used_plan_matcher"),

    EVENT_PLAN_MATCHER_WELCOME_SCREEN_LANDED("plan_matcher_welcome_screen_landed"),

    EVENT_PLAN_MATCHER_LOCATION_SCREEN_LANDED("plan_matcher_location_screen_landed"),

    EVENT_PLAN_MATCHER_COSTS_SCREEN_LANDED("plan_matcher_costs_screen_landed"),

    EVENT_PLAN_MATCHER_AVERAGES_SCREEN_LANDED("plan_matcher_averages_screen_landed"),


    EVENT_CONSENT_SCREEN_LANDED("consent_screen_landed"),

    EVENT_PRIVACY_POLICY_LANDED("privacy_policy_landed"),

    EVENT_TERMS_OF_SERVICE_LANDED("terms_of_service_landed"),

    /**
     * The sent string says "market" while the constant says "APP". A search for one will not find
     * the other.
     */
    EVENT_APP_DATA_CONSENT_GRANTED("market_data_consent_granted"),

    /**
     * The sent name spells out "intelligence", but the opt-out and opt-in events below send
     * "intel".
     */
    EVENT_INTEL_DATA_CONSENT_GRANTED("intelligence_data_consent_granted"),

    EVENT_INTEL_DATA_CONSENT_DENIED("intelligence_data_consent_denied"),

    EVENT_OPT_OUT_PAGE_LANDED("opt_out_page_landed"),

    EVENT_INTEL_DATA_COLLECTION_OPTED_OUT("intel_data_collection_opted_out"),

    EVENT_INTEL_DATA_COLLECTION_OPTED_IN("intel_data_collection_opted_in"),


    /**
     * Falcon / Usage Access Permission /UAP
     */
    EVENT_MOVE_TO_SETTINGS("event_move_to_settings"),

    EVENT_SOFT_GATE_LANDED("event_soft_gate_landed"),

    EVENT_HARD_GATE_LANDED("event_hard_gate_landed"),

    EVENT_UAP_NOT_NOW("event_uap_not_now"),

    /**
     * The sent names of this constant and the next say "security turned on/off" rather than the
     * word in the constant names.
     */
    EVENT_FALCON_ENABLED("event_security_turned_on"),

    EVENT_FALCON_DISABLED("event_security_turned_off"),

    EVENT_SECURITY_SCREEN_SHOWN("event_security_screen_viewed"),

    EVENT_EXCLUDE_FROM_BATTERY_OPTIMIZATION_SYSTEM_DIALOG_SHOWN("event_battery_optimization_system_dialog_shown"),

    EVENT_EXCLUDE_FROM_BATTERY_OPTIMIZATION_NON_PERSISTENT_NOTIFICATION_SHOWN("event_battery_optimization_non_persistent_notification_shown"),

    EVENT_EXCLUDE_FROM_BATTERY_OPTIMIZATION_NON_PERSISTENT_NOTIFICATION_TAPPED("event_battery_optimization_non_persistent_notification_tapped"),

    EVENT_EXCLUDE_FROM_BATTERY_OPTIMIZATION_PERSISTENT_NOTIFICATION_SHOWN("event_battery_optimization_persistent_notification_shown"),

    EVENT_EXCLUDE_FROM_BATTERY_OPTIMIZATION_PERSISTENT_NOTIFICATION_TAPPED("event_battery_optimization_persistent_notification_tapped"),

    EVENT_MDM_EXCLUDED_FROM_BATTERY_OPTIMIZATION("event_mdm_excluded_from_battery_optimization");

    /**
     * Set once by the constructor and never changed afterwards, because the enum has no setters.
     */
    private String eventName;

    /**
     * True only for constants that pass true as the second constructor argument.
     */
    private boolean screenEvent;

    /**
     * Single-argument form used by most constants; it marks the event as not a screen event.
     */
    LeanplumEventsEnum(String eventName) {
        this(eventName, false);
    }

    LeanplumEventsEnum(String eventName, boolean screenEvent) {
        this.eventName = eventName;
        this.screenEvent = screenEvent;
    }

    public final String getEventName() {
        return eventName;
    }

    public final boolean getScreenEvent() {
        return screenEvent;
    }

    @Override
    public final int describeContents() {
        // Zero, because the parcel holds only an int and no file descriptors.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written; the name and the screen flag come back from the constant
        // itself when read.
        dest.writeInt(ordinal());
    }

    private static LeanplumEventsEnum readEvent(Parcel in) {
        // values() returns a new array on each call. An int outside 0 to values().length - 1
        // throws ArrayIndexOutOfBoundsException.
        return LeanplumEventsEnum.values()[in.readInt()];
    }

    /**
     * The Parcelable framework looks up this static field by the name CREATOR to rebuild
     * instances.
     */
    public static final Parcelable.Creator<LeanplumEventsEnum> CREATOR = new Creator<LeanplumEventsEnum>() {
        @Override
        public LeanplumEventsEnum createFromParcel(Parcel source) {
            return readEvent(source);
        }

        @Override
        public LeanplumEventsEnum[] newArray(int size) {
            return newEventArray(size);
        }

        // The array comes back filled with nulls, ready for the framework to fill.
        private LeanplumEventsEnum[] newEventArray(int size) {
            return new LeanplumEventsEnum[size];
        }
    };
}
