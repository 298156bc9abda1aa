package com.velnovel.android.mdm.client.common.activity;

import static com.velnovel.android.mdm.client.common.activity.PlanScreens.engineWithMobilePlan;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.firstCard;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.open;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class) // Robolectric's tethering service never answers
public class MyPlansTest {

    @Test
    public void theSavedPlanIsListedAndOpensForEditing() throws Exception {
        engineWithMobilePlan();
        // An empty intent opens the list of saved plans.
        PlanActivity activity = open(PlanActivity.class, new Intent());

        RecyclerView.ViewHolder card = firstCard(activity);
        // Only the title's ending is fixed, so only that is checked.
        assertTrue(((TextView) card.itemView.findViewById(R.id.plan_title)).getText().toString().endsWith(" monthly mobile plan"));
        assertEquals("Renews on the 1st of each month", ((TextView) card.itemView.findViewById(R.id.cycle_info)).getText().toString());

        card.itemView.findViewById(R.id.edit_icon).performClick();
        // The first entry of the card's overflow menu is edit.
        pick(card, "overflowMenu", 0);
        Intent edit = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SetPlanActivity.class.getName(), edit.getComponent().getClassName());
        // 4 is the setup type the edit entry passes, the same type opened with
        // SetPlanTest.open(4).
        assertEquals(4, edit.getIntExtra("intent.setup.type", 0));
    }
}
