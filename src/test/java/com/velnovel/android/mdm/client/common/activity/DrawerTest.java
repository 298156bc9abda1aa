package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.application.ActivityType;
import com.velnovel.android.mdm.client.common.data.PlanDetails;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Every drawer item opens its screen: a tap on its row in the drawer list starts it (the share row shares the app). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class) // Robolectric's tethering service never answers
public class DrawerTest {

    @Test
    public void everyDrawerItemOpensItsScreen() throws Exception {
        AppStarter.bindEngine();
        Intent about = new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class)
                .putExtra("activity_drawer_id", ActivityType.About.getLabel());
        // Starting About with its drawer id makes About the screen already open.
        DrawerActivity drawer = (DrawerActivity) AppStarter.start(about);
        AppStarter.nextScreen(); // the engine connects and the drawer is built
        RecyclerView list = drawer.findViewById(R.id.list_view_left_drawer);
        List<ActivityType> opened = new ArrayList<>();
        for (int position = 0; position < drawer.drawerItems.size(); position++) {
            PlanDetails item = drawer.drawerItems.get(position);
            // RecyclerView only keeps view holders for rows it has laid out. Scrolling and idling
            // make the row at this position exist before it is looked up.
            list.scrollToPosition(position);
            ShadowLooper.idleMainLooper();
            android.view.View row = list.findViewHolderForAdapterPosition(position).itemView;
            if (item.getId() == 1) { // the share row: its button shares the app
                row.findViewById(R.id.BtnShareApp).performClick();
                assertEquals(Intent.ACTION_SEND, AppStarter.nextScreen().getAction());
                continue;
            }
            row.performClick();
            Intent next = AppStarter.nextScreen();
            if (item.getPlanType() == ActivityType.About) {
                assertEquals(null, next); // the screen that is open already
                continue;
            }
            // The item's name is the failure message. A null class name, when nothing started,
            // fails here instead of throwing below.
            assertEquals(item.getPlanType().name(), item.getPlanType().getActivityClass().getName(),
                    next == null ? null : next.getComponent().getClassName());
            assertEquals(item.getPlanType().getLabel(), next.getStringExtra("activity_drawer_id"));
            opened.add(item.getPlanType());
        }
        // containsAll lets the drawer hold more items than these without failing. The opened list
        // is the message.
        assertTrue(opened.toString(), opened.containsAll(java.util.Arrays.asList(ActivityType.Summary, ActivityType.Graph,
                ActivityType.Maps, ActivityType.Apps, ActivityType.Plan, ActivityType.AlarmsOnly, ActivityType.Settings)));
    }
}
