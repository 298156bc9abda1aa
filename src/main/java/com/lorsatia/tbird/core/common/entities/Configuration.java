/*
 * Holds the engine's settings and fills them from one of two sources: an XML resource named
 * engine_config, where each child tag's text sets the field of the same name, or a JSON string
 * with snake_case keys. saveState writes the values back as JSON into the persistent store and
 * also stores the config version as its own setting. isConfigNewerThanStored compares a pending
 * configuration's version with that stored number to decide whether it should replace the stored
 * one. Any value a source lacks or cannot parse keeps the field's declared default.
 */
package com.lorsatia.tbird.core.common.entities;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;

import com.lorsatia.tbird.core.engine.persistentStore.PersistentStoreManager;
import com.lorsatia.tbird.core.engine.platform.util.AndroidUtil;
import com.lorsatia.tbird.core.engine.platform.util.CryptUtil;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public final class Configuration {
	/**
	 * Only this default is ever used; neither constructor reads it and saveState does not write
	 * it.
	 */
	private String sdkVersion = "6.6.0";

	//endpoints
	private String reportingServer;
	private int reportingPort;

	private String smartSenseServer;
	private int smartSensePort;

	private String marketId;
	private String productDistributor;
	private boolean runAsForeground = false;
	private boolean useWakelock = false;

	/**
	 * Milliseconds; in the XML form the value may carry an L suffix, which applyValue removes
	 * before parsing.
	 */
	protected long watchdogTimeout = 3600000; // 1 hour

	private boolean useCrashlytics;
	private String appFlavor;
	private boolean isBeta;
	private String appTag;
	private String apiAppId;
	private String apiPackageName;

	//facetime polling
	private boolean useFaceTimePolling = false;
	private int faceTimePollingDelay = 5000; // 5 seconds
	private int faceTimePollingInterval = 1000; // 1 second
	private int faceTimePollingPersistInterval = 15000; // 15 seconds

	//usagestats
	private int usageStatsPollDelay = 5000; //5 seconds
	private int usageStatsPollInterval = 15000; // 15 seconds

	private boolean shouldSyncConsent;
	/**
	 * Compared with the stored engine_config_version to decide whether a pending configuration is
	 * newer.
	 */
	private int configVersion;
	private String fileNameFormat;

	/**
	 * Leaves every field at its declared default; also the fallback when the XML resource cannot
	 * be found.
	 */
	public Configuration() {
	}

	/**
	 * Each key is read on its own, so a missing or mistyped key only keeps that field's default
	 * and logs an error; JSON that fails to parse at all stops here and leaves every field at its
	 * default.
	 */
	public Configuration(String json) {
		this();
		try {
			JSONObject object = new JSONObject(json);
			runAsForeground = getPropertySafely(object, "run_as_foreground_service", runAsForeground, Boolean.class);
			reportingServer = getPropertySafely(object, "reporting_server", reportingServer, String.class);
			// The JSON key for the port differs from the field name; saveState writes the same
			// key so stored data reads back.
			reportingPort = getPropertySafely(object, "reporting_https_port", reportingPort, Integer.class);
			marketId = getPropertySafely(object, "market_id", marketId, String.class);
			productDistributor = getPropertySafely(object, "product_distributor", productDistributor, String.class);
			useWakelock = getPropertySafely(object, "use_wakelock", useWakelock, Boolean.class);
			appFlavor = getPropertySafely(object, "app_flavor", appFlavor, String.class);
			isBeta = getPropertySafely(object, "is_beta", isBeta, Boolean.class);
			appTag = getPropertySafely(object, "app_tag", appTag, String.class);
			apiAppId = getPropertySafely(object, "api_app_id", apiAppId, String.class);
			apiPackageName = getPropertySafely(object, "api_package_name", apiPackageName, String.class);
			smartSenseServer = getPropertySafely(object, "smart_sense_server", smartSenseServer, String.class);
			smartSensePort = getPropertySafely(object, "smart_sense_port", smartSensePort, Integer.class);
			watchdogTimeout = getPropertySafely(object, "watchdog_timeout", watchdogTimeout, Long.class);
			useCrashlytics = getPropertySafely(object, "use_crashlytics", useCrashlytics, Boolean.class);
			useFaceTimePolling = getPropertySafely(object, "use_facetime_polling", useFaceTimePolling, Boolean.class);
			faceTimePollingDelay = getPropertySafely(object, "facetime_poll_delay", faceTimePollingDelay, Integer.class);
			faceTimePollingInterval = getPropertySafely(object, "facetime_poll_interval", faceTimePollingInterval, Integer.class);
			faceTimePollingPersistInterval = getPropertySafely(object, "facetime_poll_persist_interval", faceTimePollingPersistInterval, Integer.class);
			usageStatsPollDelay = getPropertySafely(object, "usage_stats_poll_delay", usageStatsPollDelay, Integer.class);
			usageStatsPollInterval = getPropertySafely(object, "usage_stats_poll_interval", usageStatsPollInterval, Integer.class);
			shouldSyncConsent = getPropertySafely(object, "should_sync_consent", shouldSyncConsent, Boolean.class);
			configVersion = getPropertySafely(object, "config_version", configVersion, Integer.class);
			fileNameFormat = getPropertySafely(object, "file_name_format", fileNameFormat, String.class);

		} catch (org.json.JSONException ex) {
			DebugLog.reportError("Configuration", ex.getMessage());
		}
	}

	/**
	 * Walks the parser events, remembering the latest start tag as the key and handing any text
	 * under it to applyValue; an end tag clears the key, so whitespace between elements reaches
	 * applyValue with a null key and is dropped.
	 */
	private Configuration(XmlResourceParser parser) {
		this();
		DebugLog.debug("Configuration", "--> Configuration()");
		String key = null;
		try {
			// Advances past the document start so the loop begins with the first real event,
			// normally the root start tag.
			parser.next();
			for (int type = parser.getEventType(); type != XmlResourceParser.END_DOCUMENT; type = parser.next()) {
				switch (type) {
					case XmlResourceParser.START_TAG:
						key = parser.getName();
						break;

					case XmlResourceParser.END_TAG:
						key = null;
						break;

					// Text directly inside the root, before its first child, arrives with the
					// root's name as the key and is logged as an unknown key.
					case XmlResourceParser.TEXT:
						String value = parser.getText();
						try {
							applyValue(this, key, value);
						} catch (NumberFormatException ex) {
							DebugLog.logError("Configuration", String.format("--- Exception while writing value %s to %s", value, key));
						}
						break;

					default:
						DebugLog.warn("Configuration", String.format(Locale.CANADA, "--- Ignoring type: %d", type));
						break;
				}
			}
		} catch (XmlPullParserException ex) {
			DebugLog.logError("Configuration", ex.getMessage());

		} catch (IOException ex) {
			DebugLog.logError("Configuration", ex.getMessage());

		} finally {
			// Runs whether parsing succeeded or failed, so the resource parser is released in both
			// cases.
			parser.close();
			DebugLog.debug("Configuration", String.format("<-- Configuration(Parsed configuration: %s)", this.toString()));
		}
	}

	/**
	 * Chooses the JSONObject getter from the requested class and returns its value, or
	 * defaultValue when the key is absent, holds an unconvertible value, or the class is not one
	 * of the four handled. Example: asking for "smart_sense_port" with default 0 on an object
	 * without that key logs an error and returns 0.
	 */
	private static <T> T getPropertySafely(JSONObject json, String keyName, T defaultValue, Class<T> clazzT) {
		T outVal = defaultValue;
		try {
			if (clazzT == Boolean.class) {
				outVal = clazzT.cast(json.getBoolean(keyName));
			} else if (clazzT == String.class) {
				outVal = clazzT.cast(json.getString(keyName));
			} else if (clazzT == Integer.class) {
				outVal = clazzT.cast(json.getInt(keyName));
			} else if (clazzT == Long.class) {
				outVal = clazzT.cast(json.getLong(keyName));
			}
		} catch (JSONException | ClassCastException ex) {
			DebugLog.reportError("Configuration", String.format("<-> getPropertySafely(%s)", ex.getMessage()));
		}
		return outVal;
	}

	/**
	 * Sets the field whose name equals key from the raw tag text. String values lose every double
	 * quote, so a value written as "host" with quotes becomes host; booleans go through
	 * Boolean.parseBoolean, so any text other than true in any case gives false without an
	 * exception; numeric fields can throw NumberFormatException, which the caller handles.
	 */
	private static void applyValue(Configuration cfg, String key, String value) throws NumberFormatException {
		// A null key means the text was not under any open tag, such as whitespace after an end
		// tag.
		if (key == null) {
			return;
		}
		switch (key) {
			case "appFlavor":
				cfg.appFlavor = value.replaceAll("\"", "");
				break;
			case "isBeta":
				cfg.isBeta = Boolean.parseBoolean(value);
				break;
			case "appTag":
				cfg.appTag = value.replaceAll("\"", "");
				break;
			case "apiAppId":
				// The tag text is hex: it is parsed to bytes and passed through CryptUtil.xorBytes
				// before being kept; apiPackageName below is handled the same way.
				cfg.apiAppId = CryptUtil.xorBytes(AndroidUtil.parseHexBytes(value));
				break;
			case "apiPackageName":
				cfg.apiPackageName = CryptUtil.xorBytes(AndroidUtil.parseHexBytes(value));
				break;
			case "reportingServer":
				cfg.reportingServer = value.replaceAll("\"", "");
				break;
			case "reportingPort":
				cfg.reportingPort = Integer.parseInt(value);
				break;
			case "smartSenseServer":
				cfg.smartSenseServer = value.replaceAll("\"", "");
				break;
			case "smartSensePort":
				cfg.smartSensePort = Integer.parseInt(value);
				break;
			case "marketId":
				cfg.marketId = value.replaceAll("\"", "");
				break;
			case "productDistributor":
				cfg.productDistributor = value.replaceAll("\"", "");
				break;
			case "runAsForeground":
				cfg.runAsForeground = Boolean.parseBoolean(value);
				break;
			case "useWakelock":
				cfg.useWakelock = Boolean.parseBoolean(value);
				break;
			case "useCrashlytics":
				cfg.useCrashlytics = Boolean.parseBoolean(value);
				break;
			case "watchdogTimeout":
				// Example: 3600000L becomes 3600000 before Long.parseLong runs.
				cfg.watchdogTimeout = Long.parseLong(value.replaceAll("L", ""));
				break;
			case "useFaceTimePolling":
				cfg.useFaceTimePolling = Boolean.parseBoolean(value);
				break;
			case "faceTimePollingDelay":
				cfg.faceTimePollingDelay = Integer.parseInt(value);
				break;
			case "faceTimePollingInterval":
				cfg.faceTimePollingInterval = Integer.parseInt(value);
				break;
			case "faceTimePollingPersistInterval":
				cfg.faceTimePollingPersistInterval = Integer.parseInt(value);
				break;
			case "usageStatsPollDelay":
				cfg.usageStatsPollDelay = Integer.parseInt(value);
				break;
			case "usageStatsPollInterval":
				cfg.usageStatsPollInterval = Integer.parseInt(value);
				break;
			case "shouldSyncConsent":
				cfg.shouldSyncConsent = Boolean.parseBoolean(value);
				break;
			case "configVersion":
				cfg.configVersion = Integer.parseInt(value);
				break;
			case "fileNameFormat":
				cfg.fileNameFormat = value.replaceAll("\"", "");
				break;
			// Unknown tags are logged and skipped instead of stopping the parse.
			default:
				DebugLog.warn("Configuration", String.format(Locale.CANADA, "<-> Unknown key: %s, ignoring", key));
				break;
		}
	}

	/**
	 * Writes the loaded fields under the same keys the JSON constructor reads, so the stored
	 * string rebuilds a Configuration with the same values; apiAppId and apiPackageName are saved
	 * already decoded, which matches the JSON path reading them as plain strings.
	 */
	public final void saveState() {
		DebugLog.debug("Configuration", "--> saveState()");

		JSONObject json = new JSONObject();
		try {
			// A null String field makes put drop its key, and a later reload then keeps that
			// field's default of null.
			json.put("run_as_foreground_service", this.runAsForeground);
			json.put("reporting_server", this.reportingServer);
			json.put("reporting_https_port", this.reportingPort);
			json.put("market_id", this.marketId);
			json.put("product_distributor", this.productDistributor);
			json.put("use_wakelock", this.useWakelock);
			json.put("app_flavor", this.appFlavor);
			json.put("is_beta", this.isBeta);
			json.put("app_tag", this.appTag);
			json.put("api_app_id", this.apiAppId);
			json.put("api_package_name", this.apiPackageName);
			json.put("smart_sense_server", this.smartSenseServer);
			json.put("smart_sense_port", this.smartSensePort);
			json.put("watchdog_timeout", this.watchdogTimeout);
			json.put("use_crashlytics", this.useCrashlytics);
			json.put("use_facetime_polling", this.useFaceTimePolling);
			json.put("facetime_poll_delay", this.faceTimePollingDelay);
			json.put("facetime_poll_interval", this.faceTimePollingInterval);
			json.put("facetime_poll_persist_interval", this.faceTimePollingPersistInterval);
			json.put("usage_stats_poll_delay", this.usageStatsPollDelay);
			json.put("usage_stats_poll_interval", this.usageStatsPollInterval);
			json.put("should_sync_consent", this.shouldSyncConsent);
			json.put("config_version", this.configVersion);
			json.put("file_name_format", this.fileNameFormat);
			// Both settings are written only after every put has succeeded; the version is kept
			// separately so isConfigNewerThanStored can read it with getInt without parsing the
			// whole JSON.
			PersistentStoreManager.getInstance().updateSetting("engine_config_version", Integer.toString(this.configVersion));
			PersistentStoreManager.getInstance().updateSetting("engine_config", json.toString());
		} catch (JSONException ex) {
			DebugLog.reportError("Configuration", ex.getMessage());
		}

		DebugLog.debug("Configuration", String.format("<-- saveState(Saved configuration: %s)", this.toString()));
	}

	public final String getAppFlavor() {
		return appFlavor;
	}

	public final boolean isBeta() {
		return isBeta;
	}

	public final String getAppTag() {
		return appTag;
	}

	public final String getApiAppId() {
		return apiAppId;
	}

	public final String getApiPackageName() {
		return apiPackageName;
	}

	public final String getReportingServer() {
		return reportingServer;
	}

	public final int getReportingPort() {
		return reportingPort;
	}

	public final String getSmartSenseServer() {
		return smartSenseServer;
	}

	public final int getSmartSensePort() {
		return smartSensePort;
	}

	public final String getMarketId() {
		return marketId;
	}

	public final String getProductDistributor() {
		return productDistributor;
	}

	public final boolean isRunAsForeground() {
		return runAsForeground;
	}

	public final boolean isUseWakelock() {
		return useWakelock;
	}

	public final long getWatchdogTimeout() {
		return watchdogTimeout;
	}

	public final boolean isUseCrashlytics() {
		return useCrashlytics;
	}

	public final boolean isUseFaceTimePolling() {
		return useFaceTimePolling;
	}

	public final int getFaceTimePollingDelay() {
		return faceTimePollingDelay;
	}

	public final int getFaceTimePollingInterval() {
		return faceTimePollingInterval;
	}

	public final int getFaceTimePollingPersistInterval() {
		return faceTimePollingPersistInterval;
	}

	public final int getUsageStatsPollDelay() {
		return usageStatsPollDelay;
	}

	public final int getUsageStatsPollInterval() {
		return usageStatsPollInterval;
	}

	public final String getSdkVersion() {
		return sdkVersion;
	}

	public final boolean isShouldSyncConsent() {
		return shouldSyncConsent;
	}

	public final int getConfigVersion() {
		return configVersion;
	}

	public final String getFileNameFormat() {
		return fileNameFormat;
	}

	/**
	 * Lists each non-static field declared on this class and its superclass as "name: value"
	 * lines, read by reflection so newly added fields show up without changes here.
	 */
	public final String toString() {
		StringBuilder result = new StringBuilder();

		List<Field> list = new ArrayList<>(Arrays.asList(this.getClass().getDeclaredFields()));
		// The superclass is Object, which declares no fields, so in practice only this class's
		// fields appear.
		if (this.getClass().getSuperclass() != null) {
			list.addAll(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
		}

		for (Field field : list) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}

			// Needed because the fields are private; without it get would throw
			// IllegalAccessException.
			field.setAccessible(true);
			result.append(field.getName());
			result.append(": ");
			try {
				result.append(field.get(this));
			} catch (IllegalAccessException ex) {
				continue;
			}
			result.append("\n");
		}

		return result.toString();
	}


	/**
	 * True on API levels below 26.
	 */
	public static boolean isPreOreo() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
	}

	/**
	 * Returns true when no version has been stored yet (the -1 default) or the pending version is
	 * strictly greater. Example: stored 3 with pending 4 gives true, pending 3 gives false.
	 */
	public static boolean isConfigNewerThanStored(Configuration pendingConfig) {

		boolean shouldLoad = false;
		int version = PersistentStoreManager.getInstance().getInt("engine_config_version", -1);
		if (version != -1) {
			shouldLoad = pendingConfig.configVersion > version;
		} else {
			shouldLoad = true;
		}

		DebugLog.debug("Configuration", String.format("<-> configIsNewerThanStored() - shouldLoad: %s", shouldLoad ? "true" : "false"));
		return shouldLoad;
	}

	public static Configuration parseConfigurationFromXml(Context context) {
		DebugLog.debug("Configuration", "--> parseConfigurationFromXml()");

		Configuration result;
		// getIdentifier returns 0 when no such resource exists; getXml(0) then throws
		// NotFoundException, which leads to the default Configuration below.
		int resourceId = context.getResources().getIdentifier("engine_config", "xml", context.getPackageName());
		try {
			XmlResourceParser parser = context.getResources().getXml(resourceId);
			result = new Configuration(parser);
		} catch (Resources.NotFoundException ex) {
			DebugLog.logError("Configuration", "--- parseConfigurationFromXml(Engine configuration resource not found, using default Configuration.");
			result = new Configuration();
		}

		DebugLog.debug("Configuration", "<-- parseConfigurationFromXml()");
		return result;
	}
}
