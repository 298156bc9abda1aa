package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.planconfig.BaseSetPlanFragment;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.util.BinaryUnit;
import com.velnovel.android.mdm.service.ServiceTestSupport;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class SetPlanTest {

    /** The set-up screen as the welcome screen opens it (WelcomeActivity.launchSetPlan). */
    static SetPlanActivity open(int setupType) throws Exception {
        // These are the extras the welcome screen passes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetPlanActivity.class)
                .putExtra("intent.setup.type", setupType).putExtra("extra.from.onboarding", true);
        SetPlanActivity screen = (SetPlanActivity) AppStarter.start(intent);
        // Waits at most 60 × 250 ms = 15 s for the form. If it never appears, open still returns
        // and form() gives null.
        for (int i = 0; i < 60 && screen.getSupportFragmentManager().findFragmentById(R.id.content_frame) == null; i++) {
            AppStarter.nextScreen(); // the plan loads, with its cycle usage, on the engine's threads
            Thread.sleep(250);
        }
        return screen;
    }

    static BaseSetPlanFragment form(SetPlanActivity screen) {
        return (BaseSetPlanFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static EditText field(Fragment form, int row) {
        return form.getView().findViewById(row).findViewById(R.id.edit_text);
    }

    /** Whether the screen's Save entry is enabled, as its options menu shows it. */
    static boolean saveEnabled(SetPlanActivity screen) {
        // A throwaway popup menu supplies a Menu for the screen to fill and update, which the test
        // can then read.
        android.view.Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_save_plan).isEnabled();
    }

    /** Picks a row's menu entry as its popup menu does. */
    static void pick(BaseSetPlanFragment form, int row, int item) {
        // The row id goes in the item's group id and the entry in its item id, which together are
        // what onMenuItemClick receives.
        MenuItem entry = new PopupMenu(form.getContext(), form.getView()).getMenu().add(row, item, item, "");
        form.onMenuItemClick(entry);
    }

    @Test
    public void aWeeklyMobilePlanIsSavedWithItsLimitAndStartDay() throws Exception {
        ISyncService sync = ServiceTestSupport.bindSync(AppStarter.bindEngine());
        sync.acceptTermsOfService(true);
        SetPlanActivity screen = open(1);
        BaseSetPlanFragment form = form(screen);

        field(form, R.id.row_data_limit).setText("500"); // in the unit of the default limit, MiB
        pick(form, R.id.row_billing_cycle, 1); // weekly
        // The start-date row is tapped first, so the weekday answer below goes to that row.
        form.getView().findViewById(R.id.row_cycle_start_date).findViewById(R.id.dropdown).performClick();
        form.onWeekdaySet(Calendar.MONDAY); // as the weekday picker answers
        // Returns true only if the screen handled Save.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_plan)));

        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        assertTrue(plan.getIsConfigured());
        // 500 MiB is 500 × 1048576 = 524288000 bytes.
        assertEquals(500L * BinaryUnit.Mebibyte.getBytes(), plan.getUsageLimit());
        assertEquals(IntervalTypeEnum.Weekly, plan.getIntervalType());
        Calendar start = Calendar.getInstance();
        start.setTime(plan.getStartDate());
        assertEquals(Calendar.MONDAY, start.get(Calendar.DAY_OF_WEEK));
        // A plan saved during onboarding leads on to the survey screen.
        Intent next = AppStarter.awaitScreen();
        assertEquals(SurveyActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void clearingTheUsedThisCycleFieldLeavesNoUsageAdjustmentInThePlan() throws Exception {
        ISyncService sync = ServiceTestSupport.bindSync(AppStarter.bindEngine());
        sync.acceptTermsOfService(true);
        SetPlanActivity screen = open(1);
        BaseSetPlanFragment form = form(screen);

        field(form, R.id.row_used_this_cycle).setText("5");
        field(form, R.id.row_used_this_cycle).setText(""); // the user deletes what was typed

        // The cleared field must leave 0, not the 5 typed before it.
        assertEquals(0L, screen.getPlanState().getPlanConfig().getUsageLimitAdjustment());
    }
}
