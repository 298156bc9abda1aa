package com.velnovel.android.mdm.service.engine.persistentStore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.DatabaseConnectionProxy;
import com.j256.ormlite.support.DatabaseConnectionProxyFactory;
import com.j256.ormlite.table.TableUtils;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.App;
import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.Carrier;
import com.velnovel.android.mdm.common.sdk.entities.Location;
import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PersistentContext;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUsage;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUser;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageStat;
import com.velnovel.android.mdm.common.sdk.entities.WidgetConfig;
import com.velnovel.android.mdm.common.sdk.entities.WifiNetwork;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedAppRule;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedTimeSlot;
import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.mdm.service.engine.common.event.ListenerCollection;
import com.velnovel.android.mdm.service.engine.persistentStore.cache.PlanUsageKey;
import com.velnovel.android.mdm.service.engine.persistentStore.cache.UsageRecord;
import com.velnovel.android.mdm.service.engine.persistentStore.legacy.UsagePercentageTracker;
import com.velnovel.android.mdm.service.engine.persistentStore.entities.UpgradeMapping;

import java.io.File;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PersistentStoreHelper extends OrmLiteSqliteOpenHelper {

    // attributes 
    private final Context context;
    private final String databaseName;

    // access details 
    private Dao<AlertRule, Integer> alertRuleDao = null;
    private Dao<App, Integer> appDao = null;
    private Dao<AppVersion, Integer> appVersionDao = null;
    private Dao<Location, Integer> locationDao = null;
    private Dao<MobileNetwork, Integer> mobileNetworkDao = null;
    private Dao<MobileSubscriber, Integer> mobileSubscriberDao = null;
    private Dao<PersistentContext, Integer> persistentContextDao = null;
    private Dao<PlanConfig, Integer> planConfigDao = null;
    private Dao<TriggeredAlert, Integer> triggeredAlertDao = null;
    private Dao<Usage, Integer> usageDao = null;
    private Dao<WifiNetwork, Integer> wifiNetworkDao = null;
    private Dao<UpgradeMapping, Integer> upgradeMappingDao = null;
    private Dao<SharedPlanGroup, Integer> sharedPlanGroupDao = null;
    private Dao<SharedPlanUser, Integer> sharedPlanUserDao = null;
    private Dao<SharedPlanDevice, Integer> sharedPlanDeviceDao = null;
    private Dao<SharedPlanPlanConfig, Integer> sharedPlanPlanConfigDao = null;
    private Dao<SharedPlanUsage, Integer> sharedPlanUsageDao = null;
    private Dao<SharedPlanAlertRule, Integer> sharedPlanAlertRuleDao = null;
    private Dao<SharedPlanTriggeredAlert, Integer> sharedPlanTriggeredAlertDao = null;
    private Dao<Carrier, Integer> carrierDao = null;
    private Dao<ZeroRatedAppRule, Integer> zeroRatedAppRuleDao = null;
    private Dao<ZeroRatedTimeSlot, Integer> zeroRatedTimeSlotDao = null;
    private Dao<WidgetConfig, Integer> widgetConfigDao = null;
    private Dao<UsageStat, Integer> usageStatDao = null;

    private final ListenerCollection<PersistentStore> listeners = new ListenerCollection<PersistentStore>();
    /**
     * The same object is the lock for every read, write and iteration of the cache.
     */
    private final HashMap<PlanUsageKey, Long> totalUsageCache = new HashMap<PlanUsageKey, Long>();

    // last cache level passed to the listeners; -1 until the first update
    private int cacheLevel = -1;
    /**
     * Guards the total usage cache. It is false until CacheEnableTask runs, and nothing here ever
     * sets it back to false.
     */
    private boolean cacheReady = false;

    private final Map<PlanConfig, List<ZeroRatedAppRule>> zeroRatedAppRules = new HashMap<PlanConfig, List<ZeroRatedAppRule>>();
    private final Map<PlanConfig, List<ZeroRatedTimeSlot>> zeroRatedTimeSlots = new HashMap<PlanConfig, List<ZeroRatedTimeSlot>>();

    static {
        // ORMLite's Android connection opens a nested transaction for each inner savepoint but
        // releasing the savepoint does nothing, so every nested callInTransaction/callBatchTasks
        // (fetchPlansForMobileSubscriber, createMobileSubscriber, ...) left a transaction open on
        // its thread: nothing after it was committed and other threads blocked on the database.
        // Releasing a savepoint ends its nested transaction as a success instead.
        AndroidConnectionSource.setDatabaseConnectionProxyFactory(new DatabaseConnectionProxyFactory() {
            @Override
            public DatabaseConnection createProxy(DatabaseConnection realConnection) {
                return new DatabaseConnectionProxy(realConnection) {
                    @Override
                    public void releaseSavePoint(Savepoint savePoint) throws SQLException {
                        commit(savePoint);
                    }
                };
            }
        });
    }

    PersistentStoreHelper(final Context context,
            final String databaseName) {
        // The last argument is the schema version. Raising it makes the open helper call onUpgrade
        // with the old and new numbers on the next open, so UpgradeHelper must handle each step up
        // to this value.
        super(context, databaseName, null, 910);
        this.context = context;
        this.databaseName = databaseName;
        // Backups and extracts copy the database file alone (and clean up a "-journal" file), so
        // committed data must be in that file: rollback journal, not write-ahead logging.
        setWriteAheadLoggingEnabled(false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase, com.j256.ormlite.support.ConnectionSource)
     */
    @Override
    public final void onCreate(SQLiteDatabase database,
            ConnectionSource connectionSource) {
        try {
            // A failure is logged and rethrown, so the creation is rolled back, the version is not
            // recorded and creation runs again on the next open.
            PersistentStoreHelper.createTables(connectionSource);
        } catch (Exception e) {
            Logger.logError("PersistentStoreHelper", "Could not create database");
            throw new RuntimeException(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, com.j256.ormlite.support.ConnectionSource, int, int)
     */
    @Override
    public final void onUpgrade(SQLiteDatabase database,
            ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Logger.format("--> onUpgrade (oldVersion [%d], newVersion [%d]", oldVersion, newVersion);

        // downgrades are ignored
        if (newVersion < oldVersion) {
            return;
        }

        try {
            UpgradeHelper.getInstance();
            // The upgrade runs step by step from oldVersion to newVersion on the same database.
            // Any failure is logged and rethrown, so the upgrade is rolled back and retried on the next open.
            UpgradeHelper.performIncrementalUpdates(this.context, database, oldVersion, newVersion);
        } catch (Exception e) {
            Logger.logError("PersistentStoreHelper", "Could not upgrade database");
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the database file to /mdm/backup on external storage.
     * 
     * @param context
     * @param databaseName name of the database to copy, or null for this helper's database
     * @param destDbName name of the backup file
     * @return true if the copy succeeded
     */
    public final boolean backupDatabase(final Context context,
            final String databaseName,
            final String destDbName) {
        // The backup goes to a fixed directory on external storage. mkdirs returns false when the
        // directory already exists, so its result is ignored and the copy result decides success.
        File backupPath = new File(Environment.getExternalStorageDirectory()
                + "/mdm/backup");
        backupPath.mkdirs();

        File backupFile = new File(backupPath, destDbName);
        // A null databaseName falls back to this helper's own file. getDatabaseFile returns null
        // if the package info cannot be read, and that null then goes to copyFile.
        File inputFile = PersistentStoreHelper.getDatabaseFile(context,
                (databaseName == null ? this.databaseName : databaseName));

        boolean success = CommonUtils.copyFile(inputFile, backupFile);
        Logger.format("<-- dump(%s)", String.valueOf(success));

        return success;
    }

    /**
     * @param PersistentStoreAdapter listener to register
     */
    public final void addListener(PersistentStore PersistentStoreAdapter) {
        this.listeners.addListener(PersistentStoreAdapter);
    }

    /**
     * @param PersistentStoreAdapter listener to unregister
     */
    public final void removeListener(PersistentStore PersistentStoreAdapter) {
        this.listeners.removeListener(PersistentStoreAdapter);
    }

    /**
     * @return the context
     */
    public final Context getContext() {
        return context;
    }

    /**
     * Returns the Database Access Object (DAO) for our AlertRule class. It will create it or just give the cached
     * value.
     * 
     * @return
     */
    public final Dao<AlertRule, Integer> getAlertRuleDao() {
        // Each getter creates its DAO once and caches it. If getDao throws, the error is logged
        // and null is returned, and the next call tries again. Callers must check for null.
        if (null == this.alertRuleDao) {
            try {
                this.alertRuleDao = getDao(AlertRule.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table alert_rule");
            }
        }
        return this.alertRuleDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our App class. It will create it or just give the cached value.
     * 
     * @return
     */
    public final Dao<App, Integer> getAppDao() {
        if (null == this.appDao) {
            try {
                this.appDao = getDao(App.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table app");
            }
        }
        return this.appDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our AppVersion class. It will create it or just give the cached
     * value.
     * 
     * @return
     */
    public final Dao<AppVersion, Integer> getAppVersionDao() {
        if (null == this.appVersionDao) {
            try {
                this.appVersionDao = getDao(AppVersion.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table app_version");
            }
        }
        return this.appVersionDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our Location class. It will create it or just give the cached value.
     * 
     * @return
     */
    public final Dao<Location, Integer> getLocationDao() {
        if (null == this.locationDao) {
            try {
                this.locationDao = getDao(Location.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table location");
            }
        }
        return this.locationDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our MobileNetwork class. It will create it or just give the cached
     * value.
     * 
     * @return
     */
    public final Dao<MobileNetwork, Integer> getMobileNetworkDao() {
        if (null == this.mobileNetworkDao) {
            try {
                this.mobileNetworkDao = getDao(MobileNetwork.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table mobile_network");
            }
        }
        return this.mobileNetworkDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our MobileSubscriber class. It will create it or just give the cached
     * value.
     * 
     * @return
     */
    public final Dao<MobileSubscriber, Integer> getMobileSubscriberDao() {
        if (null == this.mobileSubscriberDao) {
            try {
                this.mobileSubscriberDao = getDao(MobileSubscriber.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table mobile_subscriber");
            }
        }
        return this.mobileSubscriberDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our PersistentContext class. It will create it or just give the
     * cached value.
     * 
     * @return
     */
    public final Dao<PersistentContext, Integer> getPersistentContextDao() {
        if (null == this.persistentContextDao) {
            try {
                this.persistentContextDao = getDao(PersistentContext.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table persistent_context");
            }
        }
        return this.persistentContextDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our PlanConfig class. It will create it or just give the cached
     * value.
     * 
     * @return
     */
    public final Dao<PlanConfig, Integer> getPlanConfigDao() {
        if (null == this.planConfigDao) {
            try {
                this.planConfigDao = getDao(PlanConfig.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table plan_config");
            }
        }
        return this.planConfigDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our TriggeredAlert class. It will create it or just give the cached
     * value.
     * 
     * @return
     */
    public final Dao<TriggeredAlert, Integer> getTriggeredAlertDao() {
        if (null == this.triggeredAlertDao) {
            try {
                this.triggeredAlertDao = getDao(TriggeredAlert.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table triggered_alert");
            }
        }
        return this.triggeredAlertDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our Usage class. It will create it or just give the cached value.
     * 
     * @return
     */
    public final Dao<Usage, Integer> getUsageDao() {
        if (null == this.usageDao) {
            try {
                this.usageDao = getDao(Usage.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table usage");
            }
        }
        return this.usageDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our WifiNetwork class. It will create it or just give the cached
     * value.
     * 
     * @return
     */
    public final Dao<WifiNetwork, Integer> getWifiNetworkDao() {
        if (null == this.wifiNetworkDao) {
            try {
                this.wifiNetworkDao = getDao(WifiNetwork.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table wifi_network");
            }
        }
        return wifiNetworkDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our UpgradeMapping class. It will create it or just give the cached
     * value.
     * 
     * @return
     */
    public final Dao<UpgradeMapping, Integer> getUpgradeMappingDao() {
        if (null == this.upgradeMappingDao) {
            try {
                this.upgradeMappingDao = getDao(UpgradeMapping.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table upgrade_mapping");
            }
        }
        return this.upgradeMappingDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our SharedPlanGroup class. It will create it or just give the cached
     * value.
     * 
     * @return
     */
    public final Dao<SharedPlanGroup, Integer> getSharedPlanGroupDao() {
        if (null == this.sharedPlanGroupDao) {
            try {
                this.sharedPlanGroupDao = getDao(SharedPlanGroup.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table shared_plan_group");
            }
        }
        return this.sharedPlanGroupDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our SharedPlanUser class. It will create it or just give the cached
     * value.
     * 
     * @return
     */
    public final Dao<SharedPlanUser, Integer> getSharedPlanUserDao() {
        if (null == this.sharedPlanUserDao) {
            try {
                this.sharedPlanUserDao = getDao(SharedPlanUser.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table shared_plan_user");
            }
        }
        return this.sharedPlanUserDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our SharedPlanDevice class. It will create it or just give the cached
     * value.
     * 
     * @return
     */
    public final Dao<SharedPlanDevice, Integer> getSharedPlanDeviceDao() {
        if (null == this.sharedPlanDeviceDao) {
            try {
                this.sharedPlanDeviceDao = getDao(SharedPlanDevice.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table shared_plan_device");
            }
        }
        return this.sharedPlanDeviceDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our SharedPlanPlanConfig class. It will create it or just give the
     * cached value.
     * 
     * @return
     */
    public final Dao<SharedPlanPlanConfig, Integer> getSharedPlanPlanConfigDao() {
        if (null == this.sharedPlanPlanConfigDao) {
            try {
                this.sharedPlanPlanConfigDao = getDao(SharedPlanPlanConfig.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table shared_plan_plan_config");
            }
        }
        return this.sharedPlanPlanConfigDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our SharedPlanUsage class. It will create it or just give the cached
     * value.
     * 
     * @return
     */
    public final Dao<SharedPlanUsage, Integer> getSharedPlanUsageDao() {
        if (null == this.sharedPlanUsageDao) {
            try {
                this.sharedPlanUsageDao = getDao(SharedPlanUsage.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table shared_plan_usage");
            }
        }
        return this.sharedPlanUsageDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our SharedPlanAlertRule class. It will create it or just give the
     * cached value.
     * 
     * @return
     */
    public final Dao<SharedPlanAlertRule, Integer> getSharedPlanAlertRuleDao() {
        if (null == this.sharedPlanAlertRuleDao) {
            try {
                this.sharedPlanAlertRuleDao = getDao(SharedPlanAlertRule.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table shared_plan_alert_rule");
            }
        }
        return this.sharedPlanAlertRuleDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our SharedPlanTriggeredAlert class. It will create it or just give
     * the cached value.
     * 
     * @return
     */
    public final Dao<SharedPlanTriggeredAlert, Integer> getSharedPlanTriggeredAlertDao() {
        if (null == this.sharedPlanTriggeredAlertDao) {
            try {
                this.sharedPlanTriggeredAlertDao = getDao(SharedPlanTriggeredAlert.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table shared_plan_triggered_alert");
            }
        }
        return this.sharedPlanTriggeredAlertDao;
    }

    /**
     * @return the zeroRatedAppsDao
     */
    public final Dao<ZeroRatedAppRule, Integer> getZeroRatedAppRuleDao() {
        if (null == this.zeroRatedAppRuleDao) {
            try {
                this.zeroRatedAppRuleDao = getDao(ZeroRatedAppRule.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table zero_rated_apps");
            }
        }
        return zeroRatedAppRuleDao;
    }

    /**
     * @return the zeroRatedTimeSlot
     */
    public final Dao<ZeroRatedTimeSlot, Integer> getZeroRatedTimeSlotDao() {
        if (null == zeroRatedTimeSlotDao) {
            try {
                this.zeroRatedTimeSlotDao = getDao(ZeroRatedTimeSlot.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table zero_rated_time_slot");
            }
        }
        return zeroRatedTimeSlotDao;
    }

    /**
     * @return the widgetConfig
     */
    public final Dao<WidgetConfig, Integer> getWidgetConfigDao() {
        if (null == widgetConfigDao) {
            try {
                this.widgetConfigDao = getDao(WidgetConfig.class);
            } catch (SQLException e) {
                Logger.logError("PersistentStoreHelper", "Could not access table widget_config");
            }
        }
        return widgetConfigDao;
    }

    /**
     * Returns the Database Access Object (DAO) for our UsageStat class. It will create it or just give the cached
     * value.
     * 
     * @return
     */
    public final Dao<UsageStat, Integer> getUsageStatDao() {
        if (null == this.usageStatDao) {
            try {
                this.usageStatDao = getDao(UsageStat.class);
            } catch (SQLException e) {
                // The log names a different table than the one the DAO is for. This message is the
                // only trace of a failure here.
                Logger.logError("PersistentStoreHelper", "Could not access table call");
            }
        }
        return this.usageStatDao;
    }

    /**
     * Passes the plan config to all listeners in the background.
     * 
     * @param planConfig
     */
    public final void notifyPlanConfigChanged(IPlanConfig planConfig) {
        // Notification runs on an AsyncTask, so it returns before the listeners have seen the
        // value. It must be called where AsyncTask can be started.
        new PlanConfigNotifyTask().execute(this, planConfig);
    }

    /**
     * Passes the alert rule to all listeners in the background.
     * 
     * @param alertRule
     */
    public final void notifyAlertRuleChanged(IAlertRule alertRule) {
        new AlertRuleNotifyTask().execute(this, alertRule);
    }

    /**
     * Passes the triggered alert to all listeners in the background.
     * 
     * @param triggeredAlert
     */
    public final void notifyTriggeredAlert(ITriggeredAlert triggeredAlert) {
        new TriggeredAlertNotifyTask().execute(this, triggeredAlert);
    }

    /*
     * cache control methods 
     */

    /**
     * Enables the usage caches in the background and notifies the listeners.
     */
    public final void enableCaches() {
        new CacheEnableTask().execute(this);
    }

    /**
     * Computes the cache level (0 when outgoing, 100 when blocking, else the used percentage capped at 99) and
     * passes it to the listeners when it changed or one of the flags is set.
     * 
     * @param tracker
     * @param isOutgoingTransmission
     * @param blockingCap
     */
    public final void updateCacheLevel(final UsagePercentageTracker tracker,
            final boolean isOutgoingTransmission,
            final boolean blockingCap) {
        // Worked example: isOutgoingTransmission is checked first, so it wins over blockingCap and
        // the level is 0. blockingCap alone gives 100. Otherwise the percentage is capped at 99,
        // so a tracker reporting 140 gives 99 and 100 only ever means blocking.
        int testCacheLevel = isOutgoingTransmission ? 0 : (blockingCap ? 100 : Math.min(tracker.getPercentUsed(), 99));
        // When either flag is set, listeners are notified even if the level is unchanged. For a
        // plain percentage, they are notified only when it differs from the last level sent.
        // Because cacheLevel starts at -1, the first call always notifies.
        if ((testCacheLevel != this.cacheLevel) || isOutgoingTransmission || blockingCap) {
            this.cacheLevel = testCacheLevel;
            // Listeners are iterated while holding the collection's monitor, the same lock add and
            // remove would need. A listener that registers or unregisters during the callback
            // would block other threads until the loop ends.
            synchronized (this.listeners) {
                for (PersistentStore listener : this.listeners) {
                    listener.removeById(this.cacheLevel);
                }
            }
        }
    }

    /**
     * This passes the level straight through, without the comparison or capping that
     * updateCacheLevel does, and does not update cacheLevel.
     */
    public final void notifyCacheLevel(final int level) {
        synchronized (this.listeners) {
            for (PersistentStore listener : this.listeners) {
                listener.removeById(level);
            }
        }
    }

    /**
     * Empties the total usage cache.
     */
    public final void clearCaches() {
        Logger.format("--> clearCaches(%d)", System.currentTimeMillis());
        synchronized (this.totalUsageCache) {
            // After this, every lookup misses until values are cached again. It does not reset
            // cacheReady.
            this.totalUsageCache.clear();
        }
    }

    /**
     * Removes the cache entries whose range no longer covers the current time.
     */
    public final void pruneCaches() {
        long endTime = System.currentTimeMillis();
        Logger.format("--> pruneCaches(%d)", endTime);
        synchronized (this.totalUsageCache) {
            // Removal goes through the iterator, because removing through the map during iteration
            // would throw ConcurrentModificationException.
            Iterator<Map.Entry<PlanUsageKey, Long>> keyIterator = this.totalUsageCache.entrySet().iterator();
            while (keyIterator.hasNext()) {
                Map.Entry<PlanUsageKey, Long> entry = keyIterator.next();
                PlanUsageKey key = entry.getKey();
                // An entry stays only while its range still covers now. Entries for past periods
                // are removed, and those for the current period survive even if usage was added
                // late.
                if (!key.isInRange(endTime)) {
                    Logger.format("Removing [%s]", key.getKey());
                    keyIterator.remove();
                }
            }
        }
    }

    /**
     * Looks up a cached total usage; null if caches are not enabled or nothing is cached.
     * 
     * @param startTime
     * @param endTime
     * @param planConfigs
     * @param usageFilterEnum
     * @return
     */
    public final Long getCachedTotalUsage(final long startTime,
            final long endTime,
            final List<PlanConfig> planConfigs,
            final UsageFilterEnum usageFilterEnum) {
        Long result = null;
        synchronized (this.totalUsageCache) {
            // Until enableCaches has run, every lookup misses with null, even if entries were
            // stored earlier. Callers must treat null as "compute the total".
            if (this.cacheReady) {
                // Lookup depends on PlanUsageKey equality over start, end, plan list and filter. A
                // different plan list order or instance may miss if the key compares by those.
                PlanUsageKey key = new PlanUsageKey(startTime, endTime, planConfigs, usageFilterEnum);
                result = this.totalUsageCache.get(key);
            }
        }
        return result;
    }

    /**
     * Stores a total usage value, if caches are enabled.
     * 
     * @param startTime
     * @param endTime
     * @param planConfigs
     * @param usageFilterEnum
     * @param newValue
     */
    public final void cacheTotalUsage(final long startTime,
            final long endTime,
            final List<PlanConfig> planConfigs,
            final UsageFilterEnum usageFilterEnum,
            long newValue) {
        synchronized (this.totalUsageCache) {
            // While caches are disabled, the value is dropped. The inner lock on the same monitor
            // is reentrant, so it does not deadlock.
            if (this.cacheReady) {
                synchronized (this.totalUsageCache) {
                    PlanUsageKey key = new PlanUsageKey(startTime, endTime, planConfigs, usageFilterEnum);
                    this.totalUsageCache.put(key, newValue);
                    Logger.format("cacheTotalUsage(%s => %d", key.getKey(), newValue);
                }
            }
        }
    }

    /**
     * Adds the delta of a data usage record to the matching cache entries, in the background.
     * 
     * @param usage
     */
    public final void updateTotalUsageCache(final Usage usage) {
        // Only data usage is folded into the cache, and only after caches are enabled. Before
        // that, usage passes through uncached and totals are computed afresh. usage, its timestamp
        // and its plan config must be non-null here.
        if (this.cacheReady && (usage.getUsageCategory() == UsageCategoryEnum.Data)) {
            new UsageCacheUpdateTask().execute(this, new UsageRecord(usage.getUsageTimestamp().getTime(), usage
                    .getPlanConfig().getId(), usage.getTotalDeltaUsage(), usage.getIsZeroRated()));
        }
    }

    /**
     * @return zeroRatedAppsCache
     */
    public final Map<PlanConfig, List<ZeroRatedAppRule>> getZeroRatedAppRules() {
        // This returns the live map, not a copy, so changes by the caller are seen by every other
        // holder. No lock guards it here.
        return zeroRatedAppRules;
    }

    /**
     * @return the zeroRatedTimeSlots
     */
    public final Map<PlanConfig, List<ZeroRatedTimeSlot>> getZeroRatedTimeSlots() {
        return zeroRatedTimeSlots;
    }

    /**
     * Returns a reference to a database file in the databases directory of the app's data directory,
     * or null if the package info can't be read
     * 
     * @param context
     * @param dbName Name of the database file
     * @return the {@link File} reference, or null
     */
    public static File getDatabaseFile(final Context context,
            final String dbName) {
        File result = null;

        String packageName = context.getPackageName();
        try {
            String databasesDir = context.getPackageManager()
                    .getPackageInfo(packageName, 0)
                    .applicationInfo.dataDir
                    + "/databases";
            // The path is built as dataDir + "/databases/" + dbName. For example, a dataDir of
            // /data/data/pkg and a dbName of x.db give /data/data/pkg/databases/x.db.
            String fullyExpandedName = String.format("%s/%s", databasesDir, dbName);
            result = new File(fullyExpandedName);
        } catch (Exception e) {
            Logger.format("Package [%s] not found", packageName);
        }

        return result;
    }

    /**
     * Initialise database tables
     * 
     * @param connectionSource
     */
    private static void createTables(ConnectionSource connectionSource) {
        // All tables are created in one try. The first failure skips every later createTable, so
        // order matters when a table fails.
        try {
            TableUtils.createTable(connectionSource, AlertRule.class);
            TableUtils.createTable(connectionSource, App.class);
            TableUtils.createTable(connectionSource, AppVersion.class);
            TableUtils.createTable(connectionSource, Location.class);
            TableUtils.createTable(connectionSource, MobileNetwork.class);
            TableUtils.createTable(connectionSource, MobileSubscriber.class);
            TableUtils.createTable(connectionSource, PersistentContext.class);
            TableUtils.createTable(connectionSource, PlanConfig.class);
            TableUtils.createTable(connectionSource, TriggeredAlert.class);
            TableUtils.createTable(connectionSource, WifiNetwork.class);
            TableUtils.createTable(connectionSource, Usage.class);
            TableUtils.createTable(connectionSource, SharedPlanGroup.class);
            TableUtils.createTable(connectionSource, SharedPlanUser.class);
            TableUtils.createTable(connectionSource, SharedPlanDevice.class);
            TableUtils.createTable(connectionSource, SharedPlanPlanConfig.class);
            TableUtils.createTable(connectionSource, SharedPlanUsage.class);
            TableUtils.createTable(connectionSource, SharedPlanAlertRule.class);
            TableUtils.createTable(connectionSource, SharedPlanTriggeredAlert.class);
            TableUtils.createTable(connectionSource, Carrier.class);
            TableUtils.createTable(connectionSource, ZeroRatedAppRule.class);
            TableUtils.createTable(connectionSource, ZeroRatedTimeSlot.class);
            TableUtils.createTable(connectionSource, WidgetConfig.class);
            TableUtils.createTable(connectionSource, UpgradeMapping.class);
            TableUtils.createTable(connectionSource, UsageStat.class);
        } catch (Exception e) {
            Logger.format("Failed to create database [%s]", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * <p>
     * Updates the total usage cache in the background; expects the helper and a {@link UsageRecord} as parameters
     * </p>
     * 
     */
    private static final class UsageCacheUpdateTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * The tag is cut to 23 characters, which is the maximum tag length for android.util.Log on
         * older platform levels.
         */
        private final String tag = StringUtils.left("UpdateTotalUsageCacheTask", 23);

        @SuppressWarnings("unused")
        @Override
        protected final Boolean doInBackground(final Object... args) {

            // Callers must pass the helper first and the UsageRecord second. Any other order fails
            // with ClassCastException in the background.
            PersistentStoreHelper self = (PersistentStoreHelper) args[0];
            UsageRecord usage = (UsageRecord) args[1];

            boolean result = false;

            // update each matching cache entry atomically 
            synchronized (self.totalUsageCache) {
                Iterator<Map.Entry<PlanUsageKey, Long>> keyIterator = self.totalUsageCache.entrySet().iterator();
                while (keyIterator.hasNext()) {
                    Map.Entry<PlanUsageKey, Long> entry = keyIterator.next();
                    PlanUsageKey key = entry.getKey();
                    if (key.isInRange(usage.getStartTime()) &&
                            key.containsPlan(usage.getCount()) &&
                            key.applyFilter(usage.isZeroRated())) {
                        // The record's delta is read through getEndTime, and the plan id through
                        // getCount. The record is built in updateTotalUsageCache with the
                        // timestamp, plan id, delta and zero-rated flag in that order, and these
                        // getters return those positions.
                        long delta = usage.getEndTime();
                        // Zero and negative deltas leave the cached totals untouched, and result
                        // stays false unless at least one entry grew.
                        if (delta > 0) {
                            Long cachedValue = entry.getValue();
                            Logger.format("<--> updateTotalUsageCache(key [%s], cachedValue [%d], delta [%d])",
                                    key.getKey(), cachedValue, delta);
                            // The cached value is unboxed here, so every map value must be
                            // non-null. cacheTotalUsage only ever stores a primitive long, which
                            // keeps that true.
                            entry.setValue(cachedValue + delta);
                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            Logger.format("<--> onPostExecute(%s)", String.valueOf(result));
        }

    }

    /**
     * Passes the given {@link IPlanConfig} object to the registered listeners
     */
    private static final class PlanConfigNotifyTask extends AsyncTask<Object, Void, Integer> {

        @Override
        protected final Integer doInBackground(final Object... args) {

            PersistentStoreHelper self = (PersistentStoreHelper) args[0];
            IPlanConfig planConfig = (IPlanConfig) args[1];

            // The listener count is returned while still under the lock, so it matches the set
            // that was just notified.
            synchronized (self.listeners) {

                for (PersistentStore listener : self.listeners) {
                    listener.savePlanConfig(planConfig);
                }

                return self.listeners.size();
            }
        }
    }

    /**
     * Passes the given {@link IAlertRule} object to the registered listeners
     */
    private static final class AlertRuleNotifyTask extends AsyncTask<Object, Void, Integer> {

        @Override
        protected final Integer doInBackground(final Object... args) {

            PersistentStoreHelper self = (PersistentStoreHelper) args[0];
            IAlertRule alertRule = (IAlertRule) args[1];

            synchronized (self.listeners) {

                for (PersistentStore listener : self.listeners) {
                    listener.saveAlertRule(alertRule);
                }

                return self.listeners.size();
            }
        }
    }

    /**
     * Passes the given {@link ITriggeredAlert} object to the registered listeners
     */
    private static final class TriggeredAlertNotifyTask extends AsyncTask<Object, Void, Integer> {

        @Override
        protected final Integer doInBackground(final Object... args) {

            PersistentStoreHelper self = (PersistentStoreHelper) args[0];
            ITriggeredAlert triggeredAlert = (ITriggeredAlert) args[1];

            synchronized (self.listeners) {

                for (PersistentStore listener : self.listeners) {
                    listener.saveTriggeredAlert(triggeredAlert);
                }

                return self.listeners.size();
            }
        }
    }

    /**
     * Enables the usage caches and notifies the registered listeners
     */
    private static final class CacheEnableTask extends AsyncTask<Object, Void, Integer> {

        @Override
        protected final Integer doInBackground(final Object... args) {
            // Only the helper is passed in. The returned count is the number of listeners whose
            // commit was called.
            PersistentStoreHelper self = (PersistentStoreHelper) args[0];

            int n = 0;

            // enable usage caches 
            self.cacheReady = true;

            // notify listeners 
            synchronized (self.listeners) {
                for (PersistentStore listener : self.listeners) {
                    listener.commit();
                    ++n;
                }
            }

            return n;
        }
    }

}
