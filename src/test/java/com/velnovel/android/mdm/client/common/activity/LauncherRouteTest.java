package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.util.AppVersionUtils;
import com.velnovel.android.mdm.service.MyDataManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.lorsatia.tbird.ShadowTetheringManager;
import org.robolectric.RuntimeEnvironment;

/** LauncherActivity waits for the SDK and the engine, then routes: consent first, the last screen later. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class) // Robolectric's tethering service never answers
public class LauncherRouteTest {

    @Test
    public void aFirstRunGoesToConsent() throws Exception {
        // On a fresh engine the terms are not accepted, so the launcher routes to consent.
        AppStarter.bindEngine();
        AppStarter.start(AppStarter.launcherIntent());
        Intent next = AppStarter.awaitScreen();
        assertEquals(ConsentActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aLaterRunReturnsToTheLastScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyDataManagerService service = AppStarter.bindEngine();
        // The synchronous binding is fetched straight from onBind.
        Intent sync = new Intent(ISyncService.class.getName()).setPackage(app.getPackageName())
                .addCategory("android.intent.category.mdm_synchronous");
        ISyncService.Stub.asInterface(service.onBind(sync))
                .updatePreference("terms_of_use_accepted", AppVersionUtils.getVersionName(app));
        // The permission is granted up front so routing does not stop at the phone-permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // An open count of 3 makes this a later run, and last_activity names the screen to return
        // to. commit writes synchronously, so the launcher reads these values.
        app.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit()
                .putInt("app.open.count", 3)
                .putString("last_activity", GraphActivity.class.getName()).commit();

        // The SDK is ready from the first test of this JVM; wait until this application's start has opened its store.
        for (int i = 0; i < 300 && com.lorsatia.tbird.sdk.TweetyBird.getDataConsent(app) == null; i++) {
            // 300 rounds of 100 ms cap the wait at 30 seconds.
            Thread.sleep(100);
        }
        AppStarter.start(AppStarter.launcherIntent());
        Intent next = AppStarter.awaitScreen();
        assertEquals(GraphActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Graph", next.getStringExtra("activity_drawer_id"));
    }
}
