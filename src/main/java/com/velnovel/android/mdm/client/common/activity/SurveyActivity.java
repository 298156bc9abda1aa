package com.velnovel.android.mdm.client.common.activity;

import android.animation.Animator;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.application.ActivityType;
import com.velnovel.android.mdm.client.common.data.BasePeriod;
import com.velnovel.android.mdm.client.common.falcon.FalconTestUser;
import com.velnovel.android.mdm.client.common.survey.SurveyListener;
import com.velnovel.android.mdm.client.common.survey.exception.SurveyException;
import com.velnovel.android.mdm.client.common.survey.fragment.EndFragment;
import com.velnovel.android.mdm.client.common.survey.fragment.StartFragment;
import com.velnovel.android.mdm.client.common.survey.SurveyNavigator;
import com.velnovel.android.mdm.client.common.survey.model.Question;
import com.velnovel.android.mdm.client.common.survey.rest.HostResolver;
import com.velnovel.android.mdm.client.common.survey.rest.SurveyApiClient;
import com.velnovel.android.mdm.client.common.survey.rest.model.post.AnswerPostData;
import com.velnovel.android.mdm.client.common.survey.rest.model.post.BindDevicePostData;
import com.velnovel.android.mdm.client.common.survey.rest.model.response.BaseResponse;
import com.velnovel.android.mdm.client.common.survey.rest.model.response.QuestionResponse;
import com.velnovel.android.mdm.client.common.utils.LeanplumEventsEnum;
import com.velnovel.android.mdm.client.common.view.AnimatingProgressBar;
import com.velnovel.android.mdm.client.common.view.CustomTypeFaceButton;
import com.velnovel.android.mdm.common.util.CountryCodeUtil;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

import retrofit.RetrofitError;

/**
 * Activity that used to perform basic Survey functionality, and is embedded
 * using fragments:
 * <ul>
 * <li>{@link com.velnovel.android.mdm.client.common.survey.fragment.EndFragment}</li>
 * <li>{@link com.velnovel.android.mdm.client.common.survey.fragment.StartFragment}</li>
 * </ul>
 */
public class SurveyActivity extends UsageViewBaseActivity implements
        SurveyListener {
    private static final String tag = SurveyActivity.class.getSimpleName();

    // UI fields
    private ViewGroup buttonWrapper;
    private TextView skipText;
    private CustomTypeFaceButton nextButton;
    private AnimatingProgressBar surveyProgressBar;
    private CircularProgressBar circularProgress;

    // Auxiliary
    private SurveyNavigator questionnaire;
    private SurveyApiClient restClient;
    private AsyncTask deviceBindTask; // For registering survey's ID with
    // server
    private AsyncTask questionFetchTask;

    /**
     * Written on AsyncTask callbacks and read in onResume and onEngineConnected to decide whether
     * a bind or fetch still has to run; each flag is set once its task's onPostExecute path runs,
     * whether the result was good or not.
     */
    private volatile boolean bindFinished = false;
    private volatile boolean questionsFetched = false;

    // Backend data fields
    private String deviceId;
    private String region;
    /**
     * -1 means no survey; onEngineConnected binds only when this is zero or more, otherwise it
     * leaves the survey at once through getSlots.
     */
    private int surveyId = -1;

    // Extras
    private boolean showAllSet;
    private boolean showNoThanks;
    private int planId = 0;

    private String endPageText; // Inject the body of end page from intent
    private boolean notificationsWereEnabled; // holder for notification state

    /**
     * Invoked by the Activity framework when this Activity is
     * initially created. Hook for performing initialization
     * upon creation and for explicitly assigning values
     * to expensive resources(if required). Remember to call back to super
     * before doing any operations (e.g. when overriding) in this methods.
     * 
     * @param savedInstanceState
     *            Previous Activity state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        final Bundle extras = getIntent().getExtras();
        
        
        // Defaults to true when the extra is absent, while showAllSet and planId fall back to
        // false and 0.
        showNoThanks = true;

        if (extras != null) {
            if (extras.containsKey("survey.show.no.thanks")) {
                showNoThanks = extras.getBoolean("survey.show.no.thanks");
            }
            if (extras.containsKey("survey.end.page.text")) {
                endPageText = extras.getString("survey.end.page.text");
            }
            if (extras.containsKey("survey.show.all.set")) {
                showAllSet = extras.getBoolean("survey.show.all.set");
            }
            if (extras.containsKey("extra.plan.p")) {
                planId = extras.getInt("extra.plan.p");
            }
        }

        // UI control initialization
        nextButton = (CustomTypeFaceButton) findViewById(R.id.next_btn);
        skipText = (TextView) findViewById(R.id.txt_skip);
        surveyProgressBar = (AnimatingProgressBar) findViewById(R.id.progress);
        circularProgress = (CircularProgressBar) findViewById(R.id.progress_circular);
        buttonWrapper = (ViewGroup) findViewById(R.id.button_wrapper);

        // Initialize fields to their original state
        nextButton.setVisibility(View.INVISIBLE);
        skipText.setVisibility(View.INVISIBLE);
        surveyProgressBar.setVisibility(View.INVISIBLE);
        buttonWrapper.setVisibility(View.GONE);

        restClient = new SurveyApiClient();

        // A surveyId restored in onRestoreInstanceState runs after onCreate and so replaces this
        // stored value.
        if (preferences != null && preferences.contains("OnboardingQuestionnaireSurveyID")) {
            surveyId = preferences.getInt("OnboardingQuestionnaireSurveyID", -1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tasks are cancelled here so their results never reach a paused Activity; onResume
        // restarts whichever one had not finished.
        showSpinner(false);
        if (isTaskActive(deviceBindTask)) {
            deviceBindTask.cancel(true);
        }
        if (isTaskActive(questionFetchTask)) {
            questionFetchTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only one task restarts, and the bind takes priority because a finished bind itself
        // starts the question fetch. A null task means it never started, and onEngineConnected is
        // then the path that starts it.
        if ((deviceBindTask != null) && (bindFinished == false)
                && !deviceBindTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            startDeviceBind();
        } else if ((questionFetchTask != null) && (questionsFetched == false)
                && !questionFetchTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            startQuestionFetch();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the ID of the survey so it can be restored
        // if the Activity is recreated
        outState.putInt("survey.id.key", surveyId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore the ID of the survey to continue asking questions!
        if (savedInstanceState != null && savedInstanceState.containsKey("survey.id.key")) {
            surveyId = savedInstanceState.getInt("survey.id.key");
        }
    }

    private boolean landingEventSentFlag = false;

    /**
     * Set up the questionnaire from the questions returned by the server and show the
     * start fragment. If the questionnaire holds no questions, the survey is closed.
     *
     * @param questions The list of questions as returned by the server
     */
    private void loadQuestions(Question.QuestionList questions) {
        // The survey is marked as presented as soon as the questions load, even if the user never
        // answers one.
        syncUpdatePreference("on_boarding_survey_presented", "true");
        String regionOverride = syncFetchPreference("debug_survey_region", "");
        // A non-empty debug override replaces the SIM country code as the region sent with the
        // answers.
        region = StringUtils.isEmpty(regionOverride) ? CountryCodeUtil.getSimCountryCode(this)
                : regionOverride;
        questionnaire = new SurveyNavigator(this, questions, region);
        // Check if questionnaire actually contains Questions
        if (questionnaire.hasQuestions()) {
            // The landing event is sent at most once per Activity instance, even if the questions
            // load again after a resume.
            if (!landingEventSentFlag) {
                logLeanplumEvent(LeanplumEventsEnum.EVENT_ON_BOARDING_SURVEY_LANDING);
                landingEventSentFlag = true;
            }
            this.questionnaire.finish();
            nextButton.setEnabled(true);
            nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    showNextQuestion();
                }
            });

            // The bar works in percent, 0 to 100; showNextQuestion sets it to 100 before the answers are
            // submitted.
            surveyProgressBar.setMax(100);
            surveyProgressBar.setProgress(0);

            ClickableSpan clickableSpan = new ClickableSpan() {
                public void onClick(View textView) {
                    textView.invalidate();
                    showNextQuestion();
                }
            };
            makeLinkClickable(skipText, clickableSpan);

            surveyProgressBar.setVisibility(View.VISIBLE);
            // The start page is not put on the back stack; back navigation is handled by
            // navigateBack through the questionnaire indices.
            showQuestionFragment(StartFragment.newInstance(showNoThanks), false);
        } else {
            Logger.logWarning(tag, "Survey invalid!");
            // An empty questionnaire leaves the survey the same way a finished one does.
            getSlots();
        }
    }

    public final void showFirstQuestion() {
        try {
            // The first question is the only fragment added to the back stack.
            showQuestionFragment(questionnaire.loadQuestion(0), true);
            buttonWrapper.setVisibility(View.VISIBLE);
            updateProgressBar();
        } catch (SurveyException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            // If the first question fails to load, the survey is left rather than shown
            // half-built.
            getSlots();
        }
    }

    /**
     * Transmit answers to the questionnaire to the server.
     */
    private void submitAnswers() {
        nextButton.setEnabled(false);
        AnswerPostData data = new AnswerPostData();
        data.setAnswers(questionnaire.getAnswers());
        // surveyId can be -1 only if the Activity got here without a bind, because
        // onEngineConnected binds only when it is zero or more.
        data.setsID(surveyId);
        data.setLanguage(this.getString(R.string.iso639LanguageCode));
        data.setRegion(region);
        data.setDeviceID(deviceId);
        data.setSdkBundleId("YOUR_SDK_BUNDLE_ID");
        data.setSdkPublisherId("YOUR_SDK_PUBLISHER_ID");
        // The post runs in the background and its result is never shown; the end page appears at
        // once whatever the server answers.
        new AnswerPostTask().execute(data);
        logLeanplumEvent(LeanplumEventsEnum.EVENT_ON_BOARDING_SURVEY_SUBMIT);
        showQuestionFragment(
                endPageText == null ? EndFragment.newInstance() : EndFragment
                        .newInstanceWithBody(endPageText), false);
        buttonWrapper.setVisibility(View.GONE);
    }

    public final void getSlots() {
        // Restores the notification state that onEngineConnected saved before it turned
        // notifications off for the survey.
        syncEnableOrDisableNotifications(notificationsWereEnabled);
        prefsEditor.remove("OnboardingQuestionnaireSurveyID");
        syncUpdatePreference("on_boarding_survey_presented", "true");
        Intent intent;
        // showAllSet goes to AllSetActivity and keeps the back stack; otherwise the flags below
        // clear the task so the user cannot go back into the survey.
        if (showAllSet) {
            intent = new Intent(SurveyActivity.this, AllSetActivity.class);
            intent.putExtra("extra.plan.p", planId);
        } else {
            ActivityType type;
            if(FalconTestUser.getInstance().isTestUser())
            {
                intent = new Intent(SurveyActivity.this, ActivityType.SafeInternet.getActivityClass());
                type = ActivityType.fromActivityClassName(ActivityType.SafeInternet.getActivityClass().getName());
            }
            else
            {
                intent = new Intent(SurveyActivity.this, ActivityType.Summary.getActivityClass());
                type = ActivityType.fromActivityClassName(ActivityType.Summary.getActivityClass().getName());
            }
            intent.putExtra("activity_drawer_id", type.getLabel());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        logLeanplumEvent(LeanplumEventsEnum.EVENT_ON_BOARDING_SURVEY_COMPLETED);
        startActivity(intent);
        finish();
        // The slide-in animation is only used for the AllSet path and must follow startActivity to
        // apply to it.
        if (showAllSet) {
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
        }

    }

    /**
     * Move on to the next question, or submit the answers after the last one.
     */
    private void showNextQuestion() {
        int nextIndex = questionnaire.nextIndex();
        // -100 from nextIndex marks that no questions remain, so the answers are submitted instead
        // of loading another question.
        if (nextIndex == -100) {
            surveyProgressBar.setProgress(100);
            submitAnswers();
        } else {
            try {
                showQuestionFragment(questionnaire.loadQuestion(nextIndex), false);
                updateProgressBar();
            } catch (SurveyException e) {
                Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected final boolean onComplete() {
        return false;
    }

    @Override
    protected final BasePeriod updateLastActivityFlag() {
        return null;
    }

    @Override
    protected final boolean shouldFetchAlerts() {
        return false;
    }

    @Override
    protected final void fetchData() {
        setActiveState(false);
        refreshSeriesIfReady();
    }

    @Override
    protected final void onEngineConnected() {
        super.onEngineConnected();
        // This runs only until the questions have been fetched, so a reconnect later does not
        // start the survey over.
        if (checkEngineConnection() && !questionsFetched) {
              // The returned previous state is kept so getSlots can put it back when the survey
              // ends.
              notificationsWereEnabled = syncEnableOrDisableNotifications(false);
              boolean sharedPlanActive = syncGetIsSharedPlanActive();
              if(sharedPlanActive) {
                syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
            } else {
                  // get(0) throws if no mobile plan exists; the result itself is not used.
                  syncFetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
              }
              setDeviceId(syncFetchPreference("guid", ""));
              // A bind is attempted only when a survey ID exists from preferences or saved state.
              if (surveyId >= 0) {
                  startDeviceBind();
              } else {
                  getSlots();
              }
        }
    }

    private static void revealView(View view) {
        // get the center for the clipping circle
        int cx = (view.getLeft() + view.getRight()) / 2;
        int cy = (view.getTop() + view.getBottom()) / 2;

        // get the final radius for the clipping circle
        int finalRadius = Math.max(view.getWidth(), view.getHeight());

        // create the animator for this view (the start radius is zero)
        Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);

        // make the view visible and start the animation
        view.setVisibility(View.VISIBLE);
        anim.start();
    }

    /**
     * Make a provided {@link android.widget.TextView} to an active link. Additionally add some
     * extra attributes to the style.
     *
     * @param textView    The link provided
     * @param clickableSpan The response to click
     */
    private void makeLinkClickable(TextView textView, ClickableSpan clickableSpan) {
        String textViewString = textView.getText().toString();
        SpannableString spannableString = new SpannableString(textViewString);
        // The span covers the whole text, so any tap on the skip text counts as a click.
        spannableString.setSpan(clickableSpan, 0, textViewString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setLinkTextColor(resolveThemeAttribute(R.attr.color_primary_1));
    }

    private void showQuestionFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(
                R.id.question_fragment_container,
                fragment);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }

    private void updateProgressBar() {
        // This works out to setProgress(getProgressPercent()) cast to int; for example, 42.7
        // percent gives 42.
        surveyProgressBar.setProgress((int) (surveyProgressBar.getProgress() + (questionnaire.getProgressPercent() - surveyProgressBar
                .getProgress())));
    }

    private void showSpinner(boolean status) {
        if (status == true) {
            circularProgress.setVisibility(View.VISIBLE);
        } else {
            circularProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    /**
     * Handles both the top left "Up" button and the device back button.
     */
    private void navigateBack() {
        if (questionnaire != null) { // the survey is active
            // and has been loaded
            if (questionnaire.isLastReached()) {
                getSlots();
            } else {
                final int previousIndex = questionnaire.previousIndex();

                // Check if we are going back to the start page
                if (previousIndex == -300) {
                    buttonWrapper.setVisibility(View.GONE);
                    showQuestionFragment(StartFragment.newInstance(showNoThanks), false);
                } else {
                    try {
                        showQuestionFragment(questionnaire.loadQuestion(previousIndex), false);
                        updateProgressBar();
                    } catch (SurveyException e) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else { // the survey has not been loaded, or the task to
            // load them has failed
            super.onBackPressed();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                navigateBack();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    /**
     * Hides the next button and shows the skip link.
     */
    public final void onQuestionReady() {
        nextButton.setVisibility(View.INVISIBLE);
        skipText.setVisibility(View.VISIBLE);
    }

    @Override
    /**
     * This method shows the next button and perform a reveal of the arrow to give users
     * a better feedback on the box that has been ticked.
     */
    public final void setNotificationsEnabled(boolean isChecked) {
        nextButton.setEnabled(isChecked);
        if (isChecked) {
            // Single-select questions move on as soon as an option is ticked; other types reveal
            // the next button and wait.
            if (questionnaire.getCurrentQuestion().getInputType()
                    .equals(Question.QuestionType.singleselect)) {
                nextButton.performClick();
            } else {
                // The reveal only runs the first time the button appears, so repeated ticks do not
                // replay it.
                if (nextButton.getVisibility() != View.VISIBLE) {
                    revealView(nextButton);
                }
                skipText.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * @return the network operator name, or "N/A" if there is none.
     */
    private String getOperatorName() {
        String operator = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
                .getNetworkOperatorName();
        // Both a null and an empty operator name give "N/A", so the bind data always has a value.
        return (operator == null || operator.equals("")) ? "N/A" : operator;
    }

    private static boolean isTaskActive(AsyncTask task) {
        // PENDING counts as active too, so onPause also cancels a task that was queued but not yet
        // started.
        return task != null && (task.getStatus().equals(AsyncTask.Status.RUNNING) || task
                .getStatus().equals(AsyncTask.Status.PENDING));
    }

    /**
     * {@link AsyncTask} class used to fetch questions for the onboarding survey.
     */
    private final class QuestionFetchTask extends AsyncTask<String, Integer, QuestionResponse> {

        @Override
        protected final QuestionResponse doInBackground(String... params) {
            return fetchQuestions(params);
        }

        @Override
        protected final void onPostExecute(QuestionResponse result) {
            onQuestionsFetched(result);
        }

        private QuestionResponse fetchQuestions(String... params) {
            // Any number of parameters other than exactly one language returns null, which ends
            // the survey.
            if (params.length == 1) {
                QuestionResponse data = null;
                try {
                    String language = params[0];
                    data = restClient.getApiService().fetchQuestions(
                            CommonUtils.buildSignedToken(deviceId), deviceId, surveyId,
                            language, "YOUR_SDK_BUNDLE_ID", "YOUR_SDK_PUBLISHER_ID");

                    // Any status other than 200, as well as a null response, is treated as
                    // failure.
                    if ((data != null) && (data.getStatus() == 200)) {
                        return data;
                    }
                    return null;
                } catch (RetrofitError e) {
                    Logger.logError(tag, "Error while fetching survey");
                    // Called on the background thread, so getSlots and startActivity run off the
                    // UI thread here; the later null result reaches onQuestionsFetched, which
                    // checks isFinishing to avoid calling getSlots twice.
                    onBindError();
                }
            }
            return null;
        }

        private void onQuestionsFetched(QuestionResponse data) {
            super.onPostExecute(data);
            // Set even on failure, so onResume does not fetch again after the survey has been
            // left.
            questionsFetched = true;
            if ((data != null) && (data.getQuestions() != null)
                    && (data.getQuestions().size() != 0)) {
                loadQuestions(data.getQuestions());
                showSpinner(false);
            } else {
                showSpinner(false);
                if (!isFinishing()) {
                    getSlots();
                }
            }
        }
    }

    /**
     * Queue fetching of survey questions as an AsyncTask, so they won't interfere with the
     * UI.
     */
    private void startQuestionFetch() {
        questionFetchTask = new QuestionFetchTask()
                .execute(this.getString(R.string.iso639LanguageCode));
    }

    /**
     * Queue binding of the device as an AsyncTask.
     */
    private void startDeviceBind() {
        deviceBindTask = new DeviceBindTask().execute();
    }

    /**
     * Launch asynchronous DNS resolving for binding device request.
     *
     * @param urlString Url for which we are resolving the DNS.
     * @return IP address or null if resolving failed.
     */
    private static InetAddress resolveAddress(String urlString) {
        HostResolver resolver = null;
        try {
            URL url = new URL(urlString);
            resolver = new HostResolver(url.getHost());
            Thread thread = new Thread(resolver);
            thread.start();
            // Waits at most 2000 ms; if no address is known by then, the thread is interrupted and
            // the bind is skipped.
            thread.join(2000);
            if (resolver.getAddress() == null) {
                thread.interrupt();
                return null; // this host couldn't be resolved
            }
        } catch (InterruptedException e) {
            Logger.logError(tag, "Error while resolving DNS: ");
        } catch (MalformedURLException e) {
            Logger.logError(tag, "Error while resolving DNS: ");
        }
        // resolver stays null only when the URL is malformed; after an interrupt, whatever address
        // the resolver holds is returned.
        if (resolver == null) {
            return null;
        } else {
            return resolver.getAddress();
        }
    }

    private void onBindError() {

        Logger.logError(tag, "Error while binding device");
        // Keeps getSlots from starting another screen after the Activity is already finishing.
        if (!this.isFinishing()) {
            getSlots();
        }
    }

    /**
     * {@link AsyncTask} for device binding with the survey REST server. Binding is required
     * before the survey questions can be fetched.
     */
    private final class DeviceBindTask extends AsyncTask<Void, Void, BaseResponse> {

        private String language;

        @Override
        protected final BaseResponse doInBackground(Void... nothing) {
            return bindDevice();
        }

        @Override
        protected final void onPostExecute(BaseResponse response) {
            onDeviceBound(response);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            // Show spinner
            showSpinner(true);
            // The language is read here on the UI thread, before doInBackground uses it.
            language = getString(R.string.iso639LanguageCode);
        }

        private BaseResponse bindDevice() {
            BaseResponse data = null;
            BindDevicePostData postData = new BindDevicePostData(deviceId, getOperatorName(),
                    language, getResources().getDisplayMetrics());
            try {
                // If DNS resolution fails, the REST call is never made, and the null result ends
                // the survey through onDeviceBound.
                if (resolveAddress(System.getProperty("mdm.server.url", "https://api-stg.survey-api.example/2014-07-16")) == null)
                    return null;
                data = restClient.getApiService().bindDevice(
                        CommonUtils.buildSignedToken(deviceId), postData);
                if ((data != null) && (data.getStatus() == 200)) {
                    return data;
                }
                return null;
            } catch (RetrofitError e) {
                // A RetrofitError goes to onBindError here and also returns null, so onDeviceBound
                // checks isFinishing to avoid calling getSlots twice.
                onBindError();
            }
            return data;
        }

        private void onDeviceBound(BaseResponse data) {
            super.onPostExecute(data);
            // Set on both success and failure so onResume does not bind again.
            bindFinished = true;
            if (data != null) {
                startQuestionFetch();
            } else {
                if (!isFinishing()) {
                    getSlots();
                }
            }
        }
    }

    /**
     * {@link AsyncTask} that posts the survey answers to the server.
     */
    private final class AnswerPostTask extends AsyncTask<AnswerPostData, Integer, BaseResponse> {

        @Override
        protected final BaseResponse doInBackground(AnswerPostData... params) {
            return postAnswers(params);
        }

        @Override
        protected final void onPostExecute(BaseResponse result) {
            onAnswersPosted(result);
        }

        private BaseResponse postAnswers(AnswerPostData... params) {
            BaseResponse data = null;
            AnswerPostData postData = params[0];

            try {
                data = restClient.getApiService().postAnswers(
                        CommonUtils.buildSignedToken(deviceId), postData, "android", deviceId);
            } catch (RetrofitError e) {
                Logger.logError(tag, "Error while posting answers");
            }
            return data;
        }

        private void onAnswersPosted(BaseResponse data) {
            super.onPostExecute(data);
        }
    }

    /**
     * Set current device ID if it differs from previously registered one, if not do nothing.
     *
     * @param deviceId ID of the device.
     */
    private void setDeviceId(String deviceId) {
        // The ID is only replaced when it differs; the comparison is by string value.
        if ((this.deviceId == null) || (this.deviceId.compareTo(deviceId) != 0)) {
            this.deviceId = deviceId;
        }
    }
}
