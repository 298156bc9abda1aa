package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.widget.WidgetPlans;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.service.MyDataManagerService;
import com.velnovel.android.mdm.service.engine.manager.notification.NotificationAreaManager;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

import java.util.Date;

/** Add the widget, let its configure screen save it, and see the mobile plan's usage in it after a usage update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class WidgetPlansTest {

    @Test
    public void anAddedWidgetShowsThePlansUsageAfterAUsageUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyDataManagerService service = AppStarter.bindEngine();
        assertTrue(service.checkDatabaseConnection(20000));
        // The sync binder is taken straight from onBind, with no real bind.
        ISyncService sync = ISyncService.Stub.asInterface(service.onBind(new Intent(ISyncService.class.getName())
                .addCategory("android.intent.category.mdm_synchronous")));
        sync.acceptTermsOfService(true);
        // Assumes the engine already holds at least one mobile plan; get(0) throws if there is
        // none.
        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        plan.setIsConfigured(true);
        // The limit is 8,000,000 bytes, against which the progress below is measured.
        plan.setUsageLimit(8000000);
        assertTrue(sync.updatePlan(plan));

        // The launcher adds the widget, then opens the configure screen that the provider info names.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(WidgetPlans.class, R.layout.widget_plans);
        XmlResourceParser info = app.getPackageManager().getReceiverInfo(new ComponentName(app, WidgetPlans.class),
                PackageManager.GET_META_DATA).loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Skips events before the root element, whose attributes hold the configure activity.
        while (info.next() != XmlPullParser.START_TAG) {
        }
        // The attribute is android:configure, so it is looked up under the android namespace.
        String configure = info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        Activity screen = AppStarter.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(app, configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Up to 20 seconds of main looper time; stops as soon as the screen finishes.
        for (int i = 0; i < 20 && !screen.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(0, PersistentStoreManager.getInstance().fetchWidgetConfigById(widgetId).getPage()); // the mobile page

        // Usage arrives and the engine's regular update reaches the widget.
        Usage usage = new Usage();
        // Fetched again so the usage points at the plan as it was stored after updatePlan.
        usage.setPlanConfig(sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0));
        usage.setUsageCategory(UsageCategoryEnum.Data);
        usage.setUsageTimestamp(new Date(System.currentTimeMillis() - 1000));
        // 3,000,000 in plus 1,000,000 out is 4,000,000 bytes, half the limit.
        usage.setIngressUsage(3000000);
        usage.setEgressUsage(1000000);
        assertTrue(PersistentStoreManager.getInstance().createUsage(usage));
        NotificationAreaManager notifier = NotificationAreaManager.getInstance();
        notifier.postEmptyMessage(2003);
        // The message is handled on the notifier's own looper; only after that does the main
        // looper update the widget views.
        shadowOf(notifier.getLooper()).idle();
        ShadowLooper.idleMainLooper();

        View view = widgets.getViewFor(widgetId);
        assertEquals(app.getString(R.string.Widget_MobileUsage), ((TextView) view.findViewById(R.id.text_header)).getText().toString());
        ProgressBar normal = view.findViewById(R.id.progress_bar_normal);
        ProgressBar warn = view.findViewById(R.id.progress_bar_warn);
        // Which bar is visible is left to the widget; the test reads whichever one is shown.
        ProgressBar shown = normal.getVisibility() == View.VISIBLE ? normal : warn;
        assertEquals(50, shown.getProgress()); // 4 MB of the 8 MB limit
    }
}
