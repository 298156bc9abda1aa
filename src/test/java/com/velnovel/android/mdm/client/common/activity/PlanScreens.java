package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkTemplate;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.common.sdk.IAsyncService;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.implementation.Callback;
import com.velnovel.android.mdm.service.MyDataManagerService;
import com.velnovel.android.mdm.service.SharedPlanSyncTest;
import com.velnovel.android.mdm.service.engine.datausage.DataUsageCollectorTest;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.mdm.service.engine.persistentStore.TestEngine;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Opens the plan screens on a started engine with a saved mobile plan. */
final class PlanScreens {

    /**
     * Set by each engine() call and read by async(), so async() gets the service of the latest
     * engine() call and null before the first one.
     */
    private static MyDataManagerService service;

    private PlanScreens() {
    }

    /** The engine started and bound, the terms accepted. */
    static ISyncService engine() throws Exception {
        service = AppStarter.bindEngine();
        // The database must answer before any plan is fetched or saved, so a broken store fails
        // here and not on a later fetch.
        assertTrue(service.checkDatabaseConnection(60000));
        ISyncService sync = AppStarter.sync(service);
        sync.acceptTermsOfService(true);
        return sync;
    }

    /** The started engine's asynchronous binder. */
    static IAsyncService async() {
        return AppStarter.async(service);
    }

    /** ... and a monthly mobile plan of 2 GB saved. */
    static ISyncService engineWithMobilePlan() throws Exception {
        ISyncService sync = engine();
        // Expects the engine to already hold a mobile plan entry; get(0) throws if the list is
        // empty.
        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        plan.setIsConfigured(true);
        // 2000000000 bytes is 2 GB in decimal units, a little under 2 GiB (2147483648 bytes).
        plan.setUsageLimit(2000000000L);
        assertTrue(sync.updatePlan(plan));
        return sync;
    }

    /**
     * ... with installed apps of these uids, 1100 bytes each on the mobile network's counters (the system's
     * network stats, read by the engine's collector), and the collector's baseline taken.
     */
    static ISyncService engineWithMobileCounters(int... uids) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int uid : uids) {
            DataUsageCollectorTest.install(app, "com.example.app" + uid, uid);
            // 1000 + 100 = 1100 bytes per uid, so two uids give 2200 bytes on the mobile counters.
            DataUsageCollectorTest.counters.put(uid, new long[]{1000, 100});
        }
        // The permission and the usage-stats app-op are set before the engine starts, so they are
        // in place when it first reads the counters.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The template is chosen before the stats service is installed, and both are done before
        // the engine starts.
        DataUsageCollectorTest.network = NetworkTemplate.MATCH_MOBILE;
        DataUsageCollectorTest.installNetworkStatsService();
        ISyncService sync = engineWithMobilePlan();
        PersistentStoreManager store = PersistentStoreManager.getInstance();
        // Returns only once the engine has written its start time, which is when the collector's
        // baseline counts as taken.
        TestEngine.await(() -> !store.getPersistentValue("engine_start_time", "").isEmpty());
        return sync;
    }

    /**
     * The engine with a shared plan of 2 GB: a group that this phone owns (local plan server) and a second
     * device has joined with its PIN.
     */
    static ISyncService engineWithSharedPlan() throws Exception {
        // The local server runs before the engine starts, so the group requests below have a
        // server to reach.
        LocalServer.start();
        ISyncService sync = engine();
        IAsyncService async = AppStarter.async(service);
        // The display name is set before the group is created.
        sync.updateSharedPlanDeviceAndUserDisplayName("Me");
        async.sendGroupCreateRequest(sync.fetchPreference("guid", ""), Callback.getInstance());
        // The PIN arrives asynchronously with the group, so the test waits until it is set before
        // a second device can join.
        TestEngine.await(() -> sync.fetchSharedPlanDevice().getSharedPlanUser().getSharedPlanGroup().getGroupPin() != null, 20000);
        String pin = sync.fetchSharedPlanDevice().getSharedPlanUser().getSharedPlanGroup().getGroupPin();
        // A second device joins with the owner's PIN.
        new SharedPlanSyncTest.Phone("0123456789abcdef0123456789abcdef", "310-260-0123456789abcdef0123456789abcdef").join(pin);

        SharedPlanPlanConfig plan = sync.fetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
        plan.setIsConfigured(true);
        // The plan is saved as configured first, and only then is the limit sent as a group
        // update.
        assertTrue(sync.updateSharedPlanConfig(plan));
        plan.setUsageLimit(2000000000L); // as the owner edits the plan: the group's plan on the server
        async.sendGroupUpdateRequest(sync.fetchPreference("guid", ""), null, plan, false, null, Callback.getInstance());
        // Waits until the engine reports the new limit for the mobile shared plan.
        TestEngine.await(() -> sync.fetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile).getUsageLimit() == 2000000000L, 20000);
        async.sendGenericSyncRequest(false); // the group's details bring the second device
        // Two devices in all: this phone and the one that joined.
        TestEngine.await(() -> sync.fetchAllSharedPlanDevices().size() == 2, 20000);
        return sync;
    }

    /**
     * Copies the caller's extras into an intent aimed at the given screen, starts it, then runs
     * the main looper so the screen can settle.
     */
    static <T extends Activity> T open(Class<T> screen, Intent extras) throws Exception {
        Intent intent = new Intent(extras).setClass(RuntimeEnvironment.getApplication(), screen);
        T activity = screen.cast(AppStarter.start(intent));
        idle();
        return activity;
    }

    /**
     * Five rounds of one second each advance the main looper by 5 s, so posts delayed by up to
     * about that long have run.
     */
    static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** The dialog the screen shows on top. */
    static BaseDialog dialog(FragmentActivity activity) {
        // The first BaseDialog among the screen's fragments is returned; with none, the test
        // fails.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseDialog) {
                return (BaseDialog) fragment;
            }
        }
        throw new AssertionError("no dialog");
    }

    /** Picks the item of a card's popup menu, as a tap on the shown menu does. */
    static void pick(RecyclerView.ViewHolder card, String menu, int item) throws Exception {
        // The name is looked up on the holder's own class only, since getDeclaredField does not
        // search superclasses.
        Field field = card.getClass().getDeclaredField(menu);
        field.setAccessible(true);
        PopupMenu popup = (PopupMenu) field.get(card);
        popup.getMenu().performIdentifierAction(item, 0); // the listener leaves the click unconsumed
    }

    static RecyclerView.ViewHolder firstCard(PlanActivity activity) {
        RecyclerView list = activity.findViewById(R.id.plan_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Exactly one card must be shown; the caller receives the holder at position 0.
        assertEquals(1, list.getAdapter().getItemCount());
        return list.findViewHolderForAdapterPosition(0);
    }

}
