package com.lorsatia.tbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.lorsatia.tbird.core.common.entities.DataConsentState;
import com.lorsatia.tbird.sdk.TweetyBird;
import com.lorsatia.tbird.sdk.callback.PairedCallback;
import com.lorsatia.tbird.sdk.constants.JobConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    /**
     * Scans the pending jobs by id; true only if one with that id is scheduled.
     */
    private static boolean hasJob(Context context, int id) {
        for (JobInfo job : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (job.getId() == id) {
                return true;
            }
        }
        return false;
    }

    @Before
    public void freshSdk() throws Exception {
        TbTestSupport.resetSdk();
    }

    @Test
    public void initAnswersThroughTheProviderAndConsentStartsCollection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The MCC "262" of this operator becomes the device id and the last field of the consent.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("26201");
        AtomicBoolean ready = new AtomicBoolean();

        TweetyBird.initWithGuid(app, "guid-from-app");
        TweetyBird.addReadyCallback(() -> ready.set(true));
        // Initialisation answers asynchronously; the looper is run until the ready callback fires.
        assertTrue(TbTestSupport.await(ready::get));

        assertEquals("the app's guid is kept by the SDK", "guid-from-app", TweetyBird.getGuid(app));
        assertEquals("262", TweetyBird.getDeviceId(app));
        DataConsentState consent = TweetyBird.getDataConsent(app);
        // Consent "1:0:0:262": nothing granted yet, with the SIM's MCC as the last field.
        assertEquals("no consent yet; the SIM's MCC is kept with it", "1:0:0:262", consent.toString());
        assertTrue("a consent differing from the server's is synced", hasJob(app, JobConstants.CONSENT_SYNC_JOB_ID));
        // Without consent the hourly collection job stays unscheduled.
        assertTrue(!hasJob(app, JobConstants.COLLECTION_JOB_ID));

        DataConsentState granted = new DataConsentState("1:2:2:262");
        AtomicBoolean updated = new AtomicBoolean();
        // onStart marks that the update went through; onStop has nothing to check here.
        TweetyBird.setDataConsent(app, granted, new PairedCallback() {
            @Override
            public void onStart() {
                updated.set(true);
            }

            @Override
            public void onStop() {
            }
        });
        assertTrue(TbTestSupport.await(updated::get));
        assertEquals(granted, TweetyBird.getDataConsent(app));
        // Scheduling follows the consent change asynchronously, so it is awaited.
        assertTrue("consent to collect schedules the hourly job", TbTestSupport.await(() -> hasJob(app, JobConstants.COLLECTION_JOB_ID)));
    }
}
