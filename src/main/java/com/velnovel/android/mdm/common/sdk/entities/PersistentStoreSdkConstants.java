/*
 * Holds the string names of database tables, columns and indexes, with one nested class per table,
 * an inner Column class in most and an Index class in some. Each value is a compile-time constant,
 * so it can appear in mapping annotations, as the PersistentContext entity does with its table and
 * column names. Renaming a value changes the name the mapping expects, so a database created under
 * the old name no longer matches unless it is migrated. Names such as id, timestamp and
 * interval_type repeat across tables, which is allowed because column names are scoped to their
 * table.
 */
package com.velnovel.android.mdm.common.sdk.entities;

/**
 * 
 * This class contains constants required by PersistentSdk modules
 *
 */
public class PersistentStoreSdkConstants
{
	/**
	 * WidgetConfig database table
	 */
	
	public static class WidgetConfig
	{
		/**
		 * TABLE is kept apart from Column so code can write WidgetConfig.TABLE and
		 * WidgetConfig.Column.PAGE without confusing table names with column names.
		 */
		public static final String TABLE = "widget_config";
		
		public static class Column
		{
			/**
			 * Every table class here names its id column "id"; in the PersistentContext entity
			 * that name is bound to a generated id, so ORMLite fills it on insert.
			 */
			public static final String ID = "id";
			public static final String PAGE = "page";
			public static final String HEIGHT = "height";
			public static final String WIDTH = "width";
			public static final String TYPE = "type";
		}
	}
	
	/**
	 * ZeroRatedTimeSlot database table
	 *
	 */
	public static class ZeroRatedTimeSlot
	{
		/**
		 * These constants fix only the column names for start_time, duration and days, not their
		 * types, units or encoding.
		 */
		public static final String TABLE = "zero_rated_time_slot";
		
		public static class Column
		{
			public static final String ID = "id";
			/**
			 * The literal plan_config_id also appears in zero_rated_app_rule, usage_stat, usage
			 * and alert_rule; each class keeps its own copy, so renaming one leaves the others
			 * unchanged.
			 */
			public static final String PLAN_CONFIG_ID = "plan_config_id";
			public static final String START_TIME = "start_time";
			public static final String DURATION = "duration";
			public static final String DAYS = "days";
		}
	}
	
	/**
	 * ZeroRatedAppRule database table
	 * 
	 */	
	public static class ZeroRatedAppRule
	{
		/**
		 * Apart from its id, this table has only two columns, plan_config_id and app_id, so a row
		 * carries no data beyond the two ids it pairs.
		 */
		public static final String TABLE = "zero_rated_app_rule";
		
		public static class Column
		{
			public static final String ID = "id";
			public static final String PLAN_CONFIG_ID = "plan_config_id";
			public static final String APP_ID = "app_id";
			
		}
	}
	
	/**
	 * UsageStat database table
	 */
	public static class UsageStat
	{
		/**
		 * Unlike the other table classes, UsageStat keeps its column names directly on the class
		 * with no Column holder, so callers write UsageStat.START_TIME rather than
		 * UsageStat.Column.START_TIME.
		 */
		public static final String TABLE = "usage_stat";
		
		public static final String ID = "id";
		public static final String PLAN_CONFIG_ID = "plan_config_id";
		public static final String APP_VERSION_ID = "app_version_id";
		public static final String START_TIME = "start_time";
		public static final String END_TIME = "end_time";
		public static final String LAST_TIME_USED = "last_time_used";
		public static final String TIME_IN_FOREGROUND = "time_in_foreground";
		public static final String LAUNCH_COUNT = "launch_count";
		public static final String INTERVAL_TYPE = "interval_type";
		public static final String LAST_EVENT = "last_event";
		
		public static class Index
		{
			/**
			 * SQLite keeps index names in one namespace per database, so this name must differ
			 * from the other index names here, such as usage_index and wifi_network_unique_index.
			 */
			public static final String INDEX_PLAN_APPVERSION = "usagestat_index";
		}
	}
	
	/**
	 * Carrier database table
	 * 
	 */
	
	public static class Carrier
    {
        public static final String TABLE = "carrier";

        public static class Column
        {
        	public static final String ID = "id";
        	/**
        	 * mobile_network_id is also a column name in usage and mobile_subscriber; the three
        	 * literals stay equal only as long as each class is edited in step.
        	 */
        	public static final String MOBILE_NETWORK_ID = "mobile_network_id";
        	public static final String NAME = "name";
        	public static final String ISO_COUNTRY = "iso_country";
        	public static final String ISO_LANG = "iso_lang";
        	public static final String TEL_CODE = "tel_code";
        	public static final String TEL = "tel";
        	public static final String SMS = "sms";
        	public static final String SMS_PAYLOAD = "sms_payload";
        	public static final String IS_TOLL = "is_toll";
        	public static final String IS_RECURRING = "is_recurring";
        	public static final String TIMESTAMP = "timestamp";
        }
    }
	
	
	/**
	 * SharedPlanTriggeredAlert database table
	 *
	 */
	public static class SharedPlanTriggeredAlert
    {
        /**
         * Its columns match TriggeredAlert one for one, except that shared_plan_alert_rule_id
         * stands where TriggeredAlert has alert_rule_id; a change to one class is not carried to
         * the other.
         */
        public static final String TABLE = "shared_plan_triggered_alert";
        public static class Column
        {
            public static final String ID = "id";
            public static final String SHARED_PLAN_ALERT_RULE_ID = "shared_plan_alert_rule_id";
            public static final String TIMESTAMP = "timestamp";
            public static final String TIMESTAMP_OFFSET = "timestamp_offset";
            public static final String DESCRIPTION = "description";
            public static final String ACKNOWLEDGED = "acknowledged";
        }
    }
	/**
	 * SharedPlanAlertRule database table
	 * 
	 *
	 */
	   public static class SharedPlanAlertRule
	    {
	        /**
	         * The shared_plan_alert_rule_id column of shared_plan_triggered_alert is named after
	         * this table.
	         */
	        public static final String TABLE = "shared_plan_alert_rule";

	        public static class Column
	        {
	            public static final String ID = "id";
	            public static final String SHARED_PLAN_PLAN_CONFIG_ID = "shared_plan_plan_config_id";
	            public static final String NAME = "name";
	            public static final String RULE_TYPE = "rule_type";
	            public static final String ENABLED = "enabled";
	            public static final String INTERVAL_TYPE = "interval_type";
	            public static final String INTERVAL_COUNT = "interval_count";
	            public static final String THRESHOLD = "threshold";
	            public static final String IS_ALIGNED_TO_PLAN = "is_aligned_to_plan";
	            public static final String DISABLE_DATA = "disable_data";
	        }
	    }
	
	/**
	 * SharedPlanUsage database table
	 * 
	 *
	 */
   public static class SharedPlanUsage
    {
        /**
         * Each row names two related tables by column, shared_plan_plan_config_id and
         * shared_plan_device_id.
         */
        public static final String TABLE = "shared_plan_usage";

        public static class Column
        {
            public static final String ID = "id";
            public static final String SHARED_PLAN_PLAN_CONFIG_ID = "shared_plan_plan_config_id";
            public static final String SHARED_PLAN_DEVICE_ID = "shared_plan_device_id";
            public static final String TIMESTAMP = "timestamp";
            public static final String USAGE = "usage";
            public static final String FLAGS = "flags";
        }
    }
	
	   
	   /**
	    * SharedPlanDevice database table
	    *
	    */
	   public static class SharedPlanDevice
	    {
	        /**
	         * Going by column names, the shared plan tables form a chain: device rows carry
	         * shared_plan_user_id, user rows carry shared_plan_group_id, and group rows carry
	         * mobile_subscriber_id.
	         */
	        public static final String TABLE = "shared_plan_device";

	        public static class Column
	        {
	            public static final String ID = "id";
	            public static final String SHARED_PLAN_USER_ID = "shared_plan_user_id";
	            public static final String SERVER_DEVICE_ID = "server_device_id";
	            public static final String DISPLAY_NAME = "display_name";
	            public static final String IS_ADMIN = "is_admin";
	            public static final String LAST_UPDATE = "last_update";
	            public static final String QUOTA = "quota";
	            public static final String IS_REGISTERED = "is_registered";
	        }
	    }

	   /**
	    * SharedPlanUser database table
	    * 
	    *
	    */
	   public static class SharedPlanUser
	    {
	        public static final String TABLE = "shared_plan_user";

	        public static class Column
	        {
	            public static final String ID = "id";
	            public static final String SHARED_PLAN_GROUP_ID = "shared_plan_group_id";
	            public static final String SERVER_USER_ID = "server_user_id";
	            public static final String DISPLAY_NAME = "display_name";
	        }
	    }

	   /**
	    * 
	    * SharedPlanGroup database table
	    * 
	    */
	   public static class SharedPlanGroup
	    {
	        public static final String TABLE = "shared_plan_group";

	        public static class Column
	        {
	            public static final String ID = "id";
	            public static final String MOBILE_SUBSCRIBER_ID = "mobile_subscriber_id";
	            public static final String SERVER_GROUP_ID = "server_group_id";
	            public static final String AM_GROUP_OWNER = "am_group_owner";
	            public static final String GROUP_PIN = "group_pin";
	            public static final String PIN_EXPIRY_TIMESTAMP = "pin_expiry_timestamp";
	            public static final String SERVER_GROUP_DETAILS_LAST_MODIFIED_TIME = "server_group_details_last_modified_time";
	            public static final String SERVER_GROUP_STATS_LAST_MODIFIED_TIME = "server_stats_last_modified_time";
	            public static final String QUOTA_TYPE = "quota_type";
	            public static final String HASHED_ADMIN_PASSWORD = "hashed_admin_password";
	            
	        }
	    }

	   /**
	    * SharedPlanPlanConfig database table
	    * 
	    *
	    */
	   public static class SharedPlanPlanConfig
	    {
	        /**
	         * It mirrors PlanConfig's columns but has shared_plan_group_id where PlanConfig has
	         * mobile_subscriber_id, and it has no is_rollover, giving 16 names against
	         * PlanConfig's 17.
	         */
	        public static final String TABLE = "shared_plan_plan_config";

	        public static class Column
	        {
	            public static final String ID = "id";
	            public static final String SHARED_PLAN_GROUP_ID = "shared_plan_group_id";
	            public static final String PLAN_MODE_TYPE = "plan_mode_type";
	            public static final String IS_CONFIGURED = "is_configured";
	            public static final String USAGE_CATEGORY = "usage_category";
	            public static final String USAGE_LIMIT = "usage_limit";
	            public static final String COST = "cost";
	            public static final String START_DATE = "start_date";
	            public static final String INTERVAL_TYPE = "interval_type";
	            public static final String INTERVAL_COUNT = "interval_count";
	            public static final String IS_RECURRING = "is_recurring";
	            public static final String IS_ROAMING = "is_roaming";
	            public static final String TEXT_LIMIT = "text_limit";
	            public static final String VOICE_LIMIT = "voice_limit";
	            public static final String USAGE_LIMIT_ADJUSTMENT = "usage_limit_adjustment";
	            public static final String USAGE_LIMIT_ADJUSTMENT_DATE = "usage_limit_adjustment_date";
	        }
	    }
	   /**
	    * WifiNetwork database table
	    * 
	    *
	    */
	public static class WifiNetwork
    {
        public static final String TABLE = "wifi_network";

        public static class Index
        {
            /**
             * The constant holds only an index name; this class does not set which columns the
             * index covers.
             */
            public static final String INDEX_UNIQUE = "wifi_network_unique_index";
        }

        public static class Column
        {
            public static final String ID = "id";
            public static final String BSSID = "bssid";
            public static final String SSID = "ssid";
            public static final String IS_PUBLIC = "is_public";
        }
    }
	
	   /**
	    * Usage database table
	    * 
	    *
	    */
	
	public static class Usage
    {
        public static final String TABLE = "usage";

        public static class Index
        {
            public static final String INDEX_TIMESTAMP_USAGE_CATEGORY_PLAN = "usage_index";
        }

        /**
         * Five of these fifteen columns are named after tables listed in this class: location,
         * plan_config, mobile_network, app_version and wifi_network.
         */
        public static class Column
        {
            public static final String ID = "id";
            public static final String LOCATION_ID = "location_id";
            public static final String PLAN_CONFIG_ID = "plan_config_id";
            public static final String USAGE_CATEGORY = "usage_category";
            public static final String RADIO_ACCESS_TECHNOLOGY = "radio_access_technology";
            public static final String MOBILE_NETWORK_ID = "mobile_network_id";
            public static final String PHONE_NUMBER_ID = "phone_number_id";
            public static final String BACKFILL_PERIOD = "backfill_period";
            public static final String APP_VERSION_ID = "app_version_id";
            public static final String WIFI_NETWORK_ID = "wifi_network_id";
            public static final String FLAGS = "flags";
            public static final String TIMESTAMP = "timestamp";
            public static final String TIME_ZONE_OFFSET = "time_zone_offset";
            public static final String INGRESS_USAGE = "ingress_usage";
            public static final String EGRESS_USAGE = "egress_usage";
        }
    }

	/**
	 * TriggeredAlert database table
	 * 
	 *
	 */
   public static class TriggeredAlert
    {
        public static final String TABLE = "triggered_alert";

        public static class Column
        {
            public static final String ID = "id";
            /**
             * Named after the alert_rule table defined further down.
             */
            public static final String ALERT_RULE_ID = "alert_rule_id";
            public static final String TIMESTAMP = "timestamp";
            public static final String TIMESTAMP_OFFSET = "timestamp_offset";
            public static final String DESCRIPTION = "description";
            public static final String ACKNOWLEDGED = "acknowledged";
        }
    }
  /**
   * 
   * PlanConfig database table
   * 
   *
   */
 public static class PlanConfig
    {
        /**
         * The usage_category, usage_limit and interval columns here reuse the same literals as
         * SharedPlanPlanConfig and AlertRule, each held separately.
         */
        public static final String TABLE = "plan_config";

        public static class Column
        {
            public static final String ID = "id";
            public static final String PLAN_MODE_TYPE = "plan_mode_type";
            public static final String IS_CONFIGURED = "is_configured";
            public static final String MOBILE_SUBSCRIBER_ID = "mobile_subscriber_id";
            public static final String USAGE_CATEGORY = "usage_category";
            public static final String USAGE_LIMIT = "usage_limit";
            public static final String COST = "cost";
            public static final String START_DATE = "start_date";
            public static final String INTERVAL_TYPE = "interval_type";
            public static final String INTERVAL_COUNT = "interval_count";
            public static final String IS_RECURRING = "is_recurring";
            public static final String IS_ROAMING = "is_roaming";
            public static final String IS_ROLLOVER = "is_rollover";
            public static final String TEXT_LIMIT = "text_limit";
            public static final String VOICE_LIMIT = "voice_limit";
            public static final String USAGE_LIMIT_ADJUSTMENT = "usage_limit_adjustment";
            public static final String USAGE_LIMIT_ADJUSTMENT_DATE = "usage_limit_adjustment_date";
        }
    }
 
 /**
  * Persistent context table
  * 
  * 
  *
  */
public static class PersistentContext
    {
        public static final String TABLE = "persistent_context";

        public static class Column
        {
            public static final String ID = "id";
            public static final String KEY = "key";
            public static final String VALUE = "value";
        }
    }


public static class MobileSubscriber
    {
        public static final String TABLE = "mobile_subscriber";
        public static class Index
        {
            /**
             * Each of the four Index holders (UsageStat, WifiNetwork, Usage, MobileSubscriber)
             * names exactly one index, and all four names are distinct, as SQLite's per-database
             * index namespace requires.
             */
            public static final String HASHED_IMSI_INDEX = "mobile_subscriber_index";
        }
        public static class Column
        {
            public static final String ID = "id";
            public static final String HASHED_IMSI = "hashed_imsi";
            public static final String HASHED_PHONE_NUMBER = "hashed_phone_number";
            public static final String MOBILE_NETWORK_ID = "mobile_network_id";
            public static final String MD5_HASHED_IMSI = "md5_hashed_imsi";
        }
    }

/**
 * carrier, usage and mobile_subscriber each have a mobile_network_id column named after this
 * table.
 */
public static class MobileNetwork
    {
        public static final String TABLE = "mobile_network";

        public static class Column
        {
            public static final String ID = "id";
            public static final String MCC = "mcc";
            public static final String MNC = "mnc";
            public static final String COUNTRY = "country";
            public static final String ISO_COUNTRY_CODE = "iso_country_code";
            public static final String IS_CDMA = "is_cdma";
        }
    }

/**
 * The location_id column of usage is named after this table.
 */
public static class Location
    {
        public static final String TABLE = "location";

        public static class Column
        {
            public static final String ID = "id";
            public static final String LATITUDE = "latitude";
            public static final String LONGITUDE = "longitude";
            public static final String GRANULARITY = "granularity";
        }
    }

/**
 * Going by column names, usage and usage_stat carry app_version_id, while app_version and
 * zero_rated_app_rule carry app_id, which is named after the app table below.
 */
public static class AppVersion
    {
        public static final String TABLE = "app_version";

        public static class Column
        {
            public static final String ID = "id";
            public static final String MARKET_TYPE = "market_type";
            public static final String VERSION_STRING = "version_string";
            public static final String LOCALE = "locale";
            public static final String LOCALIZED_DISPLAY_NAME = "localized_display_name";
            public static final String INSTALLER_LOCALIZED_DISPLAY_NAME = "installer_localized_display_name";
            public static final String INSTALLER_PACKAGE = "installer_package";
            public static final String APP_ID = "app_id";
        }
    }


public static class App
    {
        public static final String TABLE = "app";

        public static class Column
        {
            public static final String ID = "id";
            public static final String UID = "uid";
            public static final String PACKAGE_NAME = "package_name";
            public static final String DISPLAY_NAME = "display_name";
            public static final String IS_LAUNCHER = "is_launcher";            
        }
    }
/**
 * 
 * AlertRule database table
 * 
 *
 */

public static class AlertRule
{
    /**
     * SharedPlanAlertRule has these same ten column names, with shared_plan_plan_config_id in
     * place of plan_config_id.
     */
    public static final String TABLE = "alert_rule";

    public static class Column
    {
        public static final String ID = "id";
        public static final String PLAN_CONFIG_ID = "plan_config_id";
        public static final String NAME = "name";
        public static final String RULE_TYPE = "rule_type";
        public static final String ENABLED = "enabled";
        public static final String INTERVAL_TYPE = "interval_type";
        public static final String INTERVAL_COUNT = "interval_count";
        public static final String THRESHOLD = "threshold";
        public static final String IS_ALIGNED_TO_PLAN = "is_aligned_to_plan";
        public static final String DISABLE_DATA = "disable_data";
    }
}
}
