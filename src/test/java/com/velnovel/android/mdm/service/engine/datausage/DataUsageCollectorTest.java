package com.velnovel.android.mdm.service.engine.datausage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.SystemClock;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.service.MyDataManagerService;
import com.velnovel.android.mdm.service.ServiceTestSupport;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.mdm.service.engine.persistentStore.TestEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service reads per-app usage from a fake network stats binder that returns the static
 * counters below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class DataUsageCollectorTest {

    /** The device's per-app counters of today on {@link #network}: uid to {rx, tx}. */
    public static final Map<Integer, long[]> counters = new ConcurrentHashMap<>();

    /** The network whose counters these are (the template's match rule): Wi-Fi unless a test says mobile. */
    public static volatile int network = NetworkTemplate.MATCH_WIFI;

    private ServiceController<MyDataManagerService> controller;

    @After
    public void tearDown() {
        // counters is static and the fake binder is registered process-wide. Both are cleared so
        // later tests start without them.
        controller.destroy();
        counters.clear();
        ReflectionHelpers.<Map<String, ?>>getStaticField(ShadowServiceManager.class, "binderServices")
                .remove(Context.NETWORK_STATS_SERVICE);
    }

    /**
     * A proxy method with a primitive return type cannot return null. It gets false for boolean,
     * and 0 for the other primitives.
     */
    private static Object answer(Class<?> type, Object value) {
        return value != null || !type.isPrimitive() ? value : type == boolean.class ? (Object) false : (Object) 0;
    }

    /** The system's network stats service (the host): today's summary per uid, as NetworkStatsManager reads it. */
    public static void installNetworkStatsService() {
        ClassLoader loader = DataUsageCollectorTest.class.getClassLoader();
        // Only getSummaryForAllUid is answered. Every other session call returns null or a zero
        // default.
        INetworkStatsSession session = (INetworkStatsSession) Proxy.newProxyInstance(loader, new Class<?>[]{INetworkStatsSession.class},
                (proxy, method, args) -> {
                    Object result = null;
                    if (method.getName().equals("getSummaryForAllUid")) {
                        long now = System.currentTimeMillis();
                        // The capacity is the number of uids, one entry each.
                        NetworkStats stats = new NetworkStats(SystemClock.elapsedRealtime(), counters.size());
                        // Counters are returned only for the template's network, and only when now
                        // lies in [start, end). Other queries get empty stats.
                        if (((NetworkTemplate) args[0]).getMatchRule() == network
                                && (Long) args[1] <= now && now < (Long) args[2]) {
                            for (Map.Entry<Integer, long[]> counter : counters.entrySet()) {
                                // Each entry: rx bytes, 1 packet, tx bytes, 1 packet, 0
                                // operations, on the default set with no tag.
                                stats = stats.insertEntry("wlan0", counter.getKey(), NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE,
                                        counter.getValue()[0], 1, counter.getValue()[1], 1, 0);
                            }
                        }
                        result = stats;
                    }
                    return answer(method.getReturnType(), result);
                });
        // Hands out the session above for usage stats. Other service calls get null or defaults.
        INetworkStatsService service = (INetworkStatsService) Proxy.newProxyInstance(loader, new Class<?>[]{INetworkStatsService.class},
                (proxy, method, args) -> answer(method.getReturnType(),
                        method.getName().equals("openSessionForUsageStats") ? session : null));
        // Registered before the service starts, so the collector's first read takes these
        // counters.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, service);
    }

    public static void install(Application app, String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void theCollectorStoresEachAppsUsageFromTheSystemsCounters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        install(app, "com.example.browser", 10123);
        install(app, "com.example.mail", 10124);
        // The phone state permission and the usage stats app op must both be granted for the
        // collector to read the counters.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Baseline counters, taken in before the next update.
        counters.put(10123, new long[]{1000, 100});
        counters.put(10124, new long[]{500, 50});
        installNetworkStatsService();

        controller = ServiceTestSupport.start();
        ISyncService sync = ServiceTestSupport.bindSync(controller.get());
        sync.acceptTermsOfService(true);
        final PersistentStoreManager store = PersistentStoreManager.getInstance();
        // the collector has taken its baseline
        TestEngine.await(() -> !store.getPersistentValue("engine_start_time", "").isEmpty());

        // Expected deltas: browser 5000 − 1000 = 4000 in and 700 − 100 = 600 out; mail 2500 − 500
        // = 2000 and 250 − 50 = 200.
        counters.put(10123, new long[]{5000, 700});
        counters.put(10124, new long[]{2500, 250});
        // the collector's next periodic update (every 15 s while the screen is on) stores the deltas per app
        final long start = System.currentTimeMillis() - 86400000L;
        // Waits for a row for both apps, up to 20000.
        TestEngine.await(() -> perApp(store, start).size() == 2, 20000);
        Map<String, String> usage = perApp(store, start);
        assertEquals("4000/600", usage.get("com.example.browser"));
        assertEquals("2000/200", usage.get("com.example.mail"));
    }

    /**
     * Package name to "in/out" for every Data usage row from start to a day ahead, over all plans.
     * Sorted, so results compare the same every run.
     */
    private static Map<String, String> perApp(PersistentStoreManager store, long start) {
        Map<String, String> result = new TreeMap<>();
        for (Usage usage : store.fetchUsageByCategory(start, System.currentTimeMillis() + 86400000L, store.fetchAllPlans(),
                false, UsageCategoryEnum.Data, UsageFilterEnum.All)) {
            result.put(usage.getAppVersion().getApp().getPackageName(), usage.getIngressUsage() + "/" + usage.getEgressUsage());
        }
        return result;
    }
}
