package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.dialog.AlarmDialog;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.RuleTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.mdm.common.util.AlertTexts;
import com.velnovel.android.mdm.service.ServiceTestSupport;
import com.velnovel.android.mdm.service.engine.manager.alarm.AlarmManager;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class AlarmDialogTest {

    @Test
    public void usagePastAnAlarmShowsItsNoticeAndTheAlarmDialogOnTheOpenScreen() throws Exception {
        ISyncService sync = AlarmScreens.engineWithMobilePlan();
        PlanConfig plan = AlarmScreens.mobilePlan(sync);
        // alarm 1 at 1 MiB, as the custom alarms screen saves it
        AlertRule rule = AlarmScreens.alarm1(sync);
        // 1L << 20 = 1048576 bytes, 1 MiB.
        rule.setThreshold(1L << 20);
        rule.setEnabled(true);
        rule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
        // The rule's interval follows the plan's, so the usage below falls in the same period.
        rule.setInterval(plan.getIntervalCount());
        rule.setIntervalType(plan.getIntervalType());
        assertTrue(sync.updateAlertRuleForPlan(rule));
        AlarmsOnlyActivity screen = AlarmScreens.openFromDrawer();

        Usage usage = new Usage();
        usage.setPlanConfig(plan);
        usage.setUsageCategory(UsageCategoryEnum.Data);
        // A second back, so the usage lies within the current period and not in the future.
        usage.setUsageTimestamp(new Date(System.currentTimeMillis() - 1000));
        // 2L << 20 = 2 MiB, twice the threshold.
        usage.setIngressUsage(2L << 20);
        assertTrue(PersistentStoreManager.getInstance().createUsage(usage));
        // the rule's change reaches the alarm engine through the store's notices: let them pass first
        ServiceTestSupport.awaitStoreNotices();
        AlarmManager.getInstance().postEmptyMessage(2003);

        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the engine's alarm check posts the notice and tells the open screen, which shows the dialog
        AlarmScreens.await(() -> dialog(screen) != null && !shadowOf(notices).getAllNotifications().isEmpty());
        AlarmDialog dialog = dialog(screen);
        ITriggeredAlert alert = AlarmManager.getInstance().getTriggeredAlerts().get(0);
        String title = AlertTexts.alertTitle(app, alert);
        assertEquals(app.getString(R.string.Notification_UsageThresholdExceeded), title);
        // Notices are posted under 20000 plus the alert's id, e.g. alert 3 gives 20003.
        Notification notice = shadowOf(notices).getNotification(20000 + alert.getId());
        assertEquals(title, notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(title, ((TextView) dialog.getDialog().findViewById(R.id.heading)).getText().toString());
        // The description is the mobile-usage message formatted with the 1 MiB threshold.
        assertEquals(AlertTexts.alertMessage(app, alert, app.getString(R.string.Notification_MobileUsageExceededAlert), 1L << 20),
                ((TextView) dialog.getDialog().findViewById(R.id.description)).getText().toString());

        // Adjust opens the plan's custom alarms
        dialog.getDialog().findViewById(R.id.btn1).performClick();
        AlarmScreens.idle();
        // The button does not open the screen itself; it asks for AlarmsActivity with the Mobile
        // plan type.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AlarmsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PlanModeTypeEnum.Mobile, next.getParcelableExtra("PlanType"));
    }

    /**
     * Returns only a dialog that is showing; null while none is.
     */
    private static AlarmDialog dialog(AlarmsOnlyActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlarmDialog && ((AlarmDialog) f).getDialog() != null) {
                return (AlarmDialog) f;
            }
        }
        return null;
    }
}
