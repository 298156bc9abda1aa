/*
 * Obtains one-shot fixes from the Play Services fused location provider and reports each fix to
 * the owning LocationMonitor. A request first passes the base-class timeout gate. It then either
 * starts a single update if the API client is connected, or begins connecting, in which case
 * onConnected creates the fused client and starts a balanced-power update. Each result removes its
 * callback, forwards the location to the monitor and stops the client, which clears the callback
 * and cancels the timeout. fusedLocationClient stays null until a connection succeeds and is reset
 * on suspension or failure, so each use checks it first.
 */
package com.velnovel.android.mdm.service.engine.monitor.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import com.velnovel.android.mdm.common.util.Logger;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A location client that provides positional data using Google Play Services API.
 */
public final class PlayServicesLocationClient extends BaseLocationClient
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private final Context context;
    private final GoogleApiClient googleApiClient;
    private FusedLocationProviderClient fusedLocationClient = null;
    private LocationCallback locationCallback = null;

    PlayServicesLocationClient(LocationMonitor locationMonitor, Context context) {
        this.context = context;
        this.monitor = locationMonitor;

        // This object is registered for both connection callbacks; connect() is not called here,
        // only on the first request.
        googleApiClient = new GoogleApiClient.Builder(this.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .build();
    }

    /**
     * Start a single update when connected, otherwise connect first.
     */
    private boolean requestUpdates(boolean highAccuracy) {
        // Returns true whenever Play Services is available, even when it only started or is
        // awaiting a connection; the fix then comes later through onConnected. If a connection is
        // already in progress, nothing more is done.
        if (isPlayServicesAvailable()) {
            if (googleApiClient.isConnected()) {
                startSingleUpdate(highAccuracy);
            } else if(!googleApiClient.isConnecting()){
                googleApiClient.connect();
            }
            return true;
        }
        return false;
    }

    private void removeUpdates() {
        // The field is cleared even when the fused client is gone, so the locationCallback == null
        // check in startSingleUpdate does not block the next request.
        if (locationCallback != null && fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        locationCallback = null;
    }
    
    @Override
    public final Location getLastLocation() {
    	Location loc = null;
        if (fusedLocationClient != null) {
	        try {
	            // Blocks the calling thread up to five seconds for the cached fix; missing
	            // permission, failure, interruption or timeout all yield null.
	            loc = Tasks.await(fusedLocationClient.getLastLocation(), 5, TimeUnit.SECONDS);
	
	        } catch (SecurityException | ExecutionException | InterruptedException | TimeoutException ignored) { }
        }
    	
      return loc;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        // The fused client is created only when the location API itself connected; otherwise it
        // stays null and later requests do nothing.
        if (googleApiClient.hasConnectedApi(LocationServices.API)) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            startSingleUpdate(false);
        } else {
            fusedLocationClient = null;
        }
    }

    @Override
    public final void onConnectionSuspended(int i) {
        fusedLocationClient = null;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        fusedLocationClient = null;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Forwards the fix, then stops, which removes any leftover callback and cancels the
        // base-class timeout, so the next request can pass the isActive gate.
        monitor.onLocationChanged(location);
        stop();
    }

    private void startSingleUpdate(boolean highAccuracy) {
        // A non-null locationCallback means a request is outstanding, so a second call while
        // waiting is ignored.
        if (fusedLocationClient != null && locationCallback == null) {
            final LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(5000);
            locationRequest.setFastestInterval(1000);
            // One update only, and the request expires after 90 seconds, the same span as the
            // base-class timeout of 90000 ms.
            locationRequest.setNumUpdates(1);
            locationRequest.setExpirationDuration(90000);
            if (highAccuracy) {
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // Recording HIGH_ACCURACY stops LocationMonitor from forcing another GPS request
                // when a coarse fix comes back from this one.
                this.setAccuracy(LocationAccuracy.HIGH_ACCURACY);
            } else { // Network only
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                this.setAccuracy(LocationAccuracy.MID_ACCURACY);
            }

            locationCallback = new LocationCallback() {
                @Override
                public final void onLocationResult(LocationResult locationResult) {
                	// The callback removes itself and clears the field before forwarding, so the
                	// stop() reached through onLocationChanged finds nothing left to remove.
                	if (fusedLocationClient != null){
	                    fusedLocationClient.removeLocationUpdates(this);
                	}
                    locationCallback = null;
                    onLocationChanged(locationResult.getLastLocation());
                }
            };

            try {
                // Results are delivered on the looper of the thread that made the request.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            } catch (IllegalStateException e) {
                Logger.logFault("GPLLocationClient", "Caught an IllegalStateException on startSingleUpdate. " +
                        "Error Message: " + e.getMessage());
                // Clearing the callback on failure lets a later request try again.
                locationCallback = null;
            } catch (SecurityException e) {
                Logger.logFault("GPLLocationClient", "Caught an SecurityException on startSingleUpdate. " +
                        "Error Message: " + e.getMessage());
                locationCallback = null;
            }
        }
    }

    /**
     * Check whether Google Play Services is available on this device.
     */
    final boolean isPlayServicesAvailable() {
        // Any result other than SUCCESS, such as an update being required, counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    @Override
    public final boolean requestGps() {
        // If the base-class gate refuses (a request already active, or no monitor), this returns
        // true without requesting anything; otherwise the result is whether Play Services took the
        // request.
        return !super.requestGps() || requestUpdates(true);
    }

    @Override
    public final boolean requestNetwork() {
        // Same gating as requestGps, but asks for a balanced-power fix.
        return !super.requestNetwork() || requestUpdates(false);
    }

    @Override
    public final void stop() {
        // Callbacks are removed before the base class cancels its timeout and clears the active
        // flag.
        removeUpdates();
        super.stop();
    }
}
