/*
 * Wraps the Android LocationManager to fetch one-shot fixes from the GPS or network provider and
 * forwards each fix to the owning LocationMonitor. requestGps and requestNetwork first consult the
 * base class. Then, if the provider is enabled, they register this object for a single update
 * delivered on the monitor's looper and set the accuracy level tied to that provider. A disabled
 * provider, an out-of-service status or an explicit stop all remove this listener before the base
 * class's stop runs. getLastLocation reads only the cached network fix.
 */
package com.velnovel.android.mdm.service.engine.monitor.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.velnovel.android.mdm.common.util.Logger;

/**
 *
 * A client connection to the system Location Services running on
 * Device.
 *
 */
public final class GpsNetworkLocator extends BaseLocationClient implements LocationListener
{

    /**
     * Construct an instance for use with the supplied monitor and context.
     *
     */
    GpsNetworkLocator(LocationMonitor pMonitor, Context pContext)
    {
        monitor = pMonitor;
        // The location manager is fetched once from the supplied context and reused by every
        // request, query and stop below.
        locationManager = (LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE);
    }
    
    public final boolean isProviderOn(String pProvider)
    {
        // Passes the provider name straight to the location manager, so the answer reflects the
        // system setting at call time, not anything this object requested.
        return locationManager.isProviderEnabled(pProvider);
    }

    @Override
    public final void onLocationChanged(Location pLocation)
    {
        // Each fix is handed to the monitor unchanged; no filtering or accuracy check happens
        // here.
        monitor.onLocationChanged(pLocation);
    }

    @Override
    public final void onProviderDisabled(String pProvider)
    {
        // Any provider turning off stops this client, whichever provider was requested, because
        // removeUpdates drops this listener from every provider.
        stop();
    }

    /**
     * Enabling a provider does not restart anything; a new requestGps or requestNetwork call is
     * needed.
     */
    @Override
    public final void onProviderEnabled(String pProvider)
    {


    }

    @Override
    public final void onStatusChanged(String pProvider, int pStatus, Bundle pExtras)
    {

        // Only OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE stop the client; an AVAILABLE status is
        // ignored.
        if (pStatus == LocationProvider.OUT_OF_SERVICE || pStatus == LocationProvider.TEMPORARILY_UNAVAILABLE)
        {
            stop();
        }

    }

    /**
     * Requests a single GPS-based location update.
     */
    @Override
    public final boolean requestGps()
    {
        // When the base class's requestGps returns false, this returns true at once without
        // registering with the location manager.
        if (!super.requestGps())
        {
            return true;
        }
        else
        {
            boolean status = false;
            try
            {
                // With GPS switched off nothing is registered and false is returned.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    // Passing the monitor's looper makes onLocationChanged run on that looper's
                    // thread.
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, monitor.getLooper());
                    // Accuracy and the requested flag are set only after requestSingleUpdate
                    // returns without throwing.
                    setAccuracy(LocationAccuracy.HIGH_ACCURACY);
                    recordRequestedProvider(LocationManager.GPS_PROVIDER);
                    status = true;
                }
            }
            catch (SecurityException ex)
            {
                // A SecurityException, such as from a missing location permission, is logged and
                // leaves status false.
                Logger.logFault("LSClient", "Got exception when request network location updates: " + ex.getMessage());
            }

            return status;
        }
    }

    /**
     * Requests a single network-based location update.
     */
    @Override
    public final boolean requestNetwork()
    {
        // Same gate as requestGps: a false from the base class yields true with no request made.
        if (!super.requestNetwork())
        {
            return true;
        }
        else
        {
            boolean status = false;
            try
            {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                {
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, monitor.getLooper());
                    // Network fixes are marked MID_ACCURACY, against HIGH_ACCURACY for GPS.
                    setAccuracy(LocationAccuracy.MID_ACCURACY);
                    recordRequestedProvider(LocationManager.NETWORK_PROVIDER);
                    status = true;
                }
            }
            catch (SecurityException ex)
            {
                Logger.logFault("LSClient", "Got exception when request network location updates: " + ex.getMessage());
            }

            return status;
        }
    }

    /**
     * Removes updates
     */
    @Override
    public final void stop()
    {
        try
        {
            // Failure here is only logged, so super.stop() still runs whatever removeUpdates does.
            locationManager.removeUpdates(this);
        }
        catch (Exception ex)
        {
            Logger.logFault("LSClient", "Caught exception when removing updates. ex: " + ex.getMessage());
        }

        super.stop();
    }

    /**
     * Mark the requested provider type status.
     *
     * @param pProvider
     */
    private void recordRequestedProvider(String pProvider)
    {
        // Provider names other than network and GPS leave both flags unchanged.
        if (LocationManager.NETWORK_PROVIDER.equals(pProvider))
        {
            networkRequested = true;
        } else if (LocationManager.GPS_PROVIDER.equals(pProvider))
        {
            gpsRequested = true;
        }
    }

    /**
     * @return last known network-based location, or null if unavailable
     */
    @Override
    public final Location getLastLocation()
    {
        Location retval = null;
        // Returns null when the network provider is off, when the system has no cached fix, or
        // when a SecurityException is thrown and ignored.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            try
            {
                retval = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            catch (SecurityException ex)
            {

            }
        }

        return retval;
    }


    private boolean gpsRequested;
    private boolean networkRequested;

}
