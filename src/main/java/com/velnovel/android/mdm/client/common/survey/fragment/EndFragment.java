/*
 * Shows the closing page of the survey: an optional body text passed as an argument, a close
 * button, and an SVG image loaded from assets into a container view. It talks to the host only
 * while attached to a SurveyActivity, and pressing close calls that activity's getSlots.
 */
package com.velnovel.android.mdm.client.common.survey.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;
import com.caverock.androidsvg.SVGParseException;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.activity.SurveyActivity;
import com.velnovel.android.mdm.common.util.Logger;

import java.io.IOException;

/**
 * A fragment representing a survey end.
 */
public final class EndFragment extends Fragment {

    private SurveyActivity activity;
    private String bodyText;

    public static EndFragment newInstance() {
        return new EndFragment();
    }

    /**
     * The text travels in the arguments bundle under body_text and is read back in onCreate, so it
     * is still there when the fragment is recreated.
     */
    public static EndFragment newInstanceWithBody(String bodyText) {
        final EndFragment result = new EndFragment();

        final Bundle args = new Bundle();
        args.putString("body_text", bodyText);
        result.setArguments(args);

        return result;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments() != null && getArguments().containsKey("body_text")) {
                bodyText = getArguments().getString("body_text");
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container,
                                   Bundle savedInstanceState) {
        return inflater.inflate(R.layout.survey_fragment_end,
                container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.close_survey).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Clicks do nothing while the fragment is detached or when its host is not a
                // SurveyActivity.
                if (activity != null) {
                    activity.getSlots();
                }
            }
        });

        // Without body text, the layout's own text stays.
        if (bodyText != null) {
            ((TextView) view.findViewById(R.id.text_body)).setText(bodyText);
        }

        // add SVG image
        try {
            ViewGroup imageContainer = (ViewGroup) view.findViewById(R.id.iv_questionnaire_image);
            // The SVG view is built with the attached activity as context and reads from its
            // assets; the asset name comes from a string resource.
            SVGImageView svgImageView = new SVGImageView(activity);
            svgImageView.setSVG(SVG.getFromAsset(activity.getAssets(), getString(R.string.Svg_AppImage)));
            imageContainer.addView(svgImageView,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
        } catch (SVGParseException | IOException e) {
            Logger.logError("EndFragment", "Error while parsing svg");
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // Any other host is logged through Logger.logFault and activity stays null, which the
        // click handler checks.
        if (context instanceof SurveyActivity) {
            activity = (SurveyActivity) context;
        } else {
            Logger.logFault("EndFragment", "surveyActivity expected");
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();

        activity = null;
    }
}
