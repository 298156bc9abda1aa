package com.velnovel.android.mdm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.mdm.common.sdk.IAsyncService;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponseTypeEnum;
import com.velnovel.android.mdm.common.sdk.implementation.Callback;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class AsyncServiceTest {

    private ServiceController<MyDataManagerService> controller;

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void totalUsageQueryAnswersThroughTheCallback() throws Exception {
        controller = ServiceTestSupport.start();
        ISyncService sync = ServiceTestSupport.bindSync(controller.get());
        IAsyncService async = ServiceTestSupport.bindAsync(controller.get());
        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);

        Usage usage = new Usage();
        usage.setPlanConfig(plan);
        usage.setUsageCategory(UsageCategoryEnum.Data);
        // Relies on the service having recorded at least one app version when it started.
        usage.setAppVersion(sync.fetchAllAppVersions().get(0));
        usage.setUsageTimestamp(new Date());
        usage.setIngressUsage(3000);
        usage.setEgressUsage(500);
        sync.acceptTermsOfService(true);
        // The total adds ingress and egress, 3000 + 500 = 3500.
        assertTrue(PersistentStoreManager.getInstance().createUsage(usage));

        final BlockingQueue<UsageResponse> responses = new LinkedBlockingQueue<>();
        // The answer is delivered on this thread's looper. A handler on the main looper would not
        // run while the test thread waits in poll.
        HandlerThread thread = new HandlerThread("responses");
        thread.start();
        // Callback is a shared instance, and setHandler routes its responses to this handler.
        Callback callback = Callback.getInstance().setHandler(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                responses.add((UsageResponse) msg.obj);
            }
        });
        // The window, from one hour back to one minute ahead, holds the usage stamped with the
        // current time above.
        long now = System.currentTimeMillis();
        async.fetchTotalUsage("client", now - 3600000L, now + 60000L, Collections.singletonList(plan),
                UsageCategoryEnum.Data, UsageFilterEnum.All, callback);
        // poll gives null after 10 seconds without an answer, which the next assertion reports.
        UsageResponse response = responses.poll(10, TimeUnit.SECONDS);
        assertNotNull(response);
        assertEquals(UsageResponseTypeEnum.TotalUsage, response.getContentType());
        // The client id passed with the request comes back as the response's guid.
        assertEquals("client", response.getGuid());
        assertEquals(3500L, response.getTotalUsage());
    }
}
