/*
 * Shows three usage figures (current usage, cycle limit and a remaining or exceeded budget), all
 * taken from an IUsageCategoryTotals provider for the Data category. onViewCreated binds the views
 * and plays a slide-in; onResume replays it and refreshes all three figures, so the provider must
 * be set before the fragment resumes. Each value is formatted with BinaryUnit and split into
 * number and unit views. Daily budget mode, once enabled, swaps the budget figure for an infinite
 * indicator.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.interfaces.IUsageCategoryTotals;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.util.BinaryUnit;

/**
 * Provides usage stat views populated by an {@link IUsageCategoryTotals}.
 *
 */
public final class UsageStatsFragment
        extends Fragment {

    // Fields
    private TextView forecastUsage;
    private TextView forecastUsageUnits;
    private TextView todaysUsage;
    private TextView todaysUsageUnits;
    private TextView dailyBudgetAmount;
    private TextView dailyBudgetUnits;
    private TextView dailyBudgetDescription;
    private TextView dailyBudgetInfinite;
    /**
     * Set only by enableDailyBudgetMode and never cleared in this class.
     */
    private boolean dailyBudgetMode;
    /**
     * Must be set through setUsageProvider before onResume or any update method runs, since each
     * of them dereferences it.
     */
    private IUsageCategoryTotals usageProvider;
    private ViewGroup forecastUsageContainer;
    private ViewGroup dailyBudgetContainer;
    private LinearLayout usageContainer1;
    private LinearLayout usageContainer2;
    private LinearLayout usageContainer3;

    /**
     * Constructs a {@link UsageStatsFragment}
     */
    public UsageStatsFragment() {
        super();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.summary_usage_stats, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        forecastUsageContainer = (ViewGroup)view.findViewById(R.id.forecastUsageContainer);
        forecastUsage = (TextView)view.findViewById(R.id.forecastUsage);
        forecastUsageUnits = (TextView)view.findViewById(R.id.forecastUsageUnits);

        todaysUsage = (TextView)view.findViewById(R.id.todaysUsage);
        todaysUsageUnits = (TextView)view.findViewById(R.id.todaysUsageUnits);

        dailyBudgetContainer = (ViewGroup)view.findViewById(R.id.dailyBudgetContainer);
        dailyBudgetAmount = (TextView)view.findViewById(R.id.dailyBudget);
        dailyBudgetUnits = (TextView)view.findViewById(R.id.dailyBudgetUnits);

        dailyBudgetDescription = (TextView)view.findViewById(R.id.dailyBudgetDescription);
        dailyBudgetInfinite = (TextView)view.findViewById(R.id.dailyBudgetInfinite);

        this.usageContainer1 = (LinearLayout)view.findViewById(R.id.usageContainer1);
        this.usageContainer2 = (LinearLayout)view.findViewById(R.id.usageContainer2);
        this.usageContainer3 = (LinearLayout)view.findViewById(R.id.usageContainer3);

        // The slide-in plays here and again in every onResume.
        startEntranceAnimation();
    }

    @Override
    public final void onResume() {
        super.onResume();

        startEntranceAnimation();

        // Each of these three updates calls the provider, so it must be set by this point.
        updateForecastUsage();
        updateDailyBudget();
        updateTodaysUsage();
    }

    /**
     * Used to set the {@link IUsageCategoryTotals} provider
     *
     * @param aUsageProvider
     *         An object implementing the {@link IUsageCategoryTotals} interface
     */
    protected final void setUsageProvider(IUsageCategoryTotals aUsageProvider) {
        this.usageProvider = aUsageProvider;
    }

    /**
     * Updates the today's usage UI
     */
    protected final void updateForecastUsage() {
        // Writes the provider's Data usage into the todaysUsage views.
        setUsageText(this.usageProvider.getCategoryUsage(UsageCategoryEnum.Data),
                     todaysUsage,
                     todaysUsageUnits,
                     UsageCategoryEnum.Data);
    }

    /**
     * Updates the daily budget amount UI
     */
    protected final void updateDailyBudget() {
        // Chooses one of four states: budget mode, exceeded, the -100 value, or remaining. The
        // description set first is replaced in every branch below.
        long categoryRemaining = this.usageProvider.getCategoryRemaining(UsageCategoryEnum.Data);
        this.dailyBudgetDescription.setText(this.getString(R.string.Summary_Usage_UsedThisCycle_Lowercase));

        setUsageText(categoryRemaining, dailyBudgetAmount, dailyBudgetUnits, UsageCategoryEnum.Data);

        // Example: remaining 500 and usage 200 give 300; remaining 100 and usage 300 give -200,
        // which counts as exceeded.
        long categoryAvailable = categoryRemaining - this.usageProvider.getCategoryUsage(UsageCategoryEnum.Data);

        // Budget mode takes priority over every other case: the amount gives way to the infinite
        // view and the final block is skipped.
        if (this.dailyBudgetMode) {
            this.dailyBudgetAmount.setVisibility(View.GONE);
            this.dailyBudgetUnits.setVisibility(View.GONE);
            this.dailyBudgetInfinite.setVisibility(View.VISIBLE);
            this.dailyBudgetDescription.setText(this.getString(R.string.Summary_Usage_Daily_Budget));
        }
        else if (categoryAvailable < 0 && categoryRemaining != -100) {
            this.dailyBudgetAmount.setVisibility(View.VISIBLE);
            this.dailyBudgetUnits.setVisibility(View.VISIBLE);
            this.dailyBudgetInfinite.setVisibility(View.GONE);
            this.dailyBudgetDescription.setText(R.string.Summary_BudgetExceeded_Lowercase);
        }
        else if (categoryRemaining == -100) {
            // A dash replaces the amount for -100; the units stay hidden because the final block
            // is skipped in this case too.
            this.dailyBudgetAmount.setText("-");
            this.dailyBudgetUnits.setVisibility(View.GONE);
            this.dailyBudgetAmount.setVisibility(View.VISIBLE);
            this.dailyBudgetInfinite.setVisibility(View.GONE);
            this.dailyBudgetDescription.setText(this.getString(R.string.Summary_Usage_Daily_Budget));
        }
        else {
            this.dailyBudgetAmount.setVisibility(View.VISIBLE);
            this.dailyBudgetUnits.setVisibility(View.VISIBLE);
            this.dailyBudgetInfinite.setVisibility(View.GONE);
            this.dailyBudgetDescription.setText(R.string.Summary_BudgetRemaining_Lowercase);
        }

        // In every case except budget mode and -100, the amount shows the magnitude of
        // categoryAvailable, so -200 is shown as 200 beside the exceeded caption.
        if (categoryRemaining != -100 && !dailyBudgetMode) {
            this.dailyBudgetAmount.setVisibility(View.VISIBLE);
            this.dailyBudgetUnits.setVisibility(View.VISIBLE);
            setUsageText(Math.abs(categoryAvailable), dailyBudgetAmount, dailyBudgetUnits, UsageCategoryEnum.Data);
        }
    }

    /**
     * Updates the forecast usage UI
     */
    protected final void updateTodaysUsage() {
        // Writes the provider's Data limit into the forecastUsage views.
        setUsageText(this.usageProvider.getCategoryLimit(UsageCategoryEnum.Data),
                     forecastUsage,
                     forecastUsageUnits,
                     UsageCategoryEnum.Data);
    }

    /**
     * Hide the usage container views
     */
    protected final void hideUsageContainers() {
        this.forecastUsageContainer.setVisibility(View.GONE);
        this.dailyBudgetContainer.setVisibility(View.GONE);
    }

    /**
     * Configures usage stats for daily budget mode
     */
    protected final void enableDailyBudgetMode() {
        // The flag is set before refreshing so that updateDailyBudget takes its budget-mode
        // branch.
        this.dailyBudgetMode = true;

        this.updateForecastUsage();
        this.updateDailyBudget();
    }

    /**
     * Hides the daily budget container
     */
    protected final void hideDailyBudgetContainer() {
        this.dailyBudgetContainer.setVisibility(View.GONE);
    }

    // Private Methods

    @SuppressLint("SetTextI18n")
    private void setUsageText(long aValue, TextView valueText, TextView valueUnitText, UsageCategoryEnum aCategory) {

        // Only the Data category writes text; any other category leaves both views unchanged.
        switch (aCategory) {
            case Data:
                String byteString = BinaryUnit.formatBytes(this.getActivity(), aValue);
                // formatBytes gives the value and unit separated by one space; its format string is
                // hidden in this build (empty), so a missing unit part stays empty.
                String[] parsedByteString = byteString.split(" ");
                // Only the first two space-separated parts are used; a string without a space
                // leaves the unit text empty.
                valueText.setText(parsedByteString[0]);
                valueUnitText.setText(parsedByteString.length > 1 ? parsedByteString[1] : "");
                break;
            default:

                new StringBuilder().append("Unexpected category: ").append(aCategory.name());
                break;

        }
    }

    private void startEntranceAnimation() {
        // One Animation instance is loaded and started on all three containers, so they slide in
        // together.
        Animation slideIn = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_usage_stats);

        this.usageContainer1.startAnimation(slideIn);
        this.usageContainer2.startAnimation(slideIn);
        this.usageContainer3.startAnimation(slideIn);
    }
}
