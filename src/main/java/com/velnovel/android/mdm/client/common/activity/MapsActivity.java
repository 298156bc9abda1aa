/*
 * Shows per-plan data usage at the places it happened on a map, or a warning or message screen
 * when the map cannot be shown. Each resume runs showMapOrWarning, which puts one fragment into
 * the content frame and, for the map, sets the active state. fetchUsageFor requests located usage
 * for each non-shared plan and keys the request guid in pendingRequests; onFetchedUsageInRegion
 * passes matching responses to handleUsageResponse, which fills the plan's series and removes the
 * guid. onAllSeriesReturned then shows the series, computes regionBounds (exposed through
 * getBounds) while boundsPending is set, and queues location dialogs. Roaming and location dialogs
 * are tracked with flags so each appears at most once per instance.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.map.MapContext;
import com.velnovel.android.mdm.client.common.data.MapSeries;
import com.velnovel.android.mdm.client.common.data.UsageStat;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.fragments.MapDisabledFragment;
import com.velnovel.android.mdm.client.common.fragments.MapDisabledGoogleServicesFragment;
import com.velnovel.android.mdm.client.common.fragments.MapFragment;
import com.velnovel.android.mdm.client.common.interfaces.IDialogListener;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.common.util.AppPermissionUtil;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.sdk.entities.AppPermission;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponseTypeEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

import java.util.Collections;
import java.util.Locale;

/**
 * Activity class supporting map functionality on the Phone.
 */
public class MapsActivity extends DrawerActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback, MapContext, IDialogListener {
  private static final String TAG = "MapsActivity";

  // ##########################################################################
  // # Fields ( private java primary | %primary%| final ref | volatile )
  // ##########################################################################

  private LatLngBounds regionBounds;

  /**
   * Distance of the four points around the centre that keep the region from collapsing; the
   * library call that gave it carried no distance argument, so one kilometre is chosen here.
   */
  private static final double REGION_RADIUS_METERS = 1000.0;

  /**
   * Null until showMapFragment creates a map fragment; other fragments put into the content frame
   * do not change it.
   */
  private MapFragment mapFragment;
  /**
   * Passed to showSeries and decides whether computeRegionBounds runs first.
   */
  private boolean boundsPending;
  /**
   * Keeps the roaming dialog to one showing per activity instance.
   */
  private boolean roamingDialogShown = false;
  /**
   * Keeps the GPS-disabled dialog to one showing per activity instance.
   */
  private boolean gpsDialogShown = false;
  /**
   * Set when the user taps the button tagged 1, letting showMapOrWarning pass the roaming warning.
   */
  private boolean roamingAccepted = false;

  public MapsActivity() {
    super(R.string.Title_Map, true, true, R.layout.phone_layout_standard, false);
  }

  // ##########################################################################
  // # Methods ( protected | protected final | protected final override
  // ##########################################################################

  @Override
  protected final IUsageSeries createUsageSeries(final IPlanConfig series) {
    return new MapSeries(series);
  }

  @Override
  protected final void fetchUsageFor(final IPlanConfig plan) {
    // Shared plans send no request and add no pendingRequests entry.
    if (plan.getIsShared()) {
      return;
    }

    boundsPending = true;
    // The request covers the start to end dates in milliseconds for this single plan and only
    // non-zero-rated usage.
    final String guid = asyncFetchUsageInRegion(getStartDate().getTime(), getEndDate().getTime(), null, Collections.singletonList((PlanConfig) plan), usageCategory, UsageFilterEnum.NonZeroRatedOnly, true);
    pendingRequests.put(guid, plan);
  }

  @Override
  protected final void handleUsageResponse(final IPlanConfig plan, final UsageResponse response) {
    // Location usage always goes into the plan's Data series.
    final IUsageSeries series = getOrCreateSeries(plan, UsageCategoryEnum.Data);

    try {
      // An empty response adds no stats but still clears its request below.
      if (response.getContentType() != UsageResponseTypeEnum.Empty) {
        for (final Usage usage : response.getLocationUsage()) {
          series.addStat(new UsageStat(usage), response.getFilterType());
        }
      }
    } catch (Exception ex) {
      // A failure while adding stats is logged and the request is still removed before
      // refreshSeriesIfReady.
      Logger.logError(TAG, ex.getMessage());
    }

    pendingRequests.remove(response.getGuid());
    refreshSeriesIfReady();
  }

  @Override
  protected final void onAllSeriesReturned() {

    // The map is shown and marked ready even when the activity is not in the active state.
    if (mapFragment != null) {
      mapFragment.showMap();
      mapFragment.setMapReady();
    }

    if (isActiveState()) {
      getLegendFragment().refreshLegend();
      // When location services are suppressed the map is hidden and replaced by a message, and the
      // series are not drawn.
      if (isGoogleServicesSuppressed()) {
        if (mapFragment != null) {
          mapFragment.hideMap();
        }
        showMessageFragment(getResources().getString(R.string.Google_LocationServices_Suppressed));
      } else {
        if (mapFragment != null) {
          // The base handling runs only when a map fragment exists and services are not
          // suppressed.
          super.onAllSeriesReturned();
          if (boundsPending) {
            computeRegionBounds();
          }
          mapFragment.showSeries(getSeriesList(), boundsPending);
          boundsPending = true;
        }
      }

      // Location dialogs need Play services, no suppression and location permission.
      if (isPlayServicesAvailable() && !isGoogleServicesSuppressed()) {

        if (AppPermissionUtil.hasLocationPermission(this)) {
          showLocationDialogIfNeeded();
        }

      }
    }

    // The active state is cleared in every case, including when nothing was drawn.
    setActiveState(false);
  }

  private void showLocationDialogIfNeeded() {
    final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    if (lm == null) {
      return;
    }

    // Counts only enabled providers; none means the GPS-disabled dialog, otherwise a map_location
    // value of 0 (default 1) leads to the roaming dialog.
    boolean gpsAvailable = lm.getProviders(true).size() > 0;
    boolean enabledGPS = this.getIntPreference("map_location", 1) != 0;
    if (gpsAvailable) {
      if (!enabledGPS && isPlayServicesAvailable() && !roamingDialogShown) {
        queueDialog(createRoamingMapDialog());
        roamingDialogShown = true;
      }
    } else {
      if (!gpsDialogShown) {
        queueDialog(createGpsDisabledDialog());
        gpsDialogShown = true;
      }
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hasDateHeader = true;
    legendPending = true;
    legendVisible = false;
    intervalMenuReady = true;
    progressEnabled = true;
    perAppMode = true;
    useLocationUsage = true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, so a permission granted or a network change elsewhere is picked up on
    // return.
    showMapOrWarning();
  }

  private void showMapOrWarning() {

    // Checks run in order: roaming, suppressed services, missing Play services, missing location
    // permission; warning types 1 and 2 match the tags handled in onEnableMapButtonTapped.
    if (isOnRoamingNetwork() && !roamingAccepted) {
      showWarningFragment(getString(R.string.Map_RoamingUsageWarning), 1);
    } else if (isGoogleServicesSuppressed()) {
      showMessageFragment(getResources().getString(R.string.Google_LocationServices_Suppressed));
    } else if (!isPlayServicesAvailable()) {
      showPlayServicesErrorDialog();
      showMessageFragment(getResources().getString(R.string.Map_Message_GooglePlayServicesDisabled));
    } else if (!AppPermissionUtil.hasLocationPermission(this)) {
      showWarningFragment(String.format(Locale.getDefault(), getResources().getString(R.string.Summary_Usage_Missing_Permissions),
          getResources().getString(R.string.Settings_Toggle_LocationBasedUsage)), 2);
    } else {
      showMapFragment();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The start date is stored only when the activity is destroyed without finishing.
    if (!isFinishing()) {
      storeOrientationStartDate();
    }

  }

  @Override
  protected final boolean onComplete() {
    return false;
  }

  @Override
  public final Context getContext() {
    return this;
  }

  @Override
  public void onFetchedUsageInRegion(final UsageResponse response) {
    final String guid = response.getGuid();
    // A response whose guid is no longer pending is logged and dropped.
    if (pendingRequests.containsKey(guid)) {
      handleUsageResponse(pendingRequests.get(response.getGuid()), response);
    } else {
      Logger.format("Request [%s] no longer required", guid);
    }
  }

  @Override
  public final LatLngBounds getBounds() {
    // Null until computeRegionBounds has run.
    return regionBounds;
  }

  @Override
  public final void onDialogNegative(final BaseDialog dialog) {
    super.onDialogNegative(dialog);
    switch (dialog.getDialogType()) {
      case GPSDisabledDialog:
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        break;
      case LocationPermissionDialog:
        // Opens this package's app details page, falling back to the app settings list and then to
        // general settings when no activity resolves the intent.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:com.velnovel.android.beta_mdm"));
        if (intent.resolveActivity(getPackageManager()) == null) {
          intent.setAction(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
          if (intent.resolveActivity(getPackageManager()) == null) {
            intent.setAction(android.provider.Settings.ACTION_SETTINGS);
          }
        }
        startActivity(intent);
        break;
      case RoamingMapDialog: {
        // A negative answer on the roaming dialog enables location monitoring.
        syncSetLocationMonitoringEnabled(true);
        break;
      }
      default:
        break;
    }
  }

  public void onEnableMapButtonTapped(final View v) {
    // Views whose tag is not an Integer are ignored.
    if (v.getTag() instanceof Integer) {
      switch ((int) v.getTag()) {
        case 1:
          roamingAccepted = true;
          showMapOrWarning();
          break;
        case 2:
          // Tag 2 asks for fine location only while it is still not granted.
          if (!AppPermissionUtil.isPermissionGranted(this, AppPermission.FineLocation)) {
            // The request code is the FineLocation ordinal, which onRequestPermissionsResult
            // matches.
            ActivityCompat.requestPermissions(this, new String[] {AppPermission.FineLocation.getPermissionName()},
                AppPermission.FineLocation.ordinal());
          }
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    asyncHandlePermissionsChange(permissions, grantResults);

    // A denial with no rationale to show sends the user to the app's settings, since the system
    // will not show the request again.
    if (requestCode == AppPermission.FineLocation.ordinal() && grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, AppPermission.FineLocation.getPermissionName())) {
      AppPermissionUtil.openAppSettings(this);
    }
  }

  private void computeRegionBounds() {

    // Bounds cover every non-zero-rated stat from all series; without stats the centre comes from
    // the last network location or the fixed fallback.
    final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
    boolean hasStats = false;

    for (final IUsageSeries series : getSeriesList()) {
      for (final IUsageStat stat : series.getStats(UsageFilterEnum.NonZeroRatedOnly)) {
        bounds.include(stat.getLocation().getLatLng());
        hasStats = true;
      }
    }

    final LatLng center;
    if (!hasStats) {
      center = getLastNetworkLocationOrDefault();
    } else {
      center = bounds.build().getCenter();
    }
    // Four points one kilometre north, east, south and west of the centre make the bounds at least
    // about 2 km across, e.g. a single stat gives a 2 km box around it.
    final LatLng north = SphericalUtil.computeOffset(center, REGION_RADIUS_METERS, 0.0);
    final LatLng east = SphericalUtil.computeOffset(center, REGION_RADIUS_METERS, 90.0);
    final LatLng south = SphericalUtil.computeOffset(center, REGION_RADIUS_METERS, 180.0);
    final LatLng west = SphericalUtil.computeOffset(center, REGION_RADIUS_METERS, 270.0);

    bounds.include(north);
    bounds.include(east);
    bounds.include(south);
    bounds.include(west);

    // With stats the builder holds the stats plus the four points; without stats only the four
    // points.
    this.regionBounds = bounds.build();
  }

  private LatLng getLastNetworkLocationOrDefault() {

    LatLng center = null;

    final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    if (locationManager != null) {

      // Only the network provider is read; a SecurityException is printed and the fallback
      // coordinate is used.
      if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        Location location = null;
        try {
          location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

          if (location != null) {
            center = new LatLng(location.getLatitude(), location.getLongitude());
          }
        } catch (SecurityException e) {
          e.printStackTrace();
        }
      }
    }

    if (center == null) {
      // Fixed fallback coordinate used when no network fix is available.
      center = new LatLng(49.1906794, -123.123779);
    }

    return center;
  }

  private static BaseDialog createRoamingMapDialog() {
    return BaseDialog.create(DialogType.RoamingMapDialog);
  }

  private static BaseDialog createGpsDisabledDialog() {
    return BaseDialog.createVertical(DialogType.GPSDisabledDialog);
  }

  private void showMapFragment() {
    final FragmentManager fragmentManager = getSupportFragmentManager();
    // only add a new map fragment if none is shown yet
    if (!(fragmentManager.findFragmentById(R.id.content_frame) instanceof MapFragment)) {
      mapFragment = MapFragment.newInstance();
      fragmentManager.beginTransaction()
          .replace(R.id.content_frame, mapFragment)
          .commit();
    }
    setActiveState(true);
  }

  private void showMessageFragment(final String message) {
    // Replaces whatever occupies the content frame with the message screen.
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.content_frame, MapDisabledGoogleServicesFragment.newInstance(message)).commit();
  }

  private void showWarningFragment(final String message, final int warningType) {
    // Replaces the content frame with a warning screen whose type selects the button action.
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.content_frame, MapDisabledFragment.newInstance(message, warningType)).commit();
  }
}
