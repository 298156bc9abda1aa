/*
 * Builds the onboarding welcome screen. An optional shared-plan PIN from the arguments switches
 * the layout to a single "join shared plan" choice. The header puts the app title on its own
 * enlarged line. Plan and skip buttons call IWelcomeListener, and an auto-scrolling pager shows
 * SVG graphics with tag lines. onCreateView must read the PIN before bindViews, and bindViews must
 * fill the view fields before the header, listeners and pager are set up. Auto-scroll runs from
 * onResume and stops in onPause or on the first touch. onDestroy clears the onboarding-complete
 * flag both in local preferences and through the host.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.activity.WelcomeActivity;
import com.velnovel.android.mdm.client.common.adapters.OnboardingPagerAdapter;
import com.velnovel.android.mdm.client.common.interfaces.IWelcomeListener;
import com.velnovel.android.mdm.client.common.utils.UiResources;
import com.velnovel.android.mdm.client.common.view.IcomoonIconButton;
import com.velnovel.android.mdm.client.common.view.MdmCircleViewPagerIndicator;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.io.IOException;

/**
 * Welcome screen shown during onboarding, with plan choice buttons, a skip button and an
 * auto-scrolling intro pager.
 */
public final class WelcomeFragment extends BaseFragment {
    /**
     * Kept so that methods called after onCreateView, such as showContinueOnly, can still look up
     * views.
     */
    private View               rootView;
    private IcomoonIconButton  mobilePlanButton;
    private IcomoonIconButton  skipButton;
    private IcomoonIconButton  sharedPlanButton;
    private IcomoonIconButton  roamingPlanButton;

    //Delegate and responsibilities for Activity that contains this Fragment
    private IWelcomeListener   welcomeDelegate;

    private AutoScrollViewPager                     introViewPager;
    private MdmCircleViewPagerIndicator             pageIndicator;
    /**
     * The length of this array sets both the adapter's page count and the indicator's number of
     * unique pages.
     */
    private String[]                                tagLines;
    private ViewGroup                               topButtonContainer;
    private ViewGroup                               horizontalDivider;
    private View                                    verticalDivider;

    /**
     * Set in onAttach; createSvgAdapter reads assets through it, so onAttach must run before
     * onCreateView.
     */
    private WelcomeActivity                         welcomeActivity;

    /**
     * Stays null when there are no arguments, and is empty when the arguments lack the PIN key.
     */
    private String                                  sharedPlanPin;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded in onCreate because setupViewPager reads it during onCreateView.
        tagLines = getResources().getStringArray(R.array.onboarding_tag_lines);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate and return the layout
        rootView = inflater.inflate(R.layout.welcome_screen, container, false);

        Bundle args = getArguments();
        if (args != null) {
            sharedPlanPin = args.getString("ARG_SHARED_PLAN_PIN", "");
        }
        new StringBuilder("mSharedPlanPin: ").append(sharedPlanPin);
        // bindViews branches on sharedPlanPin, so the argument read above must come first.
        bindViews();
        setHeaderText();
        setClickListeners();
        setupViewPager();
        return rootView;
    }

    private void bindViews() {
        mobilePlanButton = (IcomoonIconButton) rootView.findViewById(R.id.BtnMobilePlan);
        skipButton = (IcomoonIconButton) rootView.findViewById(R.id.BtnSkip);
        sharedPlanButton = (IcomoonIconButton) rootView.findViewById(R.id.BtnSharedPlan);
        roamingPlanButton = (IcomoonIconButton) rootView.findViewById(R.id.BtnRoamingPlan);
        introViewPager = (AutoScrollViewPager) rootView.findViewById(R.id.intro_viewpager);
        pageIndicator = (MdmCircleViewPagerIndicator) rootView.findViewById(R.id.intro_viewpagerindicator);
        topButtonContainer = (ViewGroup) rootView.findViewById(R.id.top_button_container);
        horizontalDivider = (ViewGroup) rootView.findViewById(R.id.horizontal_divider);
        verticalDivider = rootView.findViewById(R.id.vertical_divider);
        // The roaming button's LinearLayout weight is rewritten in both branches, so a reused view
        // never keeps a stale weight.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) roamingPlanButton.getLayoutParams();
        // With a PIN, the roaming button is relabelled as "join shared plan" with the shared icon,
        // and the top buttons, divider and question are hidden.
        if (!StringUtils.isEmpty(sharedPlanPin)) {
            layoutParams.weight = 2f;
            roamingPlanButton.setText(getString(R.string.Title_JoinSharedPlan));
            roamingPlanButton.setIcon(getString(R.string.ic_shared));
            topButtonContainer.setVisibility(View.GONE);
            horizontalDivider.setVisibility(View.GONE);
            rootView.findViewById(R.id.welcome_question).setVisibility(View.GONE);
        } else {
            // Without a PIN, the default label and visibility are restored explicitly.
            layoutParams.weight = 1f;
            roamingPlanButton.setText(getString(R.string.OnBoarding_SetRoamingPlan));
            topButtonContainer.setVisibility(View.VISIBLE);
            horizontalDivider.setVisibility(View.VISIBLE);
        }
        // Reassigning the params is what applies the changed weight.
        roamingPlanButton.setLayoutParams(layoutParams);
    }

    private void setClickListeners() {
        mobilePlanButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                welcomeDelegate.onChoiceSelected(WelcomeActivity.PlanChoice.SetMobilePlan);
            }
        });
        sharedPlanButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                welcomeDelegate.onChoiceSelected(WelcomeActivity.PlanChoice.SetSharedPlan);
            }
        });
        roamingPlanButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // In the PIN layout this button reads as "join shared plan" but still reports
                // SetRoamingPlan.
                welcomeDelegate.onChoiceSelected(WelcomeActivity.PlanChoice.SetRoamingPlan);
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                welcomeDelegate.onWelcomeDone();
            }
        });

    }

    /**
     * Puts line breaks around the app title inside the formatted subheader and enlarges only the
     * title. Example with title "Abc" in "Hi Abc now": start 3, end 6. The space at index 2
     * becomes a newline and the indexes stay put. The space at index 6 also becomes a newline,
     * giving "Hi\nAbc\nnow", and the span covers 3..6.
     */
    private void setHeaderText() {
        String appTitle = getString(R.string.AppTitle);
        String welcomeMessage = String.format(getString(R.string.Welcome_Subheader), appTitle);

        // When start is 0 the title opens the message, and neither branch below adds a break
        // before it.
        int start = welcomeMessage.indexOf(appTitle);
        int end = start + appTitle.length();
        if ((start > 0) && (welcomeMessage.charAt(start - 1) == ' ')) {
            // The space before the title is replaced, so the string length and the title indexes
            // do not change.
            welcomeMessage = welcomeMessage.substring(0, start - 1) + "\n"
                    + welcomeMessage.substring(start, welcomeMessage.length());
        } else if (start > 0) {
            // A newline is inserted without replacing anything, which shifts the title one place
            // right; start and end follow it. For example, "Hi:Abc" gives "Hi:\nAbc" with span
            // 4..7.
            welcomeMessage = welcomeMessage.substring(0, start) + "\n"
                    + welcomeMessage.substring(start, welcomeMessage.length());
            start++;
            end++;
        }

        // end equal to the length means the title closes the message, so no break is added after
        // it.
        if ((end < welcomeMessage.length()) && (welcomeMessage.charAt(end) == ' ')) {
            welcomeMessage = welcomeMessage.substring(0, end) + "\n"
                    + welcomeMessage.substring(end + 1, welcomeMessage.length());
        } else if (end < welcomeMessage.length()) {
            // Inserted after end, so the span indexes stay valid.
            welcomeMessage = welcomeMessage.substring(0, end) + "\n"
                    + welcomeMessage.substring(end, welcomeMessage.length());
        }
        SpannableString spannableString = new SpannableString(welcomeMessage);
        // The size is converted from 30 dip to pixels before the span is built.
        spannableString.setSpan(new AbsoluteSizeSpan(UiResources.dipToPixels(getResources(), 30)), start, end, 0);
        TextView welcomeHeader = (TextView) rootView.findViewById(R.id.welcome_header);
        welcomeHeader.setText(spannableString);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Clear the onboarding-complete flag
        getActivity().getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit()
                .remove("ONBOARDING_COMPLETE").commit();
        ((WelcomeActivity) getActivity()).syncUpdatePreference("ONBOARDING_COMPLETE", "0");
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupViewPager() {
        final OnboardingPagerAdapter adapter = createSvgAdapter();

        introViewPager.setAdapter(adapter);
        pageIndicator.setViewPager(introViewPager);
        // The indicator shows as many dots as there are tag lines.
        pageIndicator.setUniquePages(tagLines.length);

        // Keeps up to two pages on each side alive.
        introViewPager.setOffscreenPageLimit(2);
        // The page-change animation is stretched by a factor of 4.
        introViewPager.setScrollDurationFactor(4.0);
        // Auto-scroll advances one page every 5000 ms.
        introViewPager.setInterval(5000L);

        introViewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Auto-scroll stops on the first touch and resumes only through onResume after a
                // pause.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    introViewPager.stopAutoScroll();
                }
                // Returning false lets the pager still handle the swipe itself.
                return false;
            }
        });
        introViewPager.startAutoScroll();

    }

    /**
     * Loads each SVG asset listed in onboarding_svg_sources and sizes it from the welcome graphic
     * dimensions. A parse or IO error is logged and ends the loop; entries from the failing one
     * onward stay null, and the adapter is still built.
     */
    private OnboardingPagerAdapter createSvgAdapter() {
        String[] svgSources = getResources().getStringArray(R.array.onboarding_svg_sources);
        SVG[] svgStrings = new SVG[svgSources.length];
        try {
            for (int i = 0; i < svgStrings.length; i++) {
                svgStrings[i] = SVG.getFromAsset(welcomeActivity.getAssets(), svgSources[i]);
                svgStrings[i].setDocumentWidth(getResources().getDimension(R.dimen.welcome_graphic_width));
                svgStrings[i].setDocumentHeight(getResources().getDimension(R.dimen.welcome_graphic_height));
            }
        } catch (SVGParseException | IOException e) {
            Logger.logError("WelcomeFragment", "Error while parsing svg");
        }

        // The adapter gets the graphics, the tag lines and the tag-line count.
        return new OnboardingPagerAdapter(getActivity().getBaseContext(), svgStrings, tagLines, tagLines.length);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Pairs with disableButtons, so every resume re-enables the mobile plan and skip buttons.
        enableButtons();
        introViewPager.startAutoScroll();
    }

    @Override
    public final void onPause() {
        super.onPause();
        introViewPager.stopAutoScroll();
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // This cast is unconditional, but a failed IWelcomeListener cast below is swallowed.
        welcomeActivity = (WelcomeActivity) context;
        try {
            welcomeDelegate = (IWelcomeListener) context;
        } catch (ClassCastException e) {
            // A host without the listener is ignored
        }
    }

    /**
     * Reduces the screen to a single continue button, which is the relabelled skip button. Call it
     * only after onCreateView has filled the view fields.
     */
    public final void showContinueOnly() {
        skipButton.setText(getString(R.string.UpdateTos_ContinueWithMDM));
        topButtonContainer.setVisibility(View.GONE);
        horizontalDivider.setVisibility(View.GONE);
        verticalDivider.setVisibility(View.GONE);
        roamingPlanButton.setVisibility(View.GONE);
        rootView.findViewById(R.id.welcome_question).setVisibility(View.GONE);
    }

    public final void enableButtons() {
        mobilePlanButton.setEnabled(true);
        skipButton.setEnabled(true);
    }

    /**
     * Only the mobile plan and skip buttons are toggled; the shared and roaming buttons keep their
     * state.
     */
    public final void disableButtons() {
        mobilePlanButton.setEnabled(false);
        skipButton.setEnabled(false);
    }
}
