package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.util.AppVersionUtils;
import com.velnovel.android.mdm.service.ServiceTestSupport;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class ConsentScreenTest {

    @After
    public void tearDown() {
        LocalServer.stop();
    }

    @Test
    public void givingConsentAcceptsTheTermsAndOpensTheUsageAccessGate() throws Exception {
        LocalServer.start(); // the SDK's consent sync
        RemoteConfigManager.uapGateStatus = 1; // the remote config's soft gate (its default 3 skips the gate)
        ISyncService sync = ServiceTestSupport.bindSync(AppStarter.bindEngine());
        // The launcher screen comes first. The consent screen is then built from the intent it
        // starts.
        AppStarter.start(AppStarter.launcherIntent());
        Activity consent = AppStarter.start(AppStarter.awaitScreen());
        // Takes any further started screen off the list, so the wait after the click sees only
        // what the click started.
        AppStarter.nextScreen();

        consent.findViewById(R.id.btn_consent_allow).performClick();
        Intent next = AppStarter.awaitScreen();
        assertEquals(UapGateActivity.class.getName(), next.getComponent().getClassName());
        // Accepting stores the app's version name under terms_of_use_accepted, not a flag.
        assertEquals(AppVersionUtils.getVersionName(consent), sync.fetchPreference("terms_of_use_accepted", ""));
    }
}
