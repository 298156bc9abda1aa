package com.velnovel.android.mdm.service.engine.monitor.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.mdm.common.util.AppPermissionUtil;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.datausage.DataUsageCollector;
import com.velnovel.android.mdm.service.engine.datausage.PlanModeListener;
import com.velnovel.android.mdm.service.engine.common.types.CollectorType;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.common.interfaces.TimingPolicy;
import com.velnovel.android.mdm.service.engine.common.interfaces.listener.ListenerProvider;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;
import com.velnovel.android.mdm.service.engine.common.event.ListenerEvents;
import com.velnovel.android.mdm.service.engine.common.exception.ImportException;
import com.velnovel.android.mdm.service.engine.manager.timer.TimerManager;
import com.velnovel.android.mdm.service.engine.manager.timer.TimerTask;
import com.velnovel.android.mdm.service.engine.monitor.BaseMonitor;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;

/**
 * Listen for the current geographical location.
 */
public class LocationMonitor extends BaseMonitor implements ListenerProvider {
    private static final int EVENT_LOCATION_CHANGED = 1;
    private static final int EVENT_DEFAULT_TO_GPLS = 2;
    private static final int EVENT_DEFAULT_TO_BATTERY_SAVVY = 3;
    private static final int EVENT_FORCE_GPS = 4;
    private static final int EVENT_FORCE_NETWORK = 5;
    private static final int EVENT_TIMEOUT_GPS = 6;
    private static final int EVENT_TIMEOUT_NETWORK = 7;
    private static final int EVENT_TIMER_CHECK_CLIENT_STATE = 8;
    private static final int EVENT_REQUEST_LOCATION = 9;
    private static final int MESSAGE_RECEIVER_INTENT = 1001;

    private static final long SECONDS_IN_MILLI = 1000L;

    /**
     * Location fixes older than this are not returned.
     */
    private static final int MAXIMUM_AGED_LOCATION_MSEC = (60 * 30 * 1000);

    /**
     * This accuracy is sufficient for determining roaming status.
     */
    private static final float DESIRABLE_ACCURACY = 120.0f;

    private static LocationMonitor instance = null;

    /**
     * The best available location fix.
     */
    private Location bestLocation;

    /**
     * Converted to compatible format and stored here.
     */
    private com.velnovel.android.mdm.common.sdk.entities.Location lastLocation;
    private final PlanModeListener planModeListener = new PlanModeListener() {
        @Override
        public final void onPlanModeChanged(PlanModeTypeEnum planModeTypeEnum) {
            if (planModeTypeEnum == PlanModeTypeEnum.Mobile) {
                LocationMonitor.this.postEmptyMessage(EVENT_REQUEST_LOCATION);
            }
        }

        @Override
        public final void onStart() {
        }

        @Override
        public final void onStop() {
        }
    };
    private GpsNetworkLocator networkClient;
    private PlayServicesLocationClient playServicesClient;
    private TimerManager timerManager;
    private TimingPolicy pendingTimer;
    private TimerTask scheduler;
    private AlertRuleStore store;
    private Handler handler;
    private long lastFixTime = 0;
    private boolean enabled;
    private LocationContextReceiver receiver;
    private BaseLocationClient activeClient;
    /**
     * Id of the current location, or -1 when there is none.
     */
    private int currentState = -1;
    /**
     * Serialize access to finalized location values.
     */
    private final Object mPositionHistoryLock = new Object();

    /**
     * Get the only instance of this class.
     */
    public static synchronized LocationMonitor getInstance() {
        if (null == instance) {
            instance = new LocationMonitor();
        }
        return instance;
    }

    @Override
    public final synchronized void execute(EngineContext in) throws ImportException {
        super.execute(in);
        bestLocation = null;
        store = PersistentStoreManager.getInstance();
        handler = getHandler();
        timerManager = TimerManager.getInstance();
        scheduler = new TimerTask(handler, EVENT_TIMER_CHECK_CLIENT_STATE);
        enabled = false;
        updateLocationState();

        DataUsageCollector collector = (DataUsageCollector) in.getCollector(CollectorType.DataUsageCollector);
        collector.addListener(planModeListener);

        updateReceiver(true);
        drainListeners();
    }

    @Override
    public final void perform() {
        synchronized (this) {
            stopClients();
            updateReceiver(false);
        }
        super.perform();

        drainListenersAgain();

        synchronized (LocationMonitor.class) {
            instance = null;
        }
    }

    /**
     * Unregister the existing receiver, and register a new one if requested.
     */
    private void updateReceiver(boolean enabled) {
        if (receiver != null) {
            receiver.unregister();
            receiver = null;
        }

        if (enabled) {
            receiver = new LocationContextReceiver(getHost());
        }
    }

    /**
     * Notify all listeners of the current location-enabled state.
     * Caution: this method will invoke the external callbacks.
     */
    private void notifyLocationEnabled(boolean enabled) {
        synchronized (listeners) {
            int objectCount = listeners.size();
            if (objectCount > 0) {
                for (ListenerEvents listener : listeners) {
                    LocationMonitorListener locationListener = (LocationMonitorListener) listener;
                    locationListener.setActive(enabled);
                }
            }
        }
    }

    /**
     * Accessor for the monitor's message handler.
     */
    @Override
    public final Handler getHandler() {
        return super.getHandler();
    }

    public final void setMapLocationEnabled(boolean enabled) {
        int setting = enabled ? 1 : 0;
        store.updatePersistentContext("map_location", String.valueOf(setting));
        updateLocationState();
    }

    /**
     * Disable any running location clients. Does not affect the
     * state of the system location setting.
     */
    private void stopClients() {
        if (playServicesClient != null) {
            playServicesClient.stop();
            playServicesClient = null;
        }

        if (networkClient != null) {
            networkClient.stop();
            networkClient = null;
        }

        if (pendingTimer != null) {
            TimerManager.stopTimer(pendingTimer);
            TimerManager.removeTimer(pendingTimer);
            pendingTimer = null;
        }

        setState(-1);
        activeClient = null;
    }

    /**
     * Is location enabled by the user setting and allowed for the app?
     */
    private boolean isLocationEnabledSetting() {
        int userSetting = store.getIntValue("map_location", 1);
        return userSetting != 0 && AppPermissionUtil.hasLocationPermission(getContext());
    }

    /**
     * Is the use of Google Play Services suppressed by the stored setting?
     */
    private boolean isGoogleServicesSuppressed() {
        int disabledFlag = store.getIntValue("are_google_services_suppressed", 0);
        return disabledFlag != 0;
    }

    /**
     * Start or stop the location clients when the enabled state changes.
     */
    public final synchronized boolean updateLocationState() {
        final boolean currentState = isLocationEnabledSetting();
        if (enabled != currentState) {
            enabled = !enabled;
            stopClients();

            if (enabled) {
                networkClient = new GpsNetworkLocator(this, getContext());
                if (!isGoogleServicesSuppressed()) {
                    playServicesClient = new PlayServicesLocationClient(this, getContext());
                    if (!playServicesClient.isPlayServicesAvailable()) {
                        playServicesClient = null;
                    }
                }

                pendingTimer = TimerManager.createPeriodicTimer(scheduler, SECONDS_IN_MILLI, SECONDS_IN_MILLI * 300);
                TimerManager.startTimer(pendingTimer);

                if (playServicesClient != null) {
                    handler.sendMessage(handler.obtainMessage(EVENT_DEFAULT_TO_GPLS));
                    activeClient = playServicesClient;
                } else { // Play Services client unavailable
                    handler.sendMessage(handler.obtainMessage(EVENT_DEFAULT_TO_BATTERY_SAVVY));
                    activeClient = networkClient;
                }
            }

            refreshState();
            StringBuilder logNotice = new StringBuilder("CURRENT LOCATION CLIENT : ");
            logNotice.append(activeClient == null ? "null" : activeClient.toString());
        }
        return enabled;
    }

    /**
     * Called periodically to switch the active location client.
     */
    private void checkClientState() {
        if (activeClient == null) {
            return;
        }

        if (!isLocationEnabledSetting()) {
            return;
        }

        if (activeClient == networkClient && playServicesClient != null) {
            if (playServicesClient.isPlayServicesAvailable()) {
                handler.sendMessage(handler.obtainMessage(EVENT_DEFAULT_TO_GPLS));
            } else {
                handler.sendMessage(handler.obtainMessage(EVENT_FORCE_NETWORK));
            }
        } else if (playServicesClient != null) {
            if (playServicesClient.isPlayServicesAvailable()) {
                handler.sendMessage(handler.obtainMessage(EVENT_FORCE_NETWORK));
            } else {
                handler.sendMessage(handler.obtainMessage(EVENT_DEFAULT_TO_BATTERY_SAVVY));
            }
        }
    }

    /**
     * Is the current location fix fresh enough to be returned to external callers?
     */
    private boolean isFreshLocation() {
        synchronized (mPositionHistoryLock) {
            final long elapsed = SystemClock.elapsedRealtime() - lastFixTime;
            return updateLocationState() && elapsed < MAXIMUM_AGED_LOCATION_MSEC;
        }
    }


    /**
     * Update the current location id and notify listeners when it changes.
     */
    private void setState(int newState) {
        if (currentState != newState) {
            currentState = newState;
            notifyStateChanged();
        }
    }

    public final com.velnovel.android.mdm.common.sdk.entities.Location getLastKnownLocation() {
        com.velnovel.android.mdm.common.sdk.entities.Location location = null;
        if (isFreshLocation()) {
            location = lastLocation;
        }

        return location;
    }

    @Override
    protected final void onMessage(Message msg) {
        StringBuilder logNotice = new StringBuilder("received msg: ");
        logNotice.append(msg.what);
        super.onMessage(msg);

        switch (msg.what) {
            case MESSAGE_RECEIVER_INTENT: {
                Intent intent = pollReceiverIntent();
                processReceiverIntent(intent);
                break;
            }
            case EVENT_TIMER_CHECK_CLIENT_STATE: {
                checkClientState();
                break;
            }
            case EVENT_TIMEOUT_GPS: {
                break;
            }
            case EVENT_TIMEOUT_NETWORK: {
                getHandler().sendMessage(getHandler().obtainMessage(EVENT_FORCE_GPS));
                break;
            }
            case EVENT_REQUEST_LOCATION: {
                checkLastKnownLocation();
                break;
            }
            case EVENT_DEFAULT_TO_GPLS: {
                switchToPlayServices();
                break;
            }
            case EVENT_DEFAULT_TO_BATTERY_SAVVY: {
                switchToDefault();
                break;
            }
            case EVENT_FORCE_NETWORK: {
                requestNetworkFallback();
                break;
            }
            case EVENT_FORCE_GPS: {
                requestGpsFallback();
                break;
            }
            case EVENT_LOCATION_CHANGED: {
                handleNewLocation();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void processReceiverIntent(Intent intent) {
        StringBuilder logNotice = new StringBuilder("processReceiverIntent. intent: ");
        logNotice.append(intent);
        IntentTypeEnum intentTypeEnum = IntentTypeEnum.fromAction(intent.getAction());
        switch (intentTypeEnum) {
            case LocationProviderChanged: {
                refreshLocationEnabled();
                break;
            }
            default: {
                Logger.logWarning("LocationMonitor", Logger.format("Unexpected intent type: %s", intentTypeEnum.name()));
                break;
            }
        }
    }

    /**
     * Refresh the location state and notify listeners.
     */
    private void refreshLocationEnabled() {
        final boolean isLocationEnabled = getHost().getPersistentStore().getIntValue("map_location", 1) == 1;
        final boolean isAppLocationAllowed = AppPermissionUtil.hasLocationPermission(getContext());
        final boolean enabled = isProviderEnabled() && isLocationEnabled && isAppLocationAllowed;
        notifyLocationEnabled(enabled);
    }

    /**
     * Re-evaluate whether location is enabled and notify listeners.
     */
    public final void refreshState() {
        refreshLocationEnabled();
    }

    /**
     * Notify all listeners that the current location changed.
     * Caution: this method will invoke the external callbacks.
     */
    private void notifyStateChanged() {
        synchronized (listeners) {
            int objectCount = listeners.size();
            if (objectCount > 0) {
                for (ListenerEvents listener : listeners) {
                    LocationMonitorListener locationListener = (LocationMonitorListener) listener;
                    locationListener.start();
                }
            }
        }
    }

    /**
     * Ask the system for cached positional data to see if
     * it still makes sense to keep looking for a location.
     */
    private void checkLastKnownLocation() {
        if (canRequestLocation()) {
            Location lastKnownLocation = activeClient.getLastLocation();
            if (lastKnownLocation != null) {
                onLocationChanged(lastKnownLocation);
                if (bestLocation == lastKnownLocation && activeClient != null && pendingTimer != null) {
                    TimerManager.stopTimer(pendingTimer);
                    TimerManager.removeTimer(pendingTimer);
                    pendingTimer = null;

                    pendingTimer = TimerManager.createPeriodicTimer(scheduler, SECONDS_IN_MILLI * 300, SECONDS_IN_MILLI * 300);
                    TimerManager.startTimer(pendingTimer);
                }
                StringBuilder logNotice = new StringBuilder("lastKnownLocation: ");
                logNotice.append(lastKnownLocation);
            }
        }
    }

    /**
     * Can a location be requested from the active client right now?
     */
    private boolean canRequestLocation() {
        return activeClient != null && pendingTimer != null && !activeClient.isActive();
    }

    /**
     * Initiate a side search for a fix, using cell towers or wifi routers.
     */
    private void requestNetworkFallback() {
        if (!networkClient.isProviderOn("network") || !activeClient.requestNetwork()) {
            handler.sendMessage(handler.obtainMessage(EVENT_TIMEOUT_NETWORK));
        }
    }

    /**
     * Request an update using satellite data to the best of our battery-sucking ability.
     */
    private void requestGpsFallback() {
        if (!networkClient.isProviderOn("gps") || !activeClient.requestGps()) {
            handler.sendMessage(handler.obtainMessage(EVENT_TIMEOUT_GPS));
        }
    }

    private void handleNewLocation() {
        synchronized (mPositionHistoryLock) {
            int componentId = -1;
            if (bestLocation != null) {
            	LocationSnapshot snapshot = new LocationSnapshot.Builder(
                		roundCoordinate(bestLocation.getLatitude()), 
                		roundCoordinate(bestLocation.getLongitude())
                		).
                		setAccuracy(bestLocation.getAccuracy()).
                		setTime(bestLocation.getTime()).
                		setProvider("").
                		build();
            	
                componentId = getComponent(snapshot);
            }
            setState(componentId);
        }
    }

    /**
     * Snap the given coordinate to a grid of 4 arc seconds.
     */
    private static double roundCoordinate(final double coordinate)  {
        return 4 * (((int) (coordinate * 3600 ) /4  ))/3600.0;
    }
    
    private void switchToPlayServices() {
        // Stop the network client
        networkClient.stop();

        // Switch to google play services state
        if (playServicesClient != null && playServicesClient.requestNetwork()) {
            activeClient = playServicesClient;
        } else { // Fall back to the network client
            handler.sendMessage(handler.obtainMessage(EVENT_DEFAULT_TO_BATTERY_SAVVY));
        }
    }

    /**
     * Fall back to the network location client.
     */
    private void switchToDefault() {
        if (playServicesClient != null) {
            playServicesClient.stop();
        }

        networkClient.requestNetwork();
        activeClient = networkClient;
    }

    /**
     * Look up or store the snapshot's location and return its id.
     */
    private int getComponent(LocationSnapshot location) {
        com.velnovel.android.mdm.common.sdk.entities.Location loc =
            store.fetchLocationByCoordinates(location.getLatitudeE6(), location.getLongitudeE6());

        if (loc == null) {
            loc = new com.velnovel.android.mdm.common.sdk.entities.Location(location.getLatitudeE6(), location.getLongitudeE6(),
                    location.getPrecision());
            if (!store.createLocation(loc)) {
                Logger.logFault("LocationMonitor", "Something went wrong when writing new location to database");
            }
        }
        loc.setAccuracy((float)location.getAccuracy());
        this.lastLocation = loc;

        return loc.getId();
    }

    /**
     * Called when a new location fix is found. Decides where to
     * point future data requests based on the current quality of the fix.
     */
    final void onLocationChanged(Location location) {
        StringBuilder logNotice = new StringBuilder("processLocationChange: ");
        logNotice.append("location = ").append(location);
        synchronized (mPositionHistoryLock) {

            if (activeClient == null) {
                return;
            }

            if (isBetterLocation(location, bestLocation) || (equalProviders(location.getProvider(), bestLocation.getProvider()) && location.distanceTo(bestLocation) > DESIRABLE_ACCURACY)) {
                if (location.getAccuracy() > DESIRABLE_ACCURACY && activeClient.getAccuracy() != LocationAccuracy.HIGH_ACCURACY) {
                    handler.sendMessage(handler.obtainMessage(EVENT_FORCE_GPS));
                }
                bestLocation = location.getAccuracy() < DESIRABLE_ACCURACY ? location : null;
                handler.sendMessage(handler.obtainMessage(EVENT_LOCATION_CHANGED));
            }

            lastFixTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Checks whether two providers are the same
     */
    private static boolean equalProviders(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Check if the current location fix is better than the
     * previously recorded best fix.
     * @return true if the current location is better than the previous best observation
     */
    private static boolean isBetterLocation(Location currentLocation, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        if (currentLocation == null) {
            return false;
        }

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        StringBuilder logNotice = new StringBuilder("location.getTime(): ").append(currentLocation.getTime());
        logNotice.append(". currentBestLocation.getTime()").append(currentBestLocation.getTime());
        long timeDelta = (currentLocation.getElapsedRealtimeNanos() - currentBestLocation.getElapsedRealtimeNanos()) / 1000000;
        boolean isSignificantlyNewer = timeDelta > SECONDS_IN_MILLI * 60 * 2;
        boolean isNewer = timeDelta > 0;

        // Check whether the new location fix is more or less accurate
        boolean isMoreAccurate = (int)(currentLocation.getAccuracy() - currentBestLocation.getAccuracy()) <= 0;

        // Check if the old and new location are from the same provider
        boolean isFromDifferentProvider = !equalProviders(currentLocation.getProvider(), currentBestLocation.getProvider());
        boolean finalResult = false;
        // Determine location quality using a combination of timeliness and accuracy
        if (isSignificantlyNewer) {
            finalResult = true;
        }

        if (isNewer && (isFromDifferentProvider || isMoreAccurate)) {
            finalResult = true;
        }

        return finalResult;
    }

    /**
     * Are any provider services currently enabled by the user?
     */
    private boolean isProviderEnabled() {
        final LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps = false;
        boolean network = false;
        if (lm != null) {
            try {
                gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException e) {
                Logger.format("Permission required to access provider: %s", e.getMessage());
            }
        }
        return gps || network;
    }
}
