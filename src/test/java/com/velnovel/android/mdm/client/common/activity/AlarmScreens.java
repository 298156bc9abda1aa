package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.application.ActivityType;
import com.velnovel.android.mdm.client.common.fragments.CustomAlarmsFragment;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.RuleTypeEnum;
import com.velnovel.android.mdm.common.util.PlanRule;
import com.velnovel.android.mdm.service.MyDataManagerService;
import com.velnovel.android.mdm.service.ServiceTestSupport;
import com.velnovel.android.mdm.service.engine.persistentStore.TestEngine;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** What the alarm screen tests share: an engine with a mobile plan, the screens' rows. */
final class AlarmScreens {

    private AlarmScreens() {
    }

    /** The engine bound, the terms accepted (usage is stored only then) and a monthly 1 GiB mobile plan set up. */
    static ISyncService engineWithMobilePlan() throws Exception {
        // One service instance serves both bindings and every screen opened afterwards, so plans
        // stored through it are what the screens read.
        MyDataManagerService service = AppStarter.bindEngine();
        // Fails here if the engine's database never comes up, instead of failing later inside a
        // plan call.
        assertTrue(service.checkDatabaseConnection(20000));
        ISyncService sync = ServiceTestSupport.bindSync(service);
        sync.acceptTermsOfService(true);
        PlanConfig plan = mobilePlan(sync);
        plan.setIsConfigured(true);
        plan.setIsRecurring(true);
        plan.setIntervalType(IntervalTypeEnum.Monthly);
        plan.setIntervalCount(1);
        // The start is five days back (5 × 86,400,000 ms = 432,000,000 ms), so today falls inside
        // the first monthly cycle.
        plan.setStartDate(new Date(System.currentTimeMillis() - 5 * 86400000L));
        // 1L << 30 = 1,073,741,824 bytes.
        plan.setUsageLimit(1L << 30);
        assertTrue(sync.updatePlan(plan));
        // the engine makes the plan's automatic rules (the billing cycle summary, a time rule, last);
        // their names are hidden, so they share the name of the custom alarms
        TestEngine.await(() -> alarm1(sync) != null && alarm1(sync).getRuleType() == RuleTypeEnum.Time);
        return sync;
    }

    static PlanConfig mobilePlan(ISyncService sync) throws Exception {
        return sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
    }

    /** The rule that the custom alarms screen's first row edits. */
    static AlertRule alarm1(ISyncService sync) throws Exception {
        PlanConfig plan = mobilePlan(sync);
        // Null until the engine has made the rule, so setup waits for it before any test reads it.
        return sync.fetchAlertRuleForPlanByName(plan, PlanRule.formatConfigRuleKey(plan, PlanRule.LEGACY_RULE_PLAN_LOWER), false);
    }

    /**
     * Five one-second steps advance the looper clock by 5 s; no wall time passes, so work on other
     * threads may not have finished.
     */
    static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** Lets the engine's threads and the screen's looper (its clock too) run until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // At most 300 rounds: 15 s of wall time for the engine's threads and 300 s of looper time.
        // The condition is checked once more after the loop, so a result that arrives in the last
        // round still passes.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        assertTrue("condition not reached", condition.call());
    }

    /** The alarms screen as the drawer's "My alarms" item opens it. */
    static AlarmsOnlyActivity openFromDrawer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityType.AlarmsOnly.getActivityClass())
                .putExtra("activity_drawer_id", ActivityType.AlarmsOnly.getLabel());
        AlarmsOnlyActivity activity = (AlarmsOnlyActivity) AppStarter.start(intent);
        idle();
        return activity;
    }

    /** The plan's custom alarms, as the alarms screen's "Set custom alarms" row opens them. */
    static ActivityController<AlarmsActivity> openCustomAlarms() throws Exception {
        AlarmsOnlyActivity list = openFromDrawer();
        // Row 0 of the custom alarms fragment is the "Set custom alarms" row. Robolectric only
        // records the intent the click starts, so the next screen is built from that intent by
        // hand.
        row(list, CustomAlarmsFragment.class, 0).performClick();
        // This takes the intent off the recorded list. If the click started nothing it is null,
        // and the next line fails.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(AlarmsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<AlarmsActivity> controller = Robolectric.buildActivity(AlarmsActivity.class, next).setup();
        idle();
        return controller;
    }

    /** The i-th row of a fragment of the screen. */
    static View row(FragmentActivity activity, Class<? extends Fragment> type, int i) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return rows(f).getChildAt(i);
            }
        }
        // Names the fragment class when no fragment of that type is attached.
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * The layout must hold a view with id root. Before the fragment's view exists, getView is
     * null.
     */
    static ViewGroup rows(Fragment fragment) {
        return fragment.getView().findViewById(R.id.root);
    }
}
