/*
 * A clusterable map item that carries its plan mode and usage; clusters are split by mode and
 * sized by bytes.
 */
package com.velnovel.android.mdm.client.common.map;

import com.google.maps.android.clustering.ClusterItem;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

public interface PlanClusterItem extends ClusterItem {
    PlanModeTypeEnum getMode();
    IUsageStat getUsage();
}
