package com.velnovel.android.mdm.service.engine.manager.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.service.MyDataManagerService;
import com.velnovel.android.mdm.service.ServiceTestSupport;
import com.velnovel.android.mdm.service.engine.MdmEngine;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class PersistentNotificationTest {

    private ServiceController<MyDataManagerService> controller;

    @After
    public void tearDown() {
        // The service is built per test and destroyed here, so each test starts a fresh one.
        controller.destroy();
    }

    @Test
    public void showsTheCurrentPlansUsageAfterAUsageUpdate() throws Exception {
        controller = Robolectric.buildService(MyDataManagerService.class).create();
        // Every step below writes through the store, so the test stops here if the connection
        // check fails.
        assertTrue(controller.get().checkDatabaseConnection(20000));
        Application app = RuntimeEnvironment.getApplication();
        PersistentStoreManager store = PersistentStoreManager.getInstance();
        store.updatePersistentContext("terms_of_use_accepted", "1");
        PlanConfig plan = MdmEngine.getInstance().getPlanConfig(PlanModeTypeEnum.Mobile, false);
        Usage usage = new Usage();
        usage.setPlanConfig(plan);
        usage.setUsageCategory(UsageCategoryEnum.Data);
        // One second before now, so the row lies inside the plan's current period rather than at
        // its boundary.
        usage.setUsageTimestamp(new Date(System.currentTimeMillis() - 1000));
        // 3000000 in plus 1000000 out gives 4000000 bytes, which the bar below reads against the
        // limit.
        usage.setIngressUsage(3000000);
        usage.setEgressUsage(1000000);
        assertTrue(store.createUsage(usage));
        // the row reaches the store's cached totals first; the plan change then empties them
        ServiceTestSupport.awaitStoreNotices();
        plan.setIsConfigured(true);
        // 4000000 of 8000000 is the 50 percent the shown bar must report.
        plan.setUsageLimit(8000000);
        assertTrue(store.updatePlanConfig(plan));

        NotificationAreaManager notifier = NotificationAreaManager.getInstance();
        notifier.postEmptyMessage(2003);
        // Idling the manager's looper runs the posted message now, so the notification exists
        // before it is read.
        shadowOf(notifier.getLooper()).idle();

        // Prefer the notification posted under id 1 when there is one; otherwise use the service's
        // foreground notification.
        Notification shown = shadowOf(controller.get()).getLastForegroundNotification();
        android.app.NotificationManager manager = app.getSystemService(android.app.NotificationManager.class);
        Notification latest = shadowOf(manager).getNotification(1);
        if (latest != null) {
            shown = latest;
        }
        // The RemoteViews are inflated into a throwaway parent so their views can be looked up.
        View view = shown.contentView.apply(app, new FrameLayout(app));
        // 4 MB of the 8 MB limit: the usage bar (normal, or warn when ahead of the period) is at half.
        ProgressBar normal = view.findViewById(R.id.progress_bar_normal_mobile);
        ProgressBar warn = view.findViewById(R.id.progress_bar_warn_mobile);
        // Only one of the two bars is expected to be visible, so the check takes whichever one is.
        ProgressBar shownBar = normal.getVisibility() == View.VISIBLE ? normal : warn;
        assertEquals(View.VISIBLE, shownBar.getVisibility());
        assertEquals(50, shownBar.getProgress());
        assertEquals(View.VISIBLE, view.findViewById(R.id.home_bar).getVisibility());
    }
}
