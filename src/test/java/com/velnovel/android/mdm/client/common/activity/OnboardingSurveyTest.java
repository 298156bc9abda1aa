package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.service.ServiceTestSupport;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class OnboardingSurveyTest {

    @After
    public void tearDown() {
        LocalServer.stop();
        LocalServer.reset();
    }

    /** Lets the survey server answer until the screen shows the view. */
    private static View await(Activity screen, int id) throws InterruptedException {
        for (int i = 0; i < 120 && screen.findViewById(id) == null; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(250);
        }
        View view = screen.findViewById(id);
        assertNotNull(view);
        return view;
    }

    /** Serves the survey with these questions and opens it as a saved plan set-up does (SetPlanActivity.finishSetup). */
    private static Activity openSurvey(String questions) throws Exception {
        LocalServer.start();
        LocalServer.putSurvey(7, questions);
        RuntimeEnvironment.getApplication().getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit()
                .putInt("OnboardingQuestionnaireSurveyID", 7).commit();
        ServiceTestSupport.bindSync(AppStarter.bindEngine()).acceptTermsOfService(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class)
                .putExtra("survey.show.all.set", true).putExtra("extra.plan.p", 1);
        return AppStarter.start(intent);
    }

    /** A geocoder that places every point in the United Kingdom. */
    @Implements(Geocoder.class)
    public static class UkGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.UK);
            address.setCountryCode("GB");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void answeringTheSurveyPostsTheAnswersAndEndsOnTheAllSetScreen() throws Exception {
        Activity survey = openSurvey("[{\"qid\":1,\"qorder\":1,\"input_type\":\"singleselect\",\"question\":\"Q1\","
                + "\"option\":[{\"value\":\"yes\"},{\"value\":\"no\"}]}]");

        await(survey, R.id.do_survey).performClick();
        ListView choices = (ListView) await(survey, android.R.id.list);
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        survey.findViewById(R.id.next_btn).performClick();
        await(survey, R.id.close_survey).performClick();

        Intent next = AppStarter.awaitScreen();
        assertEquals(AllSetActivity.class.getName(), next.getComponent().getClassName());
        List<String> kept = LocalServer.surveyAnswers(7);
        assertEquals(1, new HashSet<>(kept).size()); // one set of answers (a slow post may be retried)
        assertTrue(kept.get(0), kept.get(0).contains("\"answers\":[{\"qid\":1,\"answer\":[\"no\"]}]"));
    }

    @Test
    @Config(shadows = UkGeocoder.class)
    public void withNoSimCountryAQuestionForTheCountryOfTheLastGpsFixIsAsked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Activity survey = openSurvey("[{\"qid\":1,\"qorder\":1,\"regions\":[\"GB\"],\"input_type\":\"singleselect\","
                + "\"question\":\"Q1\",\"option\":[{\"value\":\"yes\"}]}]");

        await(survey, R.id.do_survey);
    }

    @Test
    public void aSurveyTheServerCannotServeMovesOnToTheAllSetScreenOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        LocalServer.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit()
                .putInt("OnboardingQuestionnaireSurveyID", 8).commit(); // the server has no survey 8: the fetch fails
        ServiceTestSupport.bindSync(AppStarter.bindEngine()).acceptTermsOfService(true);
        AppStarter.start(new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class)
                .putExtra("survey.show.all.set", true).putExtra("extra.plan.p", 1));

        Intent next = AppStarter.awaitScreen();
        assertEquals(AllSetActivity.class.getName(), next.getComponent().getClassName());
        assertNull(AppStarter.nextScreen());
    }
}
