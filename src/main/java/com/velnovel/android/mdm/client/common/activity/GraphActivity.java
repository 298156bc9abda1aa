package com.velnovel.android.mdm.client.common.activity;

import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.BarGraphSeries;
import com.velnovel.android.mdm.client.common.fragments.GraphFragment;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

/**
 * Activity class supporting graph functionality on the Phone.
 */
public class GraphActivity extends DrawerActivity {
  // ##########################################################################
  // # Fields ( private java primary | %primary%| final ref | volatile )
  // ##########################################################################

  private GraphFragment graphFragment;

  public GraphActivity() {
    // Report Activity Setup
    super(R.string.Title_History,
        true,
        true,
        R.layout.phone_layout_list_view, false);
  }

  // ##########################################################################
  // # Methods ( protected | protected final | protected final override
  // ##########################################################################

  @Override
  protected final IUsageSeries createUsageSeries(final IPlanConfig series) {
    // Every series in this activity is a BarGraphSeries; the loop in onAllSeriesReturned casts to
    // it, so a different series type here would fail with a ClassCastException.
    return new BarGraphSeries(series);
  }

  @Override
  protected final void onAllSeriesReturned() {
    // The refresh runs only when isActiveState() allows it, but the active state is cleared in every
    // case, so the progress state never stays on after a skipped refresh.
    if (isActiveState()) {
      super.onAllSeriesReturned();

      getLegendFragment().refreshLegend();

      // The interval must be set before reloadGraph and before the series are added, so the graph
      // is laid out for the current date range and bucket size.
      graphFragment.setInterval(getStartDate(), getEndDate(), getFetchIntervalType(), getPlanStartDate());
      graphFragment.reloadGraph();
      for (final IUsageSeries series : getSeriesList()) {
        graphFragment.setSeries((BarGraphSeries) series);
      }
      graphFragment.clearGraph();
    }
    setActiveState(false);
  }

  @Override
  final IntervalTypeEnum getFetchIntervalType() {

    // A daily plan with an interval count of 1, or an hourly plan, is drawn in hourly buckets.
    // Without an aligned plan, a Daily default also gives hourly buckets. Everything else is drawn
    // daily.
    final PlanConfig alignedPlan = getAlignedPlan();
    if (alignedPlan != null) {
      switch (alignedPlan.getIntervalType()) {
        case Hourly:
          return IntervalTypeEnum.Hourly;
        case Daily:
          // When the count is not 1, control falls through to default and the method returns
          // Daily.
          if (alignedPlan.getIntervalCount() == 1) {
            return IntervalTypeEnum.Hourly;
          }
        default:
          break;
      }
    } else if(getDefaultIntervalType() == IntervalTypeEnum.Daily){
      return IntervalTypeEnum.Hourly;
    }
    return IntervalTypeEnum.Daily;
  }

  /**
   * Check if this interval should be supported by the selector on the graph view
   *
   * @param type an interval type
   * @return true if it can be selected using the interval selector
   */
  @Override
  public final boolean isIntervalSupported(final IntervalTypeEnum type) {
    if (type == null) {
      return false;
    }

    // Hourly is left out on purpose; the selector offers only Monthly, Weekly and Daily, even
    // though getFetchIntervalType can still return Hourly.
    switch (type) {
      case Monthly:
      case Weekly:
      case Daily:
        return true;
      default:
        return false;
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hasDateHeader = true;
    legendPending = true;
    legendVisible = true;
    intervalMenuReady = true;
    progressEnabled = true;
    perAppMode = true;

    graphFragment = new GraphFragment();

    getSupportFragmentManager().beginTransaction()
        .replace(R.id.content_frame, graphFragment)
        .commit();
  }

  @Override
  protected final boolean onComplete() {
    // Nothing to do for this Activity
    return false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The start date is stored only when the activity is being recreated, such as on rotation, and
    // not when the user leaves it.
    if (!isFinishing()) {
      storeOrientationStartDate();
    }
  }

}
