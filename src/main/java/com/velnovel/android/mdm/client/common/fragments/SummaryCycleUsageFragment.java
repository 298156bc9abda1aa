/*
 * Drives the cycle-usage part of the summary screen. loadPlanData derives the time left, remaining
 * amount, unlimited flag and used and overage fractions from usageData and the plan limit.
 * updateViews then pushes these into a progress bar, a days-left bubble with a triangle indicator,
 * the usage texts and a missing-data link. The cycle area is a FrameLayout whose content is
 * swapped between a plan-set and a no-plan layout, so the TextView fields inside it are fetched
 * again after each swap. Bubble placement waits for a global-layout pass to measure widths before
 * loadPlanType sets margins. The int planStatus chooses the branches: 0 not started, 1 expired, 3
 * over the limit and 5 no plan, per the inline case notes.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.MissingData;
import com.velnovel.android.mdm.client.common.utils.UiResources;
import com.velnovel.android.mdm.client.common.view.CustomTypefaceSpan;
import com.velnovel.android.mdm.client.common.view.TriangleIndicatorView;
import com.velnovel.android.mdm.common.font.FontCache;
import com.velnovel.android.mdm.common.font.FontFace;
import com.velnovel.android.mdm.common.util.DateUtils;

/**
 * Shared cycle usage logic for the summary fragments
 */
public abstract class SummaryCycleUsageFragment extends BaseSummaryFragment {

    /**
     * Observed for a layout pass before the days-left bubble is positioned.
     */
    private LinearLayout progressContainer;
    /**
     * Holds either the plan-set or the no-plan layout, swapped by inflateUsageLayout.
     */
    private FrameLayout cycleUsageContainer;
    /**
     * Rebound only when the plan-set layout is inflated.
     */
    protected TextView remainingUsageText;
    protected TextView remainingUsageUnitsText;
    protected TextView remainingUsageDescriptionText;
    /**
     * Original color of the remaining-usage text, captured at inflation so subclasses can restore
     * it.
     */
    protected int remainingTextColor;
    /**
     * Built in clearViewTree; sends summaryHost to the details target of the current usageData.
     */
    protected View.OnClickListener detailsClickListener;
    private TextView currentUsageText;
    private TextView currentUsageUnitsText;
    private TextView cycleUsageDescriptionText;
    private View dateBubbleSpacer;
    protected MissingData missingData;
    protected int lastMissingDays = -1; //To check if missingDays has changed
    private LinearLayout unlimitedContainer;
    private TextView missingDaysOfDataText;
    private LinearLayout progressBar;
    private View progressBarAmount;
    private View progressBarAmountOverage;
    private TextView daysLeftText;
    private TextView daysLeftSpecialCaseText;
    private TriangleIndicatorView daysLeftIndicator;
    private ViewGroup daysLeftContainer;

    /**
     * Copied from usageData, then overwritten by updateDaysLeft with the rounded-up count of
     * minutes, hours or days.
     */
    private long timeLeftMillis;
    /**
     * dataLimit minus dataCycleUsage, negative once over the limit; updatePlanRemaining flips its
     * sign for status 3.
     */
    private long remainingAmount;
    protected boolean isUnlimited;
    /**
     * Time left divided by the period length; for example, 10 of 30 days left gives 0.33.
     */
    private float elapsedFraction;
    /**
     * Share of the bar for usage within the limit; overageFraction fills the rest when over the
     * limit.
     */
    private float usedFraction;
    private float overageFraction;
    /**
     * Measured in the global-layout callback; loadPlanType does nothing while progressWidth is
     * still 0.
     */
    private int indicatorWidth;
    private int progressWidth;

    /**
     * Update the days left text from the remaining time, rounded up to minutes, hours or days.
     */
    private void updateDaysLeft() {
        int resourceId;

        // Up to one minute uses the fixed text, up to 1.5 hours shows minutes, up to a day shows
        // hours, and longer shows days, each rounded up. For example, 2 h 1 min shows 3 hours and
        // 36 h shows 2 days.
        if (timeLeftMillis <= DateUtils.MILLISECONDS_IN_MINUTE) {
            resourceId = R.string.Summary_Plan_1MinuteLeft;
        } else if (timeLeftMillis <= (DateUtils.MILLISECONDS_IN_HOUR * 1.5)) {
            resourceId = R.string.Summary_Plan_NMinutesLeft;
            timeLeftMillis = (long) Math.ceil((double) timeLeftMillis / (double) DateUtils.MILLISECONDS_IN_MINUTE);
        } else if (timeLeftMillis <= DateUtils.MILLISECONDS_IN_DAY) {
            resourceId = R.string.Summary_Plan_NHoursLeft;
            timeLeftMillis = (long) Math.ceil((double) timeLeftMillis / (double) DateUtils.MILLISECONDS_IN_HOUR);
        } else {
            resourceId = R.string.Summary_Plan_NDaysLeft_Lowercase;
            timeLeftMillis = (long) Math.ceil((double) timeLeftMillis / (double) DateUtils.MILLISECONDS_IN_DAY);
        }
        String daysLeftString;
        if (resourceId != R.string.Summary_Plan_1MinuteLeft) {
            daysLeftString = String.format(resources.getString(resourceId), timeLeftMillis);
        } else {
            daysLeftString = resources.getString(resourceId);
        }
        // The bubble is hidden and re-measured only when the text changes, so unchanged refreshes
        // leave its position alone.
        if (!daysLeftText.getText().toString().equals(daysLeftString)) {
            hideDaysLeft();
            daysLeftText.setText(daysLeftString);
        }

    }

    /**
     * Schedules repositioning first, then collapses the spacer and hides the text and triangle;
     * loadPlanType makes them visible again after the next layout pass.
     */
    private void hideDaysLeft() {

        waitForIndicatorMeasure();
        //Set indicator to invisible
        RelativeLayout.LayoutParams spacerParams = new RelativeLayout.LayoutParams(0, 0);
        dateBubbleSpacer.setLayoutParams(spacerParams);
        daysLeftText.setVisibility(View.INVISIBLE);
        daysLeftIndicator.setVisibility(View.INVISIBLE);
    }

    private void waitForIndicatorMeasure() {
        //Use View Observer to wait for views to be visible, then position Days Left
        if (progressContainer != null) {
            progressContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed on the first callback so each scheduling measures once.
                    progressContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (progressBar != null && daysLeftText != null && daysLeftIndicator != null && unlimitedContainer != null) {
                        // For unlimited plans the bar is gone, so the unlimited container supplies
                        // the width.
                        if (unlimitedContainer.getVisibility() == View.VISIBLE) {
                            progressWidth = unlimitedContainer.getMeasuredWidth();
                        } else {
                            progressWidth = progressBar.getMeasuredWidth();
                        }
                        indicatorWidth = daysLeftIndicator.getMeasuredWidth();
                        loadPlanType();
                    }
                }
            });
        }
    }

    /**
     * Places the days-left bubble at an anchor point widthUsed pixels along the bar, using left
     * margins measured from that point, and clamps text and triangle so they stay within the bar.
     * Statuses 0 and 1 anchor at the middle and use the special-case text; others anchor at the
     * elapsed share of the bar. Example: bar 400 and anchor 380 with a 100-wide text gives
     * textLeft -50 and countUsedLeft -20. The text would overflow on the right, so its margin
     * becomes 400-380-100 = -80 and it spans 300 to 400.
     */
    protected final void loadPlanType() {
        if (progressWidth > 0) {

            int widthUsed = 0;
            TextView activeTextView;
            TextView inactiveTextView;

            switch (planStatus) {
                case 0: // plan has not started yet
                    widthUsed = (int) ((double) progressWidth / 2.0);
                    activeTextView = daysLeftSpecialCaseText;
                    inactiveTextView = daysLeftText;
                    break;
                case 1: // plan expired
                    widthUsed = (int) ((double) progressWidth / 2.0);
                    activeTextView = daysLeftSpecialCaseText;
                    inactiveTextView = daysLeftText;
                    break;
                default:
                    // For example, progressWidth 400 and elapsedFraction 0.25 give widthUsed 300.
                    widthUsed = (int) (progressWidth * (1.0f - elapsedFraction));
                    activeTextView = daysLeftText;
                    inactiveTextView = daysLeftSpecialCaseText;
                    break;

            }

            int daysLeftTextWidth = activeTextView.getMeasuredWidth();

            if (isUnlimited) {
                // Unlimited plans anchor the bubble 10dp left of the bar center, whatever the
                // status.
                widthUsed = (int) ((double) progressWidth / 2.0) - UiResources.dipToPixels(getResources(), 10);
            }

            // textLeft and indicatorLeft center each view on the anchor; countRemainingLeft and
            // countUsedLeft are the offsets from the anchor to the left and right ends of the bar.
            int textLeft = (int) (-0.5 * (double) daysLeftTextWidth);
            int indicatorLeft = (int) (-0.5 * (double) indicatorWidth);
            int countRemainingLeft = widthUsed * (-1);
            int countUsedLeft = widthUsed - progressWidth;

            if (countUsedLeft > textLeft) {
                //right align
                ((ViewGroup.MarginLayoutParams) activeTextView.getLayoutParams()).setMargins(progressWidth - widthUsed - daysLeftTextWidth, 0, 0, 0);
            } else {
                if (countRemainingLeft > textLeft) {
                    //left align
                    ((ViewGroup.MarginLayoutParams) activeTextView.getLayoutParams()).setMargins(-widthUsed, 0, 0, 0);
                } else {
                    //center
                    ((ViewGroup.MarginLayoutParams) activeTextView.getLayoutParams()).setMargins(textLeft, 0, 0, 0);
                }
            }

            // The triangle gets the same clamping as the text, using its own width.
            if (countUsedLeft > indicatorLeft) {
                //right align
                indicatorLeft = progressWidth - widthUsed - indicatorWidth;
            } else if (countRemainingLeft > indicatorLeft) {
                //left align
                indicatorLeft = countRemainingLeft;
            }
            //otherwise the indicator stays centered

            ((ViewGroup.MarginLayoutParams) daysLeftIndicator.getLayoutParams()).setMargins(indicatorLeft, 0, 0, 0);
            // The spacer's width carries widthUsed; a height of 0 keeps it from taking vertical
            // space.
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(widthUsed, 0);
            relativeParams.addRule(RelativeLayout.ALIGN_RIGHT);
            dateBubbleSpacer.setLayoutParams(relativeParams);
            // Only one of the two texts stays visible: the special-case text for statuses 0 and 1,
            // the normal days-left text otherwise.
            activeTextView.setVisibility(View.VISIBLE);
            daysLeftIndicator.setVisibility(View.VISIBLE);
            inactiveTextView.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Update the cycle usage views for the current plan status
     */
    private void updateCycleUsageView() {
        progressBar.setVisibility(View.VISIBLE);
        daysLeftContainer.setVisibility(View.VISIBLE);
        // Resets to the plan-set layout, rebinding the text fields, before the unlimited and
        // status branches may swap it again.
        inflateUsageLayout(true);
        if (progressBarAmountOverage != null) {
            progressBarAmountOverage.setVisibility(View.GONE);
        }
        unlimitedContainer.setVisibility(View.GONE);
        if (isUnlimited) {
            progressBar.setVisibility(View.GONE);
            // Unlimited plans replace the bar with the unlimited container and switch to the
            // no-plan cycle layout.
            showNoPlanCycle();
            unlimitedContainer.setVisibility(View.VISIBLE);
        } else {
            enlargeMissingDataTouchArea();
        }
        switch (planStatus) {
            case 3: // usage is over the limit
                remainingUsageDescriptionText.setText(resources.getString(R.string.Summary_Usage_Overage));
                // Over the limit, the bar splits into a used segment and an overage segment
                // weighted by usedFraction and overageFraction.
                progressBarAmountOverage.setVisibility(View.VISIBLE);
                setWeightedBackground(
                        progressBarAmount,
                        usedFraction,
                        resolveThemeAttribute(R.attr.color_correct));
                setViewWeight(progressBarAmountOverage, overageFraction);
                //Set Correct Cycle Stats Description Based on Whether the Plan is recurring or not
                if (!planConfig.getIsRecurring()) {
                    cycleUsageDescriptionText.setText(R.string.Summary_Usage_UsedThisPeriod_Lowercase);
                } else {
                    cycleUsageDescriptionText.setText(R.string.Summary_Usage_UsedThisCycle_Lowercase);
                }
                break;
            case 2:
            case 4:
                remainingUsageDescriptionText.setText(R.string.Summary_PlanRemainingAmount_Lowercase);
                //Set Correct Cycle Stats Description Based on Whether the Plan is recurring or not
                if (!planConfig.getIsRecurring()) {
                    cycleUsageDescriptionText.setText(R.string.Summary_Usage_UsedThisPeriod_Lowercase);
                } else {
                    cycleUsageDescriptionText.setText(R.string.Summary_Usage_UsedThisCycle_Lowercase);
                }
                break;
            case 0:
            case 1:
                // Not-started and expired plans get the special-case bubble and the no-plan cycle
                // layout.
                updateStartDateText();
                showNoPlanCycle();
                cycleUsageDescriptionText.setText(R.string.Summary_Usage_UsedThisCycle_Lowercase);
                break;
            case 5: // no plan configured
                // Status 5 defers to the overridable updatePlanStatus, so subclasses can extend
                // the no-plan handling.
                updatePlanStatus();
                break;
        }
    }

    protected void updatePlanStatus() {
        // Switches to the no-plan layout and hides the days-left and progress areas; updateViews
        // shows them again afterwards if the plan config reports itself as configured.
        showNoPlanCycle();
        inflateUsageLayout(false);
        daysLeftContainer.setVisibility(View.GONE);
        progressContainer.setVisibility(View.GONE);
        cycleUsageDescriptionText.setText(resources.getString(R.string.Summary_Usage_UsedThisMonth_Lowercase));
    }

    private void showNoPlanCycle() {
        inflateUsageLayout(false);
    }

    /**
     * Enlarge the touch area of the missing data TextView so that it's easier to tap.
     */
    private void enlargeMissingDataTouchArea() {
        // Re-inflating makes missingDaysOfDataText the current view before its hit rect is read.
        inflateUsageLayout(true);
        // Posted so the hit rect is read after layout; the isAdded check skips the work if the
        // fragment was detached meanwhile.
        cycleUsageContainer.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                final int paddingDp = 16;
                // Grows the rect by 16dp on each side; for example, a 100x40 px rect at density 2
                // becomes 164x104 px.
                final int paddingPx = UiResources.dipToPixels(getResources(), paddingDp);
                final Rect rect = new Rect();
                missingDaysOfDataText.getHitRect(rect);
                rect.top -= paddingPx;
                rect.bottom += paddingPx;
                rect.left -= paddingPx;
                rect.right += paddingPx;
                final TouchDelegate delegate = new TouchDelegate(rect, missingDaysOfDataText);
                cycleUsageContainer.setTouchDelegate(delegate);
            }
        });
    }


    /**
     * Helper method that populates the remaining time string with a start date string given
     */
    private void updateStartDateText() {
        // Positions the bubble first, then hides the normal days-left text so only the
        // special-case text shows.
        loadPlanType();
        daysLeftText.setVisibility(View.INVISIBLE);
        //Explicitly displays the start date correctly
        if (planStatus == 0) {
            final long millisUntilStart = DateUtils.millisFromNow(planConfig.getStartDate());
            // Each count adds one to the truncated quotient. For example, 23.5 hours gives
            // hoursLeft 24 and daysLeft 1, which selects the one-day text.
            final int daysLeft = (int) (millisUntilStart / DateUtils.MILLISECONDS_IN_DAY) + 1;
            final int hoursLeft = (int) (millisUntilStart / DateUtils.MILLISECONDS_IN_HOUR) + 1;
            final int minutesLeft = (int) (millisUntilStart / DateUtils.MILLISECONDS_IN_MINUTE) + 1;
            String startDate;
            if (hoursLeft >= 24) {
                if (daysLeft == 1) {
                    startDate = resources.getString(R.string.Summary_Plan_OneDayTillPlanStart);
                } else {
                    startDate = String.format(
                            resources.getString(R.string.Summary_Plan_DaysTillPlanStart),
                            daysLeft);
                }
            } else if (minutesLeft >= 90) {
                // Hours are shown when minutesLeft is at least 90 but hoursLeft is under 24; for
                // example, 100 minutes gives minutesLeft 101 and hoursLeft 2.
                if (hoursLeft == 1) {
                    startDate = resources.getString(R.string.Summary_Plan_OneHourTillPlanStart);
                } else {
                    startDate = String.format(
                            resources.getString(R.string.Summary_Plan_HoursTillPlanStart),
                            hoursLeft);
                }
            } else {
                // Under 89 full minutes, the count is shown in minutes.
                if (minutesLeft == 1) {
                    startDate = resources.getString(R.string.Summary_Plan_OneMinuteTillPlanStart);
                } else {
                    startDate = String.format(
                            resources.getString(R.string.Summary_Plan_MinutesTillPlanStart),
                            minutesLeft);
                }
            }
            daysLeftSpecialCaseText.setText(startDate);
            daysLeftSpecialCaseText.setVisibility(View.VISIBLE);

        } else if (planStatus == 1) {
            daysLeftSpecialCaseText.setVisibility(View.VISIBLE);
            daysLeftSpecialCaseText.setText(resources.getString(R.string.Summary_Plan_Expired));
            // Expired plans use the overage color on both the text background and the triangle.
            daysLeftSpecialCaseText.setBackgroundColor(resolveThemeAttribute(R.attr.color_overage));
            daysLeftIndicator.setColor(resolveThemeAttribute(R.attr.color_overage));
        }
    }

    /**
     * Helper method to update plan remaining view
     */
    private void updatePlanRemaining() {
        // For example, limit 1000 and cycle usage 1200 give remainingAmount -200, which is shown
        // as 200 next to the overage description. The sign is flipped on the field itself, not on
        // a copy.
        if (planStatus == 3) {
            //Negative plan remaining if there's an overage
            remainingAmount = remainingAmount * -1;
        }
        showSplitValue(remainingAmount, remainingUsageText, remainingUsageUnitsText);
    }

    /**
     * Set a view's weight so that it fills the desired amount of space in a horizontal LinearLayout
     * 0 means collapsed and 1.0 means fills the whole container.
     *
     * @param view   the view
     * @param weight the weight for this view
     */
    private static void setViewWeight(View view, float weight) {
        // Width 0 lets the weight decide the size; for example, fractions 0.8 and 0.2 become
        // weights 80 and 20, a four-to-one split.
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight * 100);
        view.setLayoutParams(params);
    }

    /**
     * Set a view's weight and drawable background.
     *
     * @param view   the view
     * @param weight the alloted weight
     * @param color  the background color to use
     */
    private static void setWeightedBackground(View view, float weight, int color) {
        setViewWeight(view, weight);
        view.setBackgroundColor(color);
    }

    /**
     * Helper method to update missing data view
     */
    private void updateMissingData() {

        // Fetched fresh from the host for the current plan config on each update.
        missingData = summaryHost.getMissingData(planConfig);

        if (missingData.hasMissingDays()) {
            if (lastMissingDays != missingData.getMissingDays()) {
                //Update Missing days String Only if it changes
                Typeface font = FontCache.getTypeface(getActivity(), FontFace.Icomoon);
                String missingDays = String.format(resources.getString(R.string.Days_format),
                        missingData.getMissingDays());
                String missingDataString = String.format(resources.getString(R.string.Missing_format), missingDays);
                String suffix = " " + resources.getString(R.string.ic_about);
                String fullString = missingDataString + suffix;

                SpannableStringBuilder str = new SpannableStringBuilder(fullString);
                // Only the suffix after the separating space gets the icon font, so the span
                // starts one character past missingDataString.
                str.setSpan(new CustomTypefaceSpan("", font), missingDataString.length() + 1, fullString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                missingDaysOfDataText.setText(str);
            }
            missingDaysOfDataText.setVisibility(View.VISIBLE);
            // The listener reads the missingData field at click time, so it reports the latest
            // fetched value.
            missingDaysOfDataText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    summaryHost.addMissingData(missingData);
                }
            });
        } else {
            missingDaysOfDataText.setVisibility(View.GONE);
            missingDaysOfDataText.setOnClickListener(null);
        }

    }

    /**
     * This method inflates the view after checking if a plan is present in the device
     *
     * @param isPlan true is a plan is present, false otherwise
     */
    private void inflateUsageLayout(boolean isPlan) {

        // Both layouts are looked up for the same current-usage, description and missing-days ids,
        // which are rebound after either inflate.
        if (isPlan) {
            cycleUsageContainer.removeAllViews();
            cycleUsageContainer.addView(inflater.inflate(R.layout.summary_cycle_usage_plan_set, cycleUsageContainer, false));

            remainingUsageText = (TextView) cycleUsageContainer.findViewById(R.id.remainingUsage);
            remainingTextColor = remainingUsageText.getCurrentTextColor();
            remainingUsageUnitsText = (TextView) cycleUsageContainer.findViewById(R.id.remainingUsageUnits);
            remainingUsageDescriptionText = (TextView) cycleUsageContainer.findViewById(R.id.remainingUsageDescription);

        } else {
            cycleUsageContainer.removeAllViews();
            cycleUsageContainer.addView(inflater.inflate(R.layout.summary_cycle_usage_no_plan, cycleUsageContainer, false));

        }
        currentUsageText = (TextView) cycleUsageContainer.findViewById(R.id.currentUsage);
        currentUsageUnitsText = (TextView) cycleUsageContainer.findViewById(R.id.currentUsageUnits);
        cycleUsageDescriptionText = (TextView) cycleUsageContainer.findViewById(R.id.cycleUsageDescription);
        missingDaysOfDataText = (TextView) cycleUsageContainer.findViewById(R.id.missingNDaysOfData);

        // Writes the current cycle usage into the newly inflated views at once.
        showSplitValue(dataCycleUsage, currentUsageText, currentUsageUnitsText);

    }

    @Override
    protected void clearViewTree(View rootView) {

        progressContainer = (LinearLayout) rootView.findViewById(R.id.summary_progress_container);
        daysLeftIndicator = (TriangleIndicatorView) rootView.findViewById(R.id.days_left_indicator);
        // The triangle stays hidden until loadPlanType positions it.
        daysLeftIndicator.setVisibility(View.INVISIBLE);
        dateBubbleSpacer = rootView.findViewById(R.id.date_bubble_spacer);
        cycleUsageContainer = (FrameLayout) rootView.findViewById(R.id.cycle_usage_container);
        inflateUsageLayout(true);
        daysLeftText = (TextView) rootView.findViewById(R.id.days_left);
        daysLeftSpecialCaseText = (TextView) rootView.findViewById(R.id.days_left_special_case);
        remainingUsageText = (TextView) rootView.findViewById(R.id.remainingUsage);
        remainingTextColor = remainingUsageText.getCurrentTextColor();
        remainingUsageUnitsText = (TextView) rootView.findViewById(R.id.remainingUsageUnits);
        remainingUsageDescriptionText = (TextView) rootView.findViewById(R.id.remainingUsageDescription);
        unlimitedContainer = (LinearLayout) rootView.findViewById(R.id.unlimitedContainer);
        progressBarAmount = rootView.findViewById(R.id.progress_bar_amount);
        progressBarAmountOverage = rootView.findViewById(R.id.progress_bar_amount_overage);
        progressBar = (LinearLayout) rootView.findViewById(R.id.progress_bar);
        daysLeftContainer = (ViewGroup) rootView.findViewById(R.id.days_left_container);
        progressContainer.setVisibility(View.GONE);
        daysLeftContainer.setVisibility(View.GONE);
        progressContainer.setVisibility(View.INVISIBLE);
        // Both containers end up INVISIBLE, keeping their space, until updateViews decides from
        // the plan config.
        daysLeftContainer.setVisibility(View.INVISIBLE);

        this.detailsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads usageData at click time, so the target follows the latest loaded data.
                summaryHost.setReportMode(usageData.getDetailsTarget());
            }
        };
    }

    @Override
    protected void updateViews() {
        // Order matters: updateCycleUsageView swaps layouts and rebinds the text fields before
        // updatePlanRemaining and updateMissingData write into them.
        showSplitValue(dataCycleUsage, currentUsageText, currentUsageUnitsText);
        updateDaysLeft();
        updateCycleUsageView();
        updatePlanRemaining();
        updateMissingData();
        // Applied after the status branches, so the used segment gets its color and weight in
        // every status, not only for overage.
        setWeightedBackground(
                progressBarAmount,
                usedFraction,
                resolveThemeAttribute(R.attr.color_correct));
        // This final check overrides any hiding by updatePlanStatus: a configured plan always
        // shows both containers.
        if (planConfig.getIsConfigured()) {
            progressContainer.setVisibility(View.VISIBLE);
            daysLeftContainer.setVisibility(View.VISIBLE);
        } else {
            progressContainer.setVisibility(View.GONE);
            daysLeftContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected final void loadPlanData() {
        super.loadPlanData();
        timeLeftMillis = usageData.getTimeLeftMillis();
        long totalTimeInPeriod = usageData.getEndDate().getTime() - usageData.getStartDate().getTime();
        // Time left over the total period; a zero-length period makes this float division give
        // infinity or NaN.
        elapsedFraction = (float) timeLeftMillis / totalTimeInPeriod;
        remainingAmount = dataLimit - dataCycleUsage;
        // A limit of -1 means unlimited, but only for a configured plan.
        isUnlimited = (dataLimit == -1) && planConfig.getIsConfigured();
        float usageAumount = (float) usageData.getUsage();
        //fraction of the limit used so far
        float percentageOfLimitUsed = usageAumount / dataLimit;

        if (percentageOfLimitUsed > 1) {
            // Over the limit, the bar is rescaled to total usage: 1500 of 1000 gives 1.5, so
            // usedFraction is 0.667 and overageFraction is 0.333.
            usedFraction = 1f / percentageOfLimitUsed;
            overageFraction = 1f - usedFraction;
        } else {
            usedFraction = percentageOfLimitUsed;
            overageFraction = 0f;
        }
    }
}
