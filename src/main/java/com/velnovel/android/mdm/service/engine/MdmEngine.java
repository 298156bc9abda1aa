/*
 * Hosts a single shared monitoring engine and runs its startup in a fixed order. start records the
 * host service and opens the persistent store, with the engine registered as the store's event
 * target. When commit later finds the store available, a background StartupTask opens the ready
 * gate, starts the monitors, then the usage collector, then the managers, attaches listeners and
 * opens the start gate. Intents from the host reach dispatchIntent and go to the matching monitor
 * or to the notifier, but only while the started flag is set. Component callbacks (usage, screen,
 * location, app ops, plan config, shared plan responses) become events for the registered
 * IEngineEventListener binders. stop clears the flags, shuts components down in reverse order and
 * resets the gates so the engine can be started again.
 */
package com.velnovel.android.mdm.service.engine;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.velnovel.android.mdm.common.util.AppPermissionUtil;
import com.velnovel.android.mdm.common.util.AppVersionUtils;
import com.velnovel.android.mdm.common.util.BatteryOptimizationUtil;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.CrashReporter;
import com.velnovel.android.mdm.common.util.HeapHog;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.SignalLatch;
import com.velnovel.android.mdm.common.util.StringFormatUtil;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.common.sdk.IEngineEventListener;
import com.velnovel.android.mdm.common.sdk.entities.AppPermission;
import com.velnovel.android.mdm.common.sdk.entities.AppPermissionStates;
import com.velnovel.android.mdm.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.mdm.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.mdm.service.ServiceHost;
import com.velnovel.android.mdm.service.engine.datausage.DataUsageCollector;
import com.velnovel.android.mdm.service.engine.datausage.PlanModeListener;
import com.velnovel.android.mdm.service.engine.common.backup.BackupPaths;
import com.velnovel.android.mdm.service.engine.common.interfaces.Action;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineTask;
import com.velnovel.android.mdm.service.engine.common.interfaces.Marker;
import com.velnovel.android.mdm.service.engine.common.interfaces.observable.Observable;
import com.velnovel.android.mdm.service.engine.common.interfaces.listener.ListenerProvider;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;
import com.velnovel.android.mdm.service.engine.common.debug.DebugHelper;
import com.velnovel.android.mdm.service.engine.common.event.ListenerAware;
import com.velnovel.android.mdm.service.engine.common.event.ListenerCollection;
import com.velnovel.android.mdm.service.engine.common.event.ListenerEvents;
import com.velnovel.android.mdm.service.engine.common.exception.ImportException;
import com.velnovel.android.mdm.service.engine.common.types.CollectorType;
import com.velnovel.android.mdm.service.engine.common.types.ImportStage;
import com.velnovel.android.mdm.service.engine.common.types.ManagerType;
import com.velnovel.android.mdm.service.engine.common.types.MonitorType;
import com.velnovel.android.mdm.service.engine.common.types.ToggleState;
import com.velnovel.android.mdm.service.engine.manager.alarm.AutomaticAlertService;
import com.velnovel.android.mdm.service.engine.manager.alarm.AlarmManager;
import com.velnovel.android.mdm.service.engine.manager.notification.BatteryNotifications;
import com.velnovel.android.mdm.service.engine.manager.notification.NotificationAreaManager;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.SharedPlanManager;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.SharedPlanResponseListener;
import com.velnovel.android.mdm.service.engine.manager.timer.TimerManager;
import com.velnovel.android.mdm.service.engine.monitor.BaseMonitor;
import com.velnovel.android.mdm.service.engine.monitor.listener.AbstractMonitorListener;
import com.velnovel.android.mdm.service.engine.monitor.listener.InstalledPackageMonitor;
import com.velnovel.android.mdm.service.engine.monitor.location.LocationMonitor;
import com.velnovel.android.mdm.service.engine.monitor.location.LocationMonitorListener;
import com.velnovel.android.mdm.service.engine.monitor.networkContext.NetworkContextListener;
import com.velnovel.android.mdm.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.mdm.service.engine.monitor.screenState.ScreenStateListener;
import com.velnovel.android.mdm.service.engine.monitor.screenState.ScreenStateMonitor;
import com.velnovel.android.mdm.service.engine.monitor.time.SystemTimeMonitor;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStore;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreInitializer;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Main App Controller Class which manages monitoring, collecting, saving, and
 * evaluating data, as well as managing Engine lifecycle and outside
 * communication methods.
 */
public final class MdmEngine implements EngineContext, ListenerEvents,
		AutomaticAlertService, SharedPlanResponseListener,
		NetworkContextListener, PersistentStore {

	// ============================================================================================================
	// Constants & Members
	// ============================================================================================================
	/** Encoded database path used by the capture debug command. */
	private static final byte[] emptyBytes = {};

	/** The singleton instance variable. */
	private static volatile MdmEngine instance;

	/**
	 * Each component is fetched once from its own getInstance when the engine is constructed and
	 * kept for the engine's lifetime. The accessors below hand out these same objects rather than
	 * creating new ones.
	 */
	private final NotificationAreaManager notificationManager = NotificationAreaManager.getInstance();
	private final PersistentStoreManager persistentStore = PersistentStoreManager.getInstance();
	private final AlarmManager alarmManager = AlarmManager.getInstance();
	/**
	 * Holds the TimerManager. startComponents executes it before any monitor, and stopComponents
	 * performs it only after the managers, collector and monitors have stopped.
	 */
	private final TimerManager componentManager = TimerManager.getInstance();
	private final LocationMonitor locationMonitor = LocationMonitor.getInstance();
	private final InstalledPackageMonitor packageMonitor = InstalledPackageMonitor.getInstance();
	private final NetworkContextMonitor networkMonitor = NetworkContextMonitor.getInstance();
	private final ScreenStateMonitor screenStateMonitor = ScreenStateMonitor.getInstance();
	private final SystemTimeMonitor timeMonitor = SystemTimeMonitor.getInstance();
	private final DataUsageCollector usageCollector = DataUsageCollector.getInstance();
	private final SharedPlanManager sharedPlanManager = SharedPlanManager.getInstance();

	// BEGIN Engine Lifecycle Members
	private ServiceHost service;
	/**
	 * Created only by createHandler, bound to the Looper of the calling thread. savePlanConfig
	 * drops changes while this is null, and StartupTask only logs a fault when it is still null.
	 */
	private Handler handler;
	/**
	 * Set by onBeforeComponentsStart on each start and returned unchanged by getCurrentTime.
	 */
	private long startTime;
	/**
	 * Volatile because StartupTask reads it on a background thread. start sets it false and stop
	 * sets it true, so a startup that overlaps a stop skips starting components.
	 */
	private volatile boolean stopped;
	/**
	 * Read and written only through the synchronized isStarted and setStarted. dispatchIntent and
	 * the screen-off trim check both depend on it.
	 */
	private boolean started;
	/**
	 * In-memory copy of the stored are_google_services_suppressed value. It is loaded in
	 * onAfterComponentsStart, and postMessage compares against it so the store is written only
	 * when the value changes.
	 */
	private boolean googleServicesSuppressed;
	/**
	 * Set whenever handleDebugCommand accepts a command, and nothing in this class clears it.
	 * While it is true, stopComponents leaves the collector and the monitors running.
	 */
	private boolean debugOverride = false;
	/**
	 * Copy of the configuration seen at the last ConfigurationChanged intent, kept to detect
	 * uiMode changes.
	 */
	private Configuration lastConfiguration;
	/**
	 * Created lazily by getHelper for debug command 9.
	 */
	private HeapHog helper;

	/** The observers that get notified when a property has changed. */
	private final ListenerCollection<IEngineEventListener> engineListeners = new ListenerCollection<IEngineEventListener>() {
		// Compares the two listeners by asBinder rather than by proxy identity, so two proxies for
		// the same remote binder count as the same listener.
		@Override
		public boolean matches(IEngineEventListener listener1,
				IEngineEventListener listener2) {
			return listener1.asBinder().equals(listener2.asBinder());
		}
	};
	/** The subscriber object this engine is operating on behalf of. */
	private MobileSubscriber subscriber;
	/**
	 * Plans cached for the current subscriber. refreshSubscriber nulls it when the subscriber
	 * changes, handlePlanConfigChanged nulls it on every change, and getPlanConfigs reloads it
	 * lazily.
	 */
	private List<PlanConfig> planConfigs;
	/** Tracks screen on/off changes */
	private final ScreenStateListener screenStateListener = new ScreenStateListener() {
		// ======================================================================
		private ToggleState state;

		// Acts only on a transition from Off, or on the first event when state is still null, so
		// repeated screen-on broadcasts reset the store only once.
		@Override
		public void onScreenOn() {
			if (state == ToggleState.Off || state == null) {
				state = ToggleState.On;
				persistentStore.reset();
			}
		}

		@Override
		public void onScreenOff() {
			// Like onScreenOn, the trim check runs only on a real On-to-Off transition or on the
			// first event.
			if (state == ToggleState.On || state == null) {
				state = ToggleState.Off;

				// Trim the database at most once a day while charging
				if (isStarted() && isBatteryCharging()) {
					long currentTime = System.currentTimeMillis();
					long lastCheckTime = persistentStore.getLongValue(
							"last_db_trim_check_time", 0);

					// Runs when more than 86400000 ms (one day) have passed, or when the
					// difference is negative because the clock moved back. For example, a stored
					// 1,000 with the current time at 500 gives -500 and still triggers, so a
					// stored time in the future cannot block the check for good.
					if (((currentTime - lastCheckTime) > 86400000L)
							|| ((currentTime - lastCheckTime) < 0)) {
						persistentStore.registerListener();

						// The stored time becomes the reference for the next one-day comparison.
						// The default of 0 means the first check on a fresh store always passes.
						persistentStore
								.updatePersistentContext(
										"last_db_trim_check_time",
										String.valueOf(currentTime));
					}
				}
			}
		}
		// ======================================================================
	};
	/** Listener registered with the installed package monitor */
	private final AbstractMonitorListener monitorListener = new AbstractMonitorListener() {
		// ======================================================================
	};
	/** The last time a usage update happened */
	private long lastUpdateTime = 0;
	/** Receives usage updates from the data usage collector */
	private final PlanModeListener usageListener = new PlanModeListener() {
		// ======================================================================
		@Override
		public void onPlanModeChanged(final PlanModeTypeEnum planMode) {
			// Recorded so onStop can tell whether listeners already received an update within the
			// last minute.
			lastUpdateTime = System.currentTimeMillis();
			// The alarm manager and the notification manager get the same message code and plan
			// mode before the engine listeners are told.
			alarmManager.postMessage(2001, planMode);
			notificationManager.postMessage(2001, planMode);
			fireUsageUpdated(planMode);
		}

		@Override
		public void onStart() {
			// Uses service, which start sets before any component runs.
			service.realignWifiSchedule();

			persistentStore.clearAll();
		}

		@Override
		public void onStop() {
			long currentTime = System.currentTimeMillis();
			// A forced update is sent only when the last one is more than 60000 ms old or the
			// clock went back. For example, lastUpdateTime 10,000 and now 50,000 gives 40,000 and
			// nothing is sent, while now 80,000 gives 70,000 and an update goes out.
			long delta = currentTime - lastUpdateTime;
			Logger.format("<--> onRegularUpdate(%d)", delta);

			if ((delta > 60000L) || (delta < 0)) {
				lastUpdateTime = currentTime;
				alarmManager.postEmptyMessage(2003);
				notificationManager.postEmptyMessage(2003);
				// The null plan mode marks an update not tied to one plan. fireUsageUpdated only
				// logs it, and listeners still get onUsageUpdated.
				fireUsageUpdated((PlanModeTypeEnum) null);
			}

			// This block runs on every stop callback until database_imported_for_beta is stored as
			// true. betaImportPending keeps a second delayed restore from being scheduled while
			// one is still waiting.
			if (!betaImportPending && !persistentStore.getBooleanValue("database_imported_for_beta", false)) {
				// A restore is scheduled only when the app version matches the stored one and the
				// terms of use have been accepted.
				if (!checkVersionChanged() && hasAcceptedTerms()) {
					betaImportPending = true;
					restoreBackupDelayed();
				}

				// Once db.was.just.imported is seen in the private preferences, three things
				// happen: the beta flag is persisted, the shared plan manager is told if it is
				// ready, and the preference is cleared, so each import is handled once.
				if (getContext().getSharedPreferences(
						"mdm_preferences", Context.MODE_PRIVATE)
						.getBoolean("db.was.just.imported", false)) {
					persistentStore
							.updatePersistentContext(
									"database_imported_for_beta",
									"true");
					if (sharedPlanManager.isReady()) {
						sharedPlanManager.onDatabaseImported();
					}

					getContext()
							.getSharedPreferences(
									"mdm_preferences",
									Context.MODE_PRIVATE)
							.edit()
							.putBoolean("db.was.just.imported", false)
							.apply();
				}
			}

			// restore the non-blocking notification when Power Saving Mode is enabled
			if (BatteryOptimizationUtil.getWhitelistMode(getContext()) == 2) {
				// Shown here on the regular stop callback as well as on the PowerSavingModeChanged
				// intent, so the notification comes back even if it was dismissed.
				BatteryNotifications.show(getContext(), true);
			}
		}

		// Reads last_mdmversion, falling back to the current version name when none is stored, and
		// leaves the comparison to AppVersionUtils.isVersionChanged.
		private boolean checkVersionChanged() {
			String version = AppVersionUtils.getVersionName(getContext());
			String lastVersion = persistentStore.getPersistentValue(
					"last_mdmversion", version);
			return AppVersionUtils.isVersionChanged(getContext(), lastVersion);
		}
	};
	/** Forwards location setting changes to the engine listeners */
	private final LocationMonitorListener locationListener = new LocationMonitorListener() {
		// ======================================================================
		@Override
		public void setActive(boolean active) {
			// Forwards the monitor's active flag to every engine listener as a location settings
			// change.
			fireLocationSettingsChanged(active);
		}
	};
	/** Flags which are used to synchronize the engine state */
	private final SignalLatch startGate = new SignalLatch();
	/**
	 * Signaled and reset only by setStarted, so it follows the started flag. startGate, declared
	 * above, is opened by StartupTask; readyGate, below, opens earlier in the same task.
	 */
	private final SignalLatch onlineGate = new SignalLatch();
	private final SignalLatch readyGate = new SignalLatch();
	/**
	 * Kept so unregisterAppOpsListener can stop watching. It is null whenever no watch is
	 * registered.
	 */
	private AppOpsManager.OnOpChangedListener opChangedListener;
	/**
	 * Set when a delayed backup restore is scheduled, and cleared only when that restore finds a
	 * new backup file.
	 */
	private boolean betaImportPending = false;

	// END Engine Lifecycle Members

	private MdmEngine() {
	}

	// ============================================================================================================
	// Public Singleton methods
	// ============================================================================================================
	/**
	 * Gets the singleton instance.
	 * 
	 * @return The single object responsible for inter-component communication
	 */
	public synchronized static MdmEngine getInstance() {
		// The synchronized static method ensures concurrent first calls create only one engine.
		if (instance == null) {
			instance = new MdmEngine();
		}
		return instance;
	}

	// ============================================================================================================
	// Public Lifecycle methods
	// ============================================================================================================
	/**
	 * Initializes the base components of the engine.
	 * 
	 * @param serviceRef
	 *            This parameter holds a reference to the Service which is
	 *            hosting the engine.
	 */
	public void start(ServiceHost serviceRef) {
		// stopped is cleared before anything else, so the StartupTask this start leads to is not
		// blocked by an earlier stop. Components start later, from commit, not here.
		stopped = false;
		service = serviceRef;
		onBeforeComponentsStart();
		startPersistentStore();
	}

	/**
	 * Creates and initializes the handler object in this engine.
	 */
	public void createHandler() {
		// new Handler() binds to the Looper of the calling thread, so it must be called on a
		// thread that has one. savePlanConfig posts its work to this handler.
		handler = new Handler();
	}

	/**
	 * Stops all engine components and releases resources.
	 */
	public void stop() {
		// stopped is set before listeners hear the disabled state and before components stop, so a
		// StartupTask running at the same time sees it and skips startComponents.
		markStopped();
		fireEngineStateChanged(false);
		stopComponents();
		unregisterListeners();
		// With no subscriber cached, the next refreshSubscriber treats any non-null subscriber as
		// new and drops the cached plans.
		subscriber = null;
	}

	/**
	 * Deterministically waits until the engine is fully functional, but will
	 * only wait as long as specified.
	 * 
	 * @return <code>true</code> if the engine is ready; <code>false</code> if
	 *         the call timed-out. The returned value does not indicate the
	 *         state of the engine after the call.
	 */
	public boolean awaitReady(long timeoutMillis) {
		// StartupTask signals startGate at the end of a successful run, including a run that
		// skipped startComponents because the engine was already started or stopped. If
		// startComponents throws, the task returns before signaling and this wait times out.
		return startGate.await(timeoutMillis);
	}

	/**
	 * Returns the state of the engine without blocking.
	 * 
	 * @return <code>true</code> if the engine is fully functional, or
	 *         <code>false</code> if the engine is still loading.
	 */
	public boolean isReady() {
		// readyGate opens before components start, so this can return true while awaitReady would
		// still block.
		return readyGate.await(0);
	}

	private boolean isStartGateOpen() {
		// Zero-timeout poll used by handlePlanConfigChanged, so it never blocks the handler
		// thread.
		return startGate.await(0);
	}

	private HeapHog getHelper() {
		if (helper == null) {
			helper = new HeapHog();
		}
		return helper;
	}

	// ============================================================================================================
	// EngineContext implementation
	// ============================================================================================================
	@Override
	public Context getContext() {
		// Depends on service, so it works only after start has stored the host.
		return service.getContext();
	}

	private Context getAppContext() {
		return getContext().getApplicationContext();
	}

	@Override
	public ServiceHost getService() {
		return service;
	}

	@Override
	public AlertRuleStore getPersistentStore() {
		return persistentStore;
	}

	@Override
	public NotificationAreaManager getNotifier() {
		return notificationManager;
	}

	@Override
	public Observable getCollector(CollectorType type) {
		// Only DataUsageCollector is mapped. Any other CollectorType returns null.
		DataUsageCollector collector = null;
		switch (type) {
		case DataUsageCollector:
			collector = usageCollector;
			break;
		}
		return collector;
	}

	@Override
	public ListenerProvider getMonitor(MonitorType type) {
		// Each listed MonitorType maps to its singleton, and an unlisted type returns null.
		// dispatchIntent calls getListener on the result without a null check.
		BaseMonitor monitor = null;
		switch (type) {
		case InstalledPackageMonitor:
			monitor = packageMonitor;
			break;
		case LocationMonitor:
			monitor = locationMonitor;
			break;
		case NetworkContextMonitor:
			monitor = networkMonitor;
			break;
		case ScreenStateMonitor:
			monitor = screenStateMonitor;
			break;
		case SystemTimeMonitor:
			monitor = timeMonitor;
			break;
		}
		return monitor;
	}

	@Override
	public TimerManager getTimerManager() {
		return componentManager;
	}

	@Override
	public AlarmManager getAlarmManager() {
		return alarmManager;
	}

	@Override
	public com.velnovel.android.mdm.service.engine.common.interfaces.SharedPlanManager getSharedPlanManager() {
		return sharedPlanManager;
	}

	/**
	 * Resolves the three manager types used during start and stop. Any other type returns null,
	 * which startComponent and stopComponent log as a fault.
	 */
	private Marker getManager(ManagerType type) {
		Marker marker = null;
		switch (type) {
		case AlarmManager:
			marker = alarmManager;
			break;
		case NotificationManager:
			marker = notificationManager;
			break;
		case SharedPlanManager:
			marker = sharedPlanManager;
			break;
		}
		return marker;
	}

	@Override
	public void dispatchIntent(Intent intent) {
		String action = intent.getAction();
		// The type is resolved before the started check so an ignored intent can still be logged
		// by name.
		IntentTypeEnum type = IntentTypeEnum.fromAction(action);
		if (isStarted()) {
			Logger.format("--> handleReceiverIntent(%s)", type.name());
			switch (type) {
			case ConfigurationChanged:
				Configuration config = getContext().getResources().getConfiguration();
				// With no stored snapshot, any configuration intent updates the foreground state.
				// After that, only a uiMode difference does.
				if (lastConfiguration == null || lastConfiguration.uiMode != config.uiMode) {
					// this should only fire when uiMode changes
					getNotifier().updateForegroundState();
				}
				// Stored as a copy, so later changes to the live configuration object cannot alter
				// what the next intent is compared with.
				lastConfiguration = new Configuration(config);
				break;
			case BootCompleted:
				break;
			// All network-related intents go to the network context monitor's listener.
			case ConnectivityChanged:
			case RatStateChanged:
			case SimStateChanged:
			case TetherStateChanged:
				getMonitor(MonitorType.NetworkContextMonitor)
						.getListener().onIntent(intent);
				break;
			case LocationProviderChanged:
				getMonitor(MonitorType.LocationMonitor)
						.getListener().onIntent(intent);
				break;
			case ScreenOn:
			case ScreenOff:
				getMonitor(MonitorType.ScreenStateMonitor)
						.getListener().onIntent(intent);
				break;
			case PackageAdded:
			case PackageRemoved:
			case PackageReplaced:
				getMonitor(MonitorType.InstalledPackageMonitor)
						.getListener().onIntent(intent);
				break;
			// A locale change goes to the package monitor and also redraws the notification area.
			case SystemLocaleChanged:
				getMonitor(MonitorType.InstalledPackageMonitor)
						.getListener().onIntent(intent);
				getNotifier().refreshNotificationArea();
				break;
			case SystemDateChanged:
			case SystemTimeChanged:
			case SystemTimeZoneChanged:
				getMonitor(MonitorType.SystemTimeMonitor)
						.getListener().onIntent(intent);
				break;
			case WidgetConfigChanged:
				getNotifier().handleWidgetConfigUpdate(intent);
				break;
			case WidgetConfigRemoved:
				getNotifier().refreshWidgetConfigs(intent);
				break;
			case DebugCommands:
				handleDebugCommand(intent);
				break;

			// When Power Saving Mode intent arrives, update the notification
			case PowerSavingModeChanged:
				// Mode value 2 is the power saving state named in the comment above. Other modes
				// leave the notification as it is.
				if (BatteryOptimizationUtil.getWhitelistMode(getContext()) == 2) {
					BatteryNotifications.show(getContext(), true);
				}
				break;
			default:
				break;
			}
		} else {
			// Intents that arrive before onAfterComponentsStart sets started, or after stop clears
			// it, are logged and dropped, not queued.
			Logger.logWarning("Engine", Logger.format(
					"<--> Ignoring receiver intent(%s), all components not started yet.", type
							.name()));
		}

	}

	@Override
	public PlanConfig getPlanConfig(PlanModeTypeEnum planMode, boolean isRoaming) {
		// Uses the cached plan list, which is reloaded if the subscriber changed. The result is
		// null when no plan matches both the mode and the roaming flag.
		return findPlanConfig(getPlanConfigs(), planMode, isRoaming);
	}

	@Override
	public void postMessage(String suppressedPackages) {
		String[] packages = { "" };
		boolean isEnabled = false;
		// isEnabled becomes true only when the argument equals an entry of packages.
		for (String item : packages) {
			if (item.equals(suppressedPackages)) {
				isEnabled = true;
				break;
			}
		}

		// The store and the location monitor are touched only when the result differs from the
		// value in memory, so repeated calls with the same result do nothing.
		if (isEnabled != googleServicesSuppressed) {
			// value toggled by user, save new value and refresh location
			// monitor
			persistentStore.updatePersistentContext(
					"are_google_services_suppressed",
					isEnabled ? "1" : "0");
			// The location state is refreshed only while the monitor is running.
			if (locationMonitor != null && locationMonitor.isRunning()) {
				locationMonitor.updateLocationState();
			}
			// set the new value in memory
			googleServicesSuppressed = isEnabled;
		}
	}

	@Override
	public String formatPeriod(long timeInMillis, long timeEnd) {
		final String result = "";
		File tempDir = new File(
				Environment.getExternalStorageDirectory() + "/mdm/backup/debug");
		tempDir.mkdirs();

		String path = PersistentStoreManager.extractDatabase(
				timeInMillis, timeEnd);
		File extractedDB = new File(path);
		if (extractedDB.exists()) {
			File copy = new File(tempDir, "extract.db");
			CommonUtils.copyFile(extractedDB, copy);
			// The extracted database and its -journal file are deleted after copying, so only the
			// copy inside the debug folder is left.
			File extractedJournal = new File(extractedDB.getAbsolutePath() + "-journal");
			if (extractedJournal.exists()) {
				extractedJournal.delete();
			}
			extractedDB.delete();
		}

		File zipFile = new File(Environment.getExternalStorageDirectory()
				+ "/mdm/backup/debug.info");
		String zipPath = CommonUtils.zipDirectory(tempDir, zipFile) ? zipFile.getAbsolutePath() : result;

		// The temporary folder is removed whether or not the zip succeeded. On success only
		// debug.info remains.
		CommonUtils.deleteRecursively(tempDir);

		return zipPath;
	}

	private static PlanConfig findPlanConfig(List<PlanConfig> configs,
			PlanModeTypeEnum planMode, boolean isRoaming) {
		PlanConfig target = null;
		// Returns the first plan in list order whose plan mode and roaming flag both match. For
		// example, with [Wifi roaming, Wifi not roaming], a request for Wifi not roaming skips the
		// first entry and returns the second.
		for (PlanConfig iter : configs) {
			if ((iter.getPlanModeType() == planMode)
					&& (iter.getIsRoaming() == isRoaming)) {
				target = iter;
				break;
			}
		}
		return target;
	}

	// ============================================================================================================
	// Engine Properties & Initialization
	// ============================================================================================================
	@Override
	public MobileSubscriber getSubscriber() {
		// Read live from the network monitor on each call. The subscriber field is the cached
		// value that refreshSubscriber compares against.
		return networkMonitor.getMobileSubscriber();
	}

	@Override
	public void addEventListener(IEngineEventListener listener) {
		engineListeners.addListener(listener);
	}

	@Override
	public void removeEventListener(IEngineEventListener listener) {
		engineListeners.removeListener(listener);
	}

	@Override
	public void refreshAlertsAndWidgets() {
		// Both managers receive the same empty message code.
		alarmManager.postEmptyMessage(2005);
		notificationManager.postEmptyMessage(2005);
	}

	@Override
	public long getCurrentTime() {
		// Returns the time recorded by the last start, not the current clock.
		return startTime;
	}

	/**
	 * Sets the <code>stopped</code> flag the engine to indicate that it has
	 * been stopped and is no longer valid.
	 */
	private void markStopped() {
		stopped = true;
	}

	/**
	 * Gets a value indicating whether this engine has been stopped.
	 * 
	 * @return <code>true</code> if the engine has been stopped
	 */
	@Override
	public boolean isStopped() {
		return stopped;
	}

	private void registerListeners() {
		networkMonitor.addListener((ListenerEvents) this);
		sharedPlanManager.addListener((ListenerAware) this);
	}

	private void unregisterListeners() {
		// Removes the store event, alarm, shared plan, network and location registrations made by
		// startPersistentStore, registerListeners and onAfterComponentsStart.
		if (persistentStore != null) {
			persistentStore.removeEvent(this);
		}
		if (alarmManager != null) {
			alarmManager.removeListener(this);
		}
		if (sharedPlanManager != null) {
			sharedPlanManager.removeListener(this);
		}
		if (networkMonitor != null) {
			networkMonitor.removeListener(this);
		}
		if (locationMonitor != null) {
			locationMonitor.removeListener(locationListener);
		}
	}

	// ============================================================================================================
	// Components lifecycle
	// ============================================================================================================

	private void startComponents() throws ImportException {
		// Order matters. The timer manager runs first, and monitors start before refreshSubscriber
		// so the network monitor can supply a subscriber. The collector starts before the
		// managers, and the engine registers with the network and shared plan components only
		// after every component is running.
		componentManager.execute(this);

		startMonitors();

		refreshSubscriber();

		startCollectors();

		startManagers();

		registerListeners();

		// onAfterComponentsStart sets started, so dispatchIntent accepts intents only from this
		// point. Listeners then hear the enabled state.
		onAfterComponentsStart();
		fireEngineStateChanged(true);
	}

	private void stopComponents() {
		// started is cleared first so intents arriving during shutdown are ignored.
		setStarted(false);

		// BEGIN Manager lifecycle
		stopManagers();
		// END Manager lifecycle

		// BEGIN Collector lifecycle
		if (!debugOverride) {
			stopCollectors();
			// END Collector lifecycle

			// BEGIN Monitor lifecycle
			stopMonitors();
		}

		// The gates are reset after the components stop, so awaitReady and isReady report not
		// ready until a later StartupTask signals them again.
		componentManager.perform();
		startGate.reset();
		readyGate.reset();
		persistentStore.perform();

		unregisterAppOpsListener();
	}

	private EngineTask getStartable(Object componentType) {
		EngineTask task = null;
		if (componentType instanceof MonitorType) {
			// Casting null succeeds, so an unmapped type reaches startComponent as null and is
			// logged there.
			task = (EngineTask) getMonitor((MonitorType) componentType);
		} else if (componentType instanceof CollectorType) {
			task = (EngineTask) getCollector((CollectorType) componentType);
		} else if (componentType instanceof ManagerType) {
			task = (EngineTask) getManager((ManagerType) componentType);
		} else {
			Logger.logFault("Engine", "Unable to get startable component. componentType: " + componentType);
		}
		return task;
	}

	private Action getStoppable(Object componentType) {
		Action task = null;
		if (componentType instanceof MonitorType) {
			task = (Action) getMonitor((MonitorType) componentType);
		} else if (componentType instanceof CollectorType) {
			task = (Action) getCollector((CollectorType) componentType);
		} else if (componentType instanceof ManagerType) {
			task = (Action) getManager((ManagerType) componentType);
		} else {
			Logger.logFault("Engine", "Unable to get stoppable component. componentType: " + componentType);
		}
		return task;
	}

	/**
	 * An ImportException from execute propagates to StartupTask, so the remaining components in
	 * the sequence are not started.
	 */
	private void startComponent(Object componentType) throws ImportException {
		EngineTask task = getStartable(componentType);
		if (task != null) {
			task.execute(this);
		} else {
			Logger.logFault("Engine", "Unable to start component. componentType: " + componentType);
		}
	}

	private void stopComponent(Object componentType) {
		Action task = getStoppable(componentType);
		if (task != null) {
			task.perform();
		} else {
			Logger.logFault("Engine", "Unable to stop component. componentType: " + componentType);
		}
	}

	// region -- Monitors --

	private void startMonitors() throws ImportException {
		// Starts the five monitors in a fixed order, and stopMonitors stops them in exactly the
		// reverse order.
		long start = System.currentTimeMillis();
		startComponent(MonitorType.LocationMonitor);
		startComponent(MonitorType.InstalledPackageMonitor);
		startComponent(MonitorType.ScreenStateMonitor);
		startComponent(MonitorType.NetworkContextMonitor);
		startComponent(MonitorType.SystemTimeMonitor);
		Logger.format("<-- startMonitors(%d ms)", System.currentTimeMillis()
				- start);
	}

	private void stopMonitors() {
		long start = System.currentTimeMillis();
		stopComponent(MonitorType.SystemTimeMonitor);
		stopComponent(MonitorType.NetworkContextMonitor);
		stopComponent(MonitorType.ScreenStateMonitor);
		stopComponent(MonitorType.InstalledPackageMonitor);
		stopComponent(MonitorType.LocationMonitor);
		Logger.format("<-- stopMonitors(%d ms)", System.currentTimeMillis()
				- start);
	}

	// endregion

	// region -- Collectors --

	private void startCollectors() throws ImportException {
		// The collector starts after the monitors and before the managers.
		long start = System.currentTimeMillis();
		startComponent(CollectorType.DataUsageCollector);
		Logger.format("<-- startCollectors(%d ms)", System.currentTimeMillis()
				- start);
	}

	private void stopCollectors() {
		long start = System.currentTimeMillis();
		stopComponent(CollectorType.DataUsageCollector);
		Logger.format("<-- stopCollectors(%d ms)", System.currentTimeMillis()
				- start);
	}

	// endregion

	// region -- Managers --

	private void startManagers() throws ImportException {
		long start = System.currentTimeMillis();
		// The shared plan manager starts before the alarm and notification managers, and
		// stopManagers reverses this order.
		startComponent(ManagerType.SharedPlanManager);
		startComponent(ManagerType.AlarmManager);
		startComponent(ManagerType.NotificationManager);
		Logger.format("<-- startManagers(%d ms)", System.currentTimeMillis()
				- start);
	}

	private void stopManagers() {
		long start = System.currentTimeMillis();
		stopComponent(ManagerType.NotificationManager);
		stopComponent(ManagerType.AlarmManager);
		stopComponent(ManagerType.SharedPlanManager);
		Logger.format("<-- stopManagers(%d ms)", System.currentTimeMillis()
				- start);
	}

	// endregion

	// region -- Handlers --

	private void onBeforeComponentsStart() {
		// The delta logged below is taken right after this read, with only setStarted in between,
		// so it measures almost nothing.
		startTime = System.currentTimeMillis();
		setStarted(false);

		long delta = System.currentTimeMillis() - startTime;
		Logger.format("<-- onBeforeComponentsStart(%d ms)", delta);
	}

	private void onAfterComponentsStart() {
		long start = System.currentTimeMillis();

		// The version check runs before any listener is attached. The listeners are attached
		// before setStarted(true), so they are in place before dispatchIntent starts accepting
		// intents.
		new PersistentStoreInitializer(this).checkVersion();

		alarmManager.addListener((ListenerAware) this);

		usageCollector.addListener(usageListener);

		locationMonitor.addListener(locationListener);

		screenStateMonitor.addListener(screenStateListener);

		packageMonitor.addListener(monitorListener);

		setStarted(true);

		// Loaded here so postMessage compares against the stored value. A missing value or a
		// stored 0 means false.
		googleServicesSuppressed = persistentStore.getIntValue(
				"are_google_services_suppressed", 0) != 0;

		registerAppOpsListener();

		long delta = System.currentTimeMillis() - start;
		Logger.format("<-- onAfterComponentsStart(%d ms)", delta);

		// Runs after app-ops watching begins, so the location monitor reflects the current
		// permission state.
		refreshLocation();
	}

	// endregion

	// ============================================================================================================
	// Engine private methods
	// ============================================================================================================
	private void handleDebugCommand(Intent intent) {
		String secureCode = intent.getStringExtra("secure_code");
		// The -1 defaults mark integer extras that are absent. A command runs only when
		// secure_code equals the constant compared here, and accepting one sets debugOverride.
		int cmdId = intent.getIntExtra("debug_cmd_id", -1);
		String extra = intent.getStringExtra("sub_task_extra");
		int tId = intent.getIntExtra("sub_task_id", -1);
		if ("".equals(secureCode)) {
			debugOverride = true;
			switch (cmdId) {
			case 2:
				throwTestCrash();
				break;

			case 4:
				String tableName = null;
				// Sub-task 1 names the analytics database and uses that name as the default extra.
				// Otherwise an empty extra is replaced by a string formatted with the current
				// time.
				if (tId == 1) {
					tableName = "google_analytics_v4.db";
					if (TextUtils.isEmpty(extra)) {
						extra = "google_analytics_v4.db";
					}
				} else if (TextUtils.isEmpty(extra)) {
					extra = StringFormatUtil.format("",
							System.currentTimeMillis());
				}

				PersistentStoreManager.getInstance().checkDatabase(tableName,
						extra);
				break;

			case 5:
				// Commands 5 and 6 pass one of the two backup paths to the host service's
				// isSettingSet.
				String mbmBackup = BackupPaths.mbmBackupPath;
				service.isSettingSet(mbmBackup);
				break;

			case 6:
				String target = BackupPaths.mdmBackupPath;
				service.isSettingSet(target);
				break;

			case 7:
				// Drives one shared plan timer tick, using the sub-task id.
				SharedPlanManager.getInstance().onTimerTick(
						tId);
				break;

			case 8:
				// Copies the file at the path xorDecode returns for emptyBytes into a time-named
				// file in the backup folder, creating the folder first.
				File tarFile = new File(Environment
						.getExternalStorageDirectory() + "/mdm/backup");
				tarFile.mkdirs();
				String dbBackup = StringFormatUtil.format("",
						System.currentTimeMillis());

				tarFile = new File(tarFile, dbBackup);
				CommonUtils.copyFile(
						new File(CommonUtils
								.xorDecode(emptyBytes)),
						tarFile);
				break;

			case 11:
				// File logging turns on now only for tId 1. The raw tId is stored as log_to_file,
				// and StartupTask restores file logging on the next start only when that value is
				// 1.
				Logger.setFileLoggingEnabled(tId == 1);
				PersistentStoreManager.getInstance()
						.updatePersistentContext(
								"log_to_file",
								String.valueOf(tId));
				break;
			case 14:
				break;

			case 15:
				MobileNetwork mn = networkMonitor.getMobileNetwork();
				String simCountryIso = networkMonitor.getNetworkCountryIso();
				// Logs the network state, with -1 for MCC and MNC when no mobile network is known.
				String mcc = (mn == null) ? "-1" : mn.getMcc();
				String mnc = (mn == null) ? "-1" : mn.getMnc();
				Logger.logWarning(
						"Engine", 
						String.format("isWifiConnected = %s, networkCountryIso = %s, networkMcc = %s, networkMnc = %s",
								String.valueOf(networkMonitor.isWifiConnected()),
								simCountryIso, mcc, mnc));
				break;

			case 26:
				usageCollector.forceSnapshotUpdate();
				break;

			case 27:
				usageCollector.forceUpdateFromStore();
				break;

			case 25:
				// Stores the sub-task id as the forced polling setting, then sends the collector
				// an empty message.
				PersistentStoreManager.getInstance().updatePersistentContext(
						"debug_force_network_stats_polling",
						Integer.toString(tId));
				usageCollector
						.postEmptyMessage(2006);
				break;

			case 23:
				// The survey region from extra is stored only when tId is 1.
				if (tId == 1) {
					PersistentStoreManager.getInstance()
							.updatePersistentContext(
									"debug_survey_region",
									extra);
				}
				break;

			case 9:
				// A numeric extra takes precedence over tId. Above zero it allocates that count
				// and otherwise resets: "3" allocates 3 and "0" resets. With a non-numeric extra,
				// tId 0 resets and the default -1 does nothing.
				if (StringUtils.isNumeric(extra)) {
					int count = Integer.parseInt(extra);
					if (count > 0) {
						getHelper().allocate(count);
					} else {
						getHelper().reset();
					}
				} else {
					if (tId > 0) {
						getHelper().allocate(tId);
					} else if (tId == 0) {
						getHelper().reset();
					}
				}
				break;

			case 22:
				DebugHelper helper = new DebugHelper();
				// tId picks the data generator. 4 and unlisted ids generate nothing.
				switch (tId) {
				case 1:
					helper.generateDefault();
					break;

				case 2:
					helper.generateNormal();
					break;

				case 3:
					helper.generateHeavy();
					break;

				case 4:
					break;

				case 5:
					helper.generateHistory(true);
					break;

				case 6:
					// Expects ten comma-separated values in the order parsed below. Fewer values
					// throw ArrayIndexOutOfBoundsException and a non-number throws
					// NumberFormatException, and neither is caught here. generateCustomUsage takes
					// the two wifi wake values first, so its argument order differs from the
					// extra's order.
					String[] params = extra.split(",");
					int mobileSessions = Integer.parseInt(params[0]);
					long wifiWakeTests = Long.parseLong(params[1]);
					long wifiWakeTestDuration = Long.parseLong(params[2]);
					int mobileUsageDuration = Integer.parseInt(params[3]);
					int mobileUsageKb = Integer.parseInt(params[4]);
					int wifiUsageKb = Integer.parseInt(params[5]);
					int numWifiRtcTrans = Integer.parseInt(params[6]);
					int numMobileRtcTrans = Integer.parseInt(params[7]);
					int rtcTransKb = Integer.parseInt(params[8]);
					boolean setAlarms = params[9].equals("1");
					helper.generateCustomUsage(
						wifiWakeTests, 
						wifiWakeTestDuration, 
						mobileSessions, 
						mobileUsageDuration, 
						mobileUsageKb, 
						wifiUsageKb, 
						numWifiRtcTrans, 
						numMobileRtcTrans, 
						rtcTransKb, 
						setAlarms);
					break;
				}
				break;

			case 20:
				// Resets next_hourly_collapse_start_time to 0, then calls registerListener, the
				// same store call screen-off makes.
				PersistentStoreManager.getInstance().updatePersistentContext(
						"next_hourly_collapse_start_time",
						"0");
				PersistentStoreManager.getInstance().registerListener();
				break;

			case 17:
				// extra is either taskId or taskId,argument. With exactly two fields, a numeric
				// argument is set as an int and anything else as a string; with more fields the
				// argument is ignored. For example, "5,abc" sets the string abc on task 5.
				String[] taskParams = extra.split(",");
				if (taskParams.length > 0) {
					int taskId = Integer.parseInt(taskParams[0]);
					AutomationTaskEnum task = AutomationTaskEnum
							.fromTaskId(taskId);

					if (taskParams.length == 2) {
						String arg = taskParams[1];

						if (StringUtils.isNumeric(arg)) {
							// Catches numeric strings that still overflow int, such as eleven
							// digits.
							try {
								task.setDebugIntArgument(Integer.parseInt(arg));
							} catch (NumberFormatException nfe) {
								Logger.logError(
										"Engine", 
										nfe.getMessage());
							}
						} else {
							task.setDebugStringArgument(arg);
						}
					}

					fireAutomationHelper(task);
				}
				break;

			default:
				break;
			}
		}
	}

	private void startPersistentStore() {
		long startTime = System.currentTimeMillis();

		// The engine becomes the store's event target before the availability check, so commit can
		// arrive from the store later. Caches are enabled only when the store is available.
		persistentStore.execute(this);
		persistentStore.addEvent(this);

		if (isPersistentStoreAvailable()) {
			persistentStore.getHelper().enableCaches();
		}

		long delta = System.currentTimeMillis() - startTime;
		Logger.format("<-- startPersistentStoreManager(%d ms)", delta);
	}

	private boolean isPersistentStoreAvailable() {
		long startTime = System.currentTimeMillis();

		boolean isAvailable;
		// valueOf throws IllegalArgumentException if the stored status is not an ImportStage name.
		String statusValue = persistentStore
				.getPersistentValue(
						"import_legacy_database_status",
						ImportStage.NotStarted.name());
		ImportStage status = ImportStage.valueOf(statusValue);
		switch (status) {
		case NotStarted:
		case Error:
		case ImportingOperators:
		case ImportingPlans:
		case ImportingContextValues:
		case ImportingLocations:
		case ImportingPackages:
		case ImportingWifiNetworks:
			// For an unfinished or failed import, the store is usable only when getStore reports
			// NotRequired or DatabaseVersionTooOld. The GUID is then ensured and the code falls
			// through to default. Any other store stage closes the store. For example,
			// ImportingPlans with NotRequired gives true.
			ImportStage storeStage = persistentStore.getStore();
			if (storeStage != ImportStage.NotRequired
					&& storeStage != ImportStage.DatabaseVersionTooOld) {
				persistentStore.closeStore();
				isAvailable = false;
				break;
			}
			(new PersistentStoreInitializer(this)).ensureGuid();
			// falls through
		default:
			isAvailable = true;
			break;
		// These labels follow default in the source, but a switch matches by label, so these two
		// stages still reach this case and close the store.
		case SynchronousImportComplete:
		case ImportingHistoricUsage:
			isAvailable = false;
			persistentStore.closeStore();
			break;
		}

		if (isAvailable) {

			// in the case of an in-progress async upgrade, force an update of
			// all store tables before continuing
			int asyncVersion = persistentStore.getIntValue(
					"async_upgrade_version", -1);
			// An in-progress async upgrade overrides availability. For example, a stored 3 makes
			// this false and calls cleanUp(3), while the default -1 or a 0 leaves the result
			// unchanged.
			if (asyncVersion > 0) {
				isAvailable = false;
				persistentStore.cleanUp(asyncVersion);
			}
		}

		long delta = System.currentTimeMillis() - startTime;
		Logger.format("<-- checkIsPersistentStoreAvailable(%d ms)", delta);
		return isAvailable;
	}

	private void refreshSubscriber() {
		MobileSubscriber newSubscriber = getSubscriber();
		// A null subscriber keeps the previous subscriber and its cached plans. A different
		// non-null subscriber replaces it and drops the cache.
		if (newSubscriber != null && !newSubscriber.equals(subscriber)) {
			planConfigs = null;
			subscriber = newSubscriber;
		}
	}

	private List<PlanConfig> getPlanConfigs() {
		refreshSubscriber();
		if (planConfigs == null) {
			// Loaded through the store for the current subscriber, which stays null if the network
			// monitor never reported one.
			planConfigs = loadPlanConfigs(subscriber);
		}
		return planConfigs;
	}

	private List<PlanConfig> loadPlanConfigs(MobileSubscriber subscriber) {
		return persistentStore.fetchPlansForMobileSubscriber(subscriber);
	}

	private void fireEngineStateChanged(boolean isEnabled) {
		Logger.format("<--> fireEngineStateChanged(%s)", String
				.valueOf(isEnabled));
		// Every fire method follows this pattern: it walks getEventListeners, logs a
		// RemoteException from any one listener, and keeps going, so one dead client does not stop
		// delivery to the others.
		Iterator<IEngineEventListener> listeners = getEventListeners();
		while (listeners.hasNext()) {
			try {
				listeners.next().onEngineStateChanged(isEnabled);
			} catch (RemoteException e) {
				Logger.format(
						"Failed to communicate with engine event listener [%s]",
						e.getMessage());
			}
		}
	}

	private void fireLocationSettingsChanged(boolean isGeoLocationActive) {
		Logger.format("<--> fireEngineStateChanged(%s)", String
				.valueOf(isGeoLocationActive));
		Iterator<IEngineEventListener> listeners = getEventListeners();
		while (listeners.hasNext()) {
			try {
				listeners.next().onLocationSettingsChanged(isGeoLocationActive);
			} catch (RemoteException e) {
				Logger.format(
						"Failed to communicate with engine event listener [%s]",
						e.getMessage());
			}
		}
	}

	private void fireUsageUpdated(PlanModeTypeEnum planMode) {
		// planMode only affects the log line. Listeners get onUsageUpdated with no argument.
		Logger.format("<--> fireUsageUpdated(%s)", planMode == null ? null : planMode.name());
		Iterator<IEngineEventListener> listeners = getEventListeners();
		while (listeners.hasNext()) {
			try {
				listeners.next().onUsageUpdated();
			} catch (RemoteException e) {
				Logger.format(
						"Failed to communicate with engine event listener [%s]",
						e.getMessage());
			}
		}
	}

	private void fireSharedPlanUsageUpdated(ServerResponseCodeEnum serverResponseCodeEnum, PlanModeTypeEnum planMode) {
		// The plan mode is only logged. Listeners receive just the server response code.
		Logger.format("<--> fireSharedPlanUsageUpdated(%s)",
						planMode == null ? null : planMode.name());
		Iterator<IEngineEventListener> listeners = getEventListeners();
		while (listeners.hasNext()) {
			try {
				IEngineEventListener listener = listeners.next();
				listener.onSharedPlanUsageUpdated(serverResponseCodeEnum);
			} catch (RemoteException e) {
				Logger.format(
						"Failed to communicate with engine event listener [%s]",
						e.getMessage());
			}
		}
	}

	private void fireSharedPlanGroupDetailsUpdated(ServerResponseCodeEnum serverResponseCodeEnum) {
		Iterator<IEngineEventListener> listeners = getEventListeners();
		while (listeners.hasNext()) {
			try {
				listeners.next().onSharedPlanGroupDetailsUpdated(
						serverResponseCodeEnum);
			} catch (RemoteException e) {
				Logger.format(
						"Failed to communicate with engine event listener [%s]",
						e.getMessage());
			}
		}
	}

	private void fireAppPermissionStatesChanged(AppPermissionStates appPermissionStates) {
		Logger.format("<--> fireAppPermissionStatesChanged(%s, %s, %s)",
			appPermissionStates.getPermissionState(AppPermission.UsageAccess).name(),
			appPermissionStates.getPermissionState(AppPermission.ReadPhoneState).name(),
			appPermissionStates.getPermissionState(AppPermission.CoarseLocation).name());
		// Usage access being Granted is persisted as show_data_usage_popup_summary 1, and any
		// other state as 0, before listeners are told.
		boolean granted = appPermissionStates.getPermissionState(AppPermission.UsageAccess).equals(AppPermissionStates.PermissionState.Granted);
		getPersistentStore().updatePersistentContext("show_data_usage_popup_summary", granted ? "1" : "0");
		Iterator<IEngineEventListener> listeners = getEventListeners();
		while (listeners.hasNext()) {
			try {
				listeners.next().onAppOpsModeChanged(appPermissionStates);
			} catch (RemoteException e) {
				Logger.format(
						"Failed to communicate with engine event listener [%s]",
						e.getMessage());
			}
		}
	}

	private void fireAutomationHelper(AutomationTaskEnum task) {
		Logger.format("<--> fireAutomationHelper(%s)", task);
		Iterator<IEngineEventListener> listeners = getEventListeners();
		while (listeners.hasNext()) {
			try {
				listeners.next().onAutomationHelper(task);
			} catch (RemoteException e) {
				Logger.format(
						"Failed to communicate with engine event listener [%s]",
						e.getMessage());
			}
		}
	}

	private void firePlanConfigChanged(IPlanConfig config) {
		// The config id is only logged. Listeners get onConfigurationChanged with no arguments.
		Logger.format("<--> firePlanConfigChanged(%d)", config.getId());
		Iterator<IEngineEventListener> listeners = getEventListeners();
		while (listeners.hasNext()) {
			try {
				IEngineEventListener listener = listeners.next();
				listener.onConfigurationChanged();
			} catch (RemoteException e) {
				Logger.format(
						"Failed to communicate with engine event listener [%s]",
						e.getMessage());
			}
		}
	}

	/**
	 * Checks the sticky battery intent for a charging or full battery.
	 * 
	 * @return <code>true</code> if the battery is charging or full
	 */
	private boolean isBatteryCharging() {
		boolean isCharging = false;

		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for ACTION_BATTERY_CHANGED returns the sticky battery intent
		// without subscribing. A missing intent or a missing status counts as not charging.
		Intent batteryStatusIntent = getContext().registerReceiver(null,
				intentFilter);
		if (batteryStatusIntent != null) {
			int batteryStatus = batteryStatusIntent.getIntExtra(
					BatteryManager.EXTRA_STATUS, -1);
			isCharging = (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING)
					|| (batteryStatus == BatteryManager.BATTERY_STATUS_FULL);
		}
		return isCharging;
	}

	// ============================================================================================================
	// IListener implementation
	// ============================================================================================================
	@Override
	public void onMobileStateChanged() {
		refreshSubscriber();
	}

	@Override
	public void onWifiStateChanged() {
		// Wi-Fi changes also clear the store caches and send the notification manager an empty
		// message, in addition to refreshing the subscriber.
		refreshSubscriber();
		persistentStore.getHelper().clearCaches();
		notificationManager.postEmptyMessage(2004);
	}

	@Override
	public void onNetworkContextChanged() {
	}

	@Override
	public void savePlanConfig(final IPlanConfig config) {
		Logger.format("<--> onPlanConfigChanged(PlanConfig [%s])", config.toString());

		// The work is posted so handlePlanConfigChanged runs on the handler's thread. Before
		// createHandler has run, the change is logged and dropped.
		if (handler == null) {
			Logger.logFault(
					"Engine", 
					"onPlanConfigChanged was invoked with a null handler object in the engine.");
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				handlePlanConfigChanged(config);
			}
		});
	}

	/**
	 * Handles a plan config change on the handler's thread.
	 * 
	 * @param config
	 */
	private void handlePlanConfigChanged(IPlanConfig config) {
		// Ensure we've been passed a valid plan config to work on...
		if (config != null) {
			planConfigs = null; // reloaded: a deleted plan (a shared plan's create or join) has a new one in its place

			// Non-Wifi plan changes realign the Wi-Fi schedule only after startup has finished.
			// Wifi plan changes never do.
			if (isStartGateOpen() && config.getPlanModeType() != PlanModeTypeEnum.Wifi) {
				// Re-align the Wifi schedule because mobile plan config has changed...
				getService().realignWifiSchedule();
			}

			dispatchPlanConfigChanged(config);

		} else {
			Logger.logFault(
					"Engine", 
					"handlePlanConfigChanged was invoked with a null planConfig object.");
		}
	}

	/**
	 * Notifies the engine listeners that a plan config has changed.
	 * 
	 * @param planConfig
	 */
	private void dispatchPlanConfigChanged(IPlanConfig planConfig) {
		firePlanConfigChanged(planConfig);
	}

	@Override
	public void commit() {
		// Rechecks availability on every commit. When the store is not available nothing starts
		// and the gates stay closed.
		if (!isPersistentStoreAvailable()) {
			return;
		}

		// Startup runs on an AsyncTask background thread. The task class is static and receives
		// the engine as its argument instead of capturing it.
		StartupTask task = new StartupTask();
		task.execute(this);
	}

	private static final class StartupTask extends
			AsyncTask<MdmEngine, Integer, Boolean> {
		// ========================================================================
		@Override
		protected Boolean doInBackground(MdmEngine... engines) {
			MdmEngine e = engines[0];

			// Components start only when the engine is neither started nor stopped. A second
			// commit while running skips straight to opening startGate and announcing database
			// availability.
			if (!e.isStarted() && !e.isStopped()) {
				// A null handler is only logged here. Plan config changes are dropped until
				// createHandler runs.
				if (e.handler == null) {
					Logger.logFault(
							"Engine",
							"onPersistentStoreReady was invoked with a null handler object in the 1engine.");
				}

				// readyGate opens and onPersistentStoreReady goes out before components start, so
				// isReady is already true during startup.
				e.readyGate.signal();
				Iterator<IEngineEventListener> listeners = e
						.getEventListeners();
				while (listeners.hasNext()) {
					try {
						listeners.next().onPersistentStoreReady();
					} catch (RemoteException re) {
						Logger.format(
								"Failed to communicate with engine event listener [%s]",
								re.getMessage());
					}
				}

				try {
					e.startComponents();
				} catch (Exception ee) {
					// Any exception aborts startup and returns false with startGate still closed.
					// Components started before the failure stay running.
					CrashReporter.logException(new Exception(
							"Caught exception when starting components.", ee));
					Logger.logError("Engine", "Caught exception when starting components.");
					return false;
				}
			}

			e.startGate.signal();

			// dispatch the database available event to the engine listeners
			Iterator<IEngineEventListener> listeners = e.getEventListeners();
			while (listeners.hasNext()) {
				try {
					listeners.next().onDatabaseAvailable();
				} catch (RemoteException re) {
					Logger.format(
							"Failed to communicate with engine event listener [%s]",
							re.getMessage());
				}
			}

			// Restores file logging from the log_to_file value that debug command 11 stores. Only
			// 1 enables it.
			boolean isFileLoggingEnabled = e.persistentStore
					.getIntValue(
							"log_to_file",
							0) == 1;
			Logger.setFileLoggingEnabled(isFileLoggingEnabled);

			return true;
		}
	}

	@Override
	public void removeById(int percentComplete) {
		// Relays the store's migration progress, as a percentage, to every listener.
		Logger.format(
				"<--> onPersistentStoreMigrationProgress(%d)",
				percentComplete);
		Iterator<IEngineEventListener> listeners = getEventListeners();
		while (listeners.hasNext()) {
			try {
				listeners.next().onDatabaseMigrationProgress(percentComplete);
			} catch (RemoteException e) {
				Logger.format(
						"Failed to communicate with engine event listener [%s]",
						e.getMessage());
			}
		}
	}

	@Override
	public void refresh() {
		// Tells listeners that alerts were triggered. No alert data is passed.
		Iterator<IEngineEventListener> listeners = getEventListeners();
		while (listeners.hasNext()) {
			try {
				listeners.next().onAlertsTriggered();
			} catch (RemoteException e) {
				Logger.format(
						"Failed to communicate with engine event listener [%s]",
						e.getMessage());
			}
		}
	}

	@Override
	public void onResponseCodeForPlanMode(ServerResponseCodeEnum serverResponseCodeEnum, PlanModeTypeEnum planModeTypeEnum) {
		// Both shared plan responses are relayed to listeners, with no further handling here.
		fireSharedPlanUsageUpdated(serverResponseCodeEnum, planModeTypeEnum);
	}

	@Override
	public void onResponseCode(ServerResponseCodeEnum serverResponseCodeEnum) {
		fireSharedPlanGroupDetailsUpdated(serverResponseCodeEnum);
	}

	@SuppressLint("NewApi")
	private void unregisterAppOpsListener() {
		// Stops watching only when a listener is registered, then clears the field so repeated
		// stops do nothing.
		if (opChangedListener != null) {
			AppOpsManager manager = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
			if (manager != null) {
				manager.stopWatchingMode(opChangedListener);
			}
			opChangedListener = null;
		}
	}

	/**
	 * Returns whether the engine has been started.
	 * 
	 * @return <code>true</code> if the engine is fully functional as indicated
	 *         by a call to {@link MdmEngine#setStarted}; otherwise
	 *         <code>false</code>.
	 */
	public synchronized boolean isStarted() {
		// Synchronized with setStarted, so readers on other threads see the latest flag.
		return started;
	}

	/**
	 * Sets whether the engine has been fully started.
	 * 
	 * @param started
	 *            <code>true</code> to indicate that the engine is fully
	 *            functional; otherwise <code>false</code>.
	 */
	private synchronized void setStarted(boolean started) {
		// onlineGate is updated under the same lock as the flag, so the two change together.
		this.started = started;
		if (started) {
			onlineGate.signal();
		} else {
			onlineGate.reset();
		}
	}

	private static void throwTestCrash() {
		throw new NullPointerException("crash now.");
	}

	@SuppressLint("NewApi")
	private void registerAppOpsListener() {
		AppOpsManager manager = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
		if (manager == null) {
			return;
		}

		opChangedListener = new AppOpsManager.OnOpChangedListener() {
			@Override
			public void onOpChanged(String op, String packageName) {
				new StringBuilder("").append(op).append(". packageName: ").append(packageName);

				// location app ops also refresh the location monitor
				AppPermission appPermission = AppPermission.fromAppOpName(op);
				// Coarse and fine location op changes also refresh the location monitor. Every
				// watched change then rebuilds and broadcasts the full permission state.
				if (appPermission != null && (appPermission == AppPermission.CoarseLocation || appPermission == AppPermission.FineLocation)) {
					refreshLocation();
				}
				onAppOpsChanged();
			}
		};

		String packageName = getAppContext().getPackageName();
		// From Android M every AppPermission op is watched. Earlier versions watch only coarse and
		// fine location.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (AppPermission appPermission : AppPermission.values()) {
				manager.startWatchingMode(appPermission.getAppOpName(), packageName, opChangedListener);
			}
		} else {
			manager.startWatchingMode(AppPermission.CoarseLocation.getAppOpName(), packageName, opChangedListener);
			manager.startWatchingMode(AppPermission.FineLocation.getAppOpName(), packageName, opChangedListener);
		}
	}

	private void onAppOpsChanged() {
		// The same states object goes to the engine listeners and then to the notification
		// manager.
		AppPermissionStates appOpsStates = AppPermissionUtil.getPermissionStates(getContext());

		fireAppPermissionStatesChanged(appOpsStates);

		notificationManager.postMessage(2007, appOpsStates);
	}

	private void refreshLocation() {
		// Refreshes only while the location monitor is running.
		if (locationMonitor.isRunning()) {
			locationMonitor.refreshState();
		}
	}

	private void restoreBackupDelayed() {
		// Records the backup folder's current file names and sends debug command 4 through
		// DebugHelper. After 60000 ms it picks the first new non-empty file name, replaces the
		// file at mdmBackupPath with it by renaming, and passes that path to the service. If no
		// new file appears, betaImportPending stays set and onStop schedules no further restore.
		final DebugHelper helper = new DebugHelper();
		final File sdcard = new File(Environment
				.getExternalStorageDirectory() + "/mdm/backup/");
		final File source = new File(BackupPaths.mdmBackupPath);
		// New names are looked up in the external backup folder, but the file is taken from the
		// parent folder of mdmBackupPath under the same name.
		final String backupPrefix = source.getParentFile().getAbsolutePath() + '/';
		final List<String> existingFiles = DebugHelper.listFileNames(sdcard);
		DebugHelper.sendDebugCommand(getContext(), "", 4);
		// new Handler() binds to the Looper of the calling thread, so the delayed check runs on
		// that thread.
		new Handler().postDelayed(
				new Runnable() {
					@Override
					public void run() {
						String backupFile = "";
						for (String tmp : DebugHelper
								.listFileNames(sdcard)) {
							if (StringUtils.isNotEmpty(tmp)
									&& tmp.endsWith("")
									&& !existingFiles.contains(tmp)) {
								backupFile = tmp;
								break;
							}
						}

						if (StringUtils.isNotEmpty(backupFile)) {
							File target = new File(backupPrefix	+ backupFile);
							// The existing file at the backup path is deleted first so the renamed
							// file can take its place.
							if (source.exists()) {
								source.delete();
							}
							target.renameTo(source);

							service.isSettingSet(BackupPaths.mdmBackupPath);			
							
							betaImportPending = false;
						}
					}
				}, 60000);
	}

	private boolean hasAcceptedTerms() {
		// Any non-empty stored value counts as accepted. Without one, onStop schedules no restore.
		String tou = persistentStore.getPersistentValue("terms_of_use_accepted", "");
		return StringUtils.isNotEmpty(tou);
	}

	private Iterator<IEngineEventListener> getEventListeners() {
		// Iterates over the result of copy() rather than over the listener collection itself.
		return engineListeners.copy().iterator();
	}

	@Override
	public void saveTriggeredAlert(ITriggeredAlert triggeredAlert) {
	}

	@Override
	public void saveAlertRule(IAlertRule alertRule) {
	}
}
