/*
 * Usage series built from a single plan config, adding no state.
 */
package com.velnovel.android.mdm.client.common.data;

import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

public class MapSeries extends UsageSeries {
    public MapSeries(IPlanConfig planConfig) {
        super(planConfig);
    }
}
