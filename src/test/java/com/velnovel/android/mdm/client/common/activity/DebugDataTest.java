package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.application.ActivityType;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.service.MyDataManagerService;
import com.velnovel.android.mdm.service.ServiceTestSupport;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The debug screens: usage generated from the automation screen reaches the plan's totals that the summary shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class DebugDataTest {

    @Test
    public void generatedUsageIsInThePlansTotal() throws Exception {
        MyDataManagerService service = AppStarter.bindEngine();
        // The test waits up to 20000 for the database before using the sync service.
        assertTrue(service.checkDatabaseConnection(20000));
        ISyncService sync = ServiceTestSupport.bindSync(service);
        sync.acceptTermsOfService(true);
        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        // The plan is made a monthly recurring plan that started 20 days ago, so two days of
        // generated usage fall inside its current cycle.
        plan.setIsConfigured(true);
        plan.setIsRecurring(true);
        plan.setIntervalType(IntervalTypeEnum.Monthly);
        plan.setIntervalCount(1);
        plan.setStartDate(new Date(System.currentTimeMillis() - 20 * 86400000L));
        assertTrue(sync.updatePlan(plan));

        // The drawer id extra tells the debug screen which drawer entry it is.
        Activity debug = AppStarter.start(new Intent(RuntimeEnvironment.getApplication(), ActivityType.Debug.getActivityClass())
                .putExtra("activity_drawer_id", ActivityType.Debug.getLabel()));
        idle();
        // The button is found by its label text.
        button(debug.getWindow().getDecorView(), "Automation data generation").performClick();
        // Robolectric only records a started activity, so the generation screen is started by hand
        // from that intent.
        Activity generation = AppStarter.start(shadowOf(debug).getNextStartedActivity());
        idle();
        fill(generation, R.id.domestic_data_input, "50");     // MB
        fill(generation, R.id.roaming_data_input, "0");
        fill(generation, R.id.domestic_face_time_input, "0"); // minutes
        fill(generation, R.id.roaming_face_time_input, "0");
        fill(generation, R.id.time_period_input, "2");        // days
        generation.findViewById(R.id.btn_generate_data).performClick();
        TextView status = generation.findViewById(R.id.generation_status);
        // Each idle moves the main looper one second ahead. Twenty rounds bound the wait for
        // "DONE".
        for (int i = 0; i < 20 && !"DONE".contentEquals(status.getText()); i++) idle();
        assertEquals("DONE", status.getText().toString());

        long now = System.currentTimeMillis();
        // 50L << 20 is 52428800 bytes, the 50 MB typed above. The window starts three days back to
        // cover the two-day period and ends a minute ahead to take in usage stamped at now.
        assertEquals(50L << 20, sync.fetchTotalUsage(now - 3 * 86400000L, now + 60000, Collections.singletonList(plan),
                UsageCategoryEnum.Data, UsageFilterEnum.All));
    }

    @Test
    public void anEmptyFaceTimeFieldStillStartsTheGeneration() throws Exception {
        AppStarter.bindEngine();
        Activity generation = AppStarter.start(new Intent(RuntimeEnvironment.getApplication(), DebugAutomationDataGenerationActivity.class));
        idle();
        fill(generation, R.id.domestic_face_time_input, "");
        generation.findViewById(R.id.btn_generate_data).performClick();
        // An empty face time field still lets the generation start.
        assertEquals("WORKING", ((TextView) generation.findViewById(R.id.generation_status)).getText().toString());
    }

    @Test
    public void anEmptyPeriodStillSendsTheGenerateCommand() throws Exception {
        AppStarter.bindEngine();
        Activity generation = AppStarter.start(new Intent(RuntimeEnvironment.getApplication(), DebugDataGenerationActivity.class));
        idle();
        ((EditText) generation.findViewById(R.id.row_data_period).findViewById(R.id.edit_text)).setText("");
        generation.findViewById(R.id.btn_generate).performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast is the generate command, whose action is prefixed with the package
        // name.
        assertEquals(generation.getPackageName() + ".DEBUG_COMMANDS", sent.get(sent.size() - 1).getAction());
    }

    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * This advances the main looper by one second of scheduled work.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * This is a depth-first search returning the first button, in child order, whose text matches.
     * It returns null when none matches.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
