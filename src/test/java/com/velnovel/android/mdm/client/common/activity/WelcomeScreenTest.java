package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The welcome screen before the engine has answered (its own class: no engine is started here). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class WelcomeScreenTest {

    @Test
    public void aChoiceWaitingForTheEngineLeavesNoSpinnerAfterAPause() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE); // else the screen goes back to the launcher
        Intent intent = new Intent(app, WelcomeActivity.class);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo(); // the app's task, as a device lists it
        task.baseActivity = task.topActivity = intent.getComponent();
        task.numActivities = 1;
        // The only listed task has the welcome screen at both ends.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        // setup runs create, start and resume; no engine is bound, so any engine call goes
        // unanswered.
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
        // Runs work that the screen posted while it was being set up.
        ShadowLooper.idleMainLooper();

        // With no engine the choice cannot finish, so the spinner stays up.
        welcome.get().findViewById(R.id.BtnMobilePlan).performClick();
        ViewGroup screen = welcome.get().findViewById(R.id.big_container);
        // The spinner is taken as the last child of big_container; the next line checks that it is
        // one.
        View spinner = screen.getChildAt(screen.getChildCount() - 1);
        assertTrue(spinner instanceof CircularProgressBar);
        assertEquals(View.VISIBLE, spinner.getVisibility()); // while the choice waits for the engine
        // The engine still has not answered when the screen comes back, yet the spinner must be
        // gone.
        welcome.pause().resume();
        assertEquals(View.GONE, spinner.getVisibility());
    }
}
