/*
 * Decides when usage reports, retries and daily heartbeats are due, and keeps the state behind
 * those decisions as string settings in the persistent store. Times are saved as UTC strings and
 * read back through readStoredDate, which replaces a missing, unparsable or future value with a
 * default and persists that default. After a report attempt, scheduleNextRetry either clears the
 * retry state or grows the retry interval and moves the stored report end time. isRetryDue and
 * isUsageReportPostponed read that state back. The postponed flag, reporting bucket and bucketed
 * file name are cached in fields after first use.
 */
package com.lorsatia.tbird.core.engine.report;

import com.lorsatia.tbird.core.common.util.LocaleFormat;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.lorsatia.tbird.core.engine.EngineContext;
import com.lorsatia.tbird.core.engine.networkcontext.CollectorStore;
import com.lorsatia.tbird.core.engine.persistentStore.DataStore;
import com.lorsatia.tbird.core.engine.platform.util.CryptUtil;
import com.lorsatia.tbird.core.engine.platform.util.DateUtils;

import java.util.Date;

public final class ReportScheduler {

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;    // 24 hours
    private static final long MINUTE_MILLIS = 60 * 1000L;
    private static final long MIN_RETRY_INTERVAL = 60 * MINUTE_MILLIS;  // 1 hour
    private static final long MAX_RETRY_INTERVAL = 12 * 60 * MINUTE_MILLIS; // 12 hours

    private EngineContext engine;
    private CollectorStore state;
    private DataStore store;
    /**
     * Null until first read or written; after that it mirrors the stored was_report_postponed
     * setting.
     */
    private Boolean postponed;
    /**
     * Cached after the first computation for the life of this object, so the id passed on later
     * calls has no effect.
     */
    private Integer reportingBucket;
    private String formattedName;

    public ReportScheduler(EngineContext engine) {
        this.engine = engine;
        this.state = (CollectorStore) engine.getComponent(1);
        this.store = engine.getPersistentStore();
        this.postponed = null;
    }

    /**
     * Due once the stored interval has passed since the last attempt: with an interval of 2 hours,
     * an attempt 3 hours ago gives true and one 1 hour ago gives false. A missing attempt time is
     * stored as now by readStoredDate, so with the default interval the first call returns false.
     */
    final boolean isRetryDue() {
        long now = System.currentTimeMillis();
        long lastReportAttemptTime = getLastReportAttemptTime().getTime();
        long nextRetryInterval = getNextRetryInterval();

        if (nextRetryInterval <= 0 || nextRetryInterval > DAY_MILLIS) {
            // Use 24 hours, if not yet set or is invalid.
            nextRetryInterval = DAY_MILLIS;
        }

        // Also due when the last attempt lies in the future.
        return lastReportAttemptTime + nextRetryInterval <= now ||
                lastReportAttemptTime > now;
    }

    final boolean isUsageReportPostponed() {
        return isWithinPostponeWindow(getLastUsageReportTime().getTime());
    }

    /**
     * Postponing needs all three conditions: no active tracking, no valid retry interval, and a
     * previous report between 0 and 24 hours ago. For example, a report 3 hours ago with no retry
     * scheduled is postponed, and one 30 hours ago is not. A true result also persists the
     * postponed flag, while a false result leaves the flag as it was.
     */
    private boolean isWithinPostponeWindow(long previousPoll) {
        boolean doReportPostponing = true;

        doReportPostponing &= !state.isTracking();
        doReportPostponing &= !hasRetryInterval();

        long now = System.currentTimeMillis();
        if (doReportPostponing) {
            long lastReportDelta = now - previousPoll;
            doReportPostponing &= lastReportDelta <= DAY_MILLIS;
            doReportPostponing &= lastReportDelta >= 0;
        }
        if (doReportPostponing) {
            setReportPostponed(true);
        }

        return doReportPostponing;
    }

    final boolean wasReportPostponed() {
        // Loaded lazily once from the stored value; a missing key reads as false.
        if (postponed == null) {
            postponed = Boolean.parseBoolean(store.getString("was_report_postponed", "false"));
        }

        return postponed;
    }

    /**
     * Writes to the store only on the first call or when the value changes, keeping the cached
     * field and the setting in step.
     */
    final void setReportPostponed(boolean state) {
        if (postponed == null || postponed != state) {
            store.updateSetting("was_report_postponed", Boolean.toString(state));
            postponed = state;
        }
    }

    /**
     * Long.parseLong throws NumberFormatException if the stored text is not a decimal long.
     */
    final long getNextRetryInterval() {
        return Long.parseLong(store.getString("next_report_retry_interval", "0"));
    }

    /**
     * Uses the same bounds that isRetryDue accepts: greater than 0 and at most 24 hours.
     */
    private boolean hasRetryInterval() {
        long nextRetryInterval = getNextRetryInterval();

        return nextRetryInterval > 0 && nextRetryInterval <= DAY_MILLIS;
    }

    final Date getLastUsageReportTime() {
        // Default: now minus a week
        return readStoredDate("last_usage_report_time",
                new Date(DateUtils.now().getTime() - 7 * DAY_MILLIS));
    }

    /**
     * An absent value reads as the current time and is stored as such.
     */
    final Date getLastCheckinReportTime() {
        return readStoredDate("last_checkin_report_time", DateUtils.now());
    }

    /**
     * Passes no default, so a missing, unparsable or future value returns null and nothing is
     * written.
     */
    final Date getLastUsageReportEndTime() {
        return readStoredDate("last_usage_report_end_time", null);
    }

    final Date getLastReportAttemptTime() {
        return readStoredDate("last_report_attempt_time", DateUtils.now());
    }

    final void recordReportAttempt() {
        store.updateSetting("last_report_attempt_time", DateUtils.formatUtc(new Date()));
    }

    final void recordCheckinAttempt() {
        store.updateSetting("last_checkin_attempt_time", DateUtils.formatUtc(new Date()));
    }

    /**
     * On success both the interval and the end time are cleared. On failure the interval goes 0,
     * 1h, 2h, 4h, 8h, 16h, because anything below 12 hours is doubled. Once it is 12 hours or
     * more, the next failure stores 0, and the failure after that sets 1 hour again.
     */
    final void scheduleNextRetry(boolean reportSucceeded) {
        long nextRetryInterval = 0;
        String lastReportEndTime = "";

        if (!reportSucceeded) {
            Date lastReportStartTime = getLastUsageReportTime();
            Date lastReportEnRetryTime = getLastUsageReportEndTime();
            long lastRetryInterval = getNextRetryInterval();

            if (lastRetryInterval < MINUTE_MILLIS * 60) {
                nextRetryInterval = MINUTE_MILLIS * 60; // 1 hour
            } else if (lastRetryInterval < MAX_RETRY_INTERVAL) {
                nextRetryInterval = lastRetryInterval * 2;
            }

            // Half of the current report window, measured to the stored end time, or to now if
            // none is stored. For example, a start seven days ago and no end time gives 3.5 days,
            // so the new end time is start plus 3.5 days. Windows under two hours are clamped to
            // one hour.
            long halfTimeSpan = (lastReportEnRetryTime == null ?
                    DateUtils.now().getTime() - lastReportStartTime.getTime() :
                    lastReportEnRetryTime.getTime() - lastReportStartTime.getTime()) / 2;

            if (halfTimeSpan < MIN_RETRY_INTERVAL) {
                halfTimeSpan = MIN_RETRY_INTERVAL;
            }

            lastReportEndTime = DateUtils.formatUtc(new Date(lastReportStartTime.getTime() +
                    halfTimeSpan));
        }

        store.updateSetting("next_report_retry_interval", String.valueOf(nextRetryInterval));
        store.updateSetting("last_usage_report_end_time", lastReportEndTime);
    }

    /**
     * Due once a full day has passed since the stored heartbeat time; a missing value is stored as
     * now, so the first check is not due.
     */
    final boolean isDailyHeartbeatDue() {
        Date now = DateUtils.utcNow();
        Date lastRun = getLastDailyHeartbeatTime();
        Date nextDailyHeartbeat = new Date(lastRun.getTime() + DAY_MILLIS);

        return now.getTime() >= nextDailyHeartbeat.getTime();
    }

    final Date getLastDailyHeartbeatTime() {
        return readStoredDate("last_daily_heartbeat_time", new Date());
    }

    /**
     * A stored value later than the current time is treated like a missing one. A null default is
     * returned but not written.
     */
    private Date readStoredDate(String key, Date defaultValue) {
        DataStore store = engine.getPersistentStore();
        Date ret = DateUtils.parseUtc(store.getString(key, ""));

        if (ret == null || ret.getTime() > System.currentTimeMillis()) {
            // Missing or in the future, so persist the default value
            if (defaultValue != null) {
                store.updateSetting(key, DateUtils.formatUtc(defaultValue));
            }
            ret = defaultValue;
        }
        return ret;
    }

    final int getReportingBucket(String id) {
        if (reportingBucket == null) {
            reportingBucket = computeBucket(id);
            store.updateSetting("reporting_bucket", reportingBucket.toString());
        }
        return reportingBucket;
    }

    /**
     * Takes the last 8 hex digits of the digest as an unsigned 32-bit value modulo 100, giving 0
     * to 99. For example, a digest ending in 000000ff gives 255 % 100 = 55. An empty or too short
     * digest gives 0.
     */
    private static int computeBucket(String id) {
        int result;
        String sha256Hex = CryptUtil.digestHex(id);
        if (StringUtils.isNotEmpty(sha256Hex) && sha256Hex.length() >= 8) {
            String lsd = sha256Hex.substring(sha256Hex.length() - 8);
            result = (int) (Long.parseLong(lsd, 16) % 100);
        } else {
            result = 0;
        }
        return result;
    }

    final String getBucketedFileName(String newId) {
        // Computed once. The configured name is formatted with a bucket from 0 to 9 only when it
        // holds a placeholder such as %d or %02d; otherwise it is used unchanged. For example, a
        // digest ending in 0000000c gives 12 % 10 = 2.
        if (formattedName == null) {
            if (getConfigName().matches("(.*)%(\\d*)d(.*)")) {
                // filename includes formatting parameter
                int deviceBucket;
                String sha256Hex = CryptUtil.digestHex(newId);
                if (StringUtils.isNotEmpty(sha256Hex) && sha256Hex.length() >= 8) {
                    String lsd = sha256Hex.substring(sha256Hex.length() - 8);
                    deviceBucket = (int) (Long.parseLong(lsd, 16) % 10);
                } else {
                    deviceBucket = 0;
                }

                formattedName = LocaleFormat.format(getConfigName(), deviceBucket);
            } else {
                formattedName = getConfigName();
            }
        }

        return formattedName;
    }

    private String getConfigName() {
        return engine.getConfiguration().getFileNameFormat();
    }
}
