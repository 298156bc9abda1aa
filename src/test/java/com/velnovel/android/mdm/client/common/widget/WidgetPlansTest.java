package com.velnovel.android.mdm.client.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.WidgetConfig;
import com.velnovel.android.mdm.service.MyDataManagerService;
import com.velnovel.android.mdm.service.engine.MdmEngine;
import com.velnovel.android.mdm.service.engine.manager.notification.NotificationAreaManager;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class WidgetPlansTest {

    private ServiceController<MyDataManagerService> controller;

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void anAddedWidgetShowsThePlansUsageAfterAUsageUpdate() throws Exception {
        controller = Robolectric.buildService(MyDataManagerService.class).create();
        assertTrue(controller.get().checkDatabaseConnection(20000));
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(WidgetPlans.class, R.layout.widget_plans);

        // What the configure screen saves for the new widget.
        WidgetConfig config = new WidgetConfig();
        config.setType(1);
        config.setId(widgetId);
        config.setPage(0);
        config.setWidth(250);
        config.setHeight(110);
        ISyncService sync = ISyncService.Stub.asInterface(controller.get().onBind(new Intent(ISyncService.class.getName())
                .addCategory("android.intent.category.mdm_synchronous")));
        assertTrue(sync.addWidgetConfig(config));

        PersistentStoreManager store = PersistentStoreManager.getInstance();
        store.updatePersistentContext2("terms_of_use_accepted", "1");
        PlanConfig plan = MdmEngine.getInstance().getPlanConfig(PlanModeTypeEnum.Mobile, false);
        plan.setIsConfigured(true);
        plan.setUsageLimit(8000000);
        Usage usage = new Usage();
        usage.setPlanConfig(plan);
        usage.setUsageCategory(UsageCategoryEnum.Data);
        usage.setUsageTimestamp(new Date(System.currentTimeMillis() - 1000));
        usage.setIngressUsage(3000000);
        usage.setEgressUsage(1000000);
        assertTrue(store.createUsage2(usage));

        NotificationAreaManager notifier = NotificationAreaManager.getInstance();
        notifier.postEmptyMessage(2003);
        shadowOf(notifier.getLooper()).idle();
        shadowOf(app.getMainLooper()).idle();

        View view = widgets.getViewFor(widgetId);
        assertEquals(app.getString(R.string.Widget_MobileUsage), ((TextView) view.findViewById(R.id.text_header)).getText().toString());
        ProgressBar normal = view.findViewById(R.id.progress_bar_normal);
        ProgressBar warn = view.findViewById(R.id.progress_bar_warn);
        ProgressBar shown = normal.getVisibility() == View.VISIBLE ? normal : warn;
        assertEquals(50, shown.getProgress());
    }
}
