/*
 * Opens and manages the app's SQLite database through Android's SQLiteOpenHelper, and wraps each
 * raw SQLiteDatabase in the SqlDatabase interface that the rest of the store uses. On first
 * creation it builds the tables, then the indices, then the vw_aie view, in that order because
 * indices and views need their tables to exist; on a version increase it hands the work to
 * UpgradeHelper. One EntityMapper per entity is built on first use and cached in a field, and its
 * createTableSql output drives table creation. Static file helpers find database files under the
 * package data directory so they can be backed up, copied to a new name, or deleted together with
 * their -wal and -shm companions.
 */
package com.lorsatia.tbird.core.engine.persistentStore;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;

import com.lorsatia.tbird.core.common.util.LocaleFormat;
import com.lorsatia.tbird.core.engine.EventListenerCollection;
import com.lorsatia.tbird.core.engine.persistentStore.entities.App;
import com.lorsatia.tbird.core.engine.persistentStore.entities.AppInstallationEvent;
import com.lorsatia.tbird.core.engine.persistentStore.entities.AppVersion;
import com.lorsatia.tbird.core.engine.persistentStore.entities.Location;
import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileNetwork;
import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileSubscriber;
import com.lorsatia.tbird.core.engine.persistentStore.entities.PersistentContext;
import com.lorsatia.tbird.core.engine.persistentStore.entities.PlanConfig;
import com.lorsatia.tbird.core.engine.persistentStore.entities.ReporterCheckIn;
import com.lorsatia.tbird.core.engine.persistentStore.entities.ScreenSession;
import com.lorsatia.tbird.core.engine.persistentStore.entities.Usage;
import com.lorsatia.tbird.core.engine.persistentStore.entities.UsageStat;
import com.lorsatia.tbird.core.engine.persistentStore.entities.WifiNetwork;
import com.lorsatia.tbird.core.engine.persistentStore.mapping.EntityMapper;
import com.lorsatia.tbird.core.engine.platform.util.AndroidUtil;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import java.io.File;

public final class PersistentStoreHelper extends SQLiteOpenHelper {
    private final EventListenerCollection<Object> objectCache = new EventListenerCollection<>();
    /**
     * Kept so onUpgrade can pass it to UpgradeHelper, which reads the package name from it.
     */
    private Context context;
    /**
     * Every mapper field below starts null and is filled by its matching get...Table accessor on
     * first call; later calls reuse that instance.
     */
    private EntityMapper<App> appCache = null;
    private EntityMapper<AppVersion> appVersionCache = null;
    private EntityMapper<Usage> usageCache = null;
    private EntityMapper<PersistentContext> persistentContextCache = null;
    private EntityMapper<MobileNetwork> mobileNetworkCache = null;
    private EntityMapper<MobileSubscriber> mobileSubscriberCache = null;
    private EntityMapper<PlanConfig> planConfigCache = null;
    private EntityMapper<WifiNetwork> wifiNetworkCache = null;
    private EntityMapper<ScreenSession> screenSessionCache = null;
    private EntityMapper<ReporterCheckIn> reporterCheckInCache = null;
    private EntityMapper<AppInstallationEvent> appInstallationEventCache = null;
    private EntityMapper<UsageStat> usageStatCache = null;
    private EntityMapper<Location> locationCache = null;
    /**
     * The name given to SQLiteOpenHelper, reused by getDatabaseFile to find this database's file
     * on disk.
     */
    private String databaseName;

    /**
     * Left joins keep every installation event in the view even when its app_version or app row is
     * missing; the columns from those tables are then null. The three id columns are renamed
     * aie_id, av_id and a_id so they don't clash. Rows come newest first, ties broken by event id
     * descending and then package name. "if not exists" lets the statement run on a database that
     * already has the view without failing.
     */
    static public String viewAieSql = "create view if not exists vw_aie as select" +
            " aie.id as aie_id, aie.app_version_id, aie.event_type, aie.plan_config_id, aie.timestamp," +
            " av.id as av_id, av.app_id, av.installer_localized_display_name, av.installer_package," +
            " av.locale, av.localized_display_name, av.market_type, av.version_string," +
            " a.id as a_id, a.display_name, a.is_launcher, a.package_name, a.uid" +
            " from app_installation_event aie" +
            " left join app_version av on aie.app_version_id = av.id" +
            " left join app a on av.app_id = a.id" +
            " order by aie.timestamp desc, aie.id desc, a.package_name asc;";

    public PersistentStoreHelper(Context context, String dbName, int version) {
        super(context, dbName, null, version);

        // setWriteAheadLoggingEnabled exists only from API 16 (Jelly Bean). With WAL on, recent
        // writes can sit in a separate "-wal" file, which is why the backup and copy helpers also
        // handle that file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setWriteAheadLoggingEnabled(true);
        }

        DebugLog.info("PersistentStoreHelper", DebugLog.format("<--> PersistentStoreHelper(%s, %d)", dbName, version));

        this.context = context;
        this.databaseName = dbName;
    }

    /**
     * Builds "<dataDir>/databases/<dbName>" from the PackageInfo of the app's own package. For
     * example, dbName "x.db" gives dataDir + "/databases/x.db". The file is not checked for
     * existence. If the package lookup throws anything, the exception is logged and null is
     * returned.
     */
    private static File resolveDatabaseFile(Context context, String dbName) {
        File dbFile = null;

        DebugLog.debug("PersistentStoreHelper", "--> getDatabasePath()");

        String contextPackage = context.getPackageName();

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(contextPackage, 0);
            String dbPath = String.format("%s/databases/%s", packageInfo.applicationInfo.dataDir, dbName);

            dbFile = new File(dbPath);
        } catch (Exception e) {
            DebugLog.debug("PersistentStoreHelper", DebugLog.format("Package [%s] not found", contextPackage));
        } finally {
            DebugLog.debug("PersistentStoreHelper", "<-- getDatabasePath()");
        }

        return dbFile;
    }

    /**
     * Uses the caller's context for the package lookup but always this helper's own databaseName.
     */
    public final File getDatabaseFile(Context context) {
        return PersistentStoreHelper.resolveDatabaseFile(context, this.databaseName);
    }

    /**
     * SQLiteOpenHelper calls this only when no database file existed yet. Passing true makes
     * createTables include the persistent_context table as well.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        DebugLog.info("PersistentStoreHelper", "--> onCreate()");
        SqlDatabase wrapperDb = new SqliteDatabaseWrapper(db);
        createTables(wrapperDb, true);
        createIndices(wrapperDb);
        createViews(wrapperDb);
        DebugLog.info("PersistentStoreHelper", "<-- onCreate()");
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction and stores newVersion only if it returns
     * normally. A lower newVersion is only logged. Any migration failure is rethrown as a
     * RuntimeException, so the transaction rolls back and the database is not marked as upgraded.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.info("PersistentStoreHelper", DebugLog.format("--> onUpgrade (oldVersion [%d], newVersion [%d]", oldVersion, newVersion));

        try {
            if (newVersion < oldVersion) {
                DebugLog.debug("PersistentStoreHelper", "    Cannot downgrade database version");
            } else {
                UpgradeHelper.getInstance().performIncrementalUpdates(this.context, new SqliteDatabaseWrapper(db), oldVersion, newVersion);
            }
        } catch (Exception e) {
            DebugLog.logError("PersistentStoreHelper", "Could not upgrade database");
            throw new RuntimeException(e);
        } finally {
            DebugLog.info("PersistentStoreHelper", "<-- onUpgrade()");
        }
    }

    /**
     * Copies the live database into files/mdm/backup/<backupDbName> and returns the result of
     * copying the main file. A TRUNCATE checkpoint is requested first so that WAL content moves
     * into the main file before it is copied. The -wal file is copied as well if it still exists,
     * and the result of that copy is ignored.
     */
    public final boolean backupDatabase(Context context, String backupDbName) {
        DebugLog.debug("PersistentStoreHelper", "--> dump()");

        SqlDatabase destDb = getWritableDatabaseWrapper();

        destDb.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null);

        File backupDir = new File(context.getFilesDir(), "mdm/backup");
        backupDir.mkdirs();
        File backupFile = new File(backupDir, backupDbName);

        File currentDB = getDatabaseFile(context);
        File walFile = new File(getDatabaseFile(context).getPath() + "-wal");

        if (walFile.exists()) {
            File walBackup = new File(backupDir, backupDbName + "-wal");
            AndroidUtil.copyFile(walFile, walBackup);
        }

        DebugLog.debug("PersistentStoreHelper", "<-- dump()");
        return AndroidUtil.copyFile(currentDB, backupFile);
    }

    /**
     * A failure is logged and swallowed, so callers such as onCreate continue as if the view
     * existed.
     */
    public static void createViews(SqlDatabase db) {
        DebugLog.debug("PersistentStoreHelper", "--> createViews()");

        try {
            db.execSql(viewAieSql);
        } catch (Exception e) {
            DebugLog.debug("PersistentStoreHelper", DebugLog.format("Failed to create view [%s]", e.getMessage()));
        } finally {
            DebugLog.debug("PersistentStoreHelper", "<-- createViews()");
        }
    }

    /**
     * These statements have no IF NOT EXISTS, and all five share one try block. If any one of them
     * fails, for example because the index already exists, the indices after it are skipped and
     * the error is only logged. The two unique indices make a second mobile_subscriber row with
     * the same hashed_imsi, or a second wifi_network row with the same bssid and ssid, fail to
     * insert.
     */
    public static void createIndices(SqlDatabase db) {
        DebugLog.debug("PersistentStoreHelper", "--> createIndices()");

        try {
            db.execSql("CREATE INDEX `usage_index` ON `usage` ( `plan_config_id`, `usage_category`, `timestamp` )");
            db.execSql("CREATE UNIQUE INDEX `mobile_subscriber_index` ON `mobile_subscriber` ( `hashed_imsi` )");
            db.execSql("CREATE UNIQUE INDEX `wifi_network_unique_index` ON `wifi_network` ( `bssid`, `ssid` )");
            db.execSql("CREATE INDEX `usagestat_index` ON `usage_stat` ( `plan_config_id`, `app_version_id` )");
            db.execSql("CREATE INDEX `persistent_context_key_index` ON `persistent_context` ( `key` )");
        } catch (Exception e) {
            DebugLog.debug("PersistentStoreHelper", DebugLog.format("Failed to create index [%s]", e.getMessage()));
        } finally {
            DebugLog.debug("PersistentStoreHelper", "<-- createIndices()");
        }
    }

    /**
     * Copies the database file, plus its -wal file if present, from one name to another in the
     * same databases directory. An existing destination is never overwritten.
     */
    public static void copyDatabaseIfMissing(Context context, String srcDbName, String destDbName) {
        File srcFile = PersistentStoreHelper.resolveDatabaseFile(context, srcDbName);
        File destFile = PersistentStoreHelper.resolveDatabaseFile(context, destDbName);

        File srcWalFile = PersistentStoreHelper.resolveDatabaseFile(context, srcDbName + "-wal");
        File destWalFile = PersistentStoreHelper.resolveDatabaseFile(context, destDbName + "-wal");

        // Migration runs only when the source exists and the destination doesn't. For example, if
        // both files exist, the second line clears the flag and nothing is copied.
        boolean doMigration = (srcFile != null) && srcFile.exists();
        doMigration &= (destFile == null || !destFile.exists());

        if (doMigration) {
            // Copy old db to new dir
            AndroidUtil.copyFile(srcFile, destFile);
            if (srcWalFile.exists()) {
                AndroidUtil.copyFile(srcWalFile, destWalFile);
            }
        }
    }

    /**
     * Deletes the mdm.db file and its -wal and -shm companions, each checked and deleted on its
     * own. The delete results are not checked, so a file that can't be removed stays in place
     * without any error being raised.
     */
    static void removeDeprecatedDatabase(Context context) {
        DebugLog.debug("PersistentStoreHelper", "--> removeDeprecatedDatabase()");

        File oldFile = PersistentStoreHelper.resolveDatabaseFile(context, "mdm.db");
        File oldWalFile = PersistentStoreHelper.resolveDatabaseFile(context, "mdm.db-wal");
        File oldShmFile = PersistentStoreHelper.resolveDatabaseFile(context, "mdm.db-shm");

        if (oldFile.exists()) {
            DebugLog.debug("PersistentStoreHelper", "--- removeDeprecatedDatabase(Removed mdm.db)");
            oldFile.delete();
        }

        if (oldWalFile.exists()) {
            DebugLog.debug("PersistentStoreHelper", "--- removeDeprecatedDatabase(Removed mdm.db-wal)");
            oldWalFile.delete();
        }

        if (oldShmFile.exists()) {
            DebugLog.debug("PersistentStoreHelper", "--- removeDeprecatedDatabase(Removed mdm.db-shm)");
            oldShmFile.delete();
        }

        DebugLog.debug("PersistentStoreHelper", "<-- removeDeprecatedDatabase()");
    }

    /**
     * Creates the table of every entity mapper, in the order listed, with persistent_context last
     * and only when the flag is true. One try block covers all of them, so a failure on one table
     * skips every later table and is only logged.
     */
    public final void createTables(SqlDatabase db, boolean includePersistentContext) {
        DebugLog.debug("PersistentStoreHelper", "--> createTables()");

        try {
            db.execSql(getMobileNetworkTable().createTableSql());
            db.execSql(getMobileSubscriberTable().createTableSql());
            db.execSql(getPlanConfigTable().createTableSql());
            db.execSql(getAppTable().createTableSql());
            db.execSql(getAppVersionTable().createTableSql());
            db.execSql(getUsageTable().createTableSql());
            db.execSql(getWifiNetworkTable().createTableSql());
            db.execSql(getScreenSessionTable().createTableSql());
            db.execSql(getReporterCheckInTable().createTableSql());
            db.execSql(getUsageStatTable().createTableSql());
            db.execSql(getAppInstallationEventTable().createTableSql());
            db.execSql(getLocationTable().createTableSql());

            if (includePersistentContext) {
                db.execSql(getPersistentContextTable().createTableSql());
            }
        } catch (Exception e) {
            DebugLog.debug("PersistentStoreHelper", DebugLog.format("Failed to create table [%s]", e.getMessage()));
        } finally {
            DebugLog.debug("PersistentStoreHelper", "<-- createTables()");
        }
    }


    /**
     * Like every get...Table accessor below, this builds the mapper on first call and returns the
     * cached instance afterward.
     */
    final EntityMapper<App> getAppTable() {
        if (this.appCache == null) {
            this.appCache = new EntityMapper<App>(App.class);
        }

        return this.appCache;
    }

    final EntityMapper<AppVersion> getAppVersionTable() {
        if (this.appVersionCache == null) {
            this.appVersionCache = new EntityMapper<AppVersion>(AppVersion.class);
        }

        return this.appVersionCache;
    }

    final EntityMapper<MobileNetwork> getMobileNetworkTable() {
        if (this.mobileNetworkCache == null) {
            this.mobileNetworkCache = new EntityMapper<MobileNetwork>(MobileNetwork.class);
        }

        return this.mobileNetworkCache;
    }

    final EntityMapper<MobileSubscriber> getMobileSubscriberTable() {
        if (this.mobileSubscriberCache == null) {
            this.mobileSubscriberCache = new EntityMapper<MobileSubscriber>(MobileSubscriber.class);
        }

        return this.mobileSubscriberCache;
    }

    final EntityMapper<PersistentContext> getPersistentContextTable() {
        if (this.persistentContextCache == null) {
            this.persistentContextCache = new EntityMapper<PersistentContext>(PersistentContext.class);
        }

        return this.persistentContextCache;
    }

    final EntityMapper<PlanConfig> getPlanConfigTable() {
        if (this.planConfigCache == null) {
            this.planConfigCache = new EntityMapper<PlanConfig>(PlanConfig.class);
        }

        return this.planConfigCache;
    }

    final EntityMapper<Usage> getUsageTable() {
        if (this.usageCache == null) {
            this.usageCache = new EntityMapper<Usage>(Usage.class);
        }

        return this.usageCache;
    }

    final EntityMapper<WifiNetwork> getWifiNetworkTable() {
        if (this.wifiNetworkCache == null) {
            this.wifiNetworkCache = new EntityMapper<WifiNetwork>(WifiNetwork.class);
        }

        return this.wifiNetworkCache;
    }

    final EntityMapper<ReporterCheckIn> getReporterCheckInTable() {
        if (this.reporterCheckInCache == null) {
            this.reporterCheckInCache = new EntityMapper<ReporterCheckIn>(ReporterCheckIn.class);
        }

        return this.reporterCheckInCache;
    }

    final EntityMapper<ScreenSession> getScreenSessionTable() {
        if (this.screenSessionCache == null) {
            this.screenSessionCache = new EntityMapper<ScreenSession>(ScreenSession.class);
        }

        return this.screenSessionCache;
    }

    final EntityMapper<AppInstallationEvent> getAppInstallationEventTable() {
        if (this.appInstallationEventCache == null) {
            this.appInstallationEventCache = new EntityMapper<AppInstallationEvent>(AppInstallationEvent.class);
        }

        return this.appInstallationEventCache;
    }

    final EntityMapper<UsageStat> getUsageStatTable() {
        if (this.usageStatCache == null) {
            this.usageStatCache = new EntityMapper<UsageStat>(UsageStat.class);
        }

        return this.usageStatCache;
    }

    final EntityMapper<Location> getLocationTable() {
        if (this.locationCache == null) {
            this.locationCache = new EntityMapper<Location>(Location.class);
        }

        return this.locationCache;
    }

    /**
     * Keeps calling getWritableDatabase while it throws SQLiteDatabaseLockedException, with no
     * attempt limit and no pause between tries. The attempt counter only feeds the warning log.
     * Any other exception reaches the caller. Once the call succeeds, the connection is wrapped so
     * its operations get the same lock-retry handling.
     */
    public final SqlDatabase getWritableDatabaseWrapper() {
        SqlDatabase wrapper = null;

        int attempt = 0;
        boolean success = false;

        while (!success) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                wrapper = new SqliteDatabaseWrapper(db);
                success = true;
            } catch (SQLiteDatabaseLockedException e) {
                attempt++;
                DebugLog.warn("PersistentStoreHelper", LocaleFormat.format("getWritableDatabase() - SQLiteDatabaseLockedException (attempt %d): %s", attempt, e.getMessage()));
            }
        }

        return wrapper;
    }

    /**
     * Same loop as getWritableDatabaseWrapper, around getReadableDatabase.
     */
    public final SqlDatabase getReadableDatabaseWrapper() {
        SqlDatabase wrapper = null;

        int attempt = 0;
        boolean success = false;

        while (!success) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                wrapper = new SqliteDatabaseWrapper(db);
                success = true;
            } catch (SQLiteDatabaseLockedException e) {
                attempt++;
                DebugLog.warn("PersistentStoreHelper", LocaleFormat.format("getReadableDatabase() - SQLiteDatabaseLockedException (attempt %d): %s", attempt, e.getMessage()));
            }
        }

        return wrapper;
    }
}
