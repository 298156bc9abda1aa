/*
 * Evaluates a subscriber's alert rules against data usage and time, and records triggered alerts
 * in the alert store. Execute wires the store, shared-plan manager and an AutomaticAlertManager,
 * loads plans and rules, and registers for store events and wifi changes. Work arrives as numbered
 * messages in onMessage: check messages run onCheckAlerts, and change messages update caches and
 * then post a rule reload. Two lazily loaded sets cache the current period's unacknowledged and
 * acknowledged alerts; these and the rule list are the shared state. Each rule fires at most once
 * per period unless its kind is re-evaluated.
 */
package com.velnovel.android.mdm.service.engine.manager.alarm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Message;

import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.RuleTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.mdm.common.util.DataRolloverUtil;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.velnovel.android.mdm.common.util.PlanRule;
import com.velnovel.android.mdm.common.util.StringFormatUtil;
import com.velnovel.android.mdm.service.engine.BaseEngine;
import com.velnovel.android.mdm.service.engine.common.types.MonitorType;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.common.interfaces.Marker;
import com.velnovel.android.mdm.service.engine.common.interfaces.SharedPlanManager;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;
import com.velnovel.android.mdm.service.engine.common.event.ListenerAware;
import com.velnovel.android.mdm.service.engine.common.event.ListenerCollection;
import com.velnovel.android.mdm.service.engine.common.exception.ImportException;
import com.velnovel.android.mdm.service.engine.monitor.networkContext.NetworkContextListener;
import com.velnovel.android.mdm.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Provides the ability to alert a user during certain events.
 */
public class AlarmManager extends BaseEngine implements Marker, PersistentStore {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile AlarmManager instance;

    /**
     * Rebuilt by reloadAlertRules from getPlanConfigsByMode. A mode with no plan configs has no
     * key, so get returns null for it.
     */
    private Map<PlanModeTypeEnum, List<IPlanConfig>> plansByMode;
    /**
     * Replaced as a whole by reloadAlertRules and null until execute first runs it; onCheckAlerts,
     * collectAcknowledgedAlerts and both change handlers iterate it.
     */
    private List<IAlertRule> alertRules;
    /**
     * Lazily filled by getAlertSet with unacknowledged alerts. Setting it to null, as
     * onPlanConfigChanged does, forces a reload from the store on next use.
     */
    private Set<ITriggeredAlert> triggeredAlerts;
    /**
     * Lazily filled by getAcknowledgedAlertSet with acknowledged alerts in the current period of
     * active rules. isRuleAlerted checks it so an acknowledged rule is not triggered again in the
     * same period.
     */
    private Set<ITriggeredAlert> acknowledgedAlerts;
    /**
     * Each registered listener must be an AutomaticAlertService, because notifyListeners casts
     * every entry to that type.
     */
    private final ListenerCollection<ListenerAware> listeners = new ListenerCollection<ListenerAware>();
    private ConnectivityManager connectivityManager;
    /**
     * Created in execute and set to null in perform; rescheduleAlarms checks for null, while the
     * usage and alert paths call it directly.
     */
    private AutomaticAlertManager alarmScheduler;
    private AlertRuleStore alertStore;
    private SharedPlanManager planStore;


    private AlarmManager() {
        // private constructor to prevent instantiation outside of this class
    }

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two racing threads from each constructing one.
     */
    public static AlarmManager getInstance() {
        if (instance == null) {
            synchronized (AlarmManager.class) {
                if (instance == null) {
                    instance = new AlarmManager();
                }
            }
        }

        return instance;
    }

    /**
     * Gets a {@linkplain java.util.List} of {@linkplain ITriggeredAlert} objects for the current metered period.
     *
     * @return The triggerd alert {@link List}
     */
    public synchronized List<ITriggeredAlert> getTriggeredAlerts() {
        // Returns a new list so callers cannot change the cached set. When the engine is not
        // running the result is empty, and the cache is not loaded.
        if (isRunning()) {
            return new ArrayList<>(getAlertSet());
        }

        return new ArrayList<>();
    }

    /**
     * Marks the specified {@linkplain ITriggeredAlert} as acknowledged.
     *
     * @param triggeredAlert The {@linkplain ITriggeredAlert} to acknowledge
     */
    public synchronized void acknowledgeAlert(ITriggeredAlert triggeredAlert) {
        // that triggered alert is now acknowledged
        markAcknowledged(triggeredAlert, false, true);
    }

    /**
     * Enables the triggering of {@linkplain IAlertRule}s.
     * @param enabled Whether or not to enable the alerts
     *
     */
    public void setAlertsEnabled(boolean enabled) {
        // Stored as the text "true" or "false" under the same key that isAlertsEnabled reads.
        alertStore.updatePersistentContext("alerts_enabled", String.valueOf(enabled));
    }

    /**
     * Whether or not triggering of {@linkplain IAlertRule}s are enabled.
     *
     * @return Whether or not triggering of {@linkplain IAlertRule}s are enabled.
     */
    public boolean isAlertsEnabled() {
        // Defaults to true when nothing is stored. onMessage checks this before each alert check,
        // so disabling stops new alerts and pruning alike.
        return alertStore.getBooleanValue("alerts_enabled", true);
    }

    /**
     * Enables the triggering of user notifications.
     *
     * @param enabled Whether or not to enable user notifications
     */
    public void setNotificationsEnabled(boolean enabled) {
        alertStore.updatePersistentContext("notifications_enabled", String.valueOf(enabled));
    }

    /**
     * Whether or not {@linkplain IAlertRule}s should trigger user notifications
     *
     * @return Whether or not {@linkplain IAlertRule}s should trigger user notifications
     */
    public boolean isNotificationsEnabled() {
        // Defaults to true when no value has been stored.
        return alertStore.getBooleanValue("notifications_enabled", true);
    }

    @Override
    public final void execute(EngineContext engineContext) throws ImportException {
        // The base engine setup runs first. The store and plan manager must be assigned before the
        // scheduler is built and before reloadAlertRules, which reads both. rescheduleAlarms runs
        // before reloadAlertRules, so rules are read after the scheduler's
        // createOrUpdateAlertRulesForSubscriber call. Listeners are registered last, so events are
        // only handled once rules and plans exist.
        super.execute(engineContext);

        connectivityManager = (ConnectivityManager) getHost().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        alertStore = engineContext.getPersistentStore();
        planStore = engineContext.getSharedPlanManager();
        // initialize our alarm scheduler
        alarmScheduler =  new AutomaticAlertManager(planStore, alertStore, engineContext);

        rescheduleAlarms();
        reloadAlertRules();
        registerNetworkListener();
    }

    @Override
    public final void perform() {
        // delete our alarmScheduler
        alarmScheduler = null;

        // Only the store event registration is undone here, and only when the engine is still
        // running. Clearing the scheduler first makes any later rescheduleAlarms call do nothing.
        if (isRunning()) {
            unregisterNetworkListener();
        }

        super.perform();
    }

    /**
     * Adds our {@linkplain ListenerAware} to the collection of listeners that will be notified when the state of the
     * AlarmManager changes.
     *
     * @param listener The {@link ListenerAware} to register
     */
    public void addListener(ListenerAware listener) {
        this.listeners.addListener(listener);
    }

    /**
     * Removes the provided {@linkplain ListenerAware} from our collection of listeners.
     *
     * @param listener The {@link ListenerAware} to unregister
     */
    public void removeListener(ListenerAware listener) {
        this.listeners.removeListener(listener);
    }

    @Override
    protected final void onMessage(Message msg) {
        super.onMessage(msg);

        // Message codes: 2001, 2003 and 2005 request a check, 2 performs it, 3 and 4 carry a
        // changed plan config or alert rule in obj, 1 reloads rules, and 2004 comes from the wifi
        // listener.
        switch (msg.what) {
            // request an alert check
            case 2001:
            case 2003:
            case 2005:
                // These requests are collapsed into a single check message instead of checking
                // inline.
                postEmptyMessage(2);
                break;

            // check alerts
            case 2:
                // Listeners are told only when the check reports that an alert was added, deleted
                // or acknowledged.
                if (isAlertsEnabled()) {
                    if (onCheckAlerts()) {
                        notifyListeners();
                    }
                }

                break;

            // a plan config changed in the store
            case 3:
                // Posted by savePlanConfig; obj holds the IPlanConfig passed to it.
                onPlanConfigChanged((IPlanConfig) msg.obj);
                break;

            // an alert rule changed in the store
            case 4:
                // Posted by saveAlertRule; the cast picks the IAlertRule overload of
                // onPlanConfigChanged.
                onPlanConfigChanged((IAlertRule) msg.obj);
                break;

            // plans or rules changed; reload the rules
            case 1:
                // Posted at the end of both change handlers, so every plan or rule change ends
                // with fresh plans and rules and a listener refresh.
                reloadAlertRules();
                notifyListeners();
                break;

            // network context changed
            case 2004:
                // Posted by mNetworkListener when the wifi state changes.
                rescheduleAlarms();
                break;

            default:
                Logger.logFault("AlarmManager", Logger.format("We shouldn't be here! Received unexpected message [%s] ", msg));
        }
    }

    /**
     * Loads one kind of unacknowledged alert, non-shared or shared. An alert whose rule or plan
     * config is missing is deleted from the store and dropped from the result. Later code can then
     * call getAlertRule().getPlanConfig() on every cached alert without null checks.
     */
    private Set<ITriggeredAlert> loadTriggeredAlerts(boolean isSharedPlan) {
        Set<ITriggeredAlert> alerts = new HashSet<>();

        // load shared or non-shared triggered alerts
        if (!isSharedPlan) {
            alerts.addAll(alertStore.fetchUnacknowledgedTriggeredAlerts());
        } else {
            alerts.addAll(alertStore.fetchUnacknowledgedSharedPlanTriggeredAlerts());
        }
        Iterator<ITriggeredAlert> it = alerts.iterator();
        while (it.hasNext()) {
            ITriggeredAlert alert = it.next();

            if (alert.getAlertRule() == null || alert.getAlertRule().getPlanConfig() == null) {
                // Delete any triggered alerts without an associated AlertRule or PlanConfig
                if (!isSharedPlan) {
                    alertStore.deleteTriggeredAlert((TriggeredAlert) alert);
                } else {
                    alertStore.deleteSharedPlanTriggeredAlert((SharedPlanTriggeredAlert) alert);
                }
                // Removing through the iterator avoids a ConcurrentModificationException on the
                // set being walked.
                it.remove();
            }
        }

        return alerts;
    }

    /**
     * When the shared plan is ready, non-shared alerts of Mobile plans are left out of the cache
     * but kept in the store, and shared alerts are added. Otherwise only non-shared alerts load.
     * The set loads once and is reused until a change handler clears it.
     */
    private synchronized Set<ITriggeredAlert> getAlertSet() {
        if (triggeredAlerts == null) {
            triggeredAlerts = new HashSet<>();

            if (planStore.isReady()) {
                // load triggered alerts for our plan config
                for (ITriggeredAlert alert : loadTriggeredAlerts(false)) {
                    if (alert.getAlertRule().getPlanConfig().getPlanModeType() != PlanModeTypeEnum.Mobile) {
                        triggeredAlerts.add(alert);
                    }
                }
                triggeredAlerts.addAll(loadTriggeredAlerts(true));
            } else {
                triggeredAlerts.addAll(loadTriggeredAlerts(false));
            }

        }

        return triggeredAlerts;
    }

    /**
     * The first call reads alertRules through collectAcknowledgedAlerts, so it needs
     * reloadAlertRules to have run.
     */
    private synchronized Set<ITriggeredAlert> getAcknowledgedAlertSet() {
        if (acknowledgedAlerts == null) {
            acknowledgedAlerts = new HashSet<>(collectAcknowledgedAlerts());
        }

        return acknowledgedAlerts;
    }

    /**
     * For each rule active now, fetches its alerts inside the current period window and keeps only
     * the acknowledged ones. Rules inactive now add nothing. The local list shadows the
     * triggeredAlerts field.
     */
    private List<ITriggeredAlert> collectAcknowledgedAlerts() {
        List<ITriggeredAlert> triggeredAlerts = new ArrayList<>();
        Date now = new Date();

        // load triggered alerts that are acknowledged for current plan and plan rules
        for (IAlertRule alertRule : alertRules) {
            // skip rules that are not active now
            if (!alertRule.isActiveAtTime(now)) {
                continue;
            }

            // The period window comes from clamping now to the rule's start and end boundaries.
            long startTime = alertRule.clampToPeriodBoundary(now, PeriodBoundary.StartBoundary).getTime();
            long endTime = alertRule.clampToPeriodBoundary(now, PeriodBoundary.EndBoundary).getTime();

            List<ITriggeredAlert> ruleAlerts = new ArrayList<>();
            // The shared flag must match the concrete rule class: shared rules are
            // SharedPlanAlertRule and others AlertRule, or the cast fails.
            if (alertRule.getPlanConfig().getIsShared()) {
                ruleAlerts.addAll(alertStore.fetchSharedPlanTriggeredAlertsByDateRange((SharedPlanAlertRule) alertRule, startTime, endTime));
            } else {
                ruleAlerts.addAll(alertStore.fetchTriggeredAlertsByDateRange((AlertRule) alertRule, startTime, endTime));
            }

            for (ITriggeredAlert ta : ruleAlerts) {
                if (ta.getAcknowledged()) {
                    triggeredAlerts.add(ta);
                }
            }
        }


        return triggeredAlerts;
    }

    /**
     * Registers this object, which implements the PersistentStore callbacks at the end of the
     * class. With no network context monitor, wifi changes never trigger rescheduling.
     */
    private void registerNetworkListener() {
        // listen to the store for changes to plans, alert rules and triggered alerts
        alertStore.addEvent(this);

        // register for context notifications
        NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor) getHost().getMonitor(MonitorType.NetworkContextMonitor);
        if (networkContextMonitor != null) {
            networkContextMonitor.addListener(mNetworkListener);
        }
    }

    private void unregisterNetworkListener() {
        // stop listening to the provider for changes
        alertStore.removeEvent(this);
    }

    /**
     * Calls refresh on every registered listener; used after a check that changed alerts, after a
     * rule reload and after a user acknowledgement.
     */
    private void notifyListeners() {
        for (ListenerAware listener : listeners) {
            ((AutomaticAlertService) listener).refresh();
        }
    }

    /**
     * The plan map is rebuilt before the rules are read, so usage lookups in later checks use the
     * same plan set as the rules. The new list is assigned in one step, and is not built in the
     * field.
     */
    private void reloadAlertRules() {

        plansByMode = getPlanConfigsByMode();

        // load enabled rules (for current period)
        List<IAlertRule> freshAlertRules = new ArrayList<IAlertRule>();
        MobileSubscriber subscriber = getHost().getSubscriber();

        boolean isSharedPlanActive = planStore.isReady();
        List<AlertRule> alerts = alertStore.fetchAlertRulesForMobileSubscriber(subscriber);

        for (AlertRule alertRule: alerts) {
            // While a shared plan is ready, non-shared Mobile rules are skipped; shared plan rules
            // are always appended afterwards.
            if (alertRule.getPlanConfig().getPlanModeType() == PlanModeTypeEnum.Mobile && isSharedPlanActive)  {
                // avoid combining shared and mobile plan rules
                Logger.format("Ignoring alertRule [%s]", alertRule.getRuleName());
            } else {
                freshAlertRules.add(alertRule);
            }
        }

        freshAlertRules.addAll(alertStore.fetchSharedPlanAlertRulesForMobileSubscriber(subscriber));

        alertRules = freshAlertRules;
    }


    /**
     * Asks the scheduler to create or update the subscriber's rules. This does nothing after
     * perform has cleared the scheduler.
     */
    private synchronized void rescheduleAlarms() {
        // wifi could have kicked us in or out of a shared plan
        if (alarmScheduler != null) {
            MobileSubscriber subscriber = getHost().getSubscriber();
            alarmScheduler.createOrUpdateAlertRulesForSubscriber(subscriber);
        }
    }

    /**
     * Loads both caches, prunes first so expired and duplicate alerts leave the unacknowledged set
     * before isRuleAlerted looks at it, then evaluates each rule. Returns true if any alert was
     * acknowledged, created or deleted. Rule types other than the two threshold kinds and Time are
     * not evaluated.
     */
    private synchronized boolean onCheckAlerts() {
        // Marks the start time of our checkAlarms method
        long startTime = System.currentTimeMillis();
        Date now = new Date();
        boolean didAlertsChange = false;

        Logger.format("--> onCheckAlerts(Count [%d] @ [%d])", alertRules.size(), now.getTime());

        // load in our historical mobile plan triggered alerts
        Set<ITriggeredAlert> alerts = getAlertSet();
        Set<ITriggeredAlert> acknowledgedAlerts = getAcknowledgedAlertSet();

        // go through the triggered alerts and weed out expired alerts
        didAlertsChange = pruneObsoleteAlerts(now, alerts, acknowledgedAlerts);

        // check rules in current period
        for (IAlertRule currentRule : alertRules) {
            // The rule name selects an automatic-rule kind, which drives the special cases in the
            // threshold, usage and alert-creation methods.
            PlanRule planRule = PlanRule.fromRuleName(currentRule.getRuleName());
            // True when the rule already has an alert in either cache, acknowledged ones included,
            // so ordinary rules fire at most once per period.
            boolean isRuleInUse = isRuleAlerted(currentRule, alerts, acknowledgedAlerts);

            switch (currentRule.getRuleType()) {
                case AbsoluteThreshold:
                case PercentageThreshold:
                    didAlertsChange |= checkThresholdAlert(currentRule, planRule, now, isRuleInUse, alerts);
                    break;
                case Time:
                    didAlertsChange |= checkTimeAlert(currentRule, now, isRuleInUse, alerts);
                    break;
                default:
                    break;
            }
        }

        Logger.format("<-- onCheckAlerts(alertsModified [%s], duration [%d])", String.valueOf(didAlertsChange), System.currentTimeMillis() - startTime);

        return didAlertsChange;
    }

    /**
     * Only enabled rules with a plan config and no existing alert are evaluated. The rule
     * threshold is passed as the threshold and usage is 0, because time rules compare the clock
     * and not usage.
     */
    private boolean checkTimeAlert(IAlertRule rule, Date now, boolean areAlertsPresent, Set<ITriggeredAlert> alerts) {
        boolean didAlertsChange = false;

        if (rule.getPlanConfig() != null) {

            if (!areAlertsPresent) {

                if (rule.getEnabled()) {

                    // create an alert if the rule has been triggered
                    ITriggeredAlert alert = createAlertIfTriggered(rule, rule.getThreshold(), 0, now);
                    if (alert != null) {

                        didAlertsChange = true;
                        alerts.add(alert);
                        new StringBuilder("New time based alert triggered. triggeredAlert: ").append(alert);
                    }
                }
            }
        }

        return didAlertsChange;
    }

    /**
     * Inactive rules yield false. A rule already alerted this period is re-evaluated only when it
     * is a forecast or lots-of-data rule, so its alert can be withdrawn. A rule without an alert
     * is compared against the rollover-adjusted threshold and may create a new alert.
     */
    private boolean checkThresholdAlert(IAlertRule rule, PlanRule planRule, Date now, boolean isAlertRuleInUse, Set<ITriggeredAlert> alerts) {

        boolean didAlertsChange = false;
        boolean isForecast = (planRule == PlanRule.AUTOMATIC_RULE_PLAN_FORECAST);
        boolean isLotsOfData = (planRule == PlanRule.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA);

        if (rule.isActiveAtTime(now)) {

            // Reached only when the rule already alerted and is neither forecast nor lots-of-data.
            if (!(!isAlertRuleInUse || isForecast || isLotsOfData)) {
                // we only need to keep checking rules whose threshold has not been breached,
                // or forecast and lots-of-data rules
                return false;
            }

            // adjust rule threshold value by the plan's rollover data
            long threshold = getAdjustedThreshold(rule, planRule);

            // retrieve all runtime properties of the rule in comparison to 'now'
            long startTime = rule.clampToPeriodBoundary(now, PeriodBoundary.StartBoundary).getTime();
            long endTime = rule.clampToPeriodBoundary(now, PeriodBoundary.EndBoundary).getTime();

            long appliedUsage;
            long usage;

            // Shared rules measure device or group usage; non-shared rules sum usage over the plan
            // configs of the rule's mode.
            if (rule.getPlanConfig().getIsShared()) {
                usage = getSharedUsage(rule, planRule, startTime, endTime);
            } else {
                usage = getUsage(rule, planRule, startTime, endTime);
            }

            // add in our adjustments to the usage figure
            appliedUsage = usage + rule.getAssociatedPlanAdjustmentValueAtTime(now);

            if (!isAlertRuleInUse) {
                // otherwise, create an alert if the rule has been triggered
                ITriggeredAlert alert = createAlertIfTriggered(rule, threshold, appliedUsage, now);
                if (alert != null) {
                    didAlertsChange = true;
                    alerts.add(alert);
                    new StringBuilder("New threshold based alert triggered. triggeredAlert: ").append(alert);
                }
            } else {
                // Example: a forecast rule with threshold 5000 whose applied usage drops to 4000
                // has its alert deleted. The next check finds no alert, and 4000 below 5000 does
                // not fire again.
                if (isForecast) {
                    // it should only stick around if it is still overrunning
                    if (appliedUsage < threshold) {
                        deleteAlerts(getRuleAlerts(rule));
                        didAlertsChange = true;
                    }
                } else {
                    // remove the alert once usage exceeds the threshold
                    if (appliedUsage > threshold) {
                        deleteAlerts(getRuleAlerts(rule));
                        didAlertsChange = true;
                    }
                }
            }
        }

        return didAlertsChange;
    }

    /**
     * Adds data rollover to automatic plan thresholds. Example: threshold 2000 and rollover 1001
     * give 3001 for the plan, forecast and lots-of-data kinds. For the threshold kind they give
     * 2000 + 900.9, which the compound assignment narrows to 2900. Other kinds keep the rule
     * threshold.
     */
    private long getAdjustedThreshold(IAlertRule currentRule, PlanRule planRule) {
        long threshold = currentRule.getThreshold();

        switch (planRule) {
            case AUTOMATIC_RULE_PLAN:
            case AUTOMATIC_RULE_PLAN_FORECAST:
            case AUTOMATIC_RULE_PLAN_LOTS_OF_DATA:
                threshold += DataRolloverUtil.getRolloverAmount(currentRule.getPlanConfig(), getHost().getService().getSyncService());
                break;
            case AUTOMATIC_RULE_PLAN_THRESHOLD:
                threshold += DataRolloverUtil.getRolloverAmount(currentRule.getPlanConfig(), getHost().getService().getSyncService()) * 0.9F;
                break;
            default:
                break;
        }
        return threshold;
    }

    /**
     * Sums non-zero-rated data usage in the window over every plan config of the rule's mode; if
     * the mode has none, the result is 0. Forecast and lots-of-data rules return the scheduler's
     * averaged usage for the first plan and ignore the window. Callers reach this only for
     * non-shared rules, so the configs here are PlanConfig.
     */
    private long getUsage(IAlertRule currentRule, PlanRule planRule, long startTime, long
            endTime) {
        boolean isForecast = (planRule == PlanRule.AUTOMATIC_RULE_PLAN_FORECAST);
        boolean isLotsOfData = (planRule == PlanRule.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA);
        long usage = 0;
        List<PlanConfig> plans = new ArrayList<PlanConfig>();
        for (IPlanConfig plan : plansByMode.get(currentRule.getPlanConfig().getPlanModeType())) {
            plans.add((PlanConfig)plan);
        }

        if (plans.size() > 0) {
            if (planRule == PlanRule.AUTOMATIC_RULE_DAILY) {
                // Daily rules first let the scheduler create the new day's daily rule for this
                // plan config.
                alarmScheduler.createDailyRuleIfNewDay(currentRule.getPlanConfig());
                usage = alertStore.fetchTotalUsage(startTime, endTime,
                        plans, UsageFilterEnum.NonZeroRatedOnly, UsageCategoryEnum.Data);
            } else if (isForecast || isLotsOfData) {
                return alarmScheduler.getAveragedUsage(plans.get(0));
            } else {
                usage = alertStore.fetchTotalUsage(startTime, endTime, plans,
                        UsageFilterEnum.NonZeroRatedOnly, UsageCategoryEnum.Data);
            }
        }

        return usage;
    }

    /**
     * The group comes from the first config of the rule's mode. Daily rules count only this
     * device's usage in the window, forecast and lots-of-data return averaged usage, and other
     * rules count the whole group's usage in the window.
     */
    private long getSharedUsage(IAlertRule currentRule, PlanRule planRule, long startTime,
                       long endTime) {
        boolean isForecast = (planRule == PlanRule.AUTOMATIC_RULE_PLAN_FORECAST);
        boolean isLotsOfData = (planRule == PlanRule.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA);
        long usage = 0;
        List<IPlanConfig> plans = plansByMode.get(currentRule.getPlanConfig().getPlanModeType());

        if (plans.size() > 0) {
            SharedPlanGroup group = (SharedPlanGroup) plans.get(0).getGroup();
            if (planRule == PlanRule.AUTOMATIC_RULE_DAILY) {
                alarmScheduler.createDailyRuleIfNewDay(currentRule.getPlanConfig());

                usage = alertStore.fetchTotalSharedPlanUsageForDevice(startTime, endTime, planStore.getDevice());
            } else if (isForecast || isLotsOfData) {
                return alarmScheduler.getAveragedUsage(plans.get(0));
            } else {
                usage = alertStore.fetchTotalSharedPlanUsageForGroup(startTime, endTime, group);
            }
        }

        return usage;
    }

    /**
     * First loop: an alert triggered outside its rule's current window [start, end) is
     * acknowledged as expired. Within the window, alerts are deduplicated per plan config and
     * period. The loop walks a copy, because markAcknowledged removes entries from the same set.
     * Second loop: acknowledged alerts from outside the current window leave the acknowledged
     * cache, but not the store.
     */
    private synchronized boolean pruneObsoleteAlerts(Date now, Set<ITriggeredAlert> triggeredAlerts,
                                                     Set<ITriggeredAlert> acknowledgedAlerts) {
        Map<String, ITriggeredAlert> newAlerts = new HashMap<>();
        boolean didAlertsChange = false;

        for (Iterator<ITriggeredAlert> iterator = new ArrayList<>(triggeredAlerts).iterator(); iterator.hasNext();) {
            ITriggeredAlert triggeredAlert = iterator.next();
            IAlertRule alertRule = triggeredAlert.getAlertRule();
            long startTime = alertRule.clampToPeriodBoundary(now, PeriodBoundary.StartBoundary).getTime();
            long endTime = alertRule.clampToPeriodBoundary(now, PeriodBoundary.EndBoundary).getTime();
            long alertTriggerTime = triggeredAlert.getTriggerTimestamp().getTime();

            if (alertTriggerTime < startTime || alertTriggerTime >= endTime) {
                markAcknowledged(triggeredAlert, true, false);
                didAlertsChange = true;
                new StringBuilder("pruneObseleteTriggeredAlerts - AcknowledgeTriggeredAlert: ").append(triggeredAlert);

            } else {
                // dedupe alerts - keep only the one with the highest threshold for each plan config during each period
                IPlanConfig planConfig = alertRule.getPlanConfig();
                // The key combines the shared flag, plan config id and window bounds, so alerts
                // from shared and non-shared configs never collide.
                String key = StringFormatUtil.concat("", String.valueOf(planConfig.getIsShared()),
                        planConfig.getId(), startTime, endTime);

                ITriggeredAlert duplicateAlert = newAlerts.get(key);

                if (duplicateAlert == null) {
                    newAlerts.put(key, triggeredAlert);
                } else {
                    // acknowledge the lower threshold alert
                    ITriggeredAlert toDelete = triggeredAlert;
                    // Example: alerts for rules of 800 and 1000 bytes on the same plan and period.
                    // Whichever comes first is stored; the 1000-byte one is kept and the 800-byte
                    // one is acknowledged. On equal byte counts the alert seen first stays.
                    if (alertRule.getThresholdAsByteCount() > duplicateAlert.getAlertRule().getThresholdAsByteCount()) {
                        toDelete = duplicateAlert;
                        newAlerts.put(key, triggeredAlert);
                    }
                    markAcknowledged(toDelete, false, false);
                    didAlertsChange = true;
                }
            }
        }

        for (ITriggeredAlert triggeredAlert : new ArrayList<>(acknowledgedAlerts)) {
            IAlertRule alertRule = triggeredAlert.getAlertRule();
            long startTime = alertRule.clampToPeriodBoundary(now, PeriodBoundary.StartBoundary).getTime();
            long endTime = alertRule.clampToPeriodBoundary(now, PeriodBoundary.EndBoundary).getTime();
            long alertTriggerTime = triggeredAlert.getTriggerTimestamp().getTime();

            if (alertTriggerTime < startTime || alertTriggerTime >= endTime) {
                acknowledgedAlerts.remove(triggeredAlert);
            }
        }

        return didAlertsChange;
    }

    /**
     * Linear scans that stop at the first match through the !rc loop condition. Matching relies on
     * IAlertRule.equals, and the acknowledged set is searched only when the unacknowledged set has
     * no match.
     */
    private static boolean isRuleAlerted(IAlertRule alertRule, Set<ITriggeredAlert> triggeredAlerts,
                                         Set<ITriggeredAlert> acknowledgedAlerts) {
        boolean rc = false;

        for (Iterator<ITriggeredAlert> iterator = triggeredAlerts.iterator(); iterator.hasNext() && !rc;) {
            ITriggeredAlert triggeredAlert = iterator.next();
            IAlertRule alert = triggeredAlert.getAlertRule();
            if (alert.equals(alertRule)) {
                rc = true;
            }
        }

        if (!rc) {
            for (Iterator<ITriggeredAlert> iterator = acknowledgedAlerts.iterator(); iterator.hasNext() && !rc;) {
                ITriggeredAlert triggeredAlert = iterator.next();
                IAlertRule alert = triggeredAlert.getAlertRule();
                if (alert.equals(alertRule)) {
                    rc = true;
                }
            }
        }

        return rc;
    }

    /**
     * A repeated acknowledgement only logs a warning and is persisted again. Expired alerts are
     * not added to the acknowledged cache, which holds only current-period alerts. Only user
     * acknowledgements notify listeners here; checks notify through onMessage when onCheckAlerts
     * returns true.
     */
    private synchronized void markAcknowledged(ITriggeredAlert triggeredAlert,
                                               boolean isExpired, boolean isUserAction) {
        if (triggeredAlert.getAcknowledged()) {
            Logger.logWarning("AlarmManager", Logger.format("Double acknowledge of triggeredAlert [%d]", triggeredAlert.getId()));
        }
        triggeredAlert.setAcknowledged(true);

        // The shared flag selects the store update and the concrete cast, as in the other store
        // calls.
        if (triggeredAlert.getAlertRule().getPlanConfig().getIsShared()) {
            alertStore.updateSharedPlanTriggeredAlert((SharedPlanTriggeredAlert) triggeredAlert);
        } else {
            alertStore.updateTriggeredAlert((TriggeredAlert) triggeredAlert);
        }

        getAlertSet().remove(triggeredAlert);
        if (!isExpired) {
            getAcknowledgedAlertSet().add(triggeredAlert);
        }

        if (isUserAction) {
            notifyListeners();
        }
    }

    /**
     * Acts only when the config exists in the store, and expects plansByMode to hold a non-empty
     * list for its mode. The first cached config of that mode is compared with the incoming one:
     * if the shared flag differs and both are configured, alerts are wiped with migration.
     * Otherwise a configured-to-unconfigured change wipes without migration, and current-period
     * alerts of every rule of that mode are deleted. A rule reload is posted in every case.
     */
    private final void onPlanConfigChanged(IPlanConfig planConfig) {
        if (hasPlanConfig(planConfig)) {
            boolean isSharedPlan;

            if ((isSharedPlan = plansByMode.get(planConfig.getPlanModeType()).get(0).getIsShared()) != planConfig.getIsShared()) {
                if (plansByMode.get(planConfig.getPlanModeType()).get(0).getIsConfigured() && planConfig.getIsConfigured()) {
                    // migrate usage
                    alertStore.wipeAlertsForPlanConfig(plansByMode.get(planConfig.getPlanModeType()).get(0), true, planConfig);
                }
            } else {
                if (plansByMode.get(planConfig.getPlanModeType()).get(0).getIsConfigured() && !planConfig.getIsConfigured()) {
                    // store mobile plan usage for a backup
                    alertStore.wipeAlertsForPlanConfig(plansByMode.get(planConfig.getPlanModeType()).get(0), false, null);
                }

                for (IAlertRule rule : alertRules) {
                    if (plansByMode.get(rule.getPlanConfig().getPlanModeType()).contains(planConfig)) {
                        deleteAlerts(getRuleAlerts(rule));
                    }
                }

            }

            // Both caches are cleared under the lock that guards their synchronized getters, so
            // the next check reloads them from the store.
            synchronized (this) {
                triggeredAlerts = null;
                acknowledgedAlerts = null;

                // recreate the automatic rules for a configured plan
                if (planConfig.getIsConfigured()) {
                    alarmScheduler.createOrUpdateAutomaticRules(planConfig, false);
                }
            }
        }

        postEmptyMessage(1);
    }

    /**
     * The shared flag selects both the cast and the store existence query.
     */
    private boolean hasPlanConfig(IPlanConfig planConfig) {
        boolean rc = false;

        if (planConfig.getIsShared()) {
            rc = alertStore.checkSharedPlanPlanConfigExistence((SharedPlanPlanConfig) planConfig);
        } else {
            rc = alertStore.checkPlanConfigExistence((PlanConfig) planConfig);
        }

        return rc;
    }

    /**
     * For each cached rule equal to the changed one, the current period's alerts are deleted
     * unless the changed rule is an enabled Time rule. A rule reload follows in every case.
     */
    private void onPlanConfigChanged(IAlertRule alertRule) {
        for (IAlertRule rule : alertRules) {
            if (rule.equals(alertRule)) {
                // enabled time rules keep their triggered alerts
                if (alertRule.getRuleType() == RuleTypeEnum.Time && alertRule.getEnabled()) {
                    continue;
                }

                // delete the triggered alerts of this period
                deleteAlerts(getRuleAlerts(rule));
            }
        }

        postEmptyMessage(1);
    }

    /**
     * Reads the store, not the caches, for the rule's alerts in the period containing now.
     */
    private List<ITriggeredAlert> getRuleAlerts(IAlertRule rule) {
        Date now = new Date();
        // get triggered alerts from this period
        long startTime = rule.clampToPeriodBoundary(now, PeriodBoundary.StartBoundary).getTime();
        long endTime = rule.clampToPeriodBoundary(now, PeriodBoundary.EndBoundary).getTime();

        return getAlertsInRange(rule, startTime, endTime);
    }

    private List<ITriggeredAlert> getAlertsInRange(IAlertRule rule, long startTime, long endTime) {
        List<ITriggeredAlert> ruleAlerts = new ArrayList<>();

        if (rule.getPlanConfig().getIsShared()) {
            ruleAlerts.addAll(alertStore.fetchSharedPlanTriggeredAlertsByDateRange((SharedPlanAlertRule) rule, startTime, endTime));
        } else {
            ruleAlerts.addAll(alertStore.fetchTriggeredAlertsByDateRange((AlertRule) rule, startTime, endTime));
        }

        return ruleAlerts;
    }

    /**
     * Removes each alert from both caches before deleting it from the store. Cache removal happens
     * even when a store deletion fails; only shared deletions report failure, and that is logged.
     */
    private synchronized void deleteAlerts(List<ITriggeredAlert> alertsToDelete) {
        Set<ITriggeredAlert> ruleAlerts = getAlertSet();
        Set<ITriggeredAlert> ruleAcknowledgedAlerts = getAcknowledgedAlertSet();

        for (ITriggeredAlert alert : alertsToDelete) {
            ruleAlerts.remove(alert);
            ruleAcknowledgedAlerts.remove(alert);

            if (alert.getAlertRule().getPlanConfig().getIsShared()) {
                if (!alertStore.deleteSharedPlanTriggeredAlert((SharedPlanTriggeredAlert) alert)) {
                    Logger.logFault("AlarmManager", "Failed to delete shared plan triggered alert: " + alert.toString());
                }
            } else {
                alertStore.deleteTriggeredAlert((TriggeredAlert) alert);
            }
        }
    }

    /**
     * Returns a persisted alert when the rule's condition holds at now, otherwise null. Threshold
     * kinds compare usage with the threshold. Time rules fire only for the billing-cycle-summary
     * kind, where threshold is a timestamp in milliseconds and 0 means none.
     */
    private ITriggeredAlert createAlertIfTriggered(IAlertRule alertRule, long threshold, long usage, Date now) {
        boolean isTriggered = false;

        switch (alertRule.getRuleType()) {
            case AbsoluteThreshold:
            case PercentageThreshold:
                if (PlanRule.fromRuleName(alertRule.getRuleName()) == PlanRule.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA) {
                    // Lots-of-data fires when the scheduler reports the halfway alert is due and
                    // usage is still at or below the threshold.
                    if (alarmScheduler.isHalfwayAlertDue(alertRule, now) && usage <= threshold) {
                        isTriggered = true;
                    }
                } else if ((usage) >= threshold) {
                    if (PlanRule.fromRuleName(alertRule.getRuleName()) == PlanRule.AUTOMATIC_RULE_PLAN_FORECAST
                            || PlanRule.fromRuleName(alertRule.getRuleName()) == PlanRule.AUTOMATIC_RULE_DAILY) {
                        // Forecast and daily alerts are suppressed when the plan adjustment
                        // exceeds the usage limit. Example: usage 1200 over threshold 1000,
                        // adjustment 6000 over limit 5000, so no alert. The break leaves
                        // isTriggered false.
                        long adjustedUsageLimit = alertRule.getPlanConfig().getPlanAdjustmentValueAtTime(now);

                        if (adjustedUsageLimit > alertRule.getPlanConfig().getUsageLimit()) {
                            break;
                        }
                    }

                    isTriggered = true;
                }
                break;

            case Time:
                IPlanConfig planConfig = alertRule.getPlanConfig();
                if (planConfig != null && PlanRule.fromRuleName(alertRule.getRuleName()) == PlanRule.AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY) {
                    if (threshold != 0) {

                        Date endDate = new Date();
                        // threshold - 1 is the last millisecond before the alarm time, so the
                        // period start found is the one that contains the alarm.
                        Date alarmEndDate = new Date(threshold - 1);
                        Date startDate = DateUtils.getPeriodStart(planConfig, alarmEndDate);

                        // If now is still before that period start, the rule is handed back to the
                        // scheduler and no alert is made.
                        if (endDate.getTime() < startDate.getTime()) {
                            alarmScheduler.updateBillingCycleSummaryRule(alertRule);
                            break;
                        }

                        if (planConfig.isActiveAtTime(alarmEndDate)) {
                            if (!planConfig.getIsShared()) {
                                // trigger the non-shared rule once the threshold time has passed
                                if (now.getTime() > threshold) {
                                    isTriggered = true;
                                }
                            } else {
                                // Example with alarm time T: at T plus 2 hours a shared alert
                                // fires only if every device updated at or after T. At T plus 24
                                // hours or later it fires regardless.
                                if ((now.getTime() > threshold) && (now.getTime() < threshold + DateUtils.MILLISECONDS_IN_DAY)) {
                                    // trigger the rule after all members have checked in or after 24 hours
                                    isTriggered = allDevicesUpdated(threshold);
                                } else if (now.getTime() >= (threshold + DateUtils.MILLISECONDS_IN_DAY)) {
                                    isTriggered = true;
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        if (isTriggered) {
            return createTriggeredAlert(alertRule, threshold, usage, now);
        }

        return null;
    }

    /**
     * Returns false on the first device whose last update is before recurrenceEnd. Devices with no
     * timestamp are skipped, and an empty collection yields true.
     */
    private boolean allDevicesUpdated(long recurrenceEnd) {
        Collection<SharedPlanDevice> devices = planStore.getGroupDevices();

        for (SharedPlanDevice device : devices) {
            if (device.getLastUpdateTimestamp() != null) {
                if (device.getLastUpdateTimestamp().getTime() < recurrenceEnd) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Builds a shared or non-shared alert to match the plan config, fills its description with a
     * number as text for some kinds, stamps it with now and the local offset, and persists it. The
     * alert is returned even if shared creation fails; that failure is only logged.
     */
    private ITriggeredAlert createTriggeredAlert(IAlertRule alertRule, long threshold, long usage, Date now) {
        Logger.format("AlertRule [%d], threshold [%d], usage [%d]", alertRule.getId(), threshold, usage);
        SharedPlanTriggeredAlert triggeredAlert = null;
        TriggeredAlert alert = null;
        boolean isShared = alertRule.getPlanConfig().getIsShared();

        if (isShared) {
            triggeredAlert = new SharedPlanTriggeredAlert();
        } else {
            alert = new TriggeredAlert();
        }

        // initialize base referene
        ITriggeredAlert ta = (isShared ? triggeredAlert : alert);
        IPlanConfig planConfig = alertRule.getPlanConfig();

        // set our associated alert rule
        ta.setAlertRule(alertRule);

        switch (PlanRule.fromRuleName(alertRule.getRuleName())) {
            case AUTOMATIC_RULE_PLAN_FORECAST:
                // For forecast rules the description holds the applied usage that was compared
                // with the threshold.
                ta.setDescription(String.valueOf(usage));
                break;

            case AUTOMATIC_RULE_PLAN_LOTS_OF_DATA:
                long used = alarmScheduler.getCurrentPeriodUsage(planConfig);
                long billCycleQuota = planConfig.getUsageLimit();
                long billAdjustment = planConfig.getPlanAdjustmentValueAtTime(new Date());
                // Example: limit 5000, adjustment 1000 and used 1500 leave 2500. The max only
                // clamps limit minus adjustment, so the result can still be negative when usage
                // exceeds it.
                long quotaRemain = Math.max(0, billCycleQuota - billAdjustment) - used;


                new StringBuilder("Lots of data left alert. usage limit: ").append(billCycleQuota)
                        .append(". data left: ").append(quotaRemain);

                ta.setDescription(String.valueOf(quotaRemain));
                break;

            case AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY:
                // The rule threshold is read through the alert just linked to it; the end of the
                // billing period is the millisecond before it.
                Date alarmEndDate = new Date(ta.getAlertRule().getThreshold() - 1);
                long billCycleUsage = alarmScheduler.getPeriodUsageAtTime(planConfig, alarmEndDate);
                billCycleQuota = planConfig.getUsageLimit() + DataRolloverUtil.getRolloverAmount(alertRule.getPlanConfig(),
                                getHost().getService().getSyncService(), alarmEndDate.getTime());

                billAdjustment = planConfig.getPlanAdjustmentValueAtTime(alarmEndDate);
                // Example: limit 5000 plus rollover 500 at the period end, adjustment 0 and usage
                // 4000 leave 1500. The scheduler then updates the rule after the description is
                // set.
                quotaRemain = (billCycleQuota - billAdjustment) - billCycleUsage;


                new StringBuilder("Billing cycle summary alarms. usage limit: ").append(billCycleQuota)
                        .append(". data left: ").append(quotaRemain);

                ta.setDescription(String.valueOf(quotaRemain));

                alarmScheduler.updateBillingCycleSummaryRule(alertRule);

                break;

            default:
                // Every other kind gets this fixed description text.
                ta.setDescription("AlarmManager");
                break;
        }

        // set our trigger time to now
        ta.setTriggerTimestamp(now);
        // TimeZone.getOffset for the instant includes any daylight saving offset in force at now.
        ta.setTimestampOffset(TimeZone.getDefault().getOffset(now.getTime()));

        if (alertRule.getPlanConfig().getIsShared()) {
            if (!alertStore.createSharedPlanTriggeredAlert((SharedPlanTriggeredAlert) ta)) {
                Logger.logFault("AlarmManager", "Failed to create a shared plan triggered alert object: " + ta.toString());
            }
        } else {
            alertStore.createTriggeredAlert((TriggeredAlert) ta);
        }

        return ta;
    }

    /**
     * When the shared manager is ready, Mobile maps to an immutable single-item list with the
     * shared config, and stored Mobile configs are filtered out, so nothing is ever added to that
     * list. Every other mode gets an ArrayList of its stored configs.
     */
    private Map<PlanModeTypeEnum, List<IPlanConfig>> getPlanConfigsByMode() {
        Map<PlanModeTypeEnum, List<IPlanConfig>> plans = new HashMap<>();
        // This reads the host's shared plan manager rather than the planStore field.
        SharedPlanManager manager = getHost().getSharedPlanManager();
        boolean isSharedPlanActive = false;

        if (manager.isReady()) {
            SharedPlanPlanConfig sharedPlanConfig = manager.fetchPlanConfig(PlanModeTypeEnum.Mobile);

            plans.put(PlanModeTypeEnum.Mobile, Collections.<IPlanConfig>singletonList(sharedPlanConfig));
            isSharedPlanActive = true;
        }

        List<PlanConfig> storedConfigs = alertStore.fetchPlansForMobileSubscriber(getHost().getSubscriber());
        for (PlanConfig plan : storedConfigs) {
            // filter out mobile usage if our shared plan is active
            boolean filter = (plan.getPlanModeType() == PlanModeTypeEnum.Mobile && isSharedPlanActive);

            if (!filter) {
                List<IPlanConfig> usagePlans = plans.get(plan.getPlanModeType());
                if (usagePlans == null) {
                    usagePlans = new ArrayList<>();
                }

                usagePlans.add(plan);
                plans.put(plan.getPlanModeType(), usagePlans);
            }
        }

        return plans;
    }

    @Override
    public final void savePlanConfig(IPlanConfig planConfig) {
        Logger.format("<--> onPlanConfigChanged(PlanConfig [%s])", planConfig.toString());
        // No work happens inline; the change is handled later as message 3 in onMessage.
        postMessage(3, planConfig);
    }

    @Override
    public final void saveAlertRule(IAlertRule alertRule) {
        Logger.format("<--> onAlertRuleChanged(AlertRule [%s])", alertRule.toString());
        // Handled later as message 4 in onMessage.
        postMessage(4, alertRule);
    }

    @Override
    public final void saveTriggeredAlert(ITriggeredAlert triggeredAlert) {
        Logger.format("<--> onTriggeredAlertChanged(TriggeredAlert [%s])", triggeredAlert.toString());

        // Updates the caches directly, not through a message. An acknowledged alert joins the
        // acknowledged set and an unacknowledged one joins the unacknowledged set, each only if
        // missing. Either getter may first load its set from the store.
        if (triggeredAlert.getAcknowledged() && !getAcknowledgedAlertSet().contains(triggeredAlert)) {
            getAcknowledgedAlertSet().add(triggeredAlert);
        } else if (!triggeredAlert.getAcknowledged() && !getAlertSet().contains(triggeredAlert)) {
            getAlertSet().add(triggeredAlert);
        }
    }

    @Override
    public final void removeById(int id) {
        // The id only reaches the log call; nothing is removed from the caches or the store.
        Logger.format("<--> onPersistentStoreMigrationProgress", id);
    }

    @Override
    public final void commit() {
        // nothing to do
    }
    /**
     * Only wifi changes post 2004, which makes onMessage run rescheduleAlarms; mobile and general
     * context changes are ignored. Registered in registerNetworkListener.
     */
    private final NetworkContextListener mNetworkListener = new NetworkContextListener() {
        @Override
        public final void onMobileStateChanged() { }

        @Override
        public final void onWifiStateChanged() {
            postEmptyMessage(2004);
        }

        @Override
        public final void onNetworkContextChanged() { }
    };

}
