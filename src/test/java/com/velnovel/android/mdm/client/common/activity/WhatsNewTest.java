package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.util.AppVersionUtils;
import com.velnovel.android.mdm.service.ServiceTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** After an update the launcher shows what's new once, then the screen it postponed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class WhatsNewTest {

    @Test
    public void theFirstStartAfterAnUpdateShowsWhatsNewThenTheLastScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ISyncService sync = ServiceTestSupport.bindSync(AppStarter.bindEngine());
        // Terms accepted for the running version, so the launcher does not stop at them.
        sync.updatePreference("terms_of_use_accepted", AppVersionUtils.getVersionName(app));
        sync.updatePreference("last_mdmversion", "8.0.0.0001"); // as the engine keeps it on an update
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // commit, not apply, so the values are written before the launcher reads them.
        app.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit()
                .putInt("app.open.count", 3)
                .putString("last_activity", GraphActivity.class.getName()).commit();

        // The launcher is started only after the SDK is ready, so its choice of screen sees the
        // preferences above.
        AppStarter.awaitSdk();
        AppStarter.start(AppStarter.launcherIntent());
        Intent next = AppStarter.nextScreen();
        assertEquals(WhatsNewActivity.class.getName(), next.getComponent().getClassName());
        Activity whatsNew = AppStarter.start(next);
        // Closing what's new must lead on to the screen stored as last_activity.
        whatsNew.findViewById(R.id.ic_close).performClick();
        assertEquals(GraphActivity.class.getName(), shadowOf(whatsNew).getNextStartedActivity().getComponent().getClassName());

        // A second start goes straight to the last screen, so what's new is shown only once.
        AppStarter.start(AppStarter.launcherIntent());
        assertEquals(GraphActivity.class.getName(), AppStarter.nextScreen().getComponent().getClassName());
    }
}
