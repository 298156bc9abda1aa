package com.velnovel.android.mdm.common.sdk.interfaces;

import com.velnovel.android.mdm.common.sdk.IEngineEventListener;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.GeoRegion;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.TimestampResponse;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;

import java.util.Date;
import java.util.List;

/**
 * Calls that third party applications may make on the Data Manager service; each async fetch has a
 * matching on-callback declared below.
 */
public interface IPublicServiceActivity {

	void asyncFetchTriggeredAlertsForPlan(PlanConfig pPlanConfig);
	
	void asyncFetchAllTriggeredAlerts();
	
	void asyncCheckDatabaseConnection();
	
	/**
	 * The returned String is the request GUID, which syncCancelRequest and syncCancelRequests
	 * accept.
	 */
	String asyncFetchEarliestUsageDate(
			List<PlanConfig> pPlans,
			UsageCategoryEnum pUsageCategory);
	
	/**
	 * Time bounds are longs; pAnchorDate anchors the stats intervals of pStatsInterval times
	 * pStatsIntervalCount.
	 */
	String asyncFetchUsage(
			long pPeriodStartTime,
			long pPeriodEndTime,
			List<PlanConfig> pPlans,
			UsageCategoryEnum pUsageCategory,
			UsageFilterEnum pUsageFilter,
			boolean pWithinWiFi,					
			boolean pRoaming,
			IntervalTypeEnum pStatsInterval,
			int pStatsIntervalCount,
			Date pAnchorDate);
	
	/**
	 * Same filters as asyncFetchTotalUsage, but the result is delivered through onFetchedRawUsage.
	 */
	String asyncFetchRawUsage(
			long pPeriodStartTime,
			long pPeriodEndTime,
			List<PlanConfig> pPlans,
			UsageCategoryEnum pUsageCategory,
			UsageFilterEnum pUsageFilter);
	
	String asyncFetchTotalUsage(
			long pPeriodStartTime,
			long pPeriodEndTime,
			List<PlanConfig> pPlans,
			UsageCategoryEnum pUsageCategory,
			UsageFilterEnum pUsageFilter);
	
	/**
	 * Restricts usage to pGeoRegion; the result is delivered through onFetchedUsageInRegion.
	 */
	String asyncFetchUsageInRegion(
			long pPeriodStartTime,
			long pPeriodEndTime,
			GeoRegion pGeoRegion,
			List<PlanConfig> pPlans,
			UsageCategoryEnum pUsageCategory,
			UsageFilterEnum pUsageFilter,
			boolean pRoaming);

	String asyncFetchEarliestLocationUsageDate(
			List<PlanConfig> pPlans);
	
	/**
	 * Gets a list of all Plans.
	 * 
	 * @return A List of all Plans.
	 */
	List<PlanConfig> syncFetchAllPlans();
	
	/**
	 * Gets a list of all Plans having the specified PlanModeType.
	 * 
	 * @return a List of Plans having the specified PlanModeType.
	 */
	List<PlanConfig> syncFetchPlanByType(PlanModeTypeEnum pPlanType);
	
	/**
	 * Updates the state of specified Plan within Data Manager's engine
	 * based on the modified state of the pPlanConfig object.
	 * 
	 * @return true if the Plan was updated successfully, false otherwise.
	 */
	boolean syncUpdatePlan(PlanConfig pPlanConfig);
	
	/**
	 * Resets the specified plan.
	 * 
	 * @return the reset PlanConfig.
	 */
	PlanConfig syncResetPlan(PlanConfig pPlanConfig);
	
	/**
	 * Gets the currently active plan.
	 * 
	 * @return the currently active plan.
	 */
	PlanConfig syncFetchActivePlan();
	
	/**
	 * Gets the currently active subscriber.
	 *
	 * @return the currently active subscriber.
	 */
	MobileSubscriber syncFetchActiveSubscriber();
	
	/**
	 * Gets the earliest date at which usage is available for the specified list of Plans.
	 * 
	 * @return the earliest Date at which usage is available for this plan.
	 */
	long syncFetchEarliestUsageDate(List<PlanConfig> pPlans);
	
	
	/**
	 * Gets the total usage consumed by the specified list of Plans in a given category.
	 * 
	 * @return the total usage consumed by the specified list of Plans in a given category.
	 */
	long syncFetchTotalUsage(
			long pPeriodStartTime,
			long pPeriodEndTime,
			List<PlanConfig> pPlans,
			UsageCategoryEnum pUsageCategory,
			UsageFilterEnum pUsageFilter);
	
	/**
	 * Registers an event listener with the engine.
	 * 
	 * @param pEngineEventListener The IEngineEventListener to register.
	 */
	void syncRegisterEventListener(IEngineEventListener pEngineEventListener);
	
	/**
	 * Unregisters the specified pEngineEventListener.
	 */
	void syncUnregisterEventListener(IEngineEventListener pEngineEventListener);
	
	/**
	 * Enables or disables notifications.
	 * 
	 * @return true if Data Manager internally performed the task, false otherwise.
	 */
	boolean syncEnableOrDisableNotifications(boolean pNotificationsEnabled);
	
	/**
	 * Enables or disables all alerting.
	 * 
	 * @return true if Data Manager internally performed the task, false otherwise.
	 */
	boolean syncEnableOrDisableAlerts(boolean pNotificationsEnabled);
	
	/**
	 * Discards the specified shared plan.
	 */
	void syncDiscardSharedPlan(SharedPlanPlanConfig pPlanConfig);
	
	/**
	 * Callbacks delivering the results of the async calls above, one per request type.
	 */
	void onCheckedDatabaseConnection(boolean connectionGoodness);
	void onFetchedAllTriggeredAlerts(List<TriggeredAlert> pTriggeredAlerts);
	void onFetchedAllTriggeredAlertsForPlan(List<TriggeredAlert> planTriggeredAlerts);	
	void onFetchedEarliestUsageDate(TimestampResponse pEarliestUsageResponse);
	void onFetchedUsage(UsageResponse pUsageResponse);
	void onFetchedRawUsage(UsageResponse pUsageResponse);
	void onFetchedTotalUsage(UsageResponse pTotalUsageResponse);
	void onFetchedUsageInRegion(UsageResponse pUsageInRegionResponse);
	
	/**
	 * Updates the specified TriggeredAlert object details within Data Manager's engine
	 * based on the modified state of the pTriggeredAlert object.
	 * 
	 * @return true if the TriggeredAlert was updated successfully, false otherwise.
	 */
	boolean syncUpdateTriggeredAlert(TriggeredAlert pTriggeredAlert);
	
	/**
	 * Attempts to cancel a request having the specified GUID.
	 * 
	 * @param pGuid The GUID of the request to cancel.
	 * @return true if the service cancelled the request internally, false otherwise.
	 */
	boolean syncCancelRequest(String pGuid);
	
	/**
	 * Attempts to cancel the provided set of requests having the specified GUID's.
	 * 
	 * @param pGuids The GUID's of the requests to cancel.
	 * @return true if the service cancelled all requests internally, false otherwise.
	 */
	boolean syncCancelRequests(List<String> pGuids);
	
	/**
	 * Gets a list of all AlertRules associated with the provided Plan.
	 * 
	 * @return The list of all AlertRules.
	 */
	List<AlertRule> syncFetchAlertRulesForPlan(PlanConfig plan);

	/**
	 * Blocking counterpart of asyncCheckDatabaseConnection, returning the result directly instead
	 * of through onCheckedDatabaseConnection.
	 */
	boolean syncCheckDatabaseConnection();
	void syncAcknowledgeDeviceRemoved();
	void syncCancelAcceptTosNotification();
	
	/**
	 * When shouldThrowIfDoesNotExist is false, a missing rule is reported without an exception.
	 */
	public AlertRule syncFetchAlertRuleForPlanByName(PlanConfig plan, String alertRuleName, boolean shouldThrowIfDoesNotExist);
	public boolean syncAddAlertRuleToPlan(AlertRule alertRule);
	public boolean syncUpdateAlertRuleForPlan(AlertRule alertRule);
	public boolean syncRemoveAlertRuleFromPlan(AlertRule alertRule);

	/**
	 * Blocking counterpart of asyncFetchEarliestLocationUsageDate, returning the date as a long.
	 */
	public long syncFetchEarliestLocationUsageDate(List<PlanConfig> plans);
}
