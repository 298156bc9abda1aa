/*
 * Builds one legend row per usage series from the attached IUsageSeriesProvider. Each row shows
 * the series' plan mode title, its total usage scaled to a binary unit, and a colour marking
 * whether it is the primary series. showUsage picks the layout for all rows: the high container
 * when usage is shown, otherwise the low one. Flags come from the arguments in onCreateView,
 * showUsage can be overridden by saved state, and both are saved in onSaveInstanceState. Tapping a
 * row asks the provider to add that series unless setSelectable turned selection off.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.PlanModeHelper;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeriesProvider;
import com.velnovel.android.mdm.client.common.view.CustomTypeFaceButton;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.util.BinaryUnit;

/**
 * <summary>
 * 	Displays LegendSelectorControls to select what is to be displayed on graph
 * </summary>

 */
public final class LegendSelectorFragment extends BaseFragment {
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Member Variable Region
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	private IUsageSeriesProvider listener;
	/**
	 * Kept from onCreateView so refreshLegend can inflate rows later.
	 */
	private LayoutInflater inflater;
	private LinearLayout legendContainer;

	private boolean showUsage;
	/**
	 * True colours each row by plan mode. False uses the single color_correct colour for every
	 * row.
	 */
	private boolean coloredUsageType;
	private boolean selectable = true;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor Region
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new instance of LegendSelectorFragment
	 *
	 * @param showUsage if true, show usage next to selector
	 * @return the new instance of LegendSelectorFragment
	 */
	public static LegendSelectorFragment newInstance(boolean showUsage) {
		// Colouring is always on for new instances. setColoredUsageType can change it afterwards.
		LegendSelectorFragment retVal = new LegendSelectorFragment();
		Bundle args = new Bundle();
		args.putBoolean("ShowUsage", showUsage);
		args.putBoolean("ShowColoredUsageType", true);
		retVal.setArguments(args);
		return retVal;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Fragment Override Region
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();

		this.inflater = inflater;
		View retVal = this.inflater.inflate(R.layout.legend_selector_container, container, false);
		this.legendContainer = retVal.findViewById(R.id.root);

		// Without arguments, usage is hidden and colouring is on.
		if (arguments == null) {
			this.showUsage = false;
			this.coloredUsageType = true;
		} else {
			this.showUsage = arguments.getBoolean("ShowUsage", false);
			this.coloredUsageType = arguments.getBoolean("ShowColoredUsageType", true);
		}

		return retVal;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Only showUsage is restored from saved state, and coloredUsageType keeps its argument
		// value. The legend is rebuilt only when the restored value differs from the argument
		// value.
		if (savedInstanceState != null) {
			boolean oldState = this.showUsage;
			this.showUsage = savedInstanceState.getBoolean("ShowUsage", false);

			if (this.showUsage != oldState)
				this.refreshLegend();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putBoolean("ShowUsage", this.showUsage);
		out.putBoolean("ShowColoredUsageType", this.coloredUsageType);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			this.listener = (IUsageSeriesProvider) context;
		} catch (ClassCastException e) {
			// Rethrown with the context's description, so a host without IUsageSeriesProvider
			// fails at attach time.
			throw new ClassCastException(context.toString() + " must implement interface");
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Public Method Region
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Sets the IUsageSeriesProvider listener for the LegendSelectorFragment
	 * 
	 * @param listener The listener to bind as the IUsageSeriesProvider
	 */
	public void setListener(IUsageSeriesProvider listener) {
		// Replaces the listener taken from the context in onAttach.
		this.listener = listener;
	}

	/**
     * Sets whether or not Usage Type should be colored in the Fragment
     * @param colored Whether or not to color Usage Type
     */
	public void setColoredUsageType(boolean colored) {
	    // Also written into the arguments so the choice survives when onCreateView rereads them.
	    // Rows already built keep their colours until refreshLegend runs.
	    this.coloredUsageType = colored;
	    Bundle arguments = getArguments();
	    if (arguments != null) {
	        arguments.putBoolean("ShowColoredUsageType", colored);
	    }
	}
	
	/**
	 * Update the current legend based on the series in the listener
	 */
	public void refreshLegend() {
	    // Returns without changing anything unless the fragment is added, not hidden, has a
	    // visible root view, and the listener has a series list. Callers must call again once
	    // these hold.
	    boolean isVisible = isAdded() && !isHidden() && getView() != null && getView().getVisibility() == View.VISIBLE; 
		
		if (this.listener == null || this.listener.getSeriesList() == null
					|| !isVisible) {
			return;
		}

        // Rows are rebuilt from scratch on each call.
        this.legendContainer.removeAllViews();
		boolean first = true;
		for(final IUsageSeries series : this.listener.getSeriesList()) {
			View legendSelectorView = this.inflater.inflate(R.layout.legend_selector, this.legendContainer, false);

			// Only the first row hides its divider, so dividers appear only between rows.
			if (first) {
				legendSelectorView.findViewById(R.id.divider).setVisibility(View.GONE);
				first = false;
			}

			int color;
			PlanModeTypeEnum planMode = series.getPlanMode();
			if (this.coloredUsageType) {
                // Mobile and Roaming have their own colours. Every other plan mode uses the wifi
                // colour.
                switch (planMode) {
                    case Mobile:
                        color = resolveThemeAttribute(R.attr.mobile);
                        break;
                    case Roaming:
                        color = resolveThemeAttribute(R.attr.roaming);
                        break;
                    default:
                        color = resolveThemeAttribute(R.attr.wifi);
                }
			} else {
			    color = resolveThemeAttribute(R.attr.color_correct);
			}

			String planModeText = PlanModeHelper.getTitle(getActivity(), planMode);
			int planModeTextRes = PlanModeHelper.getTitleRes(planMode);

			final ViewGroup high = legendSelectorView.findViewById(R.id.high_container);
			final ViewGroup low = legendSelectorView.findViewById(R.id.low_container);
			final TextView dataTypeContainer = legendSelectorView.findViewById(R.id.data_type_container);
			dataTypeContainer.setText(planModeTextRes);
			final GradientDrawable dataTypeReceptacle = (GradientDrawable) dataTypeContainer.getBackground();
			final TextView amountUsed = legendSelectorView.findViewById(R.id.amount_used);
			final TextView unitOfMeasurement = legendSelectorView.findViewById(R.id.unit);
			final CustomTypeFaceButton selectorContainer = (CustomTypeFaceButton) legendSelectorView.findViewById(R.id.selector_container);

			high.setVisibility(this.showUsage ? View.VISIBLE : View.GONE);
			low.setVisibility(this.showUsage ? View.GONE : View.VISIBLE);

			this.legendContainer.addView(legendSelectorView);
			// The listener captures this iteration's series, so each row adds its own series.
			View.OnClickListener selectSeries = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectable)
						listener.addSeries(series);
				}
			};

			// The selector can be visible and showing the text for the selection,
			// or it can be hidden and showing the estimated usage.
			// The following line relies on that and sets the click event
			// appropriately
			selectorContainer.setOnClickListener(selectSeries);

			// Only the container shown for the current mode gets the listener.
			if (this.showUsage)
		        high.setOnClickListener(selectSeries);
			else
		        low.setOnClickListener(selectSeries);

			// The unit is chosen from the series total under the provider's current filter.
			BinaryUnit unit = BinaryUnit.unitFor(series
					.getTotal(this.listener.getFilter()));
			unitOfMeasurement.setText(BinaryUnit.unitLabel(this.getActivity(),
					unit));
			// For gibibytes and tebibytes, values of 100 or more are rounded to whole numbers. For
			// example, "123,6" becomes 123.6, and (int)(123.6 + 0.5) gives 124. Smaller values
			// keep their formatted text.
			if (unit == BinaryUnit.Gibibyte || unit == BinaryUnit.Tebibyte) {
				String value = BinaryUnit.formatBytesIn(
						this.getActivity(),
						series.getTotal(this.listener.getFilter()), unit,
						false);
				// Commas are replaced with dots so text formatted with a decimal comma still
				// parses.
				float number = Float.valueOf(value.replace(",", "."));
				if (number > 0) {
					if (number >= 100) {
						value = String.valueOf((int) (number + 0.5));
					}
				}
				amountUsed.setText(value);
			} else
				amountUsed.setText(BinaryUnit
						.formatBytesIn(this.getActivity(),
								series.getTotal(this.listener.getFilter()),
								unit, false));

			selectorContainer.setText(planModeText);

			// The primary series uses its plan colour and an activated selector. Other series use
			// the disabled colour on the activity background.
			if (series.isPrimary()) {
				low.setBackgroundColor(color);
				amountUsed.setTextColor(color);
				unitOfMeasurement.setTextColor(color);
                dataTypeReceptacle.setColor(color);
				selectorContainer.setActivated(true);
			} else {
				low.setBackgroundColor(resolveThemeAttribute(R.attr.activity_background));
				amountUsed.setTextColor(resolveThemeAttribute(R.attr.color_disabled));
				unitOfMeasurement.setTextColor(resolveThemeAttribute(R.attr.color_disabled));
                dataTypeReceptacle.setColor(resolveThemeAttribute(R.attr.color_disabled));
				selectorContainer.setActivated(false);
			}
		}
	}

	/**
	 * When false, rows are still built but taps add no series.
	 */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
}
