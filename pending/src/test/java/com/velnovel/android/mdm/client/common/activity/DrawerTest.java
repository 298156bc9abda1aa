package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.velnovel.android.mdm.client.common.application.ActivityType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every drawer item opens its screen (DrawerActivity.onNavItemClick -> launchDrawerItem). */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void everyDrawerItemOpensItsScreen() throws Exception {
        AppStarter.bindEngine();
        Intent summary = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SummaryActivity.class)
                .putExtra("activity_drawer_id", ActivityType.Summary.getLabel());
        DrawerActivity drawer = Robolectric.buildActivity(SummaryActivity.class, summary).setup().get();
        AppStarter.nextScreen(); // whatever the summary opens by itself (usage-access gate)
        for (ActivityType item : new ActivityType[] {ActivityType.Graph, ActivityType.Maps, ActivityType.Apps,
                ActivityType.Plan, ActivityType.AlarmsOnly, ActivityType.Settings, ActivityType.About}) {
            drawer.onNavItemClick(item);
            Intent opened = AppStarter.nextScreen();
            assertEquals(item.name(), item.getActivityClass().getName(), opened.getComponent().getClassName());
            assertEquals(item.getLabel(), opened.getStringExtra("activity_drawer_id"));
        }
    }
}
