package com.velnovel.android.mdm.client.common.activity;

import static com.velnovel.android.mdm.client.common.activity.PlanScreens.engineWithMobilePlan;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.idle;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.open;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class) // Robolectric's tethering service never answers
public class ZeroRatedTimeDeleteTest {

    @Test
    public void aSecondQuickTapOnASlotBeingDeletedIsIgnored() throws Exception {
        // Only a mobile plan is needed; no usage is involved.
        engineWithMobilePlan();
        ZeroRatedTimeActivity activity = open(ZeroRatedTimeActivity.class,
                new Intent().putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) PlanModeTypeEnum.Mobile));
        activity.findViewById(R.id.button_add_first).performClick();
        idle();
        RecyclerView slots = activity.findViewById(R.id.time_slots_container);
        // The slot is saved before delete mode, so there is a stored slot to delete.
        slots.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_toggle).performClick(); // saved
        activity.findViewById(R.id.delete_container).performClick(); // delete mode
        idle();
        View slot = slots.findViewHolderForAdapterPosition(0).itemView;
        slot.performClick();
        // The second tap must neither fail nor delete anything else.
        slot.performClick(); // while the row is still on its way out
        idle();
        // The single slot is gone, and nothing more happened.
        assertEquals(0, slots.getAdapter().getItemCount());
    }
}
