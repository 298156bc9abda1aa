/*
 * Turns ZeroRatedTimeSlot values into display text: start and end times, a duration in hours, and
 * the days the slot covers. The constructor reads every label and the device's 12/24-hour setting
 * once, so an existing instance does not see later changes to either. The date and number formats
 * are created on first use and then reused. Times are formatted in UTC from second counts, and
 * days come from a bitmask. Because the cached SimpleDateFormat is reused, an instance should stay
 * on one thread.
 */
package com.velnovel.android.mdm.client.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedTimeSlot;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class ZeroRatedTimeFormatter
{
    private SimpleDateFormat timeFormat;
    private DecimalFormat durationFormat;
    private String hoursLabel;
    private String weekendsLabel;
    private String weekdaysLabel;
    private String dailyLabel;
    private boolean is24HourFormat;

    public ZeroRatedTimeFormatter(Context context)
    {
        Resources resources = context.getResources();
        hoursLabel = resources.getString(R.string.ZeroRatedTime_Hours);
        weekendsLabel = resources.getString(R.string.ZeroRatedTime_Weekends);
        weekdaysLabel = resources.getString(R.string.ZeroRatedTime_Weekdays);
        dailyLabel = resources.getString(R.string.ZeroRatedTime_Daily);
        is24HourFormat = DateFormat.is24HourFormat(context);
    }

    private SimpleDateFormat getTimeFormat()
    {
        // Built once; the pattern follows is24HourFormat as captured in the constructor, and the
        // zone is fixed to UTC so no device offset shifts the times.
        if (timeFormat == null)
        {
            timeFormat = new SimpleDateFormat();
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (is24HourFormat)
            {
                timeFormat.applyPattern("");
            }
            else
            {
                timeFormat.applyPattern("");
            }
        }
        return timeFormat;
    }

    private DecimalFormat getDurationFormat()
    {
        if (durationFormat == null)
        {
            // #.# shows at most one decimal and drops a trailing zero, so 1.0 prints as 1 and 1.5
            // as 1.5.
            durationFormat = new DecimalFormat("#.#");
        }
        return durationFormat;
    }

    public final String getHoursLabel()
    {
        return hoursLabel;
    }

    public final String formatStartTime(ZeroRatedTimeSlot timeSlot)
    {
        // Slot times are seconds, multiplied by 1000 for Date; with UTC formatting, a start of
        // 28800 is 08:00 on the epoch day.
        return getTimeFormat().format(new Date(timeSlot.getStartTime() * 1000));
    }

    public final String formatEndTime(ZeroRatedTimeSlot timeSlot)
    {
        // End is start plus duration, so a slot starting at 79200 and lasting 7200 ends at 86400,
        // which formats as midnight of the next day.
        return getTimeFormat().format(new Date((timeSlot.getStartTime() + timeSlot.getDuration()) * 1000));
    }

    public final String formatDuration(ZeroRatedTimeSlot timeSlot)
    {
        // Duration in seconds divided by 3600 gives hours: 5400 gives 1.5, and 4000 gives about
        // 1.11, printed as 1.1.
        return String.format("", getDurationFormat().format(timeSlot.getDuration() / 3600.0f), hoursLabel);
    }

    public final String formatDays(ZeroRatedTimeSlot timeSlot)
    {
        // Day bits: Sunday = 1, Monday = 2, ... Saturday = 64
        switch (timeSlot.getDays())
        {
        // Three masks get a single label: 62 is Monday through Friday (2+4+8+16+32), 65 is
        // Saturday plus Sunday (64+1), and 127 is all seven bits.
        case 62:
            return weekdaysLabel;
        case 65:
            return weekendsLabel;
        case 127:
            return dailyLabel;
        // Any other mask lists each set day by short name, Monday first and Sunday last, joined
        // with a comma and space; for example, 3 (Sunday and Monday) gives Monday's name, then
        // Sunday's.
        default:
            Calendar calendar = Calendar.getInstance();
            List<String> days = new ArrayList<String>();
            if (timeSlot.isDay(2))
            {
                addDayName(days, calendar, Calendar.MONDAY);
            }
            if (timeSlot.isDay(4))
            {
                addDayName(days, calendar, Calendar.TUESDAY);
            }
            if (timeSlot.isDay(8))
            {
                addDayName(days, calendar, Calendar.WEDNESDAY);
            }
            if (timeSlot.isDay(16))
            {
                addDayName(days, calendar, Calendar.THURSDAY);
            }
            if (timeSlot.isDay(32))
            {
                addDayName(days, calendar, Calendar.FRIDAY);
            }
            if (timeSlot.isDay(64))
            {
                addDayName(days, calendar, Calendar.SATURDAY);
            }
            if (timeSlot.isDay(1))
            {
                addDayName(days, calendar, Calendar.SUNDAY);
            }
            return StringUtils.join(days, ", ");
        }
    }

    /**
     * Moves the shared calendar to the given weekday and adds that day's short name in the default
     * locale; the same calendar is reused for every day in the list.
     */
    private static void addDayName(List<String> array, Calendar calendar, int day)
    {
        calendar.set(Calendar.DAY_OF_WEEK, day);
        array.add(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
    }
}
