package com.lorsatia.appsupport.versionCheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.os.PersistableBundle;

import java.lang.reflect.Constructor;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class ClientVersionCheckServiceTest {
    private Application app;

    /** Before the application starts, so that its start finds the server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Before
    public void resetServer() {
        app = RuntimeEnvironment.getApplication();
        // Reset before each test so a version set by one test does not carry into the next.
        LocalServer.reset();
    }

    @Test
    public void theAppsStartSchedulesTheCheckAndANewerVersionOnTheServerShowsTheUpdateNotification() throws Exception {
        // Newer than the app's own version, which the other test takes to be 1.0.0.
        LocalServer.setLatestVersion("1.1.0", "market://details?id=com.velnovel.android.beta_mdm");
        JobInfo job = runScheduledCheck();

        // The job carries the guid the app keeps in its preferences.
        assertEquals(app.getSharedPreferences("mdm_preferences", 0).getString("guid", null), job.getExtras().getString("guid"));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getNotification(13376);
        assertEquals("New version available", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void sameVersionOnTheServerShowsNone() throws Exception {
        LocalServer.setLatestVersion("1.0.0", "market://details?id=com.velnovel.android.beta_mdm");
        runScheduledCheck();

        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    /** Runs the job that the app's start scheduled until it finishes. */
    private JobInfo runScheduledCheck() throws Exception {
        // The app's start is expected to have scheduled it; nothing here schedules the job.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(ClientVersionCheckService.JOB_ID);
        assertNotNull(job);

        ClientVersionCheckService service = Robolectric.buildService(ClientVersionCheckService.class).create().get();
        // True means the job goes on in the background; the loop below waits for it to finish.
        assertTrue(service.onStartJob(jobParameters(job.getId(), job.getExtras())));
        ShadowJobService shadow = shadowOf(service);
        // Up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so work posted
        // there can run.
        for (int i = 0; i < 500 && !shadow.getIsJobFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(shadow.getIsJobFinished());
        return job;
    }

    /** JobParameters has no public constructor: the system builds it from the scheduled job. */
    private static JobParameters jobParameters(int id, PersistableBundle extras) throws Exception {
        // Takes the constructor with the most parameters and fills only bundle, int and boolean
        // ones; any other parameter stays null.
        Constructor<?> constructor = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (c.getParameterCount() > constructor.getParameterCount()) constructor = c;
        }
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == PersistableBundle.class) args[i] = extras;
            else if (types[i] == int.class) args[i] = id;
            else if (types[i] == boolean.class) args[i] = false;
        }
        constructor.setAccessible(true);
        return (JobParameters) constructor.newInstance(args);
    }
}
