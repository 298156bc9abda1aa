package com.velnovel.android.mdm.service.engine.manager.timer;

import static org.junit.Assert.assertTrue;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.mdm.service.MyDataManagerService;
import com.velnovel.android.mdm.service.ServiceTestSupport;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.mdm.service.engine.persistentStore.TestEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class TimerManagerTest {

    private ServiceController<MyDataManagerService> controller;

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void theCollectionTimerTicksOnTheQuarterMinutesOfTheDay() throws Exception {
        controller = ServiceTestSupport.start();
        final PersistentStoreManager store = PersistentStoreManager.getInstance();
        // each tick of the usage collector's periodic timer (15 s while the screen is on) ends with a health check
        TestEngine.await(() -> store.getLongValue("engine_health_check_time", 0) > 0, 20000);
        long tick = store.getLongValue("engine_health_check_time", 0);
        // Epoch time is divided into 15000 ms slots, and the tick must land less than 4000 ms
        // after a slot starts. A tick 2200 ms past a quarter minute passes; one 5000 ms past
        // fails.
        assertTrue("tick at " + tick, tick % 15000 < 4000);
    }
}
