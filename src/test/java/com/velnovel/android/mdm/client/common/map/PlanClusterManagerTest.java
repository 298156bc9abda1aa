package com.velnovel.android.mdm.client.common.map;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.maps.android.clustering.Cluster;
import com.velnovel.android.mdm.client.common.data.UsageStat;
import com.velnovel.android.mdm.client.common.data.UsageStatDisplayItem;
import com.velnovel.android.mdm.common.sdk.entities.Location;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Usage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlanClusterManagerTest {

    /**
     * Shared by every item made in this class, so every timestamp is distinct and increasing.
     */
    private static int stamp;

    private static UsageStatDisplayItem item(PlanModeTypeEnum mode, double lat, double lng, long bytes) {
        Usage usage = new Usage();
        usage.setIngressUsage(bytes);
        usage.setUsageTimestamp(new Date(1000L * ++stamp));
        // Location takes micro-degrees: 49.2827 becomes 49282700.
        usage.setLocation(new Location((int) (lat * 1e6), (int) (lng * 1e6), 0));
        return new UsageStatDisplayItem(RuntimeEnvironment.getApplication(), new UsageStat(usage), mode);
    }

    @Test
    public void nearbyItemsClusterPerModeAndFarOnesStayApart() {
        PlanClusterManager<UsageStatDisplayItem> manager = new PlanClusterManager<>();
        // Thousands of kilometres from the others, so it can never join their cluster.
        UsageStatDisplayItem far = item(PlanModeTypeEnum.Mobile, 48.8566, 2.3522, 7);
        manager.addItem(item(PlanModeTypeEnum.Mobile, 49.2827, -123.1207, 100));
        // About 0.0003° from the first mobile item, close enough to share a cluster at zoom 10.
        manager.addItem(item(PlanModeTypeEnum.Mobile, 49.2830, -123.1210, 200));
        // Wifi, at the same spot as the mobile items, must still form its own cluster.
        manager.addItem(item(PlanModeTypeEnum.Wifi, 49.2828, -123.1208, 50));
        manager.addItem(far);

        Map<PlanModeTypeEnum, Long> bytesByMode = new HashMap<>();
        // At zoom 10 the expected clusters are the two mobile items together, the wifi item, and
        // the far item.
        Set<? extends Cluster<UsageStatDisplayItem>> clusters = manager.getClusters(10);
        assertEquals(3, clusters.size());
        for (Cluster<UsageStatDisplayItem> cluster : clusters) {
            for (UsageStatDisplayItem i : cluster.getItems()) {
                // a cluster never mixes plan modes
                assertEquals(cluster.getItems().iterator().next().getMode(), i.getMode());
                bytesByMode.merge(i.getMode(), i.getUsage().getBytesTotal(), Long::sum);
            }
            if (cluster.getItems().contains(far))
                assertEquals(1, cluster.getSize());
        }
        // 100 + 200 + 7 = 307; only ingress is set on each item.
        assertEquals(Long.valueOf(307), bytesByMode.get(PlanModeTypeEnum.Mobile));
        assertEquals(Long.valueOf(50), bytesByMode.get(PlanModeTypeEnum.Wifi));

        manager.removeItem(far);
        // Removing far drops its cluster and leaves the three nearby items.
        assertEquals(2, manager.getClusters(10).size());
        assertEquals(3, manager.getItems().size());
    }
}
