package com.velnovel.android.mdm.client.common.activity;

import static com.velnovel.android.mdm.client.common.activity.PlanScreens.engineWithMobileCounters;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.idle;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.open;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedTimeSlot;
import com.velnovel.android.mdm.service.engine.datausage.DataUsageCollectorTest;
import com.velnovel.android.mdm.service.engine.persistentStore.TestEngine;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class) // Robolectric's tethering service never answers
public class ZeroRatedTimeTest {

    @Test
    public void usageInsideAZeroRatedTimeSlotIsLeftOutOfThePlansTotal() throws Exception {
        ISyncService sync = engineWithMobileCounters(10123);
        // Read once, so the picker value and the expected start time come from the same hour.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        ZeroRatedTimeActivity activity = open(ZeroRatedTimeActivity.class,
                new Intent().putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) PlanModeTypeEnum.Mobile));
        activity.findViewById(R.id.button_add_first).performClick(); // a new slot, open for editing
        idle();
        RecyclerView slots = activity.findViewById(R.id.time_slots_container);
        View slot = slots.findViewHolderForAdapterPosition(0).itemView;
        ((CheckBox) slot.findViewById(R.id.checkbox_daily)).setChecked(true);
        slot.findViewById(R.id.button_start_time).performClick(); // the start time: this hour
        idle();
        // The picker is found by its fragment tag, pickerDialog.
        Dialog picker = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pickerDialog")).getDialog();
        ((NumberPicker) picker.findViewById(R.id.number_picker)).setValue(hour * 2); // half-hour steps
        picker.findViewById(R.id.button_set).performClick();
        idle();
        // Saving happens on this toggle, with no further confirmation.
        slot.findViewById(R.id.button_toggle).performClick(); // done: the slot is saved
        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        List<ZeroRatedTimeSlot> saved = sync.fetchZeroRatedTimeSlotsForPlanConfig(plan);
        assertEquals(1, saved.size());
        // Start times are stored in seconds from midnight.
        assertEquals(hour * 3600, saved.get(0).getStartTime());
        // No end was picked, so the slot keeps the length it was created with: 28800 s, which is 8
        // h.
        assertEquals(28800, saved.get(0).getDuration());
        // The value that the daily box stores.
        assertEquals(0x7F, saved.get(0).getDays());

        DataUsageCollectorTest.counters.put(10123, new long[]{5000, 500});
        long start = System.currentTimeMillis() - 86400000L;
        long end = System.currentTimeMillis() + 86400000L;
        // The same uid and counters give 4400 here as in the zero-rated apps test.
        TestEngine.await(() -> sync.fetchTotalUsage(start, end, Arrays.asList(plan), UsageCategoryEnum.Data, UsageFilterEnum.All) == 4400, 20000);
        // All of the usage falls inside the slot that starts this hour, so nothing is left outside
        // it.
        assertEquals(0, sync.fetchTotalUsage(start, end, Arrays.asList(plan), UsageCategoryEnum.Data, UsageFilterEnum.NonZeroRatedOnly));
    }
}
