/*
 * Holds fixed integer identifiers for named string entries, grouped in the nested ResourceStrings
 * class so callers can refer to each entry by field name instead of a raw number. Most fields are
 * compile-time constants, which the Java compiler copies into any class that reads them. The
 * notification channel fields are blank finals set in static blocks, so readers fetch those at run
 * time, once ResourceStrings has been initialized. The values rise with the alphabetical order of
 * the field names, with gaps where no field is declared.
 */
package com.velnovel.android.mdm.service;

/**
 * Declared final so it cannot be subclassed; its only member is the nested ResourceStrings class.
 */
public final class ResourceIds {

    /**
     * Static nested holder of the string identifiers; every field is public static final int, so
     * no value can change after class initialization.
     */
    public static final class ResourceStrings {

        /**
         * The abc_ entries run one apart, from 2131822160 here to 2131822198 at
         * abc_toolbar_collapse_description, 39 fields in all.
         */
        public static final int abc_action_bar_home_description = 2131822160;
        public static final int abc_action_bar_up_description = 2131822161;
        public static final int abc_action_menu_overflow_description = 2131822162;
        public static final int abc_action_mode_done = 2131822163;
        public static final int abc_activity_chooser_view_see_all = 2131822164;
        public static final int abc_activitychooserview_choose_application = 2131822165;
        public static final int abc_capital_off = 2131822166;
        public static final int abc_capital_on = 2131822167;
        public static final int abc_font_family_body_1_material = 2131822168;
        public static final int abc_font_family_body_2_material = 2131822169;
        public static final int abc_font_family_button_material = 2131822170;
        public static final int abc_font_family_caption_material = 2131822171;
        public static final int abc_font_family_display_1_material = 2131822172;
        public static final int abc_font_family_display_2_material = 2131822173;
        public static final int abc_font_family_display_3_material = 2131822174;
        public static final int abc_font_family_display_4_material = 2131822175;
        public static final int abc_font_family_headline_material = 2131822176;
        public static final int abc_font_family_menu_material = 2131822177;
        public static final int abc_font_family_subhead_material = 2131822178;
        public static final int abc_font_family_title_material = 2131822179;
        public static final int abc_menu_alt_shortcut_label = 2131822180;
        public static final int abc_menu_ctrl_shortcut_label = 2131822181;
        public static final int abc_menu_delete_shortcut_label = 2131822182;
        public static final int abc_menu_enter_shortcut_label = 2131822183;
        public static final int abc_menu_function_shortcut_label = 2131822184;
        public static final int abc_menu_meta_shortcut_label = 2131822185;
        public static final int abc_menu_shift_shortcut_label = 2131822186;
        public static final int abc_menu_space_shortcut_label = 2131822187;
        public static final int abc_menu_sym_shortcut_label = 2131822188;
        public static final int abc_prepend_shortcut_label = 2131822189;
        public static final int abc_search_hint = 2131822190;
        public static final int abc_searchview_description_clear = 2131822191;
        public static final int abc_searchview_description_query = 2131822192;
        public static final int abc_searchview_description_search = 2131822193;
        public static final int abc_searchview_description_submit = 2131822194;
        public static final int abc_searchview_description_voice = 2131822195;
        public static final int abc_shareactionprovider_share_with = 2131822196;
        public static final int abc_shareactionprovider_share_with_application = 2131822197;
        public static final int abc_toolbar_collapse_description = 2131822198;

        /**
         * A blank final assigned in the static block below, so unlike the initialized fields it is
         * not a constant variable: it cannot be used as a switch case label, and callers read it
         * from this class at run time instead of having the number copied in at compile time.
         */
        public static final int alarm_notification_channel_description;
        static {
            // A static final blank field must be assigned exactly once in a static initializer;
            // dropping this line or adding a second assignment fails compilation.
            alarm_notification_channel_description = 2131822199;
        }

        /**
         * Same blank-final pattern as alarm_notification_channel_description, taking the following
         * value 2131822200.
         */
        public static final int alarm_notification_channel_name;
        static {
            alarm_notification_channel_name = 2131822200;
        }

        /**
         * The sequence skips 2131822201 and 2131822202 after the previous field, so an id cannot
         * be derived from a neighbouring field by adding an offset.
         */
        public static final int app_name = 2131822203;
        public static final int browser_streaming = 2131822227;
        public static final int bt_standby_app = 2131822228;
        public static final int cell_standby_app = 2131822231;
        /**
         * The common_google_play_services_ entries and the three common_ entries after them are
         * consecutive, running from 2131822258 to 2131822275.
         */
        public static final int common_google_play_services_enable_button = 2131822258;
        public static final int common_google_play_services_enable_text = 2131822259;
        public static final int common_google_play_services_enable_title = 2131822260;
        public static final int common_google_play_services_install_button = 2131822261;
        public static final int common_google_play_services_install_text = 2131822262;
        public static final int common_google_play_services_install_title = 2131822263;
        public static final int common_google_play_services_notification_channel_name = 2131822264;
        public static final int common_google_play_services_notification_ticker = 2131822265;
        public static final int common_google_play_services_unknown_issue = 2131822266;
        public static final int common_google_play_services_unsupported_text = 2131822267;
        public static final int common_google_play_services_update_button = 2131822268;
        public static final int common_google_play_services_update_text = 2131822269;
        public static final int common_google_play_services_update_title = 2131822270;
        public static final int common_google_play_services_updating_text = 2131822271;
        public static final int common_google_play_services_wear_update_text = 2131822272;
        public static final int common_open_on_phone = 2131822273;
        public static final int common_signin_button_text = 2131822274;
        public static final int common_signin_button_text_long = 2131822275;
        public static final int content_provider_desc = 2131822283;
        public static final int cpu_idle_app = 2131822286;
        public static final int device_app = 2131822289;
        public static final int downloads = 2131822290;
        public static final int engine_health_check = 2131822291;
        public static final int expand_button_title = 2131822292;
        public static final int google_services = 2131822302;

        /**
         * Same blank-final, static-block pattern, set to 2131822404 after a jump from
         * google_services at 2131822302.
         */
        public static final int notification_channel_description;
        static {
            notification_channel_description = 2131822404;
        }

        /**
         * Blank final as well, taking the next value, 2131822405.
         */
        public static final int notification_channel_name;
        static {
            notification_channel_name = 2131822405;
        }

        /**
         * operator_tethering through operator_tethering4 take 2131822406 to 2131822409, in the
         * order of their numeric suffix.
         */
        public static final int operator_tethering = 2131822406;
        public static final int operator_tethering2 = 2131822407;
        public static final int operator_tethering3 = 2131822408;
        public static final int operator_tethering4 = 2131822409;
        public static final int os_services = 2131822410;
        public static final int permissions_group_label = 2131822416;

        /**
         * The persistent notification channel pair repeats the blank-final pattern with 2131822417
         * and 2131822418.
         */
        public static final int persistent_notification_channel_description;
        static {
            persistent_notification_channel_description = 2131822417;
        }

        public static final int persistent_notification_channel_name;
        static {
            persistent_notification_channel_name = 2131822418;
        }

        public static final int screen_app = 2131822444;
        public static final int search_menu_title = 2131822445;
        public static final int service_permission_description = 2131822448;
        public static final int service_permission_label = 2131822449;
        public static final int status_bar_notification_info_overflow = 2131822451;
        public static final int streaming_media = 2131822452;
        public static final int summary_collapsed_preference_list = 2131822453;
        public static final int usb_tethering = 2131822460;
        public static final int v7_preference_off = 2131822461;
        public static final int v7_preference_on = 2131822462;
        public static final int voice_app = 2131822470;
        public static final int wifi_standby_app = 2131822471;
        /**
         * wl01_tethering to wl04_tethering take four consecutive values, 2131822473 to 2131822476,
         * ending the ascending run.
         */
        public static final int wl01_tethering = 2131822473;
        public static final int wl02_tethering = 2131822474;
        public static final int wl03_tethering = 2131822475;
        public static final int wl04_tethering = 2131822476;
    }
}
