package com.velnovel.android.mdm.client.common.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.velnovel.android.mdm.common.sdk.IAsyncService;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.service.MyDataManagerService;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher does: the manifest's launcher intent, the service bound by the
 * application's own intents, then each screen the app opens in turn.
 */
final class AppStarter {

    private AppStarter() {
    }

    /** Serves the application's bind intents (action + package + category) from the real service. */
    static MyDataManagerService bindEngine() {
        Application app = RuntimeEnvironment.getApplication();
        MyDataManagerService service = Robolectric.buildService(MyDataManagerService.class).create().get();
        ComponentName name = new ComponentName(app, MyDataManagerService.class);
        // One binding for each interface: the action is the interface name and the category tells
        // sync from async. The app's bindService calls must use the same action, package and
        // category to get these binders.
        for (String[] bind : new String[][] {
                {ISyncService.class.getName(), "android.intent.category.mdm_synchronous"},
                {IAsyncService.class.getName(), "android.intent.category.mdm_asynchronous"}}) {
            Intent intent = new Intent(bind[0]).setPackage(app.getPackageName()).addCategory(bind[1]);
            // onBind is called directly on the single created service, so both binders and the
            // later sync and async calls share this instance.
            IBinder binder = service.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        }
        return service;
    }

    /** The synchronous binder of the bound service, as a screen gets it. */
    static ISyncService sync(MyDataManagerService service) {
        Application app = RuntimeEnvironment.getApplication();
        // On an in-process binder, asInterface returns the local stub itself, so calls skip any
        // IPC.
        return ISyncService.Stub.asInterface(service.onBind(new Intent(ISyncService.class.getName())
                .setPackage(app.getPackageName()).addCategory("android.intent.category.mdm_synchronous")));
    }

    static IAsyncService async(MyDataManagerService service) {
        Application app = RuntimeEnvironment.getApplication();
        return IAsyncService.Stub.asInterface(service.onBind(new Intent(IAsyncService.class.getName())
                .setPackage(app.getPackageName()).addCategory("android.intent.category.mdm_asynchronous")));
    }

    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // Null if the manifest declares no launcher activity.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static Activity start(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component; an intent without one fails here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // A device lists the app's own task with the screen on top; Robolectric's host lists none.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = task.topActivity = intent.getComponent();
        task.numActivities = 1;
        // This replaces any earlier task list with this single task.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(java.util.Collections.singletonList(task));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the SDK, the engine and the remote-config fallback answer, then returns the next screen asked for. */
    static Intent nextScreen() {
        // Up to 20 s of looper time and no wall time. Returns null if no screen was started.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    /** Waits (up to a minute) until the SDK answers with the local consent, which every screen reads on connecting. */
    static void awaitSdk() {
        // Returns without failing when the consent is still null after 60 looper seconds; the
        // screens then connect without it.
        for (int i = 0; i < 60 && com.lorsatia.tbird.sdk.TweetyBird.getDataConsent(RuntimeEnvironment.getApplication()) == null; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** As nextScreen, but also gives background work (content provider writes, server calls) up to 30 s of wall time. */
    static Intent awaitScreen() throws InterruptedException {
        Intent next = nextScreen();
        // Up to 60 × 500 ms = 30 s of wall time, and each round also runs nextScreen's 20 looper
        // seconds. Returns null if nothing was started.
        for (int i = 0; i < 60 && next == null; i++) {
            Thread.sleep(500);
            next = nextScreen();
        }
        return next;
    }

    /** Idles the main looper (its clock too) for up to 30 s of wall time, while server answers come in, until done. */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 300 × 100 ms = 30 s. Returns quietly if done never holds, so callers must check the
        // outcome themselves.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }
}
