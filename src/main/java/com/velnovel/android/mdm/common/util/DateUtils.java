package com.velnovel.android.mdm.common.util;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.velnovel.android.mdm.common.sdk.entities.HistoricalUsageInterval;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and plan-period arithmetic. Everything works in the default time zone unless a time zone is named.
 * An interval is a count of hours, days, weeks or months; intervals are counted from an alignment date
 * (a plan's start date) when one is given, else they follow the calendar.
 */
public final class DateUtils {
    public static final long MILLISECONDS_IN_MINUTE = 60L * 1000L;
    public static final long MILLISECONDS_IN_HOUR = 60L * MILLISECONDS_IN_MINUTE;
    public static final long MILLISECONDS_IN_DAY = 24L * MILLISECONDS_IN_HOUR;

    private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss.S";
    private static final String HOUR_KEY_PATTERN = "yyyyMMddHHmmss";

    private DateUtils() {
    }

    /** The Calendar field that one interval of the given type adds; Unknown counts as Monthly. */
    public static int getIntervalCode(IntervalTypeEnum type) {
        if (type == null) return Calendar.MONTH;
        switch (type) {
            case Hourly: return Calendar.HOUR_OF_DAY;
            case Daily: return Calendar.DAY_OF_YEAR;
            case Weekly: return Calendar.WEEK_OF_YEAR;
            default: return Calendar.MONTH;
        }
    }

    /**
     * A rough interval length, used only for a first guess at how many intervals fit; the loops in
     * clampToIntervalBoundary correct the guess, so 30 days for a month is close enough.
     */
    private static long approxIntervalMillis(IntervalTypeEnum type) {
        switch (getIntervalCode(type)) {
            case Calendar.HOUR_OF_DAY: return MILLISECONDS_IN_HOUR;
            case Calendar.DAY_OF_YEAR: return MILLISECONDS_IN_DAY;
            case Calendar.WEEK_OF_YEAR: return 7 * MILLISECONDS_IN_DAY;
            default: return 30 * MILLISECONDS_IN_DAY;
        }
    }

    /** The start of the calendar unit (hour, day, week, month) that holds d. */
    private static Calendar calendarUnitStart(Date d, IntervalTypeEnum type) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        int code = getIntervalCode(type);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        // Hourly keeps the hour; every longer unit starts at midnight.
        if (code != Calendar.HOUR_OF_DAY) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
        }
        if (code == Calendar.WEEK_OF_YEAR) {
            // Walks back to the locale's first day of the week, so weeks start on Sunday or Monday
            // depending on the default locale.
            while (cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek()) {
                cal.add(Calendar.DAY_OF_YEAR, -1);
            }
        } else if (code == Calendar.MONTH) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        }
        return cal;
    }

    /** The alignment date moved by n intervals; a monthly day the month lacks becomes its last day. */
    private static long shifted(Date alignment, int code, int n) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(alignment);
        cal.add(code, n);
        return cal.getTimeInMillis();
    }

    /**
     * The first instant (StartBoundary) or the last instant (EndBoundary, the next start less 1 ms) of the
     * interval of count x type that holds d. Intervals are counted from alignment when it is given (it may lie
     * after d), else they are calendar-aligned.
     */
    public static Date clampToIntervalBoundary(Date d, IntervalTypeEnum type, int count, Date alignment,
                                               PeriodBoundary boundary) {
        int code = getIntervalCode(type);
        // A count of 0 or less is treated as 1.
        int step = Math.max(1, count);
        long start;
        long next;
        if (alignment == null) {
            Calendar cal = calendarUnitStart(d, type);
            start = cal.getTimeInMillis();
            cal.add(code, step);
            next = cal.getTimeInMillis();
        } else {
            long offset = d.getTime() - alignment.getTime();
            // First guess at the interval number; floorDiv rounds down, so a d before the
            // alignment gives a negative n.
            long k = Math.floorDiv(offset, approxIntervalMillis(type) * step);
            int n = (int) k;
            // Each boundary is shifted from the alignment itself, not from the previous boundary,
            // so a month-end day comes back after a short month. Example: alignment 31 Jan,
            // monthly, d = 15 Mar: guess 1, 28 Feb <= d < 31 Mar, so start is 28 Feb (in a
            // non-leap year) and next is 31 Mar.
            while (shifted(alignment, code, n * step) > d.getTime()) {
                n--;
            }
            while (shifted(alignment, code, (n + 1) * step) <= d.getTime()) {
                n++;
            }
            start = shifted(alignment, code, n * step);
            next = shifted(alignment, code, (n + 1) * step);
        }
        // The end is the next start less 1 ms, so a period includes both ends and never overlaps
        // the next one.
        return new Date(boundary == PeriodBoundary.EndBoundary ? next - 1 : start);
    }

    /** d moved by count intervals (negative = back), then clamped calendar-aligned to the boundary. */
    public static Date addIntervals(Date d, IntervalTypeEnum type, int count, PeriodBoundary boundary) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.add(getIntervalCode(type), count);
        // The clamp is calendar-aligned with a count of 1, whatever alignment the caller's plan
        // uses.
        return clampToIntervalBoundary(cal.getTime(), type, 1, null, boundary);
    }

    public static Date getDayStart(Date d) {
        return calendarUnitStart(d, IntervalTypeEnum.Daily).getTime();
    }

    /** 23:59:59.999 of the day that holds d. */
    public static Date getDayEnd(Date d) {
        return clampToIntervalBoundary(d, IntervalTypeEnum.Daily, 1, null, PeriodBoundary.EndBoundary);
    }

    public static Date getHourStart(Date d) {
        return calendarUnitStart(d, IntervalTypeEnum.Hourly).getTime();
    }

    public static Date getCurrentHourStart() {
        return getHourStart(new Date());
    }

    public static Date getCurrentMonthStart() {
        return calendarUnitStart(new Date(), IntervalTypeEnum.Monthly).getTime();
    }

    public static Date getPeriodStart(IPlanConfig plan, Date d) {
        return plan.clampToPeriodBoundary(d, PeriodBoundary.StartBoundary);
    }

    public static Date getCurrentPeriodStart(IPlanConfig plan) {
        return plan.clampToPeriodBoundary(new Date(), PeriodBoundary.StartBoundary);
    }

    public static Date getCurrentPeriodEnd(IPlanConfig plan) {
        return plan.clampToPeriodBoundary(new Date(), PeriodBoundary.EndBoundary);
    }

    /** False for a null date, else whether d lies in the plan's current period, both ends included. */
    public static boolean isInCurrentPeriod(IPlanConfig plan, Date d) {
        if (d == null) return false;
        return !d.before(getCurrentPeriodStart(plan)) && !d.after(getCurrentPeriodEnd(plan));
    }

    /** The start of the plan's current period as a localized short date. */
    public static String formatPeriodStartLabel(PlanConfig plan) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(getCurrentPeriodStart(plan));
    }

    public static boolean isSameDay(Date a, Date b) {
        return getDayStart(a).getTime() == getDayStart(b).getTime();
    }

    /** Calendar.DAY_OF_WEEK: Sunday is 1. */
    public static int dayOfWeek(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    public static long timeSinceStartOfDay(Date d) {
        return d.getTime() - getDayStart(d).getTime();
    }

    private static long dayNumber(Date d, TimeZone zone) {
        // Adds the zone offset at that instant so days change at local midnight; floorDiv puts
        // instants before the epoch on the earlier day. Example: at +02:00, 23:00 UTC falls on the
        // next local day.
        return Math.floorDiv(d.getTime() + zone.getOffset(d.getTime()), MILLISECONDS_IN_DAY);
    }

    /** Calendar days from one date to the other, both days counted: the same day gives 1. */
    public static int daysBetween(Date a, Date b, TimeZone zone) {
        // The order of a and b does not matter.
        return (int) Math.abs(dayNumber(a, zone) - dayNumber(b, zone)) + 1;
    }

    /** Whole days between two instants. */
    public static int daysBetweenMillis(long from, long to) {
        // Truncates toward zero and is negative when to is before from: -1.5 days gives -1.
        return (int) ((to - from) / MILLISECONDS_IN_DAY);
    }

    /** Whichever of a and b lies nearer ref. */
    public static Date closerTo(Date a, Date b, Date ref) {
        // On a tie a is returned.
        return Math.abs(a.getTime() - ref.getTime()) <= Math.abs(b.getTime() - ref.getTime()) ? a : b;
    }

    public static long millisFromNow(Date d) {
        return d.getTime() - System.currentTimeMillis();
    }

    public static long getBootTimeMillis() {
        // Derived from the wall clock, so it moves whenever the user or network changes the time.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /** The local day number since the epoch. */
    public static int getEpochDay() {
        return (int) dayNumber(new Date(), TimeZone.getDefault());
    }

    public static int getTimeZoneOffsetSeconds() {
        // Includes daylight saving time as it applies at this moment.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    public static Calendar getUtcCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    public static String formatTimestamp(Date d) {
        // A new formatter on every call, because SimpleDateFormat is not thread-safe; Locale.US
        // keeps the digits ASCII on any device locale.
        return d == null ? null : new SimpleDateFormat(TIMESTAMP_PATTERN, Locale.US).format(d);
    }

    public static Date parseTimestamp(String s) {
        return parseWithPattern(s, TIMESTAMP_PATTERN);
    }

    public static Date parseWithPattern(String s, String pattern) {
        if (s == null || pattern == null) return null;
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(s);
        } catch (ParseException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The shared-plan server's key of the hour that holds d, null for null. */
    public static String formatHourKey(Date d) {
        // Formatted from the hour start, so the minutes and seconds are always 00.
        return d == null ? null : new SimpleDateFormat(HOUR_KEY_PATTERN, Locale.US).format(getHourStart(d));
    }

    public static HistoricalUsageInterval parseHistoricalUsageInterval(String json) {
        try {
            return new Gson().fromJson(json, HistoricalUsageInterval.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
