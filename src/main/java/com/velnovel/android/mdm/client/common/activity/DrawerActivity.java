/*
 * Base screen that wraps a subclass's content layout in a navigation drawer and toolbar menu, and
 * tracks the usage-access permission. onCreate inflates the drawer layout, puts the content layout
 * inside it and keeps the drawer locked closed. When the engine connects, the item list is built
 * and the drawer is unlocked; onDatabaseAvailable also unlocks it. Both steps need drawerEnabled
 * and drawerSwipeEnabled to be set. Opening or closing the drawer flips menuItemsVisible and
 * rebuilds the options menu, so toolbar actions are hidden while the drawer is open. A usage popup
 * asked for before the engine connects is kept pending and replayed from onDatabaseAvailable.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.adapters.DrawerAdapter;
import com.velnovel.android.mdm.client.common.application.ActivityType;
import com.velnovel.android.mdm.client.common.data.PlanDetails;
import com.velnovel.android.mdm.client.common.data.UpdateType;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.falcon.FalconTestUser;
import com.velnovel.android.mdm.client.common.interfaces.IAppLifecycle;
import com.velnovel.android.mdm.client.common.interfaces.IDialogListener;
import com.velnovel.android.mdm.client.common.utils.AppUtils;
import com.velnovel.android.mdm.client.common.utils.CallbackRegistry;
import com.velnovel.android.mdm.client.common.utils.LeanplumEventsEnum;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.client.common.utils.ViewHelper;
import com.velnovel.android.mdm.client.common.view.IcomoonIcon;
import com.velnovel.android.mdm.common.sdk.entities.AppPermission;
import com.velnovel.android.mdm.common.util.AppPermissionUtil;
import com.velnovel.android.mdm.common.util.BatteryOptimizationUtil;
import com.velnovel.android.mdm.common.util.Logger;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;

public abstract class DrawerActivity extends UsageViewBaseActivity implements IDialogListener, IAppLifecycle, CallbackRegistry.Listener {

	private DrawerLayout drawerLayout;
	private ViewGroup leftDrawer;

	private CircularProgressBar loadingSpinner;

	protected ActionBarDrawerToggle drawerToggle;

	protected List<PlanDetails> drawerItems;
	protected PlanDetails appsItem;
	protected DrawerAdapter drawerAdapter;
	private MenuItem timeMenuItem;
	private MenuItem appsMenuItem;

	protected View placeholderView;

	/**
	 * Together with drawerSwipeEnabled this gates building and unlocking the drawer; when false,
	 * bindDrawerViews also swaps the content layout for an empty one.
	 */
	protected boolean drawerEnabled = false;
	protected boolean hasAppsToggle;
	protected boolean hasCustomMenu;
	private boolean drawerSwipeEnabled = true;
	/**
	 * Last value of AppUtils.needsUsageSetup; updateUsagePermissionState acts only when it differs
	 * from the freshly computed denied state, and getSeriesComparator returns it.
	 */
	protected boolean usageSetupNeeded;
	protected boolean menuItemsVisible = true;
	public boolean timeMenuEnabled = true;
	/**
	 * Read from the intent's usage_permission_popup extra on each permission check and cleared in
	 * onPause; while set, showUsagePopupOrPrompt opens the gate screen even on the first-run path.
	 */
	protected boolean usagePopupRequested;

	protected int titleResId = R.string.AppTitle;
	private int contentLayoutResId;
	private int layoutResId;
	/**
	 * Set, with pendingPopupFlag holding the navigateOnSetup argument, when a usage popup is
	 * requested before the engine is connected; showUsagePopupOrPrompt clears it once it runs
	 * connected.
	 */
	private boolean pendingUsagePopup;
	private boolean pendingPopupFlag;

	public boolean transitionAnimated = true;
	/**
	 * Set in onPause and never cleared in this class, so onQuestionReady refreshes the drawer only
	 * after the first pause.
	 */
	protected boolean paused = false;

	public DrawerActivity() {

	}

	/**
	 * Parameters take effect by position, not by name: needsPlans sets drawerEnabled, isDrawer
	 * sets drawerSwipeEnabled and drawerShadow sets transitionAnimated, which when false makes
	 * onResume disable the window transition. Only this constructor sets layoutResId and
	 * contentLayoutResId, so the no-argument one leaves both at 0.
	 */
	public DrawerActivity(int title, boolean needsPlans, boolean isDrawer, int contentLayoutResId, boolean drawerShadow) {
		drawerEnabled = needsPlans;
		titleResId = title;
		drawerSwipeEnabled = isDrawer;
		this.contentLayoutResId = contentLayoutResId;
		transitionAnimated = drawerShadow;
		layoutResId = R.layout.drawer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// usageSetupNeeded is seeded here so updateUsagePermissionState below compares the stored value with the
		// current permission state on the first pass.
		super.onCreate(savedInstanceState);
		usageSetupNeeded = AppUtils.needsUsageSetup(context);

		// Can run before any views exist because onQuestionReady touches the adapter only once
		// paused is set, which is still false here.
		updateUsagePermissionState();

		setContentView(layoutResId);

		setupToolbar(drawerSwipeEnabled);

		bindDrawerViews();

		setupDrawerToggle();

		if (titleResId != 0) {
			setToolbarTitle(getString(titleResId));
		}

		// Keeps the drawer shut until onEngineConnected or onDatabaseAvailable unlocks it.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, leftDrawer);
	}


	@Override
	protected void onResume() {
		// Re-evaluated on each resume so a permission change made while the screen was in the
		// background is logged and acted on.
		updateUsagePermissionState();
		super.onResume();
		if (!transitionAnimated) {
			overridePendingTransition(0, 0);
		}
		updateBatteryBadge();
	}

	@Override
	protected void onPause() {
		Intent i = getIntent();
		if (null != i) {
			// Removing the extra makes the next updateUsagePermissionState read
			// usagePopupRequested as false, so the request is not seen again on the next resume.
			i.removeExtra("usage_permission_popup");
		}
		paused = true;
		usagePopupRequested = false;

		if (intervalMenuReady) {

			// Dismisses the plan picker popup, which showTimeMenuPopup anchors to the time menu
			// button.
			getPlanPickerView().dismissMenu();

		}
		super.onPause();
	}

	@Override
	protected void onNavigationClicked(boolean isMenuEvent) {
		if (isMenuEvent) {
			if (drawerLayout.isDrawerOpen(leftDrawer)) {
				drawerLayout.closeDrawer(leftDrawer);
			} else if (checkEngineConnection()) {
				drawerLayout.openDrawer(leftDrawer);
			}
		} else {
			super.onNavigationClicked(isMenuEvent);
		}
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(leftDrawer)) {
			drawerLayout.closeDrawer(leftDrawer);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The time menu holds both the time and apps buttons, so it is inflated if either is
		// needed; otherwise a disabled placeholder icon is added unless the subclass builds its
		// own menu.
		if (intervalMenuReady || hasAppsToggle){
			getMenuInflater().inflate(R.menu.time_menu, menu);
		} else if (!hasCustomMenu) {
			getMenuInflater().inflate(R.menu.empty_menu, menu);
			MenuItem menuItem = menu.findItem(R.id.empty_icon_button);
			menuItem.setEnabled(false);
		}

		if (intervalMenuReady) {
			timeMenuItem = menu.findItem(R.id.time_menu_button);
			// menuItemsVisible is false while the drawer is open, and the drawer listener calls
			// invalidateOptionsMenu so this method reruns with the new value.
			timeMenuItem.setVisible(menuItemsVisible);
			timeMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showTimeMenuPopup();
				}
			});

			// Called only after timeMenuItem is assigned; updateTimeMenuItem dereferences it without a
			// null check when timeMenuEnabled is true.
			updateTimeMenuItem();
		}

		if(hasAppsToggle) {
			appsMenuItem = menu.findItem(R.id.apps_icon_button);
			appsMenuItem.setVisible(menuItemsVisible);
			appsMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onAppsSelected();
				}
			});
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the toggle's navigation icon in step with the drawer state after a configuration
		// change such as rotation.
		drawerToggle.syncState();

	}

	@Override
	protected void onEngineConnected() {
		super.onEngineConnected();

		// A screen built with drawerSwipeEnabled false never builds the item list or unlocks the
		// drawer here, so drawerAdapter and appsItem stay null.
		if (drawerEnabled && drawerSwipeEnabled) {
			buildDrawerItems();
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, leftDrawer);
			showNewFeatureDialog();
		}
	}


	@Override
	public void onDatabaseAvailable() throws RemoteException {
		super.onDatabaseAvailable();

		if (drawerEnabled && drawerSwipeEnabled) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, leftDrawer);
		}

		// Replays a popup requested while the engine was disconnected; if it is still
		// disconnected, showUsagePopupOrPrompt just records it as pending again.
		if(pendingUsagePopup){
			showUsagePopup(pendingPopupFlag);
		}
	}

	/**
	 * Logs a granted event when access is granted and the stored usage_permission_state is false,
	 * and a not-granted event when access is denied and the stored state is true. It then writes
	 * the new state, so each event is sent once per change. Denied means not granted while
	 * isRunningAppsOk is true; with that check false, neither branch runs.
	 */
	private void updateUsagePermissionState() {
		boolean newusageAccessGranted = AppPermissionUtil.isPermissionGranted(context, AppPermission.UsageAccess);
		boolean needPrompt = AppPermissionUtil.isRunningAppsOk(context);
		boolean usagePermissionDenied = !newusageAccessGranted && needPrompt;
		SharedPreferences settings = getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
		boolean usagePermissionState = settings.getBoolean("usage_permission_state", false);

		if (needPrompt && newusageAccessGranted) {
			if (!usagePermissionState) {
				logLeanplumEvent(LeanplumEventsEnum.EVENT_ON_USAGE_PERMISSION_GRANTED);
				settings = getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
				settings.edit().putBoolean("usage_permission_state", true)
						.apply();
			}
		} else if (usagePermissionDenied) {
			if (usagePermissionState) {
				logLeanplumEvent(LeanplumEventsEnum.EVENT_ON_USAGE_PERMISSION_NOT_GRANTED);
				settings = getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
				settings.edit().putBoolean("usage_permission_state", false)
						.commit();
			}
		}
		Intent i = getIntent();
		usagePopupRequested = (i != null) && i.getBooleanExtra("usage_permission_popup", false);

		// Acts only on a change: with usageSetupNeeded true and access now granted,
		// usagePermissionDenied is false, the values differ and the state is refreshed; if both
		// are true nothing happens. Only the onQuestionReady branch re-reads usageSetupNeeded.
		if (usageSetupNeeded != usagePermissionDenied){
			if (shouldShowEmptyState()) {
				RemoteConfigManager.setupLifecycleAndPush(this);
			} else {
				onQuestionReady();
			}
		}
	}

	/**
	 * Re-reads whether usage setup is needed and pushes it into the apps drawer item so the
	 * adapter redraws the list.
	 */
	protected final void onQuestionReady(){
		usageSetupNeeded = AppUtils.needsUsageSetup(context);
		// The apps item is refreshed only when returning from a pause with the drawer built; limit
		// is 1 when usage setup is needed and 0 otherwise.
		if (paused && null != drawerAdapter) {
			if (null != appsItem){
				appsItem.setLimit(usageSetupNeeded ? 1 : 0);
			}
			drawerAdapter.notifyDataSetChanged();
		}
	}

	private void updateTimeMenuItem() {
		if (timeMenuEnabled) {
			timeMenuItem.setEnabled(true);
		} else {
			if (timeMenuItem != null) {
				timeMenuItem.setIcon(null);
				timeMenuItem.setEnabled(false);
			}
		}
	}

	private void closeLeftDrawer() {
		drawerLayout.closeDrawer(leftDrawer);
		drawerLayout.setFocusable(false);
	}

	public final boolean getSeriesComparator() {
		return usageSetupNeeded;
	}

	/**
	 * Inflated without a parent and inserted at index 0 of content_container, so it is drawn
	 * beneath the views already in that container.
	 */
	private void inflateContentLayout() {
		placeholderView = getLayoutInflater().inflate(contentLayoutResId, null);
		((ViewGroup)drawerLayout.findViewById(R.id.content_container)).addView(placeholderView, 0);
	}

	final void setLoadingVisible(boolean show) {
		setNotificationsEnabled(show);
	}

	/**
	 * Shows or hides the loading spinner. The first show inflates it into big_container and
	 * centers it; a hide before that does nothing, and later calls only switch between VISIBLE and
	 * GONE.
	 */
	private void setNotificationsEnabled(boolean enable) {

		if (loadingSpinner == null && enable) {
			ViewGroup parent = (ViewGroup) findViewById(R.id.big_container);

			loadingSpinner = (CircularProgressBar) getLayoutInflater()
					.inflate(R.layout.loading_spinner, parent, false);
			parent.addView(loadingSpinner);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loadingSpinner.getLayoutParams();
			// -1 is RelativeLayout.TRUE, which turns the centering rule on.
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			loadingSpinner.setLayoutParams(lp);
		} else if (loadingSpinner != null) {
			loadingSpinner.setVisibility(enable ? View.VISIBLE : View.GONE);
		}
	}

	private void bindDrawerViews() {
		drawerLayout = findViewById(R.id.drawer_layout);
		leftDrawer = (ViewGroup) findViewById(R.id.linear_layout_left_drawer);

		// Screens with the drawer disabled get the empty layout in place of their own content
		// layout.
		if (!drawerEnabled) {
			contentLayoutResId = R.layout.phone_layout_empty;
		}

		inflateContentLayout();
	}

	private void setupDrawerToggle() {
		drawerLayout.closeDrawers();
		drawerLayout.setScrimColor(ContextCompat.getColor(this, R.color.semi_transparent_black_50));

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				menuItemsVisible = true;
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				ViewHelper.hideKeyboard(context);
				if (checkEngineConnection()) {
					// The menu-opened event is sent once: the synced preference starts at "0" and
					// is set to "1" after the first logged open.
					String menuOpenEventSyncPreference = syncFetchPreference("menu_open_event_sent", "0");
					if("0".equals(menuOpenEventSyncPreference)){
						logLeanplumEvent(LeanplumEventsEnum.EVENT_MENU_OPENED);
						syncUpdatePreference("menu_open_event_sent", "1");
					}
				}
				menuItemsVisible = false;
				invalidateOptionsMenu();
			}

		};
		drawerLayout.addDrawerListener(drawerToggle);
	}

	/**
	 * Changes drawerEnabled and the lock mode only; drawerSwipeEnabled is left as it is, so
	 * onEngineConnected still needs it set to build the items.
	 */
	protected final void setDrawerSwipeEnabled(boolean enable) {
		drawerEnabled = enable;
		if (enable) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, leftDrawer);
		} else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, leftDrawer);
		}
	}

	protected final void updateAppsViewToggle(boolean graph, boolean needsGraph) {
		if (appsMenuItem != null) {
			// graph true shows the list-view icon and false the diagram icon; the button is
			// visible only when needsGraph is set and the drawer is closed. Before the menu has
			// created appsMenuItem this does nothing.
			String icon = (graph) ? getString(R.string.ic_list_view) : getString(R.string.ic_diagram_view);
			appsMenuItem.setVisible(needsGraph && menuItemsVisible);
			IcomoonIcon imageView = (IcomoonIcon) appsMenuItem.getActionView().findViewById(R.id.image_view);
			imageView.setText(icon);
			imageView.setTextColor(resolveThemeAttribute(R.attr.action_bar_icon_color));
		}
	}

	/**
	 * Hook for subclasses, run when the apps toolbar button is clicked.
	 */
	protected void onAppsSelected(){}


	private void showTimeMenuPopup() {
		View anchorView = findViewById(R.id.time_menu_button);
		getPlanPickerView().showMenu(anchorView);
	}

	public final void showUsagePopup(boolean navigateOnSetup) {
		showUsagePopupOrPrompt(navigateOnSetup, false);
	}

	/**
	 * With the engine connected, the first call ever clears the first_time_usage_popup flag and
	 * returns, unless the version changed, the intent asked for the popup or force is set. After
	 * that, the gate screen opens when the synced show_data_usage_popup_summary preference is "1",
	 * navigateOnSetup is false or the popup was requested. The show event is logged only the first
	 * time. Without a connection the request is stored for onDatabaseAvailable.
	 */
	public final void showUsagePopupOrPrompt(boolean navigateOnSetup, boolean force) {
		if (checkEngineConnection()) {
			pendingUsagePopup = false;
			SharedPreferences settings = getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
			if(settings.getBoolean("first_time_usage_popup", true)){
				settings.edit().putBoolean("first_time_usage_popup", false).commit();
				if (!hasVersionChanged() && !usagePopupRequested && !force) {
					return;
				}
			}
			if (syncFetchPreference("show_data_usage_popup_summary", "1").equals("1")
					|| (!navigateOnSetup)
					|| (usagePopupRequested)) {
				Intent intent = new Intent(this, UapGateActivity.class);
				startActivity(intent);
				String showPopupForFirstTimeInfo = syncFetchPreference("show_data_usage_popup_summary_first_time", "0");
				if( showPopupForFirstTimeInfo.equals("0") ){
					syncUpdatePreference("show_data_usage_popup_summary_first_time", "1");
					logLeanplumEvent(LeanplumEventsEnum.EVENT_SHOW_USAGE_PERMISSION_POP_UP);
				}
			}
		} else {
			pendingUsagePopup = true;
			pendingPopupFlag = navigateOnSetup;
		}
	}

	@Override
	public void onDialogDismissed(BaseDialog baseDialog) {
		super.onDialogDismissed(baseDialog);
	}

	@Override
	public void onUpdate() {
	}

	/**
	 * Acts only after a version change, using the previous version's UpdateType. PreFourPointZero
	 * shows the upgrade widget dialog unless UPGRADE_WIDGET_DIALOG_SHOWN is already true,
	 * ZeroRateUpdate and FutureUpdate are only logged, and any other type does nothing;
	 * currentMdmVersion appears only in that log line.
	 */
	private void showNewFeatureDialog() {
		Logger.format("--> showNewFeatureDialog(%s)", getClass().getName());

		SharedPreferences preferences = getSharedPreferences("mdm_preferences", MODE_PRIVATE);

		String previousMdmVersion = syncFetchPreference("last_mdmversion", null);
		String currentMdmVersion = syncFetchPreference("mdmversion", null);

		if (hasVersionChanged()) {
			switch (UpdateType.fromVersion(previousMdmVersion)) {
				case ZeroRateUpdate:
				case FutureUpdate: {
					Logger.format("Unexpected current engine build tag [%s]", currentMdmVersion);
					break;
				}
				case PreFourPointZero: {
					if (preferences.getBoolean("UPGRADE_WIDGET_DIALOG_SHOWN", false) == false) {
						showDialog(DialogType.UpgradeWidgetDialog);
					}
					break;
				}
				default: {
					break;
				}
			}
		}

		Logger.format("<-- showNewFeatureDialog(%s)", getClass().getName());
	}

	/**
	 * Builds the drawer in a fixed order: an optional battery whitelist item, an optional debug
	 * item, and one or two summary items depending on the test-user check. Then come history, map,
	 * apps, plans, alarms, settings, about and an empty trailing item.
	 */
	private void buildDrawerItems() {

		drawerItems = new ArrayList<PlanDetails>();

		// Create list of drawer items
		boolean showDebugItem = ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ||
				"beta".toLowerCase().contains("integration".toLowerCase()) ||
				"beta".toLowerCase().contains("staging".toLowerCase()));
		
		// Check for battery optimization if Samsung
		int batteryOptimizationIntervalStatus = BatteryOptimizationUtil.getWhitelistMode(this);
		// Status 3 from getSamsungWhitelistStatus adds the battery whitelist item first;
		// updateBatteryBadge uses the same value for the toolbar badge.
		if (batteryOptimizationIntervalStatus == 3) {
			drawerItems.add(new PlanDetails(2, ActivityType.BatterySamsungWhitelist));
		}
		
		if (showDebugItem) {
			drawerItems.add(new PlanDetails("DEBUG", getString(R.string.ic_about), ActivityType.Debug));
		}

		if(FalconTestUser.getInstance().isTestUser()) {
			drawerItems.add(new PlanDetails(getString(R.string.Title_SafeInternet), getString(R.string.ic_menu_security), ActivityType.SafeInternet));
			drawerItems.add(new PlanDetails(getString(R.string.Title_DataUsage), getString(R.string.ic_summary), ActivityType.Summary));
		} else {
			drawerItems.add(new PlanDetails(getString(R.string.Title_Summary), getString(R.string.ic_summary), ActivityType.Summary));
		}
		drawerItems.add(new PlanDetails(getString(R.string.Title_History), getString(R.string.ic_history), ActivityType.Graph));
		drawerItems.add(new PlanDetails(getString(R.string.Title_Map), getString(R.string.ic_map), ActivityType.Maps));
		// Kept in a field so onQuestionReady can update its limit later; the limit starts at 1
		// when usage setup is needed, else 0.
		appsItem = new PlanDetails(getString(R.string.Title_Apps), getString(R.string.ic_apps), ActivityType.Apps, usageSetupNeeded ? 1 : 0, false);
		drawerItems.add(appsItem);
		drawerItems.add(new PlanDetails(getString(R.string.Title_MyPlans), getString(R.string.ic_plans), ActivityType.Plan, 0, true));
		drawerItems.add(new PlanDetails(getString(R.string.Title_MyAlarms), getString(R.string.ic_alarms), ActivityType.AlarmsOnly, 0, true));
		drawerItems.add(new PlanDetails(getString(R.string.Title_Settings_Camel), getString(R.string.ic_settings), ActivityType.Settings));
		drawerItems.add(new PlanDetails(getString(R.string.Title_About), getString(R.string.ic_about), ActivityType.About));
		drawerItems.add(new PlanDetails());

		RecyclerView listView = (RecyclerView) findViewById(R.id.list_view_left_drawer);
		// The activity_drawer_id extra is the label launchDrawerItem put on the intent that opened
		// this screen, or null when the screen was opened another way.
		drawerAdapter = new DrawerAdapter(this, drawerItems, this, getIntent().getStringExtra("activity_drawer_id"));
		listView.setItemAnimator(new DefaultItemAnimator());
		listView.setLayoutManager(new LinearLayoutManager(this));
		listView.setAdapter(drawerAdapter);

		ViewCompat.setOnApplyWindowInsetsListener(listView, getInsetsListener());
	}

	@Override
	public final void onNavItemClick(final ActivityType activityType) {

		closeLeftDrawer();

		int delay = 150;

		// The launch is delayed 150 ms so the drawer close started by closeLeftDrawer can run first.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				launchDrawerItem(activityType);
			}
		}, delay);
	}

	private void launchDrawerItem(ActivityType activityType) {
		// Choosing the item for the current screen does nothing, matched by simple class name.
		// Otherwise the target starts with CLEAR_TOP and NEW_TASK and carries its label as
		// activity_drawer_id for its own drawer to receive.
		if (!this.getClass().getSimpleName().equals(activityType.getActivityClass().getSimpleName())) {
			Intent intent = new Intent(this, activityType.getActivityClass());
			intent.putExtra("activity_drawer_id", activityType.getLabel());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	@Override
	public void onAppStarted() {
		startShareIntent();
	}

	private void updateBatteryBadge() {
		//Add battery optimization badge on drawer
		View view = toolbarContainer.findViewById(R.id.drawer_icon_badge);
		view.setVisibility(BatteryOptimizationUtil.getWhitelistMode(this) == 3 ? View.VISIBLE : View.GONE);
	}

	private void startShareIntent() {
		Intent i = AppUtils.createShareIntent(context);
		startActivity(i);
	}
}
