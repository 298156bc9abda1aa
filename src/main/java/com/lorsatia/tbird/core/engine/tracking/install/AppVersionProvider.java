package com.lorsatia.tbird.core.engine.tracking.install;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorsatia.tbird.core.engine.ReceiverMonitor;
import com.lorsatia.tbird.core.engine.persistentStore.entities.App;
import com.lorsatia.tbird.core.engine.persistentStore.entities.AppVersion;
import com.lorsatia.tbird.core.engine.service.ServiceIds;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Engine component 2: the app version behind a uid, from the package manager, or the pseudo-app of
 * a service id (OS services, tethering). Versions are kept per uid; the store saves them with the
 * first usage row.
 */
public final class AppVersionProvider extends ReceiverMonitor {
    /**
     * Only reached under the synchronized lookup. Only found versions are cached, so an unknown
     * uid is looked up again on every call.
     */
    private final Map<Integer, AppVersion> versions = new HashMap<>();

    public synchronized AppVersion findAppVersionById(int uid) {
        AppVersion version = versions.get(uid);
        if (version == null) {
            version = lookUp(uid);
            if (version != null) {
                versions.put(uid, version);
            }
        }
        return version;
    }

    private AppVersion lookUp(int uid) {
        // Service ids are checked first, so they resolve even without an engine context.
        for (ServiceIds.ServiceType service : ServiceIds.ServiceType.values()) {
            if (service.getId() == uid) {
                return create(service.getName(), uid, service.getLabel(), service.getVersion(), null);
            }
        }
        if (getEngineContext() == null) {
            return null;
        }
        PackageManager pm = getEngineContext().getApplicationContext().getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);
        if (packages == null || packages.length == 0) {
            return null;
        }
        try {
            // A uid shared by several packages is reported as its first package.
            PackageInfo info = pm.getPackageInfo(packages[0], 0);
            ApplicationInfo app = info.applicationInfo;
            // Without application info the package name serves as the label.
            String label = app == null ? packages[0] : String.valueOf(pm.getApplicationLabel(app));
            return create(packages[0], uid, label, info.versionName, pm.getInstallerPackageName(packages[0]));
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }

    private static AppVersion create(String packageName, int uid, String label, String versionName, String installer) {
        App app = new App();
        app.setPackageName(packageName);
        app.setUid(uid);
        app.setDisplayName(label);
        AppVersion version = new AppVersion();
        version.setApp(app);
        // The locale is the default at creation time; a cached version keeps it. A null version
        // name is stored as an empty string.
        version.setLocale(Locale.getDefault().toString());
        version.setVersionString(versionName == null ? "" : versionName);
        version.reportMessage(installer);
        return version;
    }
}
