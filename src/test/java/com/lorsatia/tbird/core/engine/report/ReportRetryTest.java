package com.lorsatia.tbird.core.engine.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorsatia.tbird.core.engine.Engine;
import com.lorsatia.tbird.core.engine.constants.EngineConstants;
import com.lorsatia.tbird.core.engine.persistentStore.PersistentStoreManager;
import com.lorsatia.tbird.core.engine.platform.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ReportRetryTest {

    @Test
    public void failedReportsRetryAfterDoublingIntervalsAndHalfTheSpan() {
        Application app = RuntimeEnvironment.getApplication();
        PersistentStoreManager store = PersistentStoreManager.getInstance();
        store.start(app, "tb.db", EngineConstants.storeVersion);
        long hour = 3600000L;
        // The last report ended ten hours ago.
        long start = System.currentTimeMillis() - 10 * hour;
        store.updateSetting("last_usage_report_time", DateUtils.formatUtc(new Date(start)));
        ReportScheduler scheduler = new ReportScheduler(Engine.getInstance());

        // The end time is taken from the current time, so the call is bracketed by the clock.
        long before = System.currentTimeMillis();
        scheduler.scheduleNextRetry(false);
        long after = System.currentTimeMillis();
        // The first retry comes after one hour.
        assertEquals(hour, scheduler.getNextRetryInterval());
        long end = scheduler.getLastUsageReportEndTime().getTime();
        assertTrue("the retried report covers half the span",
                end > start + (before - start) / 2 - 1000 && end < start + (after - start) / 2 + 1000);

        scheduler.scheduleNextRetry(false);
        // Each further failure doubles the interval: 1 h, then 2 h.
        assertEquals(2 * hour, scheduler.getNextRetryInterval());
        scheduler.recordReportAttempt();
        // Right after an attempt the 2-hour interval has not passed.
        assertFalse("not due right after an attempt", scheduler.isRetryDue());

        // Success clears the interval to 0 and the shortened end time.
        scheduler.scheduleNextRetry(true);
        assertEquals(0, scheduler.getNextRetryInterval());
        assertTrue(scheduler.getLastUsageReportEndTime() == null);
    }
}
