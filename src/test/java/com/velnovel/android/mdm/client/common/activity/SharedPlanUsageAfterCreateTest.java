package com.velnovel.android.mdm.client.common.activity;

import static com.velnovel.android.mdm.client.common.activity.PlanScreens.engineWithMobileCounters;
import static org.junit.Assert.assertTrue;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.implementation.Callback;
import com.velnovel.android.mdm.service.engine.datausage.DataUsageCollectorTest;
import com.velnovel.android.mdm.service.engine.persistentStore.TestEngine;

import java.util.Arrays;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class) // Robolectric's tethering service never answers
public class SharedPlanUsageAfterCreateTest {

    @After
    public void tearDown() {
        LocalServer.stop();
        LocalServer.reset();
    }

    /**
     * Data usage over a window of one day either side of now (86400000 ms = 24 h), so the current
     * hour's row falls inside it.
     */
    private static long total(ISyncService sync, PlanConfig plan) throws Exception {
        long now = System.currentTimeMillis();
        return sync.fetchTotalUsage(now - 86400000L, now + 86400000L, Arrays.asList(plan), UsageCategoryEnum.Data, UsageFilterEnum.All);
    }

    @Test
    public void usageCollectedAfterACreateCountsInTheSharedPlansTotal() throws Exception {
        LocalServer.start();
        ISyncService sync = engineWithMobileCounters(10123);
        // These are counters for uid 10123, the uid that engineWithMobileCounters was given.
        DataUsageCollectorTest.counters.put(10123, new long[]{2000, 200});
        PlanConfig mobile = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        TestEngine.await(() -> total(sync, mobile) == 1100, 20000); // the collector's row of this hour

        sync.updateSharedPlanDeviceAndUserDisplayName("Me");
        SharedPlanPlanConfig shared = sync.fetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
        shared.setIsConfigured(true);
        shared.setUsageLimit(2000000000L);
        assertTrue(sync.updateSharedPlanConfig(shared));
        // The create request is sent only after the shared config is stored, so the group carries
        // the 2000000000 limit.
        PlanScreens.async().sendGroupCreateRequest(sync.fetchPreference("guid", ""), Callback.getInstance());
        // Creation completes asynchronously. The counters are raised only after the plan is
        // active, so their rise is collected after the create.
        TestEngine.await(sync::getIsSharedPlanActive, 20000);

        // The rise since the last reading is (3000 − 2000) + (300 − 200) = 1100, the total the new
        // plan must reach.
        DataUsageCollectorTest.counters.put(10123, new long[]{3000, 300});
        // The mobile plan in the deleted one's place: its usage is this phone's part of the shared plan's stats.
        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        // The wait uses the refetched plan, not `mobile`, which the create replaced.
        TestEngine.await(() -> total(sync, plan) == 1100, 20000);
    }
}
