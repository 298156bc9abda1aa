/*
 * Shows the summary screen, a tabbed pager with one usage series per plan and category, and keeps
 * those series filled from asynchronous engine requests. Each request is stored under its guid
 * twice: in pendingRequests with its plan and in requestTypes with a kind code. The engine
 * callbacks look the guid up and pass the result to handleUsageResponse or applyEarliestUsageDate,
 * which write it into a SummarySeries. When onAllSeriesReturned runs, it builds the pager on the
 * first pass, refreshes the fragments on later passes and can recreate the activity. It then
 * schedules the next refresh for one minute later, and the last viewed page is stored in
 * preferences across pauses.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.lorsatia.appsupport.permission.UsageStatsWatcher;
import com.google.android.material.tabs.TabLayout;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.adapters.UsagePagerAdapter;
import com.velnovel.android.mdm.client.common.data.BasePeriod;
import com.velnovel.android.mdm.client.common.data.MissingData;
import com.velnovel.android.mdm.client.common.data.SummarySeries;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.dialog.MissingDataDialogFragment;
import com.velnovel.android.mdm.client.common.interfaces.IUsageReport;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.utils.RemoteConfig;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.client.common.view.IcomoonIcon;
import com.velnovel.android.mdm.common.sdk.entities.AppPermission;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.mdm.common.sdk.entities.TimestampResponse;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponseTypeEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.util.AppPermissionUtil;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.ForecastUtil;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.velnovel.android.mdm.service.engine.manager.notification.BatteryNotifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SummaryActivity extends DrawerActivity implements IUsageReport
{
	/**
	 * Both flags are passed to the superclass constructor and never change in this class.
	 */
	private static boolean showsDrawerIndicator = true;
	private static boolean showsUpNavigation = true;
    
	/**
	 * Maps a request guid to its kind: 0 period total, 1 today's total, 2 earliest usage date, 3
	 * history total since that date, 4 shared-plan device total, 5 recent apps over the last four
	 * hours. It is cleared in cancelRequests, and an entry is removed when its response is
	 * handled.
	 */
	private Map<String, Integer> requestTypes;
	private UsagePagerAdapter pagerAdapter;
	private Handler handler;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	/**
	 * Created in onCreate and started on every resume, but stopped only when onPause sees the
	 * activity finishing.
	 */
	private UsageStatsWatcher appSupportSession;
	/**
	 * Together with genericSyncCount, this throttles generic syncs in onAllSeriesReturned; both
	 * are reset to zero in onResume.
	 */
	private long lastGenericSyncTime;
	private int genericSyncCount;
	/**
	 * A snapshot of the shared-plan state, taken on the first getAllPlans call of this instance.
	 * It decides the recreate checks and the survey, while the other checks query
	 * syncGetIsSharedPlanActive fresh each time.
	 */
	private boolean sharedPlanChecked;
	private boolean sharedPlanActive;
	
	/**
	 * Posted one minute after each completed refresh to start the next one; onPause removes it, so
	 * no refresh is scheduled while paused.
	 */
	private Runnable refreshRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			setActiveState(true);
		}
	};
	
	public SummaryActivity()
    {
    	// Test users get the data-usage title; everyone else gets the summary title.
    	super(com.velnovel.android.mdm.client.common.falcon.FalconTestUser.getInstance().isTestUser() ? R.string.Title_DataUsage : R.string.Title_Summary, showsDrawerIndicator, showsUpNavigation, R.layout.phone_layout_view_pager, false);
    	
    	requestTypes = new HashMap<>();
    }
	
	@Override
	protected final int getToolbarLayoutRes()
	{
		return R.layout.toolbar_with_tabs;
	}
	
    /**
     * Component Lifecycle
     */
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
		super.onCreate(savedInstanceState);
		
        // Dialog flag 2 stays off until onAllSeriesReturned first builds the pager and sets it
        // true.
        setDialogFlag( 2, false );
		
		viewPager = findViewById(R.id.pager);
		
		setupTabLayout();
		
        handler = new Handler();
        
        // If the permission is still missing at the next resume, onResume sends the user to
        // LauncherActivity.
        AppPermissionUtil.requestPermission( this, AppPermission.ReadPhoneState );
        
        appSupportSession = new UsageStatsWatcher(getClass().getName(), this);
    }
    
    @Override
    protected void onStart()
    {
		super.onStart();
    }
    
    @SuppressLint("CommitPrefEdits")
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Stops the pending one-minute refresh so it can't fire while the screen is paused.
		if (handler != null)
			handler.removeCallbacks(refreshRunnable);
		
		// Save the current position
		SharedPreferences.Editor editor = getSharedPreferences("mdm_preferences", MODE_PRIVATE).edit();
		
		// The page index is saved only after the pager exists; apply writes it without blocking
		// the UI thread.
		if ( viewPager != null )
		{
	        editor.putInt("SummaryLastPageViewed", viewPager.getCurrentItem() );
	        editor.apply();
		}
        
        RemoteConfigManager.removeListener(this);
        
        // A pause that leads to another screen keeps the session open; onResume restarts watching
        // in either case.
        if ( isFinishing() )
        	appSupportSession.stopWatching();

        super.syncUpdatePreference( "ONBOARDING_COMPLETE", "1" );
	}

   @Override
   protected void onResume()
   {
      super.onResume();

      // Opens the launcher with the onboarding extra set to false, but the rest of onResume still
      // runs.
      if ( !AppPermissionUtil.isPermissionGranted(this, AppPermission.ReadPhoneState ) )
      {
         Intent launcherIntent = new Intent( context, LauncherActivity.class );
         launcherIntent.putExtra( "extra.is.onboarding", false );
         context.startActivity( launcherIntent );
      }

      // The adapter exists only after the first full refresh, so on a first resume this block is
      // skipped and onAllSeriesReturned sets up the tabs instead.
      if (pagerAdapter != null)
      {
          pagerAdapter.refreshFragments();

          // reset the active tab to last viewed
          SharedPreferences sharedPrefs = getSharedPreferences("mdm_preferences", MODE_PRIVATE);
          int lastViewedTab = sharedPrefs.getInt("SummaryLastPageViewed", 0);

          setupTabs(lastViewedTab);
      }

      // Resetting both values lets each resume send up to 10 generic syncs, the first one as soon
      // as a refresh finishes.
      genericSyncCount = 0;
      lastGenericSyncTime = 0;

      appSupportSession.startWatching();

      batteryMonitor.showInAppDialogs();

      // The battery notification is cancelled whenever updateNotificationState returns false.
      if ( !batteryMonitor.updateNotificationState() )
         BatteryNotifications.cancel( this );
   }
	
	/**
	 * Implementation
	 */
	
	@Override
	protected final boolean shouldShowEmptyState()
	{
		// The empty state shows while the remote config manager has not started.
		return !RemoteConfigManager.isStarted();
	}
	
	@Override
	public final void onUpdate()
	{
		onQuestionReady();
	}
	
	@Override
	protected final List<IPlanConfig> getAllPlans()
	{
		// Copies into a new list, so appending the shared plan leaves the fetched list unchanged.
		List<IPlanConfig> plans = new ArrayList<>(syncFetchAllPlans());
		
		// check shared plan status once per instance
		if (!sharedPlanChecked)
		{
			sharedPlanChecked = true;
			sharedPlanActive = syncGetIsSharedPlanActive();
		}
	
		// Unlike the snapshot above, this check is made on every call; when it is true, the shared
		// mobile plan config is added after the regular plans.
		if (syncGetIsSharedPlanActive())
		{
			IPlanConfig sharedPlan = syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
			plans.add(sharedPlan);
		}
		
		return plans;
	}
	
	@Override
	protected final String getSeriesKey(IPlanConfig plan, UsageCategoryEnum category)
	{
		// The key combines the shared flag, the plan mode and the category; for example, a shared
		// mobile plan with Voice gives "true_Mobile_Voice", and a null category falls back to
		// Data.
		boolean isShared = plan.getIsShared();
		Object categoryName = (category == null ? UsageCategoryEnum.Data : category.name());
		return String.format("%s_%s_%s", String.valueOf(isShared), plan.getPlanModeType().name(), categoryName);
	}
	
	@Override
	protected final IUsageSeries createUsageSeries(IPlanConfig plan)
	{
		// Series created without a category start as Data; responses later pick their series by
		// category through getOrCreateSeries.
		return createSeries(plan, UsageCategoryEnum.Data);
	}
	
	private IUsageSeries createSeries(IPlanConfig plan, UsageCategoryEnum category)
	{
		return new SummarySeries(plan, refreshTime, category);
	}
	
	@Override
	protected final void cancelRequests()
	{
		super.cancelRequests();
		
		requestTypes.clear();
	}
	
	@Override
	protected final void fetchUsageFor(IPlanConfig plan)
	{
		// Shared plans only get per-device period totals; no earliest-date, daily or recent-app
		// requests are made for them.
		if (plan.getIsShared())
		{
			fetchUsageForPeriod(plan);
			return;
		}
		
		// Every plan that is not shared is treated as a PlanConfig from this point on.
		PlanConfig pc = (PlanConfig)plan;
		
		// A non-Wifi personal plan starts 10 requests: 3 earliest-date requests, 3 period totals,
		// 3 daily totals and 1 recent-apps request. A Wifi plan starts 9, because it skips recent
		// apps.
		setPlanConfig(pc);
		
		fetchUsageForPeriod(plan);
		
		fetchDailyUsage(pc);
		
		if (plan.getPlanModeType() != PlanModeTypeEnum.Wifi)
			setAlignedPlan(pc);
	}
	
	@Override
	protected final IUsageSeries getOrCreateSeries(IPlanConfig planConfig, UsageCategoryEnum category)
	{
		// A null plan gives no series and nothing is stored.
		if (planConfig == null)
			return null;
		
		String seriesKey = getSeriesKey(planConfig, category);
		
		IUsageSeries series = getUsageSeriesMap().get(seriesKey);
		
		// A new series is created once per key and gets its visibility from isSeriesVisible. An
		// existing series instead takes the latest plan config, so changes to the plan reach the
		// series that is already shown.
		if (series == null)
		{
			series = createSeries(planConfig, category);
			
			series.setVisible(isSeriesVisible(series));
			
			getUsageSeriesMap().put(seriesKey, series);
		}
		else
		{
			series.setPlanConfig(planConfig);
		}
		
		return series;
	}
	
	@Override
	protected final void handleUsageResponse(IPlanConfig plan, UsageResponse response)
	{
		// After cancelRequests clears requestTypes, a late response finds no type here. Its series
		// is left alone, but its guid is still removed and readiness is still checked.
		final String guid = response.getGuid();
		
		final Integer requestType = requestTypes.get(guid);
		
		if (requestType != null)
		{
			// The response's category picks the series, so a Voice total lands in the Voice series
			// of the same plan.
			SummarySeries series = (SummarySeries) getOrCreateSeries(plan, response.getUsageCategory());
			series.setCategory(response.getUsageCategory());
			
			Map.Entry<Long, List<Usage>> entry = null;
			
			switch (requestType)
			{
				// Code 0 is the current-period total for the plan.
				case 0:
					series.addUsage(response.getTotalUsage());
					break;
				// Code 1 is the total for today.
				case 1:
					series.addExtraUsage(response.getTotalUsage());
					break;
				// Code 3 is the total since the earliest usage date; code 2 is handled in
				// applyEarliestUsageDate instead.
				case 3:
					series.addHistoryUsage(response.getTotalUsage());
					break;
				// A shared-device total is added both to the plan total and to that device's own
				// share.
				case 4:
					long usage = response.getTotalUsage();
					series.addUsage(usage);
					series.addDeviceUsage(response.getDevice(), usage);
					break;
				case 5:	// recent apps
					// Only the first entry of the app-usage map is used, and its list replaces the
					// series' usages; an empty map leaves them unchanged.
					entry = response.getAppUsage().getUsage().entrySet().iterator().hasNext() ? response.getAppUsage().getUsage().entrySet().iterator().next() : null;
					
					if (entry != null)
					{
						series.setUsages(entry.getValue());
						new StringBuilder("RecentApps - Plan: ").append(plan.getPlanModeType());
						
						for (Usage usage2 : entry.getValue())
						{
							new StringBuilder("RecentApps - app:")
									.append(usage2.getAppVersion().getLocalizedDisplayName())
									.append(" usage:")
									.append((usage2.getEgressUsage() + usage2.getIngressUsage()));
						}
					}

					break;
				default:
					break;
			}
		}
		
		// The guid is removed before refreshSeriesIfReady, so that check counts this request as
		// done.
		pendingRequests.remove(guid);
		
		requestTypes.remove(guid);
		
		refreshSeriesIfReady();
		
		new StringBuilder("onFetchUsageCompleteForPlanConfig. UsageCategory: ").append(response.getUsageCategory())
				.append(", requestType: ").append(requestType).append(". usage: ").append(response.getTotalUsage());
	}
    
	@Override
	protected final void onEngineConnected()
	{
		// The usage popup appears only when a cached remote config exists and does not suppress
		// it.
		if (usageSetupNeeded)
		{
			RemoteConfig rcfg = RemoteConfigManager.getCachedRemoteConfig();
			
			if (rcfg != null && !(rcfg.getSuppressAutoUsageAccessPopup()))
				showUsagePopup(true);
		}
		
		super.onEngineConnected();
		
		RemoteConfigManager.markOnboardingCompleted(false);
		
		super.syncUpdatePreference("ONBOARDING_COMPLETE", "1");
	}
	
    @Override
    protected final void onAllSeriesReturned()
    {
		// A pass that arrives outside the active state only clears the state and logs the time; it
		// doesn't build, recreate or reschedule anything.
		if (!isActiveState())
		{
			setActiveState(false);
			Logger.format("Refresh duration [%d ms]", System.currentTimeMillis() - refreshTime.getTime());
			return;
		}
		
		// With the shared plan active at the snapshot, exactly 9 series and no dialog pending, the
		// activity is recreated and the rest of this pass is skipped.
		if(sharedPlanActive && this.getSeriesList().size() == 9 && !this.sharedPlanDialogPending)
		{
			super.recreate();
			return;
		}
		
		// Removing first keeps at most one refresh queued.
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, DateUtils.MILLISECONDS_IN_MINUTE);
        		
		// The pager is built only once, on the first pass that has at least one series.
		if ( pagerAdapter == null && getSeriesList().size() != 0 )
		{   			
			int then = 0;
			
			SharedPreferences sharedPrefs = getSharedPreferences("mdm_preferences", MODE_PRIVATE);
			
	        // After a usage popup request, the start page is 1 when the pager has 4 children and 0
	        // otherwise; without a request, the saved page is used.
	        if (usagePopupRequested)
	        	then = viewPager.getChildCount() == 4 ? 1 : 0;
	        else
	            then = sharedPrefs.getInt("SummaryLastPageViewed", 0);
	        
	        // Validate index of last page viewed
	        if (then >= getSeriesList().size())
	        	then = 0;
	        
			pagerAdapter = new UsagePagerAdapter(this, getSupportFragmentManager(), getSeriesList());
			
			viewPager.setAdapter(pagerAdapter);
			
	        setupTabs(then);

			// Keeps up to three pages on each side of the current one alive.
			viewPager.setOffscreenPageLimit(3);
			viewPager.setCurrentItem(then);
	        
			setDialogFlag(2, true);
			
			// The onboarding survey is skipped when the shared plan was active at the snapshot.
			if (!sharedPlanActive)
			{
				maybeShowOnboardingSurvey();
			}
		}

        if (getSeriesList() == null)
        {
            viewPager.setVisibility(View.INVISIBLE);
        }
        else
        {
            viewPager.setVisibility(View.VISIBLE);
        }
		
		// Once the pager exists and no shared-plan dialog is pending, certain series counts make
		// the activity recreate itself instead of refreshing. These are 10 series with no
		// configured shared mobile plan, 9 with the shared plan active, or 10 with it inactive.
		if (pagerAdapter != null && !sharedPlanDialogPending)
		{
			boolean mobilePlanConfigured = syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile).getIsConfigured();
			
			if (  (!mobilePlanConfigured && this.getSeriesList().size() == 10)
               || (sharedPlanActive && this.getSeriesList().size() == 9)	
               || (!sharedPlanActive && this.getSeriesList().size() == 10))
			{
				super.recreate();
				return;
			}
			
			pagerAdapter.refreshFragments();
		}
		
		long now = System.currentTimeMillis();
		
		if (syncGetIsSharedPlanActive())
		{
			// Generic syncs are throttled to one per 60 seconds. genericSyncCount is reset on each
			// resume and raised in handleGroupDetailsUpdate; at 10 no more syncs are sent.
			if ((now - lastGenericSyncTime) >= DateUtils.MILLISECONDS_IN_MINUTE && genericSyncCount < 10)
			{
				// The timestamp is set before the request is sent, so the next sync can go out no
				// earlier than 60 seconds after this one.
				lastGenericSyncTime = now;
				new StringBuilder("mGenericSyncCountPerResume: ").append(genericSyncCount);
				this.asyncSendGenericSyncRequest();
			}
		}
		
		setActiveState(false);
		
		Logger.format("Refresh duration [%d ms]", System.currentTimeMillis() - refreshTime.getTime());
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	// Permission results go straight to the async handler; the superclass method is not
    	// called.
    	asyncHandlePermissionsChange(permissions, grantResults);
    }
    
    /**
     * View Features
     */
    
    private void setupTabs(int selectedIndex)
    {
        // TabLayout automatically populate tabs with PageTitle from Adapter
    	tabLayout.setupWithViewPager(viewPager, false);

    	// Each tab gets a custom view whose icon text comes from getDisplayTitle, while the tab
    	// text comes from getPageTitle.
    	for (int nextTab = 0; nextTab < tabLayout.getTabCount(); nextTab++)
    	{
            ViewGroup icon = (ViewGroup) getLayoutInflater().inflate(R.layout.tab_icon_with_text, tabLayout, false);
            ((IcomoonIcon) icon.findViewById(R.id.tab_icon)).setText(pagerAdapter.getDisplayTitle(nextTab));

            TabLayout.Tab tab = tabLayout.getTabAt(nextTab);

            if (tab != null)
            	tab.setText(pagerAdapter.getPageTitle(nextTab)).setCustomView(icon);
        }
    	
        // An index with no tab returns null, and then no tab is selected.
        final TabLayout.Tab customIcon = tabLayout.getTabAt(selectedIndex);

    	if (customIcon != null)
    		customIcon.select();
    }
    
    /**
     * Handle Engine Responses
     */
    
	@Override
	public void onFetchedTotalUsage(UsageResponse response)
	{
		final String guid = response.getGuid();
		
		// Responses whose guid is no longer pending are dropped before they reach any series.
		if (!pendingRequests.containsKey(guid))
		{
			Logger.format("Request [%s] no longer required", guid);
			return;
		}
		
		handleUsageResponse(pendingRequests.get(response.getGuid()), response);
	}
	
	@Override
	protected final void onSharedPlanSuccess(SharedPlanResponse response)
	{
		super.onSharedPlanSuccess(response);
		
		// A device-usage response is turned into a Data TotalUsage response under the same guid,
		// so it goes through handleUsageResponse as kind 4.
		if (response.getRequestType() == SharedPlanRequestTypeEnum.FetchUsageForSharedPlanDevice)
		{
			final String guid = response.getGuid();
			
			if (!pendingRequests.containsKey(guid))
			{
				Logger.format("Request [%s] no longer required", guid);
				return;
			}			
			
			IPlanConfig planConfig = pendingRequests.get(guid);
			
			UsageResponse usageResponse = new UsageResponse();
			usageResponse.setGuid(guid);
			usageResponse.setContentType(UsageResponseTypeEnum.TotalUsage);
			usageResponse.setTotalUsage(response.getUsage());
			usageResponse.setDevice(response.getSharedPlanDevice());
			usageResponse.setUsageCategory(UsageCategoryEnum.Data);
			
			handleUsageResponse(planConfig, usageResponse);
		}
	}
	
	@Override
	public void onFetchedEarliestUsageDate(TimestampResponse response)
	{
		final String guid = response.getGuid();
		
		if (!pendingRequests.containsKey(guid))
		{
			Logger.format("Request [%s] no longer required", guid);
			return;
		}
		
		// The pending plan is cast to PlanConfig; only personal plans ever register earliest-date
		// requests.
		applyEarliestUsageDate((PlanConfig) pendingRequests.get(response.getGuid()), response);
	}
	
	/**
	 * Handle Dialog Responses
	 */
	
	@Override
	public final void onDialogNegative(BaseDialog dialog)
	{
		super.onDialogNegative(dialog);
		
		switch (dialog.getDialogType())
		{
			case NewSharedPlanDeviceDialog:
				
				// Declining the new-device dialog opens data allocation for the mobile plan.
				Intent intent = new Intent(this, DataAllocationActivity.class);
				intent.putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) PlanModeTypeEnum.Mobile);
				startActivity(intent);
				
				break;
			default:
				break;
		}
	}

	@Override
	public final void onDialogConfirmed(BaseDialog dialog)
	{
		super.onDialogConfirmed(dialog);
		
		switch (dialog.getDialogType())
		{
			case NewSharedPlanDeviceDialog:
				dialog.dismiss();
				break;
			case MissingDataDialog:
				launchSetPlan(WelcomeActivity.PlanChoice.SetMobilePlan);
				break;
			default:
				break;
		}
	}
	
	@Override
	public final void setReportMode(PlanModeTypeEnum planModeType)
	{
		switch (planModeType)
		{
			// Roaming goes to plan setup; every other mode opens PlanActivity with the new-plan
			// flag.
			case Roaming:
				launchSetPlan(WelcomeActivity.PlanChoice.SetRoamingPlan);
				break;
			default:
				Bundle extras = new Bundle();
				extras.putBoolean( "intent.new.plan", true );
				launchActivity(PlanActivity.class, extras);
				break;
		}
	}
	
	@Override
	public void onSharedPlanUsageUpdated(ServerResponseCodeEnum code) throws RemoteException
	{
		super.onSharedPlanUsageUpdated(code);
		
		// A successful shared-plan usage update starts a new refresh.
		if (code == ServerResponseCodeEnum.Ok)
			setActiveState(true);
	}
	
	@Override
	public void onSharedPlanGroupDetailsUpdated(ServerResponseCodeEnum code) throws RemoteException
	{
		super.onSharedPlanGroupDetailsUpdated(code);
		
		// Setting this flag stops onAllSeriesReturned from recreating the activity and from
		// refreshing the pager fragments.
		if (!syncGetIsSharedPlanActive())
		{
			this.sharedPlanDialogPending = true;
		}
		
		if (code == ServerResponseCodeEnum.Ok)
		{							
			handleGroupDetailsUpdate();
		}
	}
	
	private void handleGroupDetailsUpdate()
	{
		// Each successful group-details update counts toward the limit of 10 generic syncs per
		// resume.
		genericSyncCount++;
		String isDeviceAdded = syncFetchPreference("shared_plan_device_added", "0");
		
		// The preference is reset to "0" before the dialog is shown, so each added device shows
		// the dialog once.
		if ( isDeviceAdded.equals("1") )
		{
			syncUpdatePreference( "shared_plan_device_added", "0" );
			showDialog( DialogType.NewSharedPlanDeviceDialog ) ;
		}
		
		maybeShowOnboardingSurvey();
	}
	
	@Override
	public final MissingData getMissingData(IPlanConfig plan)
	{
		// The result keeps its defaults unless the shared plan is off and the plan is Mobile.
		MissingData missingData = new MissingData();
		
		if (!syncGetIsSharedPlanActive() && plan.getPlanModeType() == PlanModeTypeEnum.Mobile)
		{
            for (IUsageSeries s : this.getSeriesList())
            {
            	final SummarySeries series = (SummarySeries) s;
                
                if (series.getCategory() == UsageCategoryEnum.Data)
                {
                    // The end is lowered to the earliest usage date of any Data series, whatever
                    // its plan mode.
                    final Date earliest = series.getEarliest();
                    
                    if (earliest != null)
                    	if (earliest.getTime() < missingData.getEnd())
                    		missingData.setEnd(earliest.getTime());
                    
                    // Only mobile Data series can set the start.
                    if (s.getPlanMode() != PlanModeTypeEnum.Mobile)
                    	continue;

                    final Date startDate = series.getStartDate();
                    
                    // If the plan's usage limit was adjusted inside that period, this series
                    // leaves the start unchanged. For example, a period running from the 1st to
                    // the 31st with an adjustment on the 10th is skipped.
                    if (plan.getIsConfigured() && plan.isActiveAtTime(startDate))
                    {
                    	final long periodStart = plan.clampToPeriodBoundary(startDate, PeriodBoundary.StartBoundary).getTime();
                    	final long periodEnd = plan.clampToPeriodBoundary(startDate, PeriodBoundary.EndBoundary).getTime();
                    	final Date adjustedDate = plan.getUsageLimitAdjustmentDate();
                    	
                    	if (adjustedDate != null && adjustedDate.getTime() >= periodStart && adjustedDate.getTime() < periodEnd)
                    		continue;
                    	
                    	missingData.setStart(periodStart);
                    }
                }
            }
		}
		
		return missingData;
	}
	
	@Override
	public final void addMissingData(MissingData missingData)
	{
		// Enqueued with false as the second argument.
		enqueueDialog(MissingDataDialogFragment.newInstance(missingData), false);
	}
	
	/**
	 * IUsageReport
	 */
	
	@Override
	public final boolean isPaused()
	{
		return paused;
	}
	
	@Override
	public final boolean isUsageSetupNeeded()
	{
		return usageSetupNeeded;
	}
	
	@Override
	public final void launchAppsActivity()
	{
		launchActivity(AppsActivity.class);
	}
	
	@Override
	public final List<IUsageSeries> getAllSeries()
	{
		return getSeriesList();
	}
	
	@Override
	public final SummarySeries getSummarySeries(PlanModeTypeEnum planMode, UsageCategoryEnum category, boolean isSharedPlan)
	{
		// Returns the first series that matches the mode, the shared flag and the category, or
		// null if none matches.
		for (IUsageSeries series : getSeriesList())
		{
			if (series.getPlanMode().equals(planMode) && series.getPlanConfig().getIsShared() == isSharedPlan)
			{
				SummarySeries summary = (SummarySeries) series;
				if (summary.getCategory() == category)
				{
					return summary;
				}
			}
		}
		
		return null;
	}
	
	@Override
	public final boolean shouldShowWifiAlignmentWarning()
	{
		boolean showExlamation = false;
        
        // The warning is considered only when Wifi is aligned to the mobile plan. If several
        // series share a mode, the last one in the list decides that mode's flag.
        String alignedPlan = syncFetchPreference("wifi_alignment", "");
		
		if (alignedPlan.equals("mobile"))
		{
			boolean mobilePlanActive = false;
			boolean roamingPlanActive = false;
			
			final List<IUsageSeries> seriesList = this.getSeriesList();
			
			for (IUsageSeries usageSeries : seriesList)
			{
				if (usageSeries.getPlanMode() == PlanModeTypeEnum.Mobile)
				{
					mobilePlanActive = usageSeries.getPlanConfig().isActive();
				}
				else if (usageSeries.getPlanMode() == PlanModeTypeEnum.Roaming)
				{
					roamingPlanActive = usageSeries.getPlanConfig().isActive();
				}
			}
			
			showExlamation = mobilePlanActive || roamingPlanActive;
		}
		
		return showExlamation;
	}
	
    private void launchActivity(Class<? extends Activity> activityClass)
    {
        // The one-argument form starts nothing until isActiveState(); the two-argument form starts at
        // once.
        if (isActiveState())
            launchActivity(activityClass, null);
    }
	
    private void launchActivity(Class<? extends Activity> activityClass, Bundle extras)
    {
        Intent intent = new Intent(this, activityClass);

        if (extras != null)
            intent.putExtras(extras);

        // CLEAR_TOP removes activities above the target if it is already in the stack.
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

        startActivity( intent );
    }
    
    /**
     * Overrides
     */

	@Override
	protected final BasePeriod updateLastActivityFlag()
	{
		// This screen returns null from updateLastActivityFlag.
		return null;
	}
    
    private void setupTabLayout()
    {
    	tabLayout = toolbarContainer.findViewById(R.id.tab_container);
    	// Fixed mode spreads the tabs across the full width.
    	tabLayout.setTabMode(TabLayout.MODE_FIXED);
    }

	private void applyEarliestUsageDate( PlanConfig planConfig, TimestampResponse response )
	{
		final String guid = response.getGuid();
		
		SummarySeries series = (SummarySeries) this.getOrCreateSeries(planConfig, response.getUsageCategory());
		series.setCategory(response.getUsageCategory());
		
		// The earliest date is recorded before the history request uses the same timestamp.
		series.updateEarliest( response.getTimestamp() );
		
		long period = fetchTotalUsageSince( planConfig, response.getUsageCategory(), response.getTimestamp() );
		
		// The period is added only when a history request was actually sent.
		if (period > 0L)
			series.addHistoryPeriod(period);
		
		// The history request is already registered in pendingRequests before this guid is
		// removed.
		pendingRequests.remove(guid);
		
		requestTypes.remove(guid);
	}
    
	private long fetchTotalUsageSince( PlanConfig planConfig, UsageCategoryEnum category, long timestamp )
	{
		long period = 0L;
		
		// A timestamp of 0 sends no request and returns a period of 0.
		if (timestamp != 0L)
		{			
			final Date now = new Date();
			
			// The start is the rollover-adjusted date based on the plan, today and the earliest
			// timestamp.
			Date startDate = ForecastUtil.getAdjustedRolloverDate(planConfig, now, new Date(timestamp));
			
			String guid = asyncFetchTotalUsage(
					startDate.getTime(),
					DateUtils.getDayEnd(now).getTime(),
					Collections.singletonList(planConfig),
					category, 
					UsageFilterEnum.NonZeroRatedOnly);
			
			pendingRequests.put(guid, planConfig);
			
			// mark this request as only for history data
			requestTypes.put(guid, 3);
			
			// The period is the span in milliseconds from the start to the end of today; for
			// example, a start two days before the day end gives 172,800,000.
			period = DateUtils.getDayEnd(now).getTime() - startDate.getTime();
		}
		
		return period;
	}
	
	private void setPlanConfig(PlanConfig planConfig)
	{
		// Earliest-date requests are sent for the Data, Voice and Message categories, each
		// registered as kind 2.
		String guid = asyncFetchEarliestUsageDate(Collections.singletonList(planConfig), UsageCategoryEnum.Data);
		pendingRequests.put(guid, planConfig);
		requestTypes.put(guid, 2);
		
		guid = asyncFetchEarliestUsageDate(Collections.singletonList(planConfig), UsageCategoryEnum.Voice);
		pendingRequests.put(guid, planConfig);
		requestTypes.put(guid, 2);
		
		guid = asyncFetchEarliestUsageDate(Collections.singletonList(planConfig), UsageCategoryEnum.Message);
		pendingRequests.put(guid, planConfig);
		requestTypes.put(guid, 2);
	}
	
	private void setAlignedPlan(PlanConfig planConfig)
	{
		long now = System.currentTimeMillis();
		// 4 hours is 14,400,000 ms, which fits in int arithmetic before it is subtracted as a
		// long.
		long fourHoursAgo = now - 60*60*4*1000;
		
		// usageCategory, perAppMode, the interval type and the plan start date come from the
		// superclass state at the time of the call.
		String guid = asyncFetchUsage(
				fourHoursAgo,
				now,
				Collections.singletonList(planConfig),
				usageCategory,
				UsageFilterEnum.NonZeroRatedWithUsagePermission,
				perAppMode,
				true,
				getFetchIntervalType(),
				1,
				getPlanStartDate());
		
		pendingRequests.put(guid, planConfig);
		requestTypes.put(guid, 5);
	}
	
	private void fetchUsageForPeriod(IPlanConfig iPlanConfig)
	{
		// The plan's own period boundaries around refreshTime, used for both the shared and the
		// personal branch.
		Date usageStartDate = iPlanConfig.clampToPeriodBoundary(refreshTime, PeriodBoundary.StartBoundary);
		Date usageEndDate = iPlanConfig.clampToPeriodBoundary(refreshTime, PeriodBoundary.EndBoundary);

		List<SharedPlanDevice> devices;
		
		if (iPlanConfig.getIsShared())
		{
			// One request is sent per shared device, all as kind 4; with no devices, the plan gets
			// no usage requests.
			devices = syncFetchAllSharedPlanDevices();

            for (SharedPlanDevice device : devices)
            {
            	Logger.format("Fetching usage for [%d] [%s]", device.getId(), device.getServerDeviceId());

            	String guid = asyncFetchUsageForSharedPlanDevice(device, usageStartDate.getTime(), usageEndDate.getTime());
            	pendingRequests.put(guid, iPlanConfig);
            	requestTypes.put(guid, 4);
            }
		}
		else
		{
			// Each category gets its own kind 0 request over the plan period.
			fetchTotalUsage(usageStartDate.getTime(), usageEndDate.getTime(), (PlanConfig) iPlanConfig, UsageCategoryEnum.Data, 0);
			fetchTotalUsage(usageStartDate.getTime(), usageEndDate.getTime(), (PlanConfig) iPlanConfig, UsageCategoryEnum.Voice, 0);		
			fetchTotalUsage(usageStartDate.getTime(), usageEndDate.getTime(), (PlanConfig) iPlanConfig, UsageCategoryEnum.Message, 0);
		}
	}
	
	private void fetchDailyUsage( PlanConfig planConfig )
	{		
		// Today's boundaries around refreshTime, used for the kind 1 requests.
		Date usageStartDate = DateUtils.clampToIntervalBoundary(refreshTime, IntervalTypeEnum.Daily, 1, null, PeriodBoundary.StartBoundary);
		Date usageEndDate = DateUtils.clampToIntervalBoundary(refreshTime, IntervalTypeEnum.Daily, 1, null, PeriodBoundary.EndBoundary);
		
		fetchTotalUsage(usageStartDate.getTime(), usageEndDate.getTime(), planConfig, UsageCategoryEnum.Data, 1);
		fetchTotalUsage(usageStartDate.getTime(), usageEndDate.getTime(), planConfig, UsageCategoryEnum.Voice, 1);		
		fetchTotalUsage(usageStartDate.getTime(), usageEndDate.getTime(), planConfig, UsageCategoryEnum.Message, 1);
	}
	
	private void fetchTotalUsage(long startDate, long endDate, PlanConfig planConfig, UsageCategoryEnum category, int requestType)
	{
		// Every total request made through here uses the non-zero-rated filter.
		final UsageFilterEnum filter = UsageFilterEnum.NonZeroRatedOnly;
		
		String guid = asyncFetchTotalUsage(startDate, endDate, Collections.singletonList(planConfig), category, filter);
		pendingRequests.put(guid, planConfig);
		requestTypes.put(guid, requestType);
	}
}
