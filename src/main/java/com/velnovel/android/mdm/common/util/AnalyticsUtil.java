/*
 * Wraps the AppsFlyer SDK to start attribution tracking and log events, and works out which
 * day-based retention cohorts a user has reached. initialize configures and starts the shared
 * AppsFlyerLib instance and then sets a static flag that isInitialized reports. trackEvent goes
 * through the same instance. getEligibleCohorts is pure date arithmetic and does not touch the
 * SDK.
 */
package com.velnovel.android.mdm.common.util;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.velnovel.android.mdm.common.invitation.InvitationConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AnalyticsUtil {

    /**
     * Set only by initialize and never cleared in this class; not synchronized.
     */
    private static boolean initialized = false;

    public static void initialize(Application application, String appsFlyerKey) {
        // The key handed to init comes from CommonUtils.xorWithKey over a stored constant, not
        // from the appsFlyerKey argument, which becomes the customer user id below; init runs
        // before start.
        AppsFlyerLib.getInstance().init(
                CommonUtils.xorWithKey("", InvitationConstants.firstBytes),
                null, application);
        AppsFlyerLib.getInstance().setCustomerUserId(appsFlyerKey);
        AppsFlyerLib.getInstance().start(application);
        initialized = true;
    }

    /**
     * Returns a list of eligible user retention cohorts based on the user's install time, first service session, and the current time
     * @param timestamp the user's install time
     * @param firstServiceSession the user's first service session
     * @param currentTimeMillis the current time
     */
    public static List<UserRetentionCohort> getEligibleCohorts(long timestamp, long firstServiceSession, long currentTimeMillis) {
        List<UserRetentionCohort> eligibleCohorts = new ArrayList<>();
        // A non-positive install time means no install is known, so the list comes back empty.
        if (timestamp <= 0) {
            return eligibleCohorts;
        }
        long installDayStart = DateUtils.getDayStart(new Date(timestamp)).getTime();
        long firstServiceSessionDayStart = DateUtils.getDayStart(new Date(firstServiceSession)).getTime();
        long currentTimeDayStart = DateUtils.getDayStart(new Date(currentTimeMillis)).getTime();
        // Both gates compare calendar day starts, so today must be strictly later than the install
        // day and the first-session day; a call on either of those days yields an empty list.
        if (currentTimeDayStart <= firstServiceSessionDayStart || currentTimeDayStart <= installDayStart) {
            return eligibleCohorts;
        }
        double millisSinceInstall = currentTimeDayStart - installDayStart;
        // 8.64E07 is the number of milliseconds in a day. Example: an install day start three days
        // before today's start gives 259,200,000 ms, 3.0 days and userAge 3, so Day1 and Day3
        // qualify but Day7 does not; ceil rounds a partial day up.
        int userAge = (int) Math.ceil(millisSinceInstall / 8.64E07);
        for (UserRetentionCohort cohort : UserRetentionCohort.values()) {
            // The early break relies on the enum constants being declared in ascending order of
            // days.
            if (cohort.getDays() > userAge)
                break;

            eligibleCohorts.add(cohort);
        }
        return eligibleCohorts;
    }

    public static void trackEvent(Context context, String eventName, String eventValue) {
        Map<String, Object> eventMap = new HashMap<>();
        // The value is the only entry in the event map, keyed by the event name itself.
        eventMap.put(eventName, eventValue);

        AppsFlyerLib.getInstance().logEvent(context, eventName, eventMap);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public enum UserRetentionCohort {
        Day1UserRetention(1),
        Day3UserRetention(3),
        Day7UserRetention(7);

        public static final UserRetentionCohort longestCohort = UserRetentionCohort.Day7UserRetention;

        final int days;

        private UserRetentionCohort(int days) {
            this.days = days;
        }

        public final int getDays() {
            return days;
        }
    }
}
