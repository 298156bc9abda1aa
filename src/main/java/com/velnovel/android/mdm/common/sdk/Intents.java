package com.velnovel.android.mdm.common.sdk;

/** A class holding intent action names and other relevant intent 
 * constants. */
public class Intents
{
	/** Show an alert notification. */
	public static final String SERVICE_NOTIFICATION = "com.velnovel.android.mdm.SERVICE_NOTIFICATION";	
	
	/** Update usage for all widgets. */
	public static final String		WIDGET_UPDATE = "com.velnovel.android.mdm.WIDGET_UPDATE";
	
	/**
	 * Names an action and a component, but nothing in these files sends or handles them.
	 */
	public static final String HOUR_ROLLOVER = "com.velnovel.android.mdm.HOUR_ROLLOVER";
	public static final String ANDROID_SETTINGS = "com.android.settings";
	/**
	 * Joins the settings package with the nested activity class name; the '$' separates an inner
	 * class in a component name.
	 */
	public static final String ANDROID_APP_USAGE_SETTING = ANDROID_SETTINGS + ".Settings$UsageAccessSettingsActivity";


	/** Extra keys used with widget intents. */
	public static class WidgetExtras
	{
		/** The identifier key of the configuration IDs extra. */
		public static final String WIDGET_IDS = "widget_config_ids";
		
		/** The identifier key of the information extra. */
		public static final String WIDGET_DATA = "widget_data";
		
		/** The identifier key of the widget configurations extra. */
		public static final String WIDGET_CONFIGS = "widget_configs";
		
		/** The identifier key of the widget configuration extra. */
		public static final String WIDGET_CONFIG = "widget_config";
		
	}
	public static final String START_SERVICE = "com.velnovel.android.mdm.START_SERVICE";

	/** Broadcast after connectivity related parameter updates have been handled. */
	public static final String AFTER_CONNECTIVITY_CHANGE_HANDLED = "com.velnovel.android.mdm.AFTER_CONNECTIVITY_CHANGE_HANDLED";
	/** A widget configuration has changed. */
	public static final String		WIDGET_CONFIG_CHANGED = "com.velnovel.android.mdm.WIDGET_CONFIG_CHANGED";
	/**
	 * The constant name and its action string differ: the string ends in WIDGET_REMOVED, so match
	 * on the string and not on the name.
	 */
	public static final String		WIDGET_CONFIG_REMOVED = "com.velnovel.android.mdm.WIDGET_REMOVED";
	public static final String		APP_UPDATE = "com.velnovel.android.mdm.APP_UPDATE";
	/**
	 * This is an activity class name, not an intent action.
	 */
	public static final String THIS_MAIN_ACTIVITY = "com.velnovel.android.mdm.client.common.activity.LauncherActivity";
	public static final String APP_FORCE_UPDATE = "com.velnovel.android.mdm.APP_FORCE_UPDATE";
}
