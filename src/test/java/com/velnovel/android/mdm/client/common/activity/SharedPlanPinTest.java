package com.velnovel.android.mdm.client.common.activity;

import static com.velnovel.android.mdm.client.common.activity.PlanScreens.engineWithSharedPlan;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.firstCard;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.ISyncService;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class) // Robolectric's tethering service never answers
public class SharedPlanPinTest {

    /**
     * This only stops the server and does not reset it, unlike the other shared-plan tests.
     */
    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void theSharedPlansPinIsShared() throws Exception {
        ISyncService sync = engineWithSharedPlan();
        // The PIN is upper-cased to match the card's display, and the share text must end with the
        // same form.
        String pin = sync.fetchSharedPlanDevice().getSharedPlanUser().getSharedPlanGroup().getGroupPin().toUpperCase();
        PlanActivity activity = open(PlanActivity.class, new Intent());

        RecyclerView.ViewHolder card = firstCard(activity);
        assertEquals(pin, ((TextView) card.itemView.findViewById(R.id.plan_pin)).getText().toString());
        assertEquals("2 devices connected", ((TextView) card.itemView.findViewById(R.id.connected_devices)).getText().toString());
        card.itemView.findViewById(R.id.pin_container).performClick();

        // The share is the next started activity after the click. If nothing was started this
        // returns null, and the getAction call below then fails.
        Intent share = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("PIN: " + pin));
    }
}
