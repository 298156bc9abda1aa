package com.lorsatia.tbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import com.lorsatia.tbird.core.engine.persistentStore.PersistentStoreManager;
import com.lorsatia.tbird.core.engine.persistentStore.SqlDatabase;
import com.lorsatia.tbird.core.engine.persistentStore.entities.App;
import com.lorsatia.tbird.core.engine.persistentStore.entities.AppVersion;
import com.lorsatia.tbird.core.engine.persistentStore.entities.Usage;
import com.lorsatia.tbird.core.engine.persistentStore.entities.UsageCategory;
import com.lorsatia.tbird.sdk.job.TweetyBirdJobService;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class CollectionJobTest {

    @Before
    public void freshSdk() throws Exception {
        TbTestSupport.resetSdk();
    }

    private static long count(String sql) {
        SqlDatabase db = PersistentStoreManager.getInstance().getDatabase().getReadableDatabaseWrapper();
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    @Test
    public void hourlyJobStoresTheNetworkContextAndSendsCheckInAndUsageReports() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator("26201");
        shadowOf(telephony).setNetworkOperator("26201");
        shadowOf(telephony).setSubscriberId("262011234567890");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        LocalServer.start();
        LocalServer.reset();
        TbTestSupport.startSdk(app, "device-9");

        PersistentStoreManager store = PersistentStoreManager.getInstance();
        storeAnHourOfBrowserUsage(store);

        TweetyBirdJobService job = Robolectric.setupService(TweetyBirdJobService.class);
        assertTrue(job.onStartJob(null));
        assertTrue(TbTestSupport.await(() -> shadowOf(job).getIsJobFinished()));
        assertTrue("the job succeeded", !shadowOf(job).getIsRescheduleNeeded());

        assertEquals("the SIM's subscriber and home network are stored", 1, count("select count(*) from mobile_subscriber"));
        assertEquals(1, count("select count(*) from mobile_network where mcc = '262' and mnc = '01'"));
        assertEquals("the new SIM's check-in was reported", 0, count("select count(*) from reporter_check_in where status <> 'Sent'"));
        assertTrue(count("select count(*) from reporter_check_in") > 0);

        String usageReport = null;
        for (String report : LocalServer.reports()) {
            if (report.contains("com.example.browser")) {
                usageReport = report;
            }
        }
        assertTrue(LocalServer.reports().toString(), usageReport != null);
        assertTrue(usageReport.contains("rx=\"4096\""));
        assertTrue("the next report starts after this one", store.getString("last_usage_report_time", "").length() > 0);
        assertEquals("0", store.getString("usage_report_failure_count", null));
    }

    @Test
    public void aReportTheServerRefusesKeepsTheServersStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String server = LocalServer.start();
        LocalServer.reset();
        TbTestSupport.startSdk(app, "device-10");
        storeAnHourOfBrowserUsage(PersistentStoreManager.getInstance());
        // the report path is left out of the request, so the server answers 404
        System.setProperty(LocalServer.PROPERTY, server + "/retired?");
        try {
            TweetyBirdJobService job = Robolectric.setupService(TweetyBirdJobService.class);
            assertTrue(job.onStartJob(null));
            assertTrue(TbTestSupport.await(() -> shadowOf(job).getIsJobFinished()));
        } finally {
            System.setProperty(LocalServer.PROPERTY, server);
        }

        assertEquals("404", PersistentStoreManager.getInstance().getString("last_report_response_code", null));
    }

    /** An hour of usage as the collector stores it, waiting for its report. */
    private static void storeAnHourOfBrowserUsage(PersistentStoreManager store) {
        App app2 = new App();
        app2.setPackageName("com.example.browser");
        app2.setUid(10123);
        app2.setDisplayName("Browser");
        AppVersion version = new AppVersion();
        version.setApp(app2);
        version.setVersionString("2.0");
        version.setLocale("en_US");
        Usage usage = new Usage();
        usage.setPlanConfig(store.findPlanConfig(null, "Wifi", false));
        usage.setAppVersion(version);
        usage.setUsageCategory(UsageCategory.Data);
        usage.setTimestamp(new Date(System.currentTimeMillis() - 3600000L));
        usage.addIngressUsage(4096);
        usage.addEgressUsage(1024);
        store.insertUsage(usage);
    }
}
