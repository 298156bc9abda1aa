/*
 * Supplies an Android context and a LatLngBounds to the map code.
 */
package com.velnovel.android.mdm.client.common.map;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;

public interface MapContext {
    Context getContext();
    LatLngBounds getBounds();
}
