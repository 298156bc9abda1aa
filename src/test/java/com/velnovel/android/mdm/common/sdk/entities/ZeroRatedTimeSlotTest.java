package com.velnovel.android.mdm.common.sdk.entities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ZeroRatedTimeSlotTest {

    private static Date at(int dayOfWeek, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.set(2026, Calendar.DECEMBER, 14, hour, 30, 0); // a Monday
        // Counts forward from that Monday. Sunday (1) gives (1 - 2 + 7) % 7 = 6 days later, and
        // Monday stays put.
        cal.add(Calendar.DAY_OF_MONTH, (dayOfWeek - Calendar.MONDAY + 7) % 7);
        return cal.getTime();
    }

    @Test
    public void theDefaultNightSlotRunsFromTenPmIntoTheNextMorning() {
        ZeroRatedTimeSlot slot = new ZeroRatedTimeSlot();
        slot.setStartTime(79200); // 10 pm, as the zero-rated time screen adds it
        // 79200 s is 22 * 3600 and 28800 s is 8 * 3600, so the slot ends at 06:00 the next day.
        slot.setDuration(28800); // 8 hours
        slot.setDays(ZeroRatedTimeSlot.SUNDAY);

        assertFalse(slot.getIsTimeInSlot(at(Calendar.SUNDAY, 21)));
        assertTrue(slot.getIsTimeInSlot(at(Calendar.SUNDAY, 23)));
        // This Monday lies before the Sunday sample, so it falls in the previous Sunday's slot.
        assertTrue(slot.getIsTimeInSlot(at(Calendar.MONDAY, 2))); // after midnight, Sunday's slot
        assertFalse(slot.getIsTimeInSlot(at(Calendar.MONDAY, 6)));
        assertFalse(slot.getIsTimeInSlot(at(Calendar.SUNDAY, 2))); // Saturday has no slot
    }
}
