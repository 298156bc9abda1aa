package com.lorsatia.tbird.core.engine.platform.util;

import android.os.SystemClock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers of the engine: UTC text form of stored times, day and hour boundaries, boot time.
 */
public final class DateUtils {
    private static final String UTC_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final long DAY_MILLIS = 86400000L;

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static Date now() {
        return new Date();
    }

    /** The current instant (a Date carries no zone; its text form is written in UTC by formatUtc). */
    public static Date utcNow() {
        return new Date();
    }

    public static String formatUtc(Date date) {
        return date == null ? null : utcFormat().format(date);
    }

    /** Null for null, empty or unreadable text. */
    public static Date parseUtc(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return utcFormat().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date startOfHour(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** Wall-clock time of the last boot. */
    public static long bootTimeMillis() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /** Days since the epoch, in UTC. */
    public static int currentDayNumber() {
        return (int) (System.currentTimeMillis() / DAY_MILLIS);
    }

    public static int currentUtcOffsetSeconds() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    /** Calendar days from the earlier to the later date in the zone, both days counted. */
    public static int inclusiveDayCount(Date first, Date second, TimeZone zone) {
        long a = first.getTime() + zone.getOffset(first.getTime());
        long b = second.getTime() + zone.getOffset(second.getTime());
        return (int) Math.abs(Math.floorDiv(a, DAY_MILLIS) - Math.floorDiv(b, DAY_MILLIS)) + 1;
    }

    /** Of first and second, the one nearer to target. */
    public static Date closerTo(Date first, Date second, Date target) {
        long d1 = Math.abs(first.getTime() - target.getTime());
        long d2 = Math.abs(second.getTime() - target.getTime());
        return d1 <= d2 ? first : second;
    }
}
