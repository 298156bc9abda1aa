package com.velnovel.android.mdm.service.engine.manager.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.RuleTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.mdm.common.util.AlertTexts;
import com.velnovel.android.mdm.service.MyDataManagerService;
import com.velnovel.android.mdm.service.ServiceTestSupport;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.mdm.service.engine.persistentStore.TestEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

/**
 * Stores usage past an alarm's threshold and checks the triggered alert and its notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class AlarmManagerTest {

    private ServiceController<MyDataManagerService> controller;

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void usagePastAnAlarmsThresholdTriggersItsAlertAndNotification() throws Exception {
        controller = ServiceTestSupport.start();
        final ISyncService sync = ServiceTestSupport.bindSync(controller.get());
        sync.acceptTermsOfService(true);
        final PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        plan.setIsConfigured(true);
        plan.setIsRecurring(true);
        plan.setIntervalType(IntervalTypeEnum.Monthly);
        plan.setIntervalCount(1);
        // Starting five days back puts now inside the current monthly interval.
        plan.setStartDate(new Date(System.currentTimeMillis() - 5 * 86400000L));
        // The limit and the alarm threshold are both 1,000,000 bytes.
        plan.setUsageLimit(1000000);
        assertTrue(sync.updatePlan(plan));
        // an alarm at 1 MB, as the alarms screen adds it
        AlertRule rule = new AlertRule();
        rule.setRuleName("1 MB");
        rule.setPlanConfig(plan);
        rule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
        rule.setThreshold(1000000);
        rule.setEnabled(true);
        rule.setIntervalType(IntervalTypeEnum.Monthly);
        rule.setIsAlignedToPlan(true);
        assertTrue(sync.addAlertRuleToPlan(rule));

        Usage usage = new Usage();
        usage.setPlanConfig(plan);
        usage.setUsageCategory(UsageCategoryEnum.Data);
        // One second back keeps the usage inside the interval and out of the future.
        usage.setUsageTimestamp(new Date(System.currentTimeMillis() - 1000));
        // 1,100,000 is 100,000 past the 1,000,000 threshold.
        usage.setIngressUsage(1100000);
        assertTrue(PersistentStoreManager.getInstance().createUsage(usage));
        // the regular usage update of the collector's timer
        final AlarmManager alarms = AlarmManager.getInstance();
        alarms.postEmptyMessage(2003);

        TestEngine.await(() -> !alarms.getTriggeredAlerts().isEmpty());
        List<ITriggeredAlert> triggered = alarms.getTriggeredAlerts();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is 20000 + the alert's id. It is posted later than the alert, so it
        // is awaited on its own.
        TestEngine.await(() -> shadowOf(manager).getNotification(20000 + triggered.get(0).getId()) != null);
        Notification notice = shadowOf(manager).getNotification(20000 + triggered.get(0).getId());
        assertEquals("alarm.notification.channel", notice.getChannelId());
        CharSequence title = notice.extras.getCharSequence(Notification.EXTRA_TITLE);
        // A missing title compares as null instead of throwing.
        assertEquals(AlertTexts.alertTitle(app, triggered.get(0)), title == null ? null : title.toString());
        // the text is the alarm's message, as the alarm dialog shows it
        assertEquals(AlertTexts.alertMessage(app, triggered.get(0), app.getString(R.string.Notification_MobileUsageExceededAlert), 1000000),
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("1 MB", triggered.get(0).getAlertRule().getRuleName());
    }
}
