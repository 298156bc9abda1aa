package com.velnovel.android.mdm.service.engine.monitor.listener;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;

import com.velnovel.android.mdm.common.sdk.SuperApps;
import com.velnovel.android.mdm.common.sdk.entities.App;
import com.velnovel.android.mdm.common.sdk.entities.AppMarketTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.service.engine.common.debug.MarketTypeResolver;
import com.velnovel.android.mdm.service.engine.common.exception.ImportException;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;
import com.velnovel.android.mdm.service.engine.monitor.BaseMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the app version of every installed package, and of the pseudo apps, by uid. The rows are
 * found or created in the store; the list is read again when a package is added, removed or
 * replaced, or the locale changes.
 */
public class InstalledPackageMonitor extends BaseMonitor {
    private static InstalledPackageMonitor instance;

    private final Map<Integer, AppVersion> appVersions = new HashMap<Integer, AppVersion>();

    public static synchronized InstalledPackageMonitor getInstance() {
        if (instance == null) {
            instance = new InstalledPackageMonitor();
        }
        return instance;
    }

    private InstalledPackageMonitor() {
    }

    @Override
    public synchronized void execute(final EngineContext engine) throws ImportException {
        super.execute(engine);
        // Filled once on start so lookups work before any package change.
        loadAppVersions();
    }

    @Override
    protected final void onMessage(final Message message) {
        super.onMessage(message);
        // Message 1001 carries a receiver intent; other messages go only to the base class.
        if (message.what == 1001) {
            processReceiverIntent(pollReceiverIntent());
        }
    }

    @Override
    public final void processReceiverIntent(final Intent intent) {
        super.processReceiverIntent(intent);
        // Every receiver intent reloads the whole list.
        loadAppVersions();
    }

    public final synchronized List<AppVersion> getAllAppVersions() {
        // A copy, so callers can iterate it without holding the lock.
        return new ArrayList<AppVersion>(appVersions.values());
    }

    public final synchronized AppVersion getAppVersion(int uid) {
        return appVersions.get(uid);
    }

    private void loadAppVersions() {
        AlertRuleStore store = getSettings();
        PackageManager packageManager = getContext().getPackageManager();
        // Read once per load; findOrCreate appends the rows it creates, so a later match in the
        // same pass reuses the row instead of creating a duplicate.
        List<AppVersion> known = store.fetchAllAppVersions();
        Map<Integer, AppVersion> loaded = new HashMap<Integer, AppVersion>();

        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            // Used when the package has no version name or was removed in the meantime.
            String version = AppVersion.DEFAULT_VERSION;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(info.packageName, 0);
                if (packageInfo.versionName != null) {
                    version = packageInfo.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Removed meanwhile: kept with the default version.
            }
            AppVersion appVersion = newAppVersion(info.uid, info.packageName,
                    String.valueOf(packageManager.getApplicationLabel(info)), version);
            MarketTypeResolver.resolveMarketType(packageManager, info.packageName, appVersion);
            // Keyed by uid, so when packages share a uid the last one listed wins in the map; each
            // of them still gets a stored row.
            loaded.put(info.uid, findOrCreate(store, appVersion, known));
        }
        // Pseudo apps are added after the installed packages, so one whose uid matches an
        // installed package replaces that package's entry.
        for (SuperApps.SuperAppEnum superApp : SuperApps.SuperAppEnum.values()) {
            AppVersion appVersion = newAppVersion(superApp.getUid(), superApp.getPackageName(),
                    superApp.getDisplayName(getContext()), superApp.getVersionString());
            appVersion.setMarketType(AppMarketTypeEnum.System);
            loaded.put(superApp.getUid(), findOrCreate(store, appVersion, known));
        }

        // Built in a local map and swapped in under the lock, so readers never see a half-filled
        // map.
        synchronized (this) {
            appVersions.clear();
            appVersions.putAll(loaded);
        }
    }

    private static AppVersion newAppVersion(int uid, String packageName, String displayName, String version) {
        App app = new App();
        app.setUid(uid);
        app.setPackageName(packageName);
        app.setDisplayName(displayName);
        AppVersion appVersion = new AppVersion();
        appVersion.setApp(app);
        appVersion.setVersionString(version);
        // Stamped with the current locale; because matching requires the same locale, a locale
        // change creates new rows.
        appVersion.setLocale(Locale.getDefault().toString());
        appVersion.setLocalizedDisplayName(displayName);
        return appVersion;
    }

    private static AppVersion findOrCreate(AlertRuleStore store, AppVersion candidate, List<AppVersion> known) {
        for (AppVersion appVersion : known) {
            if (candidate.isEquivalentForDatabaseMigration(appVersion)
                    && candidate.getLocale().equals(appVersion.getLocale())) {
                return appVersion;
            }
        }
        // A new version or locale of a known package reuses that package's app id instead of
        // starting a new app.
        App existingApp = store.fetchAppByPackageName(candidate.getApp().getPackageName());
        if (existingApp != null) {
            candidate.getApp().setId(existingApp.getId());
        }
        store.createAppVersion(candidate);
        known.add(candidate);
        return candidate;
    }
}
