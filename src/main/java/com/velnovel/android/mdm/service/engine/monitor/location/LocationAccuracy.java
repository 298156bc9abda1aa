/*
 * Accuracy tiers a location client records for its pending request.
 */
package com.velnovel.android.mdm.service.engine.monitor.location;

public enum LocationAccuracy {
    LOW_ACCURACY,
    MID_ACCURACY,
    HIGH_ACCURACY
}
