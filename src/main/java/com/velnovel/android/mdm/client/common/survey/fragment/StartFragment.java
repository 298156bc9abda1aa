/*
 * Shows the survey's opening page: a title, a description and a start-button text picked from the
 * cached remote config, plus a start button and an optional skip button. Start logs an event and
 * asks the host SurveyActivity for the first question. Skip stores a preference marking the survey
 * as presented, logs a skip event and calls getSlots. Every click needs the fragment to be
 * attached to a SurveyActivity.
 */
package com.velnovel.android.mdm.client.common.survey.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.activity.SurveyActivity;
import com.velnovel.android.mdm.client.common.utils.LeanplumEventsEnum;
import com.velnovel.android.mdm.client.common.utils.RemoteConfig;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.client.common.view.CustomTypeFaceButton;
import com.velnovel.android.mdm.common.util.Logger;

public final class StartFragment extends Fragment {

    private SurveyActivity activity;
    /**
     * This default applies when no argument is given, and true shows the skip button.
     */
    private boolean showNoThanks = true;

    /**
     * The flag is passed in the arguments under survey.show.no.thanks and read back in onCreate,
     * which the lifecycle runs before onViewCreated uses it.
     */
    public static StartFragment newInstance(boolean showNoThanks) {
        final Bundle args = new Bundle();
        args.putBoolean("survey.show.no.thanks", showNoThanks);

        final StartFragment result = new StartFragment();
        result.setArguments(args);

        return result;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container,
                                   Bundle savedInstanceState) {
        return inflater.inflate(R.layout.survey_fragment_start,
                container, false);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // Any other host is logged through Logger.logFault; activity stays null and both buttons
        // then do nothing.
        if (context instanceof SurveyActivity) {
            activity = (SurveyActivity) context;
        } else {
            Logger.logFault("StartFragment", "surveyActivity expected");
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();

        activity = null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null && args.containsKey("survey.show.no.thanks")) {
            // A missing key keeps the default of showing the skip button.
            showNoThanks = args.getBoolean("survey.show.no.thanks");
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvTitle = (TextView) view.findViewById(R.id.title);
        TextView tvDescription = (TextView) view.findViewById(R.id.explanation_description);
        CustomTypeFaceButton btnAction = (CustomTypeFaceButton) view.findViewById(R.id.do_survey);
        CustomTypeFaceButton btnSkip = (CustomTypeFaceButton) view.findViewById(R.id.skip_survey);

        if(!showNoThanks) {
            // GONE also removes the button's space from the layout.
            btnSkip.setVisibility(View.GONE);
        }

        tvTitle.setText(getTitleText());
        tvDescription.setText(getDescriptionText());
        btnAction.setText(getButtonText());

        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (activity != null) {
                    // The start event is logged before the first question is requested.
                    activity.logLeanplumEvent(LeanplumEventsEnum.EVENT_ON_BOARDING_SURVEY_START);
                    activity.showFirstQuestion();
                }
            }
        });

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (activity != null) {
                    // The preference is written through the host before the skip event is logged
                    // and getSlots is called, which is the same call the end page's close button
                    // makes.
                    activity.syncUpdatePreference("on_boarding_survey_presented", "true");
                    activity.logLeanplumEvent(LeanplumEventsEnum.EVENT_ON_BOARDING_SURVEY_SKIP);
                    activity.getSlots();
                }
            }
        });
    }

    /**
     * Each text helper reads the cached remote config itself and maps its numeric id to a string
     * resource. Here id 2 picks Onboarding_Caption_HelpUsImprove_Question, while 1 and any other
     * id pick Onboarding_Caption_HelpUsImprove.
     */
    private String getTitleText() {
        int res = -1;
        RemoteConfig cachedRemoteConfig = RemoteConfigManager.getCachedRemoteConfig();
        if (cachedRemoteConfig != null) {
            switch (cachedRemoteConfig.getStartSurveyTitleID()) {
                case 1:
                    res = R.string.Onboarding_Caption_HelpUsImprove;
                    break;
                case 2:
                    res = R.string.Onboarding_Caption_HelpUsImprove_Question;
                    break;
                default:
                    res = R.string.Onboarding_Caption_HelpUsImprove;
                    break;
            }
        }

        // Since every switch branch assigns a resource, -1 remains only when no config is cached,
        // and that case falls back to the same plain caption.
        if (res != -1) {
            return getString(res);
        }
        return getString(R.string.Onboarding_Caption_HelpUsImprove);
    }

    private String getDescriptionText() {
        int res = -1;
        RemoteConfig cachedRemoteConfig = RemoteConfigManager.getCachedRemoteConfig();
        if (cachedRemoteConfig != null) {
            // Ids 2 and 3 pick the two alternative texts, while 1, any other id and a missing
            // config all give Survey_StartPage_Text.
            switch (cachedRemoteConfig.getStartSurveyDescriptionID()) {
                case 1:
                    res = R.string.Survey_StartPage_Text;
                    break;
                case 2:
                    res = R.string.Survey_StartPage_Text_Alternative1;
                    break;
                case 3:
                    res = R.string.Survey_StartPage_Text_Alternative2;
                    break;
                default:
                    res = R.string.Survey_StartPage_Text;
                    break;
            }
        }

        if (res != -1) {
            return getString(res);
        }
        return getString(R.string.Survey_StartPage_Text);
    }

    private String getButtonText() {
        int res = -1;
        RemoteConfig cachedRemoteConfig = RemoteConfigManager.getCachedRemoteConfig();
        if (cachedRemoteConfig != null) {
            // Id 2 gives SureIWIllHelp, and anything else, including no cached config, gives
            // Continue.
            switch (cachedRemoteConfig.getStartSurveyButtonTextID()) {
                case 1:
                    res = R.string.Continue;
                    break;
                case 2:
                    res = R.string.SureIWIllHelp;
                    break;
                default:
                    res = R.string.Continue;
                    break;
            }
        }

        if (res != -1) {
            return getString(res);
        }
        return getString(R.string.Continue);
    }
}
