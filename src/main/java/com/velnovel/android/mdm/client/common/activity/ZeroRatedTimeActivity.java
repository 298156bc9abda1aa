/*
 * Lists the zero-rated time slots of the plan picked by the intent's plan mode type, and saves
 * slot changes made in the fragment. fetchData loads the slots, and onAllSeriesReturned has the
 * fragment build them from getSlots. isSlotActive inserts a slot whose id is 0 or updates it as
 * enabled. isSlotOverlapping updates a slot as disabled. After a successful save, both refetch the
 * list.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.fragments.ZeroRatedTimeFragment;
import com.velnovel.android.mdm.client.common.interfaces.IZeroRatedSlotReader;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedTimeSlot;

import java.util.List;

public class ZeroRatedTimeActivity extends DrawerActivity implements IZeroRatedSlotReader {

  private ZeroRatedTimeFragment presenter;
  private List<ZeroRatedTimeSlot> timeSlots;
  private PlanConfig planConfig;
  /**
   * Set to true after a successful save in isSlotActive.
   */
  private boolean slotsChanged;

  public ZeroRatedTimeActivity() {
    super(
      R.string.SetZeroRatedTimeSlots,
      true,
      false,
      R.layout.phone_layout_standard,
      true
    );
  }

  @Override
  public void onBackPressed() {
    // In edit mode, back leaves edit mode by disabling the slots and refreshing them, and the
    // activity stays open.
    if (presenter.isEditMode()) {
      presenter.setSlotsEnabled(false);
      refreshTimeSlots();
    } else {
      super.onBackPressed();
      // The refresh runs after the default back handling has already begun closing the activity.
      refreshTimeSlots();
      overridePendingTransition(
        R.anim.none,
        R.anim.slide_out_bottom
      );
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar up button refreshes the slots before the default handling runs.
    if (item.getItemId() == android.R.id.home) {
      refreshTimeSlots();
    }
    return super.onOptionsItemSelected(item);
  }

  private void refreshTimeSlots() {
    // Guards against calls made before onCreate has created the fragment.
    if (presenter != null) {
      presenter.refreshTimeSlots();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    presenter = new ZeroRatedTimeFragment();
    addFragment(presenter);
  }

  @Override
  protected final void fetchData() {
    if (checkEngineConnection()) {
      timeSlots = syncFetchZeroRatedTimeSlotsForPlanConfig(getPlanConfig());
    }
    setActiveState(false);
    refreshSeriesIfReady();
  }

  @Override
  protected final void onAllSeriesReturned() {
    presenter.initTimeSlots();
  }

  @Override
  public final boolean isSlotActive(ZeroRatedTimeSlot timeSlot) {
    boolean success = false;
    timeSlot.setPlanConfig(getPlanConfig());
    // An id of 0 marks a slot that has not been stored yet.
    if (timeSlot.getId() == 0) {
      // Inserting slot
      int insertedTimeSlotId = syncCreateZeroRatedTimeSlot(timeSlot);
      // A positive id counts as success. Writing it back makes the next call for this slot take
      // the update branch.
      if (insertedTimeSlotId > 0) {
        timeSlot.setId(insertedTimeSlotId);
        success = true;
      }
    } else {
      // Updating slot
      success = syncCreateOrUpdateZeroRatedTimeSlot(timeSlot, true);
    }
    if (success) {
      // Replaces the cached list so getSlots returns the stored slots, not the edited copies.
      timeSlots = syncFetchZeroRatedTimeSlotsForPlanConfig(getPlanConfig());
      slotsChanged = true;
    }

    return success;
  }

  @Override
  public final boolean isSlotOverlapping(ZeroRatedTimeSlot timeSlot) {
    // The same sync call as the update branch above, but with false.
    boolean success = syncCreateOrUpdateZeroRatedTimeSlot(timeSlot, false);
    if (success) {
      timeSlots = syncFetchZeroRatedTimeSlotsForPlanConfig(getPlanConfig());
      return true;
    }
    return false;
  }

  @Override
  public final List<ZeroRatedTimeSlot> getSlots() {
    return timeSlots;
  }

  private PlanConfig getPlanConfig() {
    // Cached like the plan in the app activity: the first plan of the intent's plan mode type is
    // fetched once and then reused.
    if (planConfig == null) {
      Intent intent = getIntent();
      PlanModeTypeEnum planModeType = (PlanModeTypeEnum) intent.getExtras().getParcelable("ARG_PLAN_MODE_TYPE");
      planConfig = syncFetchPlanByType(planModeType).get(0);
    }
    return planConfig;
  }

  @Override
  protected final boolean onComplete() {
    return false;
  }
}
