/*
 * Shows the installed apps, minus super apps, each with a check box that marks it zero-rated for
 * the plan picked by the intent's plan mode type. fetchData builds one row per sorted app version
 * and then attaches each app's stored rule by app id. onAllSeriesReturned has the fragment
 * populate its list, which reads rows through getSlots and hands check boxes to bindCheckBox by
 * position. A row without a rule gets a new enabled rule at once. A row with a rule waits in the
 * pending fields until the reset dialog answers. Confirming saves that rule as disabled, and
 * cancelling drops it.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.os.Bundle;
import android.util.SparseArray;
import android.widget.CheckBox;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.AppRuleEntry;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.fragments.ZeroRateAppFragment;
import com.velnovel.android.mdm.client.common.interfaces.ICheckBoxListProvider;
import com.velnovel.android.mdm.common.sdk.SuperApps;
import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedAppRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZeroRateAppActivity extends DrawerActivity implements ICheckBoxListProvider {
  private ZeroRateAppFragment presenter;
  /**
   * Null until a fetch runs with the engine connected. Positions passed to bindCheckBox index into
   * this list.
   */
  private List<AppRuleEntry> appRows;
  private PlanConfig planConfig;

  /**
   * Together with pendingCheckBox, holds the row that is waiting on the reset dialog. Both are set
   * in bindCheckBox and cleared only by the negative answer.
   */
  private ZeroRatedAppRule pendingRule;
  private CheckBox pendingCheckBox;

  public ZeroRateAppActivity() {
    super(
      R.string.SetZeroRatedApps,
      true,
      false,
      R.layout.phone_layout_standard,
      true
    );
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    presenter = new ZeroRateAppFragment();
    addFragment(presenter);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(
      R.anim.none,
      R.anim.slide_out_bottom
    );
  }

  @Override
  protected final void fetchData() {
    // Without a connection the rows keep their previous value, which is null on the first fetch,
    // but the state and refresh steps below still run.
    if (checkEngineConnection()) {
      appRows = buildAppRows(syncFetchAllAppVersions());
      // Rules are applied after the rows are built, because applyRules walks appRows and fills in
      // the rule of each row.
      applyRules(syncFetchZeroRatedAppRulesForPlanConfig(getPlanConfig()));
    }
    setActiveState(false);
    refreshSeriesIfReady();
  }

  @Override
  protected final void onAllSeriesReturned() {
    presenter.populateList();
  }

  @Override
  public final void onDialogNegative(BaseDialog baseDialog) {
    super.onDialogNegative(baseDialog);
    if (baseDialog.getDialogType() == DialogType.ResetZeroRatedAppsDialog) {
      pendingCheckBox = null;
      pendingRule = null;
    }
  }

  @Override
  public final void onDialogConfirmed(BaseDialog baseDialog) {
    super.onDialogConfirmed(baseDialog);
    if (baseDialog.getDialogType() == DialogType.ResetZeroRatedAppsDialog) {
      // Confirming the reset saves the pending rule with enabled false, which also unchecks the
      // box.
      saveRule(pendingRule, false, pendingCheckBox);
    }
  }

  @Override
  public final List<AppRuleEntry> getSlots() {
    return appRows;
  }

  @Override
  public final void bindCheckBox(int position, CheckBox checkBox) {
    AppRuleEntry appRow = appRows.get(position);
    ZeroRatedAppRule rule = appRow.getZeroRatedRule();
    // A null rule means no stored rule matched this app's id in the last applyRules pass.
    if (rule == null) {
      // Creating
      ZeroRatedAppRule newRule = new ZeroRatedAppRule();
      newRule.setApp(appRow.getAppVersion().getApp());
      newRule.setPlanConfig(getPlanConfig());
      // The new rule is saved as enabled, so the box becomes checked.
      saveRule(newRule, true, checkBox);
    } else {
      // Updating
      pendingRule = rule;
      pendingCheckBox = checkBox;
      // The rule is not changed here; the dialog answer decides it through onDialogConfirmed or
      // onDialogNegative.
      showDialog(DialogType.ResetZeroRatedAppsDialog);
    }
  }

  private PlanConfig getPlanConfig() {
    // Cached after the first call. Later calls skip the intent and the sync fetch, and the first
    // plan returned for the type is the one used.
    if (planConfig == null) {
      planConfig = syncFetchPlanByType(
        (PlanModeTypeEnum) getIntent()
          .getExtras()
          .getParcelable("ARG_PLAN_MODE_TYPE"))
          .get(0);
    }
    return planConfig;
  }

  private static List<AppRuleEntry> buildAppRows(List<AppVersion> appVersions) {
    List<AppRuleEntry> appRows = new ArrayList<AppRuleEntry>();
    // Sorts the caller's list in place by AppVersion's natural order, so rows appear in that
    // order.
    Collections.sort(appVersions);
    for (AppVersion appVersion : appVersions) {
      // Apps whose uid is a super app get no row, so they can never be zero-rated here.
      if (!SuperApps.isSuperApp(appVersion.getApp().getUid())) {
        AppRuleEntry appRow = new AppRuleEntry();
        appRow.setAppVersion(appVersion);
        // Starts empty; applyRules fills in the rule afterwards.
        appRow.setZeroRatedRule((ZeroRatedAppRule)null);
        appRows.add(appRow);
      }
    }
    return appRows;
  }

  private void applyRules(List<ZeroRatedAppRule> zeroRatedRules) {
    SparseArray<ZeroRatedAppRule> zeroRatedAppLookup = indexRulesByAppId(zeroRatedRules);
    for (AppRuleEntry appRow : appRows) {
      AppVersion appVersion = appRow.getAppVersion();
      int appId = appVersion.getApp().getId();
      // Apps with no matching rule get null, which clears any rule left from an earlier pass.
      appRow.setZeroRatedRule(zeroRatedAppLookup.get(appId));
    }
  }

  private static SparseArray<ZeroRatedAppRule> indexRulesByAppId(List<ZeroRatedAppRule> zeroRatedRules) {
    SparseArray<ZeroRatedAppRule> zeroRatedAppLookup = new SparseArray<ZeroRatedAppRule>();
    for (ZeroRatedAppRule r : zeroRatedRules) {
      // If two rules share an app id, the later one in the list replaces the earlier.
      zeroRatedAppLookup.put(r.getApp().getId(), r);
    }
    return zeroRatedAppLookup;
  }

  private void saveRule(ZeroRatedAppRule rule, boolean isEnabled, CheckBox checkBox) {
    // The box is set to the requested state before the sync call is made.
    checkBox.setChecked(isEnabled);
    boolean success = syncCreateOrUpdateZeroRatedAppRule(rule, isEnabled);
    if (success) {
      // On success, rules are refetched and reapplied so every row reflects the stored state. On
      // failure the rows keep their old rules.
      applyRules(syncFetchZeroRatedAppRulesForPlanConfig(getPlanConfig()));
    }
  }

  @Override
  protected final boolean onComplete() {
    return false;
  }
}
