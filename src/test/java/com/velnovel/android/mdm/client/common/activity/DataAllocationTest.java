package com.velnovel.android.mdm.client.common.activity;

import static com.velnovel.android.mdm.client.common.activity.PlanScreens.engineWithSharedPlan;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.service.engine.persistentStore.TestEngine;

import java.util.Map;
import java.util.TreeMap;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class) // Robolectric's tethering service never answers
public class DataAllocationTest {

    /**
     * The local server is stopped after every test so one test's server does not carry into the
     * next.
     */
    @After
    public void stopServer() {
        LocalServer.stop();
    }

    /** Drags a device's allocation bar to the given position, as a finger does. */
    static void drag(SeekBar bar, int progress) {
        // The listener's start and stop calls surround setProgress to mirror a touch. setProgress
        // alone reports only onProgressChanged, with fromUser false.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    /**
     * Rows are counted from 0 in the devices container, so device 1 is the second row.
     */
    static SeekBar bar(DataAllocationActivity activity, int device) {
        ViewGroup rows = activity.findViewById(R.id.devices_container);
        return rows.getChildAt(device).findViewById(R.id.device_allocation_seek_bar);
    }

    @Test
    public void aSharedPlansDataIsSplitBetweenTwoDevicesAndSaved() throws Exception {
        ISyncService sync = engineWithSharedPlan();
        DataAllocationActivity activity = open(DataAllocationActivity.class,
                new Intent().putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) PlanModeTypeEnum.Mobile));
        // There is one row per device sharing the plan.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.devices_container)).getChildCount());
        assertEquals(10, bar(activity, 1).getProgress()); // an even split to start with: 1 GB of 2 GB each

        drag(bar(activity, 1), 5);
        shadowOf(activity).clickMenuItem(R.id.btn_save);
        // Saving finishes the activity once the engine has written. The loop runs main-looper work
        // until then, with 20000 as its limit.
        TestEngine.await(() -> {
            ShadowLooper.idleMainLooper();
            return activity.isFinishing();
        }, 20000);
        // A TreeMap orders the devices by name, so the toString compared below is stable.
        Map<String, Long> quotas = new TreeMap<>();
        for (SharedPlanDevice device : sync.fetchAllSharedPlanDevices()) {
            quotas.put(device.getDeviceFullName(), device.getQuota());
        }
        // 0.1 GiB floors to 107374182 bytes, and five steps of that is 536870910 rather than
        // 536870912.
        assertEquals("{Me=1000000000, Second - Second phone=536870910}", quotas.toString()); // five steps of 0.1 GiB
    }
}
