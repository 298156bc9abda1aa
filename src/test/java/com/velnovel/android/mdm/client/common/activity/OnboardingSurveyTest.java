package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.service.ServiceTestSupport;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class OnboardingSurveyTest {

    @After
    public void tearDown() {
        // The server is stopped and reset so surveys and answers stored by one test do not reach
        // the next.
        LocalServer.stop();
        LocalServer.reset();
    }

    /** Lets the survey server answer until the screen shows the view. */
    private static View await(Activity screen, int id) throws InterruptedException {
        // This allows up to 120 rounds. Each idles the main looper and then sleeps 250 ms so the
        // server's answers can arrive.
        for (int i = 0; i < 120 && screen.findViewById(id) == null; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(250);
        }
        View view = screen.findViewById(id);
        // A view that never appears fails here, not with a null pointer later.
        assertNotNull(view);
        return view;
    }

    @Test
    public void answeringTheSurveyPostsTheAnswersAndEndsOnTheAllSetScreen() throws Exception {
        LocalServer.start();
        // Survey 7 has one single-select question with the options "yes" and "no".
        LocalServer.putSurvey(7, "[{\"qid\":1,\"qorder\":1,\"input_type\":\"singleselect\",\"question\":\"Q1\","
                + "\"option\":[{\"value\":\"yes\"},{\"value\":\"no\"}]}]");
        // This preference points the onboarding survey at survey 7.
        RuntimeEnvironment.getApplication().getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit()
                .putInt("OnboardingQuestionnaireSurveyID", 7).commit();
        ServiceTestSupport.bindSync(AppStarter.bindEngine()).acceptTermsOfService(true);
        // As a saved plan set-up opens it (SetPlanActivity.finishSetup).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class)
                .putExtra("survey.show.all.set", true).putExtra("extra.plan.p", 1);
        Activity survey = AppStarter.start(intent);

        await(survey, R.id.do_survey).performClick();
        ListView choices = (ListView) await(survey, android.R.id.list);
        // Position 1 is "no", the answer expected in the posted body.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        survey.findViewById(R.id.next_btn).performClick();
        await(survey, R.id.close_survey).performClick();

        Intent next = AppStarter.awaitScreen();
        assertEquals(AllSetActivity.class.getName(), next.getComponent().getClassName());
        List<String> kept = LocalServer.surveyAnswers(7);
        assertEquals(1, new HashSet<>(kept).size()); // one set of answers (a slow post may be retried)
        assertTrue(kept.get(0), kept.get(0).contains("\"answers\":[{\"qid\":1,\"answer\":[\"no\"]}]"));
    }
}
