package com.velnovel.android.mdm.client.common.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.velnovel.android.mdm.client.common.survey.exception.SurveyException;
import com.velnovel.android.mdm.client.common.survey.model.Answer;
import com.velnovel.android.mdm.client.common.survey.model.Question;
import com.velnovel.android.mdm.client.common.survey.rest.SurveyApiClient;
import com.velnovel.android.mdm.client.common.survey.rest.model.post.AnswerPostData;
import com.velnovel.android.mdm.client.common.survey.rest.model.post.BindDevicePostData;
import com.velnovel.android.mdm.client.common.survey.rest.model.response.QuestionResponse;
import com.velnovel.android.mdm.client.common.survey.rest.service.SurveyApiService;

import java.util.List;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SurveyClientTest {

    private static final String QUESTIONS = "["
            + "{\"qid\":1,\"qorder\":1,\"input_type\":\"singleselect\",\"question\":\"Q1\","
            + "\"option\":[{\"value\":\"yes\",\"next_qid\":3},{\"value\":\"no\"}]},"
            + "{\"qid\":2,\"qorder\":2,\"input_type\":\"multiselect\",\"question\":\"Q2\","
            + "\"option\":[{\"value\":\"a\"},{\"value\":\"b\"}]},"
            + "{\"qid\":3,\"qorder\":3,\"input_type\":\"multiselect\",\"question\":\"Q3\","
            + "\"option\":[{\"value\":\"c\"},{\"value\":\"d\"}]}]";

    /** Binds, fetches, answers with a branch that skips question 2, posts; the server keeps the answers. */
    @Test
    public void answersReachTheSurveyServer() throws Exception {
        // reset clears answers kept from earlier tests, so the count below starts from zero.
        LocalServer.start();
        LocalServer.reset();
        LocalServer.putSurvey(7, QUESTIONS);
        Application app = RuntimeEnvironment.getApplication();
        SurveyApiService api = new SurveyApiClient().getApiService();

        // The device is bound before questions are fetched or answers posted.
        assertEquals(200, api.bindDevice("token",
                new BindDevicePostData("dev-1", "N/A", "en", app.getResources().getDisplayMetrics())).getStatus());
        QuestionResponse response = api.fetchQuestions("token", "dev-1", 7, "en", "b", "p");
        assertEquals(3, response.getQuestions().size());

        SurveyNavigator navigator = new SurveyNavigator(app, response.getQuestions(), null);
        navigator.loadQuestion(0);
        answer(navigator.getCurrentQuestion(), "yes");
        // nextIndex is a list position: index 2 is qid 3.
        int next = navigator.nextIndex();
        assertEquals(2, next); // "yes" branches to qid 3, past qid 2
        navigator.loadQuestion(next);
        answer(navigator.getCurrentQuestion(), "d");
        // Past the last question nextIndex gives -100, and isLastReached agrees.
        assertEquals(-100, navigator.nextIndex());
        assertTrue(navigator.isLastReached());

        AnswerPostData data = new AnswerPostData();
        data.setsID(7);
        data.setDeviceID("dev-1");
        data.setAnswers(navigator.getAnswers());
        assertEquals(200, api.postAnswers("token", data, "android", "dev-1").getStatus());
        List<String> kept = LocalServer.surveyAnswers(7);
        assertEquals(1, kept.size());
        // qid 2 is missing because the branch skipped it; answers keep the order they were given.
        assertTrue(kept.get(0), kept.get(0).contains("\"answers\":[{\"qid\":1,\"answer\":[\"yes\"]},{\"qid\":3,\"answer\":[\"d\"]}]"));
    }

    /** Questions of a type the app cannot show are skipped, the last one too, and the survey still ends. */
    @Test
    public void unsupportedQuestionsAreSkippedAndTheSurveyEnds() throws Exception {
        // Numeric questions fill both an inner position and the last one.
        Question.QuestionList questions = new Gson().fromJson("["
                + "{\"qid\":1,\"qorder\":1,\"input_type\":\"singleselect\",\"question\":\"Q1\",\"option\":[{\"value\":\"yes\"}]},"
                + "{\"qid\":2,\"qorder\":2,\"input_type\":\"numeric\",\"question\":\"Q2\",\"option\":[]},"
                + "{\"qid\":3,\"qorder\":3,\"input_type\":\"singleselect\",\"question\":\"Q3\",\"option\":[{\"value\":\"no\"}]},"
                + "{\"qid\":4,\"qorder\":4,\"input_type\":\"numeric\",\"question\":\"Q4\",\"option\":[]}]",
                Question.QuestionList.class);
        SurveyNavigator navigator = new SurveyNavigator(RuntimeEnvironment.getApplication(), questions, null);
        navigator.loadQuestion(0);
        answer(navigator.getCurrentQuestion(), "yes");
        // The numeric question cannot be shown and throws, but the navigator still moves past it,
        // so the next call reaches qid 3.
        assertThrows(SurveyException.class, () -> navigator.loadQuestion(navigator.nextIndex()));
        navigator.loadQuestion(navigator.nextIndex());
        assertEquals(3, navigator.getCurrentQuestion().getId());
        answer(navigator.getCurrentQuestion(), "no");
        // A last question that cannot be shown also throws, yet the survey still counts as ended.
        assertThrows(SurveyException.class, () -> navigator.loadQuestion(navigator.nextIndex()));
        assertEquals(-100, navigator.nextIndex());
    }

    /**
     * A single chosen value, wrapped in an array as the answer model expects.
     */
    private static void answer(Question question, String value) {
        Answer answer = new Answer(question.getId());
        answer.setAnswer(new String[]{value});
        question.setAnswer(answer);
    }
}
