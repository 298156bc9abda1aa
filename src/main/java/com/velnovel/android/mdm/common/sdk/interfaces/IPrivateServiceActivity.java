/*
 * Gathers the service calls for preferences, terms of service, shared plans, zero-rated rules,
 * group membership, stats and debugging. Methods prefixed sync return their outcome directly as a
 * boolean, value, entity or list, apart from a few void ones such as syncForceUpdateWidgets.
 * Methods prefixed async return either void or a String. The methods prefixed on return void and
 * take a response object, a file path or an AutomationTaskEnum.
 */
package com.velnovel.android.mdm.common.sdk.interfaces;

import com.velnovel.android.mdm.common.sdk.ICallback;
import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.mdm.common.sdk.entities.PersistentNotificationComponentEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPinRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUser;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedAppRule;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedTimeSlot;

import java.util.List;

/**
 * Defines the interface for all "private" service methods, 
 * which are not meant to be called by 3rd party applications.
 */
public interface IPrivateServiceActivity
{
	/**
	 * Preferences are passed as string key/value pairs, and the boolean reports how the update
	 * went.
	 */
	boolean syncUpdatePreference(String key, String value);
	/**
	 * Takes a defaultVal fallback alongside the key.
	 */
	String syncFetchPreference(String key, String defaultVal);
	void syncSetLocationMonitoringEnabled(boolean enable);
	boolean syncIsPhoneInRoamingOnly();
	void syncToggleIgnoreUsageInWidgets(boolean pIgnoreUsageInWidgets);
	long syncGetTosAcceptedTimestamp();
	
	boolean syncUpdateSharedPlanConfig(SharedPlanPlanConfig pSharedPlanConfig);
	boolean syncGetRemoteRequestComplete();
	boolean syncGetIsSharedPlanActive();
	boolean syncResetSharedPlanConfig();
	/**
	 * Looks up a single shared plan config by its PlanModeTypeEnum.
	 */
	SharedPlanPlanConfig syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum planModeType);
	void syncForceUpdateWidgets();

	void syncSetPersistentNotificationState(PersistentNotificationComponentEnum component, boolean enabled);

	/**
	 * Unlike its neighbours, this has no sync or async prefix. It takes the bounds of the last
	 * period as two long times and returns a boolean.
	 */
	boolean updateSharedPlanAllocations(long pLastPeriodStartTime,
			long pLastPeriodEndTime);

	boolean syncUpdateSharedPlanDeviceAndUserDisplayName(String displayName);
	SharedPlanDevice syncFetchSharedPlanDevice();
	/**
	 * Returns the rules for the one shared plan config it is given.
	 */
	List<SharedPlanAlertRule> syncFetchSharedPlanAlertRulesForSharedPlan(
			SharedPlanPlanConfig sharedPlanConfig);
	
	/**
	 * Unlike syncResetSharedPlanConfig, which reports only a boolean, this returns a
	 * SharedPlanPlanConfig object.
	 */
	SharedPlanPlanConfig syncClearSharedPlanConfig();
	boolean syncUpdateSharedPlanAlertRuleForSharedPlan(
			SharedPlanAlertRule sharedPlanAlertRule);
	List<SharedPlanDevice> syncFetchAllSharedPlanDevices();
	List<ZeroRatedTimeSlot> syncFetchZeroRatedTimeSlotsForPlanConfig(PlanConfig pPlan);
	/**
	 * shouldThrowIfDoesNotExist chooses whether a missing rule should throw. Because no throws
	 * clause is declared, any such exception must be unchecked.
	 */
	SharedPlanAlertRule syncFetchSharedPlanAlertRuleForSharedPlanByName(
			SharedPlanPlanConfig sharedPlanForRule, String pName,
			boolean shouldThrowIfDoesNotExist);
	List<ZeroRatedAppRule> syncFetchZeroRatedAppRulesForPlanConfig(PlanConfig pPlan);
	/**
	 * pIsNew tells the call whether the rule is being created or updated, so the caller must know
	 * which case it holds.
	 */
	boolean syncCreateOrUpdateZeroRatedAppRule(ZeroRatedAppRule pRule, boolean pIsNew);
	boolean syncUpdateSharedPlanTriggeredAlert(
			SharedPlanTriggeredAlert sharedPlanTriggeredAlert);
	/**
	 * Returns an int, where syncCreateOrUpdateZeroRatedTimeSlot returns a boolean.
	 */
	int syncCreateZeroRatedTimeSlot(ZeroRatedTimeSlot pTimeSlot);
	boolean syncCreateOrUpdateZeroRatedTimeSlot(ZeroRatedTimeSlot pTimeSlot, boolean pIsNew);
	void syncAcceptTermsOfService(boolean hasAcceptedBetaToS);
	boolean syncCheckDatabaseConnection();
	
	/**
	 * Returns void, so no triggered alerts come back from this call itself.
	 */
	void asyncFetchAllSharedPlanTriggeredAlerts();
	
	void asyncSendGenericSyncRequest();
	/**
	 * Adds an updateStats flag to the no-argument form above.
	 */
	void asyncSendGenericSyncRequest(boolean updateStats);
	void asyncSendGroupSyncRequest();
	void asyncSendStatsReportRequest();
	
	void asyncSendGroupCreateRequest(String displayName);
	void asyncSendGroupDeleteRequest(String groupId);
	void asyncSendDeviceRegisterRequest();
	/**
	 * Takes the id of the device to delete together with a separate SharedPlanDevice named
	 * currentDevice.
	 */
	void asyncSendDeviceDeletionRequest(String deviceId, SharedPlanDevice currentDevice);
	void asyncSendCombinedJoinAndRegisterRequest();
	void asyncSendGroupJoinRequest();
	void asyncSendGroupLeaveRequest(String groupId);
	/**
	 * Pairs the new PIN with a SharedPlanPinRequestTypeEnum that names the kind of PIN request.
	 */
	void asyncSendGroupPinUpdateRequest(String updatedPin, SharedPlanPinRequestTypeEnum requestType);
	
	/**
	 * There are three overloads. This one takes the deleted devices both as an id string and as a
	 * list, the next adds isPlanModeChanging, and the third keeps that flag but drops the list.
	 */
	void asyncSendGroupUpdateRequest(
			String newAppMetadata, 
			String deletedDeviceIds,
			SharedPlanPlanConfig updatedSharedPlanConfig, 
			boolean deleteGroup,
			List<SharedPlanDevice> deletedDevices);

	void asyncSendGroupUpdateRequest(
			String newAppMetadata, 
			String deletedDeviceIds,
			SharedPlanPlanConfig updatedSharedPlanConfig, 
			boolean deleteGroup,
			List<SharedPlanDevice> deletedDevices,
			boolean isPlanModeChanging);

	void asyncSendGroupUpdateRequest(
			String newAppMetadata, 
			String deletedDeviceIds,
			SharedPlanPlanConfig updatedSharedPlanConfig, 
			boolean deleteGroup,
			boolean isPlanModeChanging);
	
	void asyncSendGroupFetchRequestWithPin(
			String pin);

	/**
	 * Takes the same PIN input as asyncSendGroupFetchRequestWithPin, but the name says it fetches
	 * only the server id.
	 */
	void asyncSendGroupFetchServerIdOnlyRequestWithPin(
			String pin);
	
	/**
	 * startTime and endTime bound the stats range as long values.
	 */
	void asyncSendStatsFetchRequest(
			long startTime,
			long endTime);
	
	/**
	 * Narrows the same kind of stats range to a single SharedPlanDevice.
	 */
	void asyncSendStatsDetailFetchRequest(
			SharedPlanDevice device,
			long startTime,
			long endTime);
	
	/**
	 * Each of these callback methods returns void and takes a response object, a file path or a
	 * task enum.
	 */
	void onSharedPlanResponse(SharedPlanResponse pSharedPlanResponse);
	void onFetchedDatabaseExtract(String pPathToFile);
	void onFetchedDebugPackage(String pPathToFile);
	
	void onExportedDatabase(ImportExportResponse importExportResponse);
	void onImportedDatabase(ImportExportResponse importExportResponse);
	void onDebugGenerateDataComplete(AutomationTaskEnum automationTask);
	
	/**
	 * Unlike asyncFetchAllSharedPlanTriggeredAlerts, these usage fetches return a String. There is
	 * one each for a user, a device and a group, all over a long start and end time.
	 */
	String asyncFetchUsageForSharedPlanUser(
			SharedPlanUser user,
			long startTime,
			long endTime);
	
	String asyncFetchUsageForSharedPlanDevice(
			SharedPlanDevice device,
			long startTime,
			long endTime);
	
	String asyncFetchUsageForSharedPlanGroup(
			SharedPlanGroup group,
			long startTime,
			long endTime);
	
	/**
	 * It is declared public, but inside an interface that modifier changes nothing, because
	 * interface methods are public anyway.
	 */
	public List<AppVersion> syncFetchAllAppVersions();

	/**
	 * A debug method for extracting the database for the given time range.
	 * 
	 * @param exportStartTime The start of the time range to extract.
	 * @param exportEndTime The end of the time range to extract.
	 */
	public void asyncFetchDatabaseExtract(long exportStartTime, long exportEndTime);
	
	/**
	 * A debug method for generating a debug package for the given time range.
	 * 
	 * @param startTime The start of the time range.
	 * @param endTime The end of the time range.
	 */
	public void asyncFetchDebugPackage(long startTime, long endTime);
	
	/**
	 * Initiates debug data generation.
	 */
	public void asyncStartDebugDataGeneration(
			long pStartTime, 
			long pEndTime, 
			int pMinDailyRECount,
			int pMaxDailyRECount,
			String []pPackageNames,
			int pInterfaceId,
			boolean pTypicalHoursOnly,
			ICallback pCallback);
	
	/**
	 * A way to asynchronously send an update to the Data Manager service indicating a permission has changed.
	 */
	public void asyncHandlePermissionsChange(String []permissions, int []failedPermissionsStatus);
}
