/*
 * Serves a few values from an SQLite-backed key/value store, and handles the setup that store
 * needs, through content URIs. onCreate registers the URI codes, prepares and starts the store,
 * and then decides whether configuration must be reloaded. It compares the app version name and a
 * stored "store version-config version" string against saved preferences. The provider is marked
 * initialised either straight away or at the end of a background task. The static initialised flag
 * gates insert and update until then. Query is not gated: it reads persistent_context rows by key,
 * or dumps or replaces the database file.
 */
package com.lorsatia.tbird.core.engine.persistentStore.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.lorsatia.tbird.core.common.entities.Configuration;
import com.lorsatia.tbird.core.common.entities.DataConsentState;
import com.lorsatia.tbird.core.common.util.DataConsentHelper;
import com.lorsatia.tbird.core.engine.constants.EngineConstants;
import com.lorsatia.tbird.core.engine.platform.util.AndroidUtil;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;
import com.lorsatia.tbird.core.engine.persistentStore.InstallTracker;
import com.lorsatia.tbird.core.engine.persistentStore.PersistentStoreHelper;
import com.lorsatia.tbird.core.engine.persistentStore.PersistentStoreManager;

import java.io.File;
import java.util.Locale;

public abstract class BaseTbContentProvider extends ContentProvider {
    private static final String TAG = "TBContentProvider";
    private static final String massiveDbPath = "mdm/backup/massive.db";
    /**
     * Static, so every provider instance in the process shares one matcher, and each onCreate adds
     * the same URIs to it again. The codes used are: 0 for initialised, 1 for local consent, 2 for
     * guid, 4 for engine config, 5 for remote consent, 400 for dump and 500 for import.
     */
    protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Set in onCreate; markInitialised inserts to this URI so that observers learn when setup has
     * finished.
     */
    private static Uri initialisedUri;
    /**
     * Static flag that insert and update check before doing any work; onCreate clears it, and
     * markInitialised sets it.
     */
    protected static boolean initialised;

    protected String authority;
    protected PersistentStoreHelper store;

    @Override
    public boolean onCreate() {
        DebugLog.debug(TAG, "--> onCreate()");

        // Cleared first so that, on the background path, writes are refused until InitTask's
        // callback has finished.
        initialised = false;

        boolean needToMarkAsInitialised = false;
        final Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Context is null, can't initialize ContentProvider");
        }

        authority = ProviderUtil.authority(context);
        initialisedUri = ProviderUtil.initialisedUri(context);

        uriMatcher.addURI(authority, "data_consent_local", 1);
        uriMatcher.addURI(authority, "guid", 2);
        uriMatcher.addURI(authority, "content_provider_initialised", 0);
        uriMatcher.addURI(authority, "engine_config", 4);
        uriMatcher.addURI(authority, "dump_database", 400);
        uriMatcher.addURI(authority, "import_database", 500);
        uriMatcher.addURI(authority, "data_consent_remote", 5);

        // Runs before the manager starts, so the store opens tb.db only after this copy step.
        PersistentStoreHelper.copyDatabaseIfMissing(context, "mdm.db", "tb.db");
        PersistentStoreManager.getInstance().start(getContext(), "tb.db", EngineConstants.storeVersion);
        // The database held by the manager singleton; query uses it directly, and it is also
        // handed to InitTask.
        store = PersistentStoreManager.getInstance().getDatabase();

        final String versionName = AndroidUtil.getVersionName(context);
        // If the version name matches the one saved last time, the provider is marked initialised
        // at once and nothing is reloaded or saved.
        if (!shouldCheckForConfigChanges(versionName)) {
            needToMarkAsInitialised = true;
        } else {
            DebugLog.debug(TAG, "--- onCreate(checkForConfigChanges)");

            final Configuration configuration2 = Configuration.parseConfigurationFromXml(context);
            String lastVersion = getLastInitialisedDbAndConfigVersion(context);

            // For example, store version 3 and config version 7 give "3-7". That string is never
            // empty, so on a first run, where the stored value is "", it always differs.
            final String dbAndConfigVersion = String.format("%s-%s", EngineConstants.storeVersion, configuration2.getConfigVersion());
            if (!lastVersion.equals(dbAndConfigVersion)) {

                // The callback runs on the AsyncTask's worker thread. Its steps run in order: save
                // the configuration if it is newer, record both versions, ensure the guid, set up
                // consent, and only then mark initialised.
                InitTask initTask = new InitTask(new InitCallback() {
                    @Override
                    public void onInitialised() {
                        String prevGuid = null;
                        if (Configuration.isConfigNewerThanStored(configuration2)) {
                            DebugLog.debug(TAG, "--- onCreate(Loading new configuration)");

                            configuration2.saveState();
                            // The default is "" when no guid is stored; prevGuid stays null when
                            // the configuration is not newer than the stored one.
                            prevGuid = PreferenceManager.getDefaultSharedPreferences(context).getString("guid", "");
                        }

                        setLastInitialisedDbAndConfigVersion(context, dbAndConfigVersion);

                        saveClientVersion(context, versionName);

                        InstallTracker.ensureGuid(prevGuid);
                        DataConsentHelper.initializeDataConsentState(getContext());

                        markInitialised();
                    }
                });
                // onCreate returns true before this work finishes, and initialised stays false
                // until the callback ends.
                initTask.execute(store);

            } else {
                DebugLog.debug(TAG, "--- onCreate(No new configuration loaded)");

                // The configuration is unchanged but the app version differs; saving the new
                // version name lets the next launch skip the whole check.
                saveClientVersion(context, versionName);
                needToMarkAsInitialised = true;
            }
        }

        if (needToMarkAsInitialised) {
            markInitialised();
        }

        DebugLog.debug(TAG, "<-- onCreate()");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        // Unlike insert and update, query does not check the initialised flag.
        int uriType = uriMatcher.match(uri);

        switch (uriType) {
            case 2: // guid
                result = store.getReadableDatabaseWrapper().queryOrdered("persistent_context", null, "key = ?", new String[]{"guid"}, null, null);
                break;

            case 1: // data_consent_local
                result = store.getReadableDatabaseWrapper().queryOrdered("persistent_context", null, "key = ?", new String[]{"data_consent_local"}, null, null);
                break;

            case 4: // engine_config
                result = store.getReadableDatabaseWrapper().queryOrdered("persistent_context", null, "key = ?", new String[]{"engine_config"}, null, null);
                break;

            case 400: { // dump_database
                Context context = getContext();
                // The selection string is passed straight to backupDatabase; the result stays
                // null, so the caller gets no cursor.
                store.backupDatabase(context, selection);
            }
            break;

            case 500: { // import_database
                // The source is files/mdm/backup/massive.db under the app's files directory.
                File sourceFile = new File(getContext().getFilesDir(), massiveDbPath);
                File destFile = store.getDatabaseFile(getContext());
                File destFileShm = new File(destFile.getAbsolutePath() + "-shm");
                File destFileWal = new File(destFile.getAbsolutePath() + "-wal");

                // The store is closed before its file and the SQLite "-shm" and "-wal" side files
                // are deleted, so the copied file is not paired with old journal data.
                store.close();
                destFile.delete();
                destFileShm.delete();
                destFileWal.delete();

                AndroidUtil.copyFile(sourceFile, destFile);
            }
            break;

            case 5: // data_consent_remote
                result = store.getReadableDatabaseWrapper().queryOrdered("persistent_context", null, "key = ?", new String[]{"data_consent_remote"}, null, null);
                break;

            default:
                DebugLog.warn(TAG, String.format(Locale.CANADA, "--- query(Unknown URI: %s)", uri.toString()));
        }

        // A null result is logged as 0 rows.
        DebugLog.debug(TAG, String.format(Locale.CANADA, "<-- query(Results: %d)", (result == null ? 0 : result.getCount())));
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        DebugLog.debug(TAG, String.format("--> insert(Uri: %s)", uri.toString()));
        Uri result = null;
        int uriType = uriMatcher.match(uri);
        // Before setup ends every insert returns null; the warning is skipped for code 0, the
        // initialised URI.
        if (!initialised) {
            if (uriType != 0) {
                DebugLog.warn(TAG, "--- insert(ContentProvider is not initialised: Did you call TweetyBird.init()?)");
            }
            return result;
        }
        switch (uriType) {
            case 0: // content_provider_initialised
                DebugLog.info(TAG, "--- insert(ContentProvider is initialised: notifying observers!)");
                // Notifies observers registered on the initialised URI; insert returns null on
                // every path.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                DebugLog.warn(TAG, String.format("--- insert(Unknown Uri: %s)", uri.toString()));
        }
        DebugLog.debug(TAG, String.format("<-- insert(Result: %s)", (result == null ? "null" : result.toString())));
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        DebugLog.debug(TAG, String.format("--> update(Uri: %s)", uri.toString()));
        int rowsUpdated = 0;

        if (!initialised) {
            DebugLog.warn(TAG, "BaseTbContentProvider is not initialised. Did you call TweetyBird.init()?");
            return rowsUpdated;
        }

        switch (uriMatcher.match(uri)) {
            case 1: // data_consent_local
                // The ContentValues key has the same name as the URI path, and its string is
                // parsed into a DataConsentState.
                DataConsentState dataConsentState = new DataConsentState(contentValues.getAsString("data_consent_local"));
                boolean result = PersistentStoreManager.getInstance().updateDataConsent(dataConsentState);
                if (result) rowsUpdated = 1;

                // Only local consent changes notify observers; remote consent updates below do
                // not.
                if (rowsUpdated > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;

            case 5: // data_consent_remote
                dataConsentState = new DataConsentState(contentValues.getAsString("data_consent_remote"));
                // Stored through updateSetting under the data_consent_remote key, as the state's
                // string form.
                result = PersistentStoreManager.getInstance().updateSetting("data_consent_remote", dataConsentState.toString());
                if (result) rowsUpdated = 1;
                break;

            default:
                DebugLog.warn(TAG, String.format("--- update(Unknown Uri: %s)", uri.toString()));
        }

        DebugLog.debug(TAG, String.format(Locale.CANADA, "<-- update(Rows updated: %d)", rowsUpdated));
        return rowsUpdated;
    }

    private static String getLastInitialisedDbAndConfigVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("last_db_and_config_version", "");
    }

    private static void setLastInitialisedDbAndConfigVersion(Context context, String dbAndConfigVersion) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("last_db_and_config_version", dbAndConfigVersion)
                .apply();
    }

    /**
     * Returns true when the saved version name is missing or different. If currentVersion is null,
     * "".equals(null) is false, so the result is true. saveClientVersion then skips null, which
     * means the check runs on every launch.
     */
    private boolean shouldCheckForConfigChanges(String currentVersion) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getContext());
        String lastClientVersion = p.getString("config_from_client_version", "");
        if (!lastClientVersion.equals(currentVersion))
            return true;

        return false;
    }

    private static void saveClientVersion(Context context, String currentVersion) {
        if (currentVersion != null)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("config_from_client_version", currentVersion).apply();
    }

    /**
     * The flag must be set before calling insert, because insert returns early while initialised
     * is false.
     */
    private void markInitialised() {
        initialised = true;
        DebugLog.debug(TAG, "--- onCreate(Initialized)");
        insert(initialisedUri, null);
    }

    /**
     * Lets InitTask run the onCreate steps without holding a direct reference to the provider.
     */
    private interface InitCallback {
        void onInitialised();
    }

    private static final class InitTask extends AsyncTask<PersistentStoreHelper, Void, Void> {
        private InitCallback callback;

        InitTask(InitCallback callback) {
            this.callback = callback;
        }

        @Override
        protected final Void doInBackground(PersistentStoreHelper... stores) {
            stores[0].getReadableDatabaseWrapper();
            callback.onInitialised();
            return null;
        }
    }
}
