package com.velnovel.android.mdm.service.engine.persistentStore.legacy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.App;
import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Location;
import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PersistentContext;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.WifiNetwork;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.velnovel.android.mdm.service.engine.common.types.DatabaseMigrationResult;
import com.velnovel.android.mdm.service.engine.common.types.ImportStage;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.mdm.service.engine.persistentStore.entities.UpgradeMapping;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helper class for importing user data stored in a legacy mbm.db database
 * 
 */
public class LegacyImportHelper {
	// Constants
	private static final String TAG = "LegacyImportHelper";

	// Synchronized Singleton Initialization
	private static volatile LegacyImportHelper instance = null;

	private LegacyImportHelper() {
	}

	/**
	 * Double-checked lazy creation. The field is volatile, so a thread that sees it non-null also
	 * sees a fully built instance. The second null check inside the lock stops two threads that
	 * both passed the first check from each creating one.
	 */
	public static LegacyImportHelper getInstance() {
		if (instance == null) {
			synchronized (LegacyImportHelper.class) {
				if (instance == null) {
					instance = new LegacyImportHelper();
				}
			}
		}

		return instance;
	}

	// Member Variables
	private ImportStage importStatus;

	/**
	 * Checks the specified candidate legacy database and copies it to this
	 * application's data directory for import.
	 * 
	 * @param applicationContext
	 *            Parent application context
	 * @param candidateDatabasePath
	 *            Path to a candidate legacy mbm.db database
	 * @return Enumerated database file status
	 */
	public static DatabaseMigrationResult validateLegacyDatabase(Context applicationContext, String candidateDatabasePath) {
		SQLiteDatabase legacyDatabase = null;
		// The result starts as ready and is only lowered by a failed check below. Reaching the end
		// without a failure means the file was copied.
		DatabaseMigrationResult result = DatabaseMigrationResult.LegacyDatabaseReady;

		try {
			// Be sure that the chosen path is pointing to a legacy database.
			if (candidateDatabasePath.endsWith("mbm.db")) {
				// Open the database read-only. If it doesn't open, then
				// that's indicative of an invalid file.
				legacyDatabase = openLegacyDatabase(candidateDatabasePath);
				if (legacyDatabase == null) {
					result = DatabaseMigrationResult.InvalidFile;
				} else {
					// Check that the database version is at least 64.
					if (legacyDatabase.getVersion() < 64) {
						result = DatabaseMigrationResult.InvalidVersion;
					} else {
						// Copy the database to this application's directory for
						// import.
						File candidateDatabaseFile = new File(candidateDatabasePath);
						// The copy target comes from getLegacyDatabaseFile, which returns null
						// when the package lookup fails. That case ends in the generic catch and
						// yields Error rather than LegacyCopyError.
						if (!CommonUtils.copyFile(candidateDatabaseFile, getLegacyDatabaseFile(applicationContext))) {
							result = DatabaseMigrationResult.LegacyCopyError;
						}
					}
				}
			} else {
				// Any other file name is treated as a Phoenix database.
				result = DatabaseMigrationResult.PhoenixVersion;
			}
		} catch (Exception e) {
			Logger.format("Error [%s]", e.getMessage());
			result = DatabaseMigrationResult.Error;
		} finally {
			// The handle is closed on every path, including after a failed copy or an exception,
			// so the candidate file is never left open.
			if (legacyDatabase != null) {
				legacyDatabase.close();
			}
		}

		return result;
	}

	/**
	 * Imports mobile networks, plans, alert rules, locations, packages and Wifi
	 * networks from the legacy database.
	 */
	public final ImportStage synchronousImport(Context ctx) {
		// Every stage change below is persisted under "import_legacy_database_status" through this
		// store. The last stage reached therefore survives a crash midway.
		AlertRuleStore locator = PersistentStoreManager.getInstance();
		setImportStatus2(locator, ImportStage.NotStarted);
		SQLiteDatabase legacyDatabase = null;
		try {
			// Open the database. If it doesn't open, then
			// there is nothing to import.
			legacyDatabase = openLegacyDatabase(getLegacyDatabaseFile(ctx).getAbsolutePath());
			if (legacyDatabase == null) {
				setImportStatus2(locator, ImportStage.NotRequired);
			} else {
				// Check that the database version is at least 64.
				if (legacyDatabase.getVersion() < 64) {
					setImportStatus2(locator, ImportStage.DatabaseVersionTooOld);
				} else {
					// Import mobile networks, then plan configs.
					List<MobileNetwork> existingNetworks = locator.fetchAllMobileNetworks();
					List<UpgradeMapping> networkMappings = new ArrayList<UpgradeMapping>();
					// Mappings from any earlier run are cleared before new ones are built. This
					// keeps a rerun from leaving stale old-to-new id pairs next to fresh ones.
					locator.deleteUpgradeMappings();
					// Networks go first so that plan import can match home networks against the
					// networks just created. existingNetworks is shared and grows as each call
					// adds to it.
					importMobileNetworks(locator, legacyDatabase, networkMappings, existingNetworks);
					importPlanConfigs(locator, legacyDatabase, networkMappings, existingNetworks);
					// Each step appends its old-to-new id pairs to networkMappings. The whole list
					// is written once at the end, so a failure in any step leaves no mappings
					// stored.
					importLocations(locator, legacyDatabase, networkMappings);
					importAppVersions(ctx.getPackageManager(), locator, legacyDatabase, networkMappings);
					importWifiNetworks(locator, legacyDatabase, networkMappings);
					// The mappings must be saved before the timestamps and the completion stage.
					// The background usage import reads them back to translate legacy ids.
					PersistentStoreManager.getInstance().createUpgradeMappings(networkMappings);
					// Save the earliest usage date and the current date for
					// use with the remaining import.
					recordImportTimestamps(legacyDatabase);
					setImportStatus2(locator, ImportStage.SynchronousImportComplete);
				}
			}
		} catch (Exception e) {
			Logger.logFault(TAG, Logger.format("    Failed to synchronousImport. Error [%s]", e.toString()));
			e.printStackTrace();
			setImportStatus2(locator, ImportStage.Error);
		} finally {
			if (legacyDatabase != null) {
				legacyDatabase.close();
			}
			Logger.format("<-- synchronousImport(%s)", String.valueOf(importStatus));
		}
		// This returns the last stage set. After an exception it is Error, and after a missing
		// file it is NotRequired.
		return importStatus;
	}

	/**
	 * Imports the historic usage from the legacy database in the background.
	 */
	public final void asynchronousImport(Context ctx) {
		// This only starts the task and returns at once. It needs synchronousImport to have
		// completed first, because the task reads the mappings and timestamps that run stored.
		new AsynchronousImportTask().execute(ctx);
	}

	private void setImportStatus2(AlertRuleStore locator, ImportStage importStage) {
		this.importStatus = importStage;
		locator.updatePersistentContext("import_legacy_database_status", importStatus.name());
		Logger.format("<--> setImportStatus(%s)", importStatus.name());
	}

	/**
	 * Gets the File object that represents the location where this
	 * application expects to find the mbm.db database to import.
	 * 
	 * @param applicationContext
	 *            Parent application context
	 * @return mbm.db under this application's database directory
	 */
	private static File getLegacyDatabaseFile(Context applicationContext) {
		// This stays null if the package lookup fails. Callers that call getAbsolutePath on it
		// then throw, and their own catch handles that.
		File result = null;
		try {
			// Get the application ID for the context. This is used to check for
			// a database directory and file.
			String packageName = applicationContext.getPackageName();
			// Gets the package information for the context's package.
			PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(packageName, 0);

			result = new File(String.format("%s/databases/mbm.db", packageInfo.applicationInfo.dataDir));
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logFault(TAG, Logger.format("Error [%s]", e.getMessage()));
		}

		return result;
	}

	/**
	 * Opens a mbm.db legacy database read-only. This should only be called when
	 * trying to check the validity of a legacy database or import the content
	 * of the legacy database.
	 * 
	 * @param databasePath
	 *            Full path where the mbm.db database should reside
	 * @return mbm.db database, or null if it doesn't exist or can't be opened
	 */
	private static SQLiteDatabase openLegacyDatabase(String databasePath) {
		SQLiteDatabase legacyDatabase = null;

		try {
			File databaseFile = new File(databasePath);
			// A missing file returns null without logging a fault. Callers treat null as "nothing
			// to import" or "invalid file".
			if (databaseFile.exists()) {
				Logger.format("Opening legacy database file [%s]", databasePath);
				legacyDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
			} else {
				Logger.format("    [%s] does not exist", databasePath);
			}
		} catch (Exception e) {
			Logger.logFault(TAG, Logger.format("    Failed to open database. Error [%s]", e.getMessage()));
		}

		return legacyDatabase;
	}

	/**
	 * Restores mobile networks that are in the legacy database, but not this
	 * database.
	 * 
	 * @param legacyDatabase
	 *            Legacy mbm.db database opened for reading
	 * @param upgradeMappings
	 *            Collection of mappings between new and old object IDs
	 */
	private void importMobileNetworks(AlertRuleStore locator, SQLiteDatabase legacyDatabase, List<UpgradeMapping> upgradeMappings, List<MobileNetwork> existingNetworks) {
		setImportStatus2(locator, ImportStage.ImportingOperators);
		List<LegacyImportItem> knownOperators = LegacyOperatorController.readOperators(legacyDatabase);

		for (LegacyImportItem entry : knownOperators) {
			MobileNetwork network = (MobileNetwork) entry.getEntity();
			if (null != network) {
				// Either an equivalent existing network or the newly created one comes back. In
				// both cases its id is what the legacy id maps to.
				MobileNetwork resolvedNetwork = restoreMobileNetwork2(locator, network, existingNetworks);
				entry.getMapping().setMappedId(resolvedNetwork.getId());
				upgradeMappings.add(entry.getMapping());
			}
			// The secondary mapping is added even when the entity is null. It may be null itself;
			// nothing here checks it.
			upgradeMappings.add(entry.getSecondaryMapping());
		}
	}

	/**
	 * Restores plans with their subscribers, home networks and alert rules.
	 */
	private void importPlanConfigs(AlertRuleStore locator, SQLiteDatabase legacyDatabase, List<UpgradeMapping> upgradeMappings, List<MobileNetwork> existingNetworks) {
		List<MobileSubscriber> existingSubscribers = locator.fetchAllMobileSubscribers();
		List<PlanConfig> existingPlans = locator.fetchAllPlans();
		setImportStatus2(locator, ImportStage.ImportingPlans);
		List<LegacyImportItem> knownPlans = LegacyPlanController.readPlans(legacyDatabase);
		for (LegacyImportItem entry : knownPlans) {
			PlanConfig legacyPlan = (PlanConfig) entry.getEntity();
			// Every legacy plan is assumed to carry a subscriber, because getHomeNetwork is called
			// on it without a null check.
			MobileSubscriber legacySubscriber = legacyPlan.getSubscriber();
			MobileNetwork legacyNetwork = legacySubscriber.getHomeNetwork();
			if (null != legacyNetwork) {
				// The home network is resolved before the subscriber so that a newly created
				// subscriber points at a network that already exists in this database.
				legacyPlan.getSubscriber().setHomeNetwork(restoreMobileNetwork2(locator, legacyNetwork, existingNetworks));
			}
			legacyPlan.setSubscriber(restoreMobileSubscriber2(locator, legacySubscriber, existingSubscribers));
			PlanConfig restoredPlan = restorePlanConfig2(locator, legacyPlan, existingPlans);
			entry.getMapping().setMappedId(restoredPlan.getId());
			upgradeMappings.add(entry.getMapping());
			// Recreate alert rules for the restored plan config.
			importAlertRules(locator, legacyDatabase, restoredPlan);
		}
	}

	/**
	 * Restore a plan that is in the legacy database, but not the current
	 * database.
	 * 
	 * @param legacyPlan
	 *            A PlanConfig object that is in the legacy database, but not
	 *            this database
	 * @param existingPlans
	 *            List of PlanConfig items previously created or restored
	 * @return A PlanConfig object that exists in this database
	 */
	private static PlanConfig restorePlanConfig2(AlertRuleStore locator, PlanConfig legacyPlan, List<PlanConfig> existingPlans) {
		Logger.format("--> restorePlanConfig(%s)", legacyPlan.toString());
		PlanConfig resolvedPlan = findEquivalentPlanConfig(legacyPlan, existingPlans);
		if (null == resolvedPlan) {
			// A failed create is only logged. The plan is still added to the list and returned, so
			// its id may not be a stored one.
			if (!locator.createPlanConfig(legacyPlan)) {
				Logger.logFault(TAG, "Failed to create a plan config object: " + legacyPlan.toString());
			}
			existingPlans.add(legacyPlan);
			resolvedPlan = legacyPlan;
		} else if (legacyPlan.getIsConfigured() && !resolvedPlan.getIsConfigured()) {
			// The existing plan isn't configured, but the plan from the
			// legacy database is.
			resolvedPlan.copyFrom(legacyPlan);
			locator.updatePlanConfig(resolvedPlan);
		}
		Logger.format("<-- restorePlanConfig(%s)", resolvedPlan.toString());
		return resolvedPlan;
	}

	private static PlanConfig findEquivalentPlanConfig(PlanConfig legacyConfig, List<PlanConfig> knownPlans) {
		for (PlanConfig config : knownPlans) {
			if (legacyConfig.isEquivalentForDatabaseMigration(config)) {
				return config;
			}
		}
		return null;
	}

	private static MobileNetwork restoreMobileNetwork2(AlertRuleStore locator, MobileNetwork legacyNetwork, List<MobileNetwork> existingNetworks) {
		Logger.format("--> restoreMobileNetwork(%s)", legacyNetwork.toString());
		MobileNetwork resolvedNetwork = findEquivalentMobileNetwork(legacyNetwork, existingNetworks);
		if (null == resolvedNetwork) {
			locator.createMobileNetwork(legacyNetwork);
			existingNetworks.add(legacyNetwork);
			resolvedNetwork = legacyNetwork;
		}
		Logger.format("<-- restoreMobileNetwork(%s)", resolvedNetwork.toString());
		return resolvedNetwork;
	}

	private static MobileSubscriber restoreMobileSubscriber2(AlertRuleStore locator, MobileSubscriber legacySubscriber, List<MobileSubscriber> existingSubscribers) {
		Logger.format("--> restoreMobileSubscriber()", legacySubscriber.toString());
		MobileSubscriber resolvedSubscriber = findEquivalentMobileSubscriber(legacySubscriber, existingSubscribers);
		if (null == resolvedSubscriber) {
			locator.createMobileSubscriber(legacySubscriber, false);
			existingSubscribers.add(legacySubscriber);
			resolvedSubscriber = legacySubscriber;
		}
		Logger.format("<-- restoreMobileSubscriber(%s)", resolvedSubscriber.toString());
		return resolvedSubscriber;
	}

	private static MobileNetwork findEquivalentMobileNetwork(MobileNetwork candidateNetwork, List<MobileNetwork> knownNetworks) {
		for (MobileNetwork knownNetwork : knownNetworks) {
			if (candidateNetwork.isEquivalentForDatabaseMigration(knownNetwork)) {
				return knownNetwork;
			}
		}
		return null;
	}

	private static MobileSubscriber findEquivalentMobileSubscriber(MobileSubscriber candidateSubscriber, List<MobileSubscriber> knownSubscribers) {
		for (MobileSubscriber knownSubscriber : knownSubscribers) {
			if (candidateSubscriber.isEquivalentForDatabaseMigration(knownSubscriber)) {
				return knownSubscriber;
			}
		}
		return null;
	}

	private static void importAlertRules(AlertRuleStore locator, SQLiteDatabase legacyDatabase, PlanConfig resolvedPlan) {
		// Alert rules are not restored for roaming Wifi plans.
		if (resolvedPlan.getPlanModeType() == PlanModeTypeEnum.Wifi && resolvedPlan.getIsRoaming()) {
			return;
		}
		List<AlertRule> existingRules = locator.fetchAlertRulesForPlanConfig(resolvedPlan);
		List<AlertRule> legacyRules = LegacyAlertRuleReader.readAlertRules(legacyDatabase, resolvedPlan);
		for (AlertRule legacyRule : legacyRules) {
			restoreAlertRule2(locator, legacyRule, existingRules);
		}
	}

	private static void restoreAlertRule2(AlertRuleStore locator, AlertRule legacyRule, List<AlertRule> existingRules) {
		Logger.format("--> restoreAlertRule(%s)", legacyRule.toString());
		AlertRule matchingRule = findEquivalentAlertRule(legacyRule, existingRules);
		if (null == matchingRule) {
			locator.createAlertRule(legacyRule);
			existingRules.add(legacyRule);
		} else if (legacyRule.getEnabled() && !matchingRule.getEnabled()) {
			matchingRule.copyFrom(legacyRule);
			locator.updateAlertRule(matchingRule);
		}
		Logger.format("<-- restoreAlertRule(%s)", legacyRule.toString());
	}

	private static AlertRule findEquivalentAlertRule(AlertRule legacyRule, List<AlertRule> existingRules) {
		for (AlertRule existingRule : existingRules) {
			if (legacyRule.isEquivalentForDatabaseMigration(existingRule)) {
				return existingRule;
			}
		}
		return null;
	}

	/**
	 * Maps legacy locations to existing ones and bulk inserts the rest.
	 */
	private void importLocations(AlertRuleStore locator, SQLiteDatabase legacyDatabase, List<UpgradeMapping> upgradeMappings) {
		setImportStatus2(locator, ImportStage.ImportingLocations);
		List<Location> existingLocations = locator.fetchAllLocations();
		Logger.format("existingLocations [%d]", existingLocations.size());
		List<LegacyImportItem> legacyLocations = LegacyLocationController.readLegacyLocations(legacyDatabase);
		Logger.format("legacyLocations [%d]", legacyLocations.size());
		for (Iterator<LegacyImportItem> iterator = legacyLocations.iterator(); iterator.hasNext();) {
			LegacyImportItem entry = iterator.next();
			Location resolvedLocation = resolveLocation((Location) entry.getEntity(), existingLocations);
			// An id of 0 means no equivalent existing location was found; resolveLocation returned
			// the legacy object, which was never stored. Matched entries are mapped now and
			// removed, so only unmatched ones reach the bulk insert.
			if (resolvedLocation.getId() != 0) {
				entry.getMapping().setMappedId(resolvedLocation.getId());
				upgradeMappings.add(entry.getMapping());
				iterator.remove();
			}
		}
		Logger.format("bulkInsertLocations [%d]", legacyLocations.size());
		if (legacyLocations.size() > 0) {
			// The bulk insert returns the mappings for the rows it creates. It is skipped when
			// every legacy location matched an existing one.
			upgradeMappings.addAll(locator.importLegacyLocationData(legacyLocations));
		}
	}

	private static Location resolveLocation(Location legacyLocation, List<Location> knownLocations) {
		Location resolvedLocation = findEquivalentLocation(legacyLocation, knownLocations);
		return null != resolvedLocation ? resolvedLocation : legacyLocation;
	}

	private static Location findEquivalentLocation(Location candidateLocation, List<Location> knownLocations) {
		for (Location knownLocation : knownLocations) {
			if (candidateLocation.isEquivalentForDatabaseMigration(knownLocation)) {
				return knownLocation;
			}
		}
		return null;
	}

	private void importAppVersions(PackageManager packageManager, AlertRuleStore locator, SQLiteDatabase legacyDatabase, List<UpgradeMapping> upgradeMappings) {
		setImportStatus2(locator, ImportStage.ImportingPackages);
		List<AppVersion> existingVersions = locator.fetchAllAppVersions();
		List<App> existingApps = locator.fetchAllApps();
		List<LegacyImportItem> legacyVersions = LegacyPackageController.readPackages(packageManager, legacyDatabase);
		for (LegacyImportItem entry : legacyVersions) {
			AppVersion version = restoreAppVersion2(locator, (AppVersion) entry.getEntity(), existingVersions, existingApps);
			entry.getMapping().setMappedId(version.getId());
			upgradeMappings.add(entry.getMapping());
		}
	}

	/**
	 * Creates the app version unless an equivalent one exists, reusing the id
	 * of an equivalent existing app.
	 */
	private static AppVersion restoreAppVersion2(AlertRuleStore locator, AppVersion legacyVersion, List<AppVersion> existingVersions, List<App> existingApps) {
		Logger.format("--> restoreAppVersion(%s)", legacyVersion.toString());
		AppVersion resolvedVersion = findEquivalentAppVersion(legacyVersion, existingVersions);
		if (null == resolvedVersion) {
			App existingApp = findEquivalentApp(legacyVersion.getApp(), existingApps);
			if (null != existingApp) {
				// The existing app's id is reused so the new version attaches to that app instead
				// of creating a duplicate app.
				legacyVersion.getApp().setId(existingApp.getId());
			}
			locator.createAppVersion(legacyVersion);
			existingVersions.add(legacyVersion);
			// A newly created app is tracked so that later versions of the same app in this loop
			// match it.
			if (null == existingApp) {
				existingApps.add(legacyVersion.getApp());
			}
			resolvedVersion = legacyVersion;
		}
		Logger.format("<-- restoreAppVersion(%s)", resolvedVersion.toString());
		return resolvedVersion;
	}

	private static App findEquivalentApp(App candidateApp, List<App> existingApps) {
		for (App existingApp : existingApps) {
			if (candidateApp.isEquivalentForDatabaseMigration(existingApp)) {
				return existingApp;
			}
		}
		return null;
	}

	private static AppVersion findEquivalentAppVersion(AppVersion candidateVersion, List<AppVersion> knownVersions) {
		for (AppVersion knownVersion : knownVersions) {
			if (candidateVersion.isEquivalentForDatabaseMigration(knownVersion)) {
				return knownVersion;
			}
		}
		return null;
	}

	/**
	 * Maps legacy Wifi networks to existing ones and bulk inserts the rest.
	 */
	private void importWifiNetworks(AlertRuleStore locator, SQLiteDatabase legacyDatabase, List<UpgradeMapping> upgradeMappings) {
		setImportStatus2(locator, ImportStage.ImportingWifiNetworks);
		List<WifiNetwork> existingWifiNetworks = locator.fetchAllWifiNetworks();
		Logger.format("existingWifiNetworks [%d]", existingWifiNetworks.size());
		List<LegacyImportItem> legacyWifiNetworks = LegacyWifiNetworkController.readWifiNetworks(legacyDatabase);
		Logger.format("legacyWifiNetworks [%d]", legacyWifiNetworks.size());
		for (Iterator<LegacyImportItem> iterator = legacyWifiNetworks.iterator(); iterator.hasNext();) {
			LegacyImportItem entry = iterator.next();
			WifiNetwork resolvedNetwork = resolveWifiNetwork((WifiNetwork) entry.getEntity(), existingWifiNetworks);
			// The same id-0 rule applies as for locations: matched networks are mapped and
			// removed, and the rest are bulk inserted.
			if (resolvedNetwork.getId() != 0) {
				entry.getMapping().setMappedId(resolvedNetwork.getId());
				upgradeMappings.add(entry.getMapping());
				iterator.remove();
			}
		}
		Logger.format("bulkInsertWifiNetworks [%d]", legacyWifiNetworks.size());
		if (legacyWifiNetworks.size() > 0) {
			upgradeMappings.addAll(locator.importLegacyWifiData(legacyWifiNetworks));
		}
	}

	private static WifiNetwork resolveWifiNetwork(WifiNetwork legacyWifiNetwork, List<WifiNetwork> existingWifiNetworks) {
		WifiNetwork resolvedWifiNetwork = findEquivalentWifiNetwork(legacyWifiNetwork, existingWifiNetworks);
		return null != resolvedWifiNetwork ? resolvedWifiNetwork : legacyWifiNetwork;
	}

	private static WifiNetwork findEquivalentWifiNetwork(WifiNetwork legacyWifiNetwork, List<WifiNetwork> existingWifiNetworks) {
		for (WifiNetwork existingNetwork : existingWifiNetworks) {
			if (legacyWifiNetwork.isEquivalentForDatabaseMigration(existingNetwork)) {
				return existingNetwork;
			}
		}
		return null;
	}

	/**
	 * Records the timestamp of the first data usage entry in the legacy
	 * database and the current date. These timestamps are used for tracking
	 * the historic usage import.
	 * 
	 * @param legacyDatabase
	 *            The database that supplies the timestamp and historic usage
	 *            information.
	 */
	private static void recordImportTimestamps(SQLiteDatabase legacyDatabase) {
		AlertRuleStore locator = PersistentStoreManager.getInstance();
		// The stored value is the current time clamped to the end of a daily interval. The
		// background import walks backwards from this point.
		Date yesterday = DateUtils.clampToIntervalBoundary(new Date(System.currentTimeMillis()), IntervalTypeEnum.Daily, 1, null, PeriodBoundary.EndBoundary);
		// If the data reader finds nothing, whatever it returns is stored. Other categories would
		// give Long.MAX_VALUE here.
		long timestamp = getEarliestUsage(legacyDatabase, UsageCategoryEnum.Data);
		locator.updatePersistentContext("import_legacy_earliest_data_usage", String.valueOf(timestamp));
		locator.updatePersistentContext("import_current_data_usage", String.valueOf(yesterday.getTime()));
	}

	private void importHistoricUsage(SQLiteDatabase legacyDatabase, Map<String, Integer> upgradeMappings) {
		AlertRuleStore locator = PersistentStoreManager.getInstance();
		setImportStatus2(locator, ImportStage.ImportingHistoricUsage);
		UsagePercentageTracker tracker = loadUsageBounds(locator);
		// The tracker is updated before and after the day loop with different flag pairs, which
		// appear to mark start and finish.
		locator.getHelper().updateCacheLevel(tracker, true, false);
		importUsageByDay(legacyDatabase, upgradeMappings, locator, tracker);
		locator.getHelper().updateCacheLevel(tracker, false, true);
	}

	/**
	 * Loads the import timestamps recorded in the persistent context.
	 */
	private static UsagePercentageTracker loadUsageBounds(AlertRuleStore locator) {
		UsagePercentageTracker tracker = new UsagePercentageTracker();
		// Long.MAX_VALUE defaults mean that with no recorded timestamps currentUsage is not
		// greater than startUsage, so the day loop never runs.
		tracker.setStartUsage(locator.getLongValue("import_legacy_earliest_data_usage", Long.MAX_VALUE));
		tracker.setStartLimit(locator.getLongValue("import_legacy_earliest_face_time_usage", Long.MAX_VALUE));
		tracker.setCurrentUsage(locator.getLongValue("import_current_data_usage", Long.MAX_VALUE));
		return tracker;
	}

	/**
	 * Imports historic usage one day at a time, going back from the current
	 * timestamp to the earliest legacy usage. The import position is
	 * checkpointed after each imported day.
	 * 
	 * @param locator
	 *            The persistent store.
	 * @param tracker
	 *            An object that tracks import starting timestamps and the
	 *            current timestamp for checkpoint access.
	 */
	private static void importUsageByDay(SQLiteDatabase legacyDatabase, Map<String, Integer> upgradeMappings, AlertRuleStore locator, UsagePercentageTracker tracker) {
		PersistentContext currentTimestamp = locator.fetchPersistentContext("import_current_data_usage");
		long legacyEarliestDataUsage = tracker.getStartUsage();
		long currentDataUsage = tracker.getCurrentUsage();
		Logger.format("currentDataUsage [%d] >= legacyEarliestDataUsage [%d]", currentDataUsage, legacyEarliestDataUsage);
		// Each pass covers one 24-hour window ending at currentDataUsage. For example, 172800000
		// and 86400000 give a single window from 86400000 to 172800000.
		while (currentDataUsage > legacyEarliestDataUsage) {
			long previousTimestamp = currentDataUsage - DateUtils.MILLISECONDS_IN_DAY;
			// The next checkpoint is set before the import. The store takes it with the usage
			// batch and only advances the position when that succeeds.
			currentTimestamp.setValue(String.valueOf(previousTimestamp));

			// If the import returns false, that day is logged and skipped, and the loop moves on
			// to the previous day.
			if (locator.importLegacyUsageData(LegacyUsageReader.readUsageBetween(legacyDatabase, previousTimestamp, currentDataUsage, upgradeMappings), currentTimestamp)) {
				currentDataUsage = currentTimestamp.getValueAsLong();
				tracker.setCurrentUsage(currentDataUsage);
				// The position is saved after each day, so an interrupted import can resume from
				// the last saved day.
				locator.getHelper().updateCacheLevel(tracker, false, false);
			} else {
				Logger.logFault(TAG, Logger.format("    Failed to import usage ending [%d]", currentDataUsage));
				currentDataUsage = previousTimestamp;
			}
		}
	}

	/**
	 * Gets the timestamp of the earliest usage event of the given category in
	 * the legacy database.
	 * 
	 * @return Earliest usage for the category; Long.MAX_VALUE for categories
	 *         other than data.
	 */
	private static long getEarliestUsage(SQLiteDatabase legacyDatabase, UsageCategoryEnum usageCategory) {
		long earliestUsage = Long.MAX_VALUE;
		switch (usageCategory) {
		case Data:
			earliestUsage = LegacyUsageReader.readEarliestDataUsage(legacyDatabase);
			break;
		default:
			break;
		}
		return earliestUsage;
	}

	/**
	 * Imports the historic usage from the legacy database in the background.
	 */
	private final class AsynchronousImportTask extends AsyncTask<Context, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(Context... params) {
			SQLiteDatabase legacyDatabase = null;
			boolean result = true;
			try {
				// This reopens the copy made at validation. If that copy is gone, nothing is
				// imported but the result stays true, so the import is still marked complete.
				legacyDatabase = openLegacyDatabase(getLegacyDatabaseFile(params[0]).getAbsolutePath());
				if (legacyDatabase != null) {
					importHistoricUsage(legacyDatabase, PersistentStoreManager.getInstance().fetchUpgradeMappings());
				}
			} catch (Exception e) {
				Logger.logFault(TAG, Logger.format("    Failed to asynchronousImport. Error [%s]", e.toString()));
				result = false;
			} finally {
				if (legacyDatabase != null) {
					legacyDatabase.close();
				}
				Logger.format("<-- asynchronousImport(%s)", Boolean.toString(result));
			}
			return Boolean.valueOf(result);
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			onImportSucceeded(result);
		}

		/**
		 * Update persisted store to indicate that the legacy data import is
		 * complete.
		 */
		private void onImportSucceeded(Boolean result) {
			// onPostExecute runs on the main thread. The stage is only advanced to
			// AsynchronousImportComplete when the background work raised no exception.
			if (result) {
				PersistentStoreManager.getInstance().updatePersistentContext("import_legacy_database_status", ImportStage.AsynchronousImportComplete.name());
				PersistentStoreManager.getInstance().getHelper().enableCaches();
			}
		}
	}
}
