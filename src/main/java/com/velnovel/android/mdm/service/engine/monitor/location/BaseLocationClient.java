package com.velnovel.android.mdm.service.engine.monitor.location;

import android.location.Location;
import android.location.LocationManager;

class BaseLocationClient {
    /**
     * Keep a reference on the parent monitor class, either
     * to interact with the system or to notify a state change.
     **/
    LocationMonitor monitor;

    /** Keep a reference on the system location manager. **/
    LocationManager locationManager;
    
    private Runnable timeoutTask;

    private boolean active;

    private LocationAccuracy accuracy;

    public boolean requestGps() {
        return startTimeout();
    }

    public boolean requestNetwork() {
        return startTimeout();
    }

    /** Stop the location client, and cancel any pending callbacks. **/
    void stop() {
        if (timeoutTask != null) {
            if (monitor != null) {
                monitor.getHandler().removeCallbacks(timeoutTask);
            }
        }
        setActive(false);
    }

    final void setAccuracy(LocationAccuracy accuracy) {
        this.accuracy = accuracy;
    }

    final LocationAccuracy getAccuracy() {
        return this.accuracy;
    }

    public boolean isActive() {
        return active;
    }

    private void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Create a new timeout handler to ensure we are interrupted if there is
     * any problem with the location fix.
     **/
    private boolean startTimeout() {
        if (!isActive()) {
            // Stop any pending activity
            stop();

            // Enable a new timeout
            setActive(true);
            timeoutTask = new Runnable() {
                @Override
                public final void run() {
                    stop();
                }
            };

            if (monitor != null) {
                monitor.getHandler().postDelayed(timeoutTask, 90000);
                return true;
            }
        }
        return false;
    }
    
    public Location getLastLocation() {
        return null;
    }
}
