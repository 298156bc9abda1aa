/*
 * Runs a long-lived Android service that owns the monitoring engine. onCreate builds the request
 * tables and the two binders and then starts the engine; onDestroy stops the engine and
 * unregisters the broadcast receiver. On Oreo and later, when the whitelist mode allows it, the
 * service runs in the foreground with a custom notification, and launch starts it as a foreground
 * or plain service to match. Clients bind with an intent category that picks the synchronous or
 * asynchronous binder. As engine host the service also keeps a registry of request keys to
 * threads, realigns wi-fi plan periods, and passes a validated database file to a background task
 * that stops the engine, swaps the file in, restarts the engine and reports to a callback.
 */
package com.velnovel.android.mdm.service;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.velnovel.android.mdm.common.sdk.ICallback;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponseTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.mdm.common.util.BatteryOptimizationUtil;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.velnovel.android.mdm.common.util.ResourceUtils;
import com.velnovel.android.mdm.common.util.WidgetRenderer;
import com.velnovel.android.mdm.service.engine.MdmBroadcastReceiver;
import com.velnovel.android.mdm.service.engine.MdmEngine;
import com.velnovel.android.mdm.service.engine.common.types.DatabaseMigrationResult;
import com.velnovel.android.mdm.service.engine.common.types.MonitorType;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreHelper;
import com.velnovel.android.mdm.service.engine.persistentStore.legacy.LegacyImportHelper;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The service passes itself to the engine on start. The host methods give access to the context,
 * subscriber id, data state, database name and the request registry.
 */
public class MyDataManagerService extends Service implements
        ServiceHost {

    private static final String TAG = "MyDataManagerService";

    private static final String PERSISTENT_NOTIFICATION_CHANNEL = "persistent.notification.channel";

    /**
     * Static, so isRunning can be asked without an instance. It is true from the end of
     * startEngine until stopEngine begins.
     */
    private static final AtomicBoolean engineStarted = new AtomicBoolean(false);

    private AsyncService asyncService;
    private SyncService syncService;
    private MdmEngine engine;
    /**
     * Maps a request key to the thread running it, so cancelRequest can interrupt that thread.
     */
    private Hashtable<String, Thread> activeThreads;
    /**
     * Holds keys that were cancelled before any thread took them, with the time of the cancel, and
     * hasRequest refuses these keys. An entry goes away only when a later cancelRequest purges it
     * after five seconds, or when setUserId removes the key.
     */
    private Hashtable<String, Long> lastAccessTimes;
    private ICallback callback;
    private Context context;
    private BroadcastReceiver receiver;
    /**
     * Written by isSettingSet before the import task starts and read by that task on its worker
     * thread. A later request overwrites both fields.
     */
    private String importPath;
    private DatabaseMigrationResult importType;

    @Override
    public void onCreate() {
        // Holds the service lock for the whole setup, so synchronized methods called meanwhile,
        // such as checkDatabaseConnection and hasRequest, wait until the tables and the engine
        // exist.
        synchronized (this) {
            long timeStamp = System.currentTimeMillis();
            super.onCreate();
            // On Oreo and later, a service started with startForegroundService must call
            // startForeground soon after, so this happens first.
            promoteToForeground();
            // On older versions no receiver is registered, receiver stays null, and onDestroy
            // skips unregistering.
            if (BatteryOptimizationUtil.isOreoOrLater()) {
                registerReceivers();
            }
            context = this;
            activeThreads = new Hashtable<String, Thread>();
            lastAccessTimes = new Hashtable<String, Long>();
            // The binders are built before the engine starts, as the engine's first callbacks
            // use the sync service.
            asyncService = new AsyncService(this);
            syncService = new SyncService(this);
            startEngine();
            Logger.format("<-- onCreate(%d ms)", System.currentTimeMillis() - timeStamp);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        String intentAction = intent.getAction();

        new StringBuilder().append("--> onBind(").append(intentAction).append(")");

        // The first category in the set's iteration order that matches either name, ignoring case,
        // picks the binder. An intent with no categories, or with none that match, gets null and
        // so receives no binder.
        Set<String> categories = intent.getCategories();
        if (categories != null) {
            for (String category : categories) {
                if (category.compareToIgnoreCase("android.intent.category.mdm_synchronous") == 0) {
                    return syncService;
                } else if (category.compareToIgnoreCase("android.intent.category.mdm_asynchronous") == 0) {
                    return asyncService;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        stopEngine();
        asyncService = null;
        syncService = null;
        // A single unregisterReceiver call removes the receiver from both filters it was
        // registered with.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated on every start, so each startForegroundService call is followed by
        // startForeground.
        promoteToForeground();
        long start = System.currentTimeMillis();
        String action = (intent != null ? intent.getAction() : "null");
        Logger.format("--> onStartCommand(%s, %d, %d)", action, flags, startId);
        super.onStartCommand(intent, flags, startId);
        Logger.format("<-- onStartCommand(%d ms)",
                System.currentTimeMillis() - start);
        // Sticky unless the whitelist mode reads 3. In that case the system is not asked to
        // recreate the service after it is killed.
        return isAllowedState(this) ? START_STICKY : START_NOT_STICKY;
    }

    public static void launch(Context context) {
        // Returns without starting anything when a service with this class name already shows in
        // the running list.
        if (isServiceRunning(context)) {
            return;
        }
        // startService can throw IllegalStateException when the platform refuses a start. That
        // exception and a missing package are logged and swallowed, so launch does not throw for
        // either.
        try {
            String packageName = context.getPackageName();
            ApplicationInfo info = context
                    .getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA);
            // Without the ApiKey metadata entry nothing is started. The key, which may be null,
            // becomes the intent action.
            if (info != null && info.metaData != null) {
                String myKey = info.metaData.getString("com.velnovel.android.mdm.ApiKey");
                Logger.format("Starting service with key [%s]", myKey);

                Intent intent = new Intent(context, MyDataManagerService.class);
                // The flag is true only when called with the Application object; an Activity or
                // any other context gives false.
                if (context instanceof Application) {
                    intent.putExtra("extra_from_gui", true);
                } else {
                    intent.putExtra("extra_from_gui", false);
                }
                intent.setAction(myKey);
                if (shouldRunForeground(context)) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.logFault(TAG, Logger.format("Error [%s]", ex.getMessage()));
        } catch (IllegalStateException ise) {
            Logger.logError(TAG, Logger.format("Not allowed to start: [%s]", ise.getMessage()));
        }
    }

    private void promoteToForeground() {
        if (shouldRunForeground(this)) {
            startForeground(1, buildNotification(this));
        }
    }

    private static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningServiceInfo> services =
                    manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo service : services) {
                if (MyDataManagerService.class.getName().equals(
                        service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final Context getContext() {
        return context;
    }

    @Override
    public final EngineContext getEngine() {
        return engine;
    }

    @Override
    public final String getSubscriberId() {
        // "-1" is returned when the engine, its network monitor or the subscriber is missing.
        // Otherwise the subscriber's hashed IMSI is returned.
        String id = "-1";
        // Read into a local so that stopEngine nulling the field cannot take effect between the
        // null check and the call.
        MdmEngine engine = this.engine;
        if (engine != null) {
            NetworkContextMonitor monitor = (NetworkContextMonitor) engine
                    .getMonitor(MonitorType.NetworkContextMonitor);
            if (monitor != null) {
                MobileSubscriber sub = monitor.getMobileSubscriber();
                if (sub != null) {
                    id = sub.getHashedIMSI();
                }
            }
        }
        return id;
    }

    @Override
    public final boolean isDataEnabled() {
        // Precondition: the engine is started and has a network monitor. No null check is made
        // here.
        NetworkContextMonitor monitor = (NetworkContextMonitor) getEngine()
                .getMonitor(MonitorType.NetworkContextMonitor);
        return monitor.isMobileDataEnabled() || monitor.isWifiConnected();
    }

    @Override
    public final boolean checkDatabaseConnection(long waitInterval) {
        // Synchronized on the service, so while awaitReady waits up to waitInterval, hasRequest,
        // setUserId and cancelRequest on other threads block too. Returns false at once when there
        // is no engine.
        synchronized (this) {
            return (engine != null) && engine.awaitReady(waitInterval);
        }
    }

    @Override
    public final boolean isPersistentStoreAvailable() {
        return engine.isReady();
    }

    /**
     * Aligns the period of the wi-fi plans with the active mobile plan when
     * preferred, otherwise with the current calendar month.
     */
    @Override
    public final void realignWifiSchedule() {
        // Any value other than "mobile", including the empty default, selects calendar-month
        // alignment.
        boolean useMobileSchedule = syncService.fetchPreference(
                "wifi_alignment", "").equals("mobile");
        List<PlanConfig> plans = syncService.fetchAllPlans();
        Date startDate;
        IntervalTypeEnum intervalType = IntervalTypeEnum.Monthly;
        int intervalCount = 1;
        PlanConfig mobilePlan = null;

        // keep only wi-fi plans in the list
        for (int i = plans.size() - 1; i >= 0; i--) {
            PlanConfig p = plans.get(i);
            PlanModeTypeEnum planModeType = p.getPlanModeType();
            if (planModeType != PlanModeTypeEnum.Wifi) {
                if (p.isActive()) {
                    // a mobile plan takes precedence over other active plans
                    if (mobilePlan == null || planModeType == PlanModeTypeEnum.Mobile) {
                        mobilePlan = p;
                    }
                }
                plans.remove(i);
            }
        }

        // define the new settings
        if (mobilePlan != null && useMobileSchedule) {
            startDate = mobilePlan.getStartDate();
            intervalType = mobilePlan.getIntervalType();
            intervalCount = mobilePlan.getIntervalCount();
        } else {
            startDate = DateUtils.clampToIntervalBoundary(new Date(),
                    IntervalTypeEnum.Monthly, 1, null,
                    PeriodBoundary.StartBoundary);
        }

        // update wi-fi only plans
        for (PlanConfig plan : plans) {
            // Only plans whose start, interval type or count differ are written back, so a repeat
            // run with the same inputs writes nothing.
            if (!startDate.equals(plan.getStartDate())
                    || intervalType != plan.getIntervalType()
                    || intervalCount != plan.getIntervalCount()) {
                plan.setStartDate(startDate);
                plan.setIntervalType(intervalType);
                plan.setIntervalCount(intervalCount);

                syncService.updatePlan(plan);
            }
        }
    }

    @Override
    public final boolean isSettingSet(String path) {
        long timeStamp = 0;
        boolean result = true;

        Logger.format("--> requestImport(%s, %d", path, timeStamp);

        // Validates the database at path and, if it passes, starts an import of it. true means
        // only that the task was started; the outcome reaches the callback later through
        // reportResult.
        importType = LegacyImportHelper.getInstance()
                .validateLegacyDatabase(this, path);
        // On failure no task runs and the callback is cleared.
        if (importType.isFailure()) {
            result = false;
            callback = null;
        } else {
            this.importPath = path;
            // execute asynchronously
            new ImportTask().execute(this);
        }
        Logger.format("<-- requestImport(%s)", String.valueOf(result));
        return result;
    }

    @Override
    public final synchronized boolean hasRequest(String key) {
        Logger.format("Thread %s --> %s", Thread.currentThread().getName(), key);
        // Thread.interrupted clears the calling thread's interrupt flag, so an interrupt left over
        // from cancelling an earlier request on a reused thread does not abort this one.
        Thread.interrupted();
        // Refuses a key that was cancelled before it started. Example: cancelRequest("k") at t=0
        // finds no thread and stores k→0, so hasRequest("k") at t=1000 returns false.
        if (isRecentKey(key)) {
            return false;
        }
        activeThreads.put(key, Thread.currentThread());
        return true;
    }

    @Override
    public final synchronized void setUserId(String key) {
        Logger.format("Thread %s <-- %s", Thread.currentThread().getName(), key);
        // Ends the request. Its thread can no longer be interrupted through the key, and any
        // cancel entry for the key is dropped so the key can be used again.
        activeThreads.remove(key);
        lastAccessTimes.remove(key);
    }

    @Override
    public final synchronized boolean cancelRequest(String key) {
        // With a registered thread, the cancel is only an interrupt and returns true. That thread
        // has to notice the interrupt itself.
        Thread thread = activeThreads.get(key);
        if (thread == null) {
            // With no thread, old entries are purged and the key is recorded so a later hasRequest
            // for it is refused. false tells the caller that nothing was interrupted.
            purgeExpiredEntries();
            lastAccessTimes.put(key, System.currentTimeMillis());
            return false;
        }
        thread.interrupt();
        return true;
    }

    /**
     * Reentrant: it is called from the synchronized hasRequest, which already holds the same lock.
     */
    private synchronized boolean isRecentKey(String key) {
        return lastAccessTimes.containsKey(key);
    }

    private synchronized void purgeExpiredEntries() {
        // Drops entries stamped more than 5000 ms before now. Example: now=6000 gives expire=1000,
        // so k→0 is removed and j→2000 stays.
        long expire = System.currentTimeMillis() - 5000;
        // Removal goes through the iterator so that the walk over the entry set stays valid.
        Iterator<Map.Entry<String, Long>> entries = lastAccessTimes.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Long> entry = entries.next();
            Long timeStamp = entry.getValue();
            if (timeStamp < expire) {
                entries.remove();
            }
        }
    }

    private void startEngine() {
        long timeStamp = System.currentTimeMillis();

        engine = MdmEngine.getInstance();
        engine.createHandler();
        engine.start(this);
        // The flag is set only after start returns, so isRunning stays false if start throws.
        engineStarted.set(true);

        Logger.format("<-- startEngine(%d ms)",
                System.currentTimeMillis() - timeStamp);
    }

    private void stopEngine() {
        // Cleared before stopping, so isRunning already reads false while the engine shuts down.
        // Afterwards engine is null: getSubscriberId returns "-1" and checkDatabaseConnection
        // returns false.
        engineStarted.set(false);
        engine.stop();
        engine = null;
    }

    public static boolean isRunning() {
        return engineStarted.get();
    }

    @Override
    public final ISyncService getSyncService() {
        return syncService;
    }

    private Notification buildNotification(Service service) {
        // The channel is created first because the builder names it by id, and on Oreo and later a
        // foreground notification needs an existing channel. Icons and layouts are looked up by
        // resource name at runtime.
        createNotificationChannel(service);
        Notification.Builder builder =
                new Notification.Builder(service, PERSISTENT_NOTIFICATION_CHANNEL);
        builder.setSmallIcon(ResourceUtils.getResourceId(
                getApplicationContext(),
                "ic_notification_statusbar",
                "drawable"));
        RemoteViews content =
                new RemoteViews(
                        getApplicationContext().getPackageName(),
                        ResourceUtils.getResourceId(
                                getApplicationContext(),
                                "temporary_persistent_notification",
                                "layout"));
        builder.setCustomContentView(content);
        return builder.build();
    }

    private static void createNotificationChannel(Context context) {
        WidgetRenderer.createNotificationChannel(context,
                PERSISTENT_NOTIFICATION_CHANNEL,
                ResourceIds.ResourceStrings.persistent_notification_channel_name,
                ResourceIds.ResourceStrings.persistent_notification_channel_description,
                NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * One receiver serves both filters; the package filter takes the package events of every app.
     */
    private void registerReceivers() {
        receiver = new MdmBroadcastReceiver();
        IntentFilter simActionFilter =
                new IntentFilter(getPackageName() + ".DEBUG_COMMANDS");
        simActionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        simActionFilter.addAction(IntentTypeEnum.SimStateChanged.getAction());
        simActionFilter.addAction(Intent.ACTION_SHUTDOWN);
        simActionFilter.addAction(Intent.ACTION_SCREEN_ON);
        simActionFilter.addAction(Intent.ACTION_SCREEN_OFF);
        simActionFilter.addAction(IntentTypeEnum.TetherStateChanged.getAction());
        simActionFilter.addAction(Intent.ACTION_TIME_CHANGED);
        simActionFilter.addAction(Intent.ACTION_DATE_CHANGED);
        simActionFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        simActionFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        IntentFilter packageFilter = new IntentFilter();
        // Package broadcasts carry a package: data URI. A filter with actions but no data scheme
        // does not match intents that have data, so the scheme is required.
        packageFilter.addDataScheme("package");
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);

        // Exported, so broadcasts from the system and other apps reach the receiver.
        registerReceiver(receiver, simActionFilter, Context.RECEIVER_EXPORTED);
        registerReceiver(receiver, packageFilter, Context.RECEIVER_EXPORTED);
    }

    private static boolean shouldRunForeground(Context context) {
        // Foreground only on Oreo and later and when the whitelist mode is not 3. isAllowedState
        // checks the same mode on any version.
        return BatteryOptimizationUtil.isOreoOrLater() &&
                BatteryOptimizationUtil.getWhitelistMode(context) != 3;
    }

    private static boolean isAllowedState(Context context) {
        return BatteryOptimizationUtil.getWhitelistMode(context) != 3;
    }

    @Override
    public final String getDatabaseConfig() {
        // A file name that PersistentStoreHelper.getDatabaseFile resolves to the live database
        // file during import.
        return "mdm.db";
    }

    /**
     * Static nested, so it holds no implicit reference to the service; the service arrives as the
     * execute parameter. path and callback are copied from the service on the worker thread so
     * that onPostExecute can use them on the main thread.
     */
    private static final class ImportTask extends
            AsyncTask<MyDataManagerService, Object, Boolean> {
        private String path;
        private ICallback callback;

        private ImportTask() {
            super();
        }

        @Override
        protected final Boolean doInBackground(MyDataManagerService... params) {
            // Runs on a worker thread, and onPostExecute receives its result on the main thread.
            return importDatabase(params);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            reportResult(result);
        }

        private Boolean importDatabase(MyDataManagerService... params) {
            boolean result = true;
            MyDataManagerService stoppedService = null;
            try {

                MyDataManagerService service = params[0];
                path = service.importPath;
                callback = service.callback;

                // Gives the worker thread a Looper before the engine is stopped and restarted from
                // it.
                Looper.prepare();

                File dst = PersistentStoreHelper.getDatabaseFile(params[0], params[0].getDatabaseConfig());
                // The copy goes first to a side file next to the database, so a failed copy leaves
                // the live database and the running engine untouched.
                File tmp = new File(dst.getPath() + ".import");
                if (service.importType == DatabaseMigrationResult.PhoenixVersion) {
                    // import
                    File src = new File(service.importPath);
                    if (!CommonUtils.copyFile(src, tmp)) {
                        // The copy failed, so the current database stays and the engine runs on.
                        tmp.delete();
                        return false;
                    }
                }

                // stop the engine
                service.engine.stop();
                // Marks the engine as stopped, so the catch block restarts it if any later step
                // throws.
                stoppedService = service;

                // wipe old database before recreating it
                // The current database is always deleted. Only a PhoenixVersion source is copied
                // in, so for any other result the engine restarts on an empty database.
                dst.delete();

                if (service.importType == DatabaseMigrationResult.PhoenixVersion) {
                    tmp.renameTo(dst);
                }

                // restart the engine
                service.engine.start(service);
                // Cleared right after a successful restart so the catch block does not start the
                // engine a second time.
                stoppedService = null;

                // save flag in preferences that the database was just imported
                SharedPreferences settings = service.getSharedPreferences(
                        "mdm_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("db.was.just.imported", true);
                editor.apply();

            } catch (Exception ex) {
                // Any exception yields false. If the engine was stopped, one restart is tried, and
                // a failure there is logged as well. Example: if the restart after the swap
                // throws, stoppedService is still set, so start is called once more.
                result = false;
                Logger.logFault(TAG, Logger.format("Error [%s]", ex.getMessage()));
                if (stoppedService != null) {
                    try {
                        stoppedService.engine.start(stoppedService);
                    } catch (Exception e) {
                        Logger.logFault(TAG, Logger.format("Error [%s]", e.getMessage()));
                    }
                }
            }
            return result;
        }

        private void reportResult(Boolean result) {
            try {
                // Runs on the main thread. Any exception while building or delivering the response
                // is logged and dropped. path was read before any early return, so it is set even
                // when the copy failed.
                ImportExportResponse response = new ImportExportResponse();
                response.setType(ImportExportResponseTypeEnum.Import);
                response.setResult(result);
                response.setPath(path);
                callback.onImportedDatabase(response);
            } catch (Exception ex) {
                Logger.logFault(TAG, Logger.format("Error [%s]", ex.getMessage()));
            }
        }
    }
}
