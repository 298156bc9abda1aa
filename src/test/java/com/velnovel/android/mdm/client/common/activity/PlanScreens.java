package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.service.MyDataManagerService;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Opens the plan screens on a started engine with a saved mobile plan. */
final class PlanScreens {

    private PlanScreens() {
    }


    /** The engine started and bound, the terms accepted, and a monthly mobile plan of 2 GB saved. */
    static ISyncService engineWithMobilePlan() throws Exception {
        MyDataManagerService service = AppStarter.bindEngine();
        assertTrue(service.checkDatabaseConnection(20000));
        ISyncService sync = AppStarter.sync(service);
        sync.acceptTermsOfService(true);
        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        plan.setIsConfigured(true);
        plan.setUsageLimit(2000000000L);
        assertTrue(sync.updatePlan(plan));
        return sync;
    }

    static <T extends Activity> T open(Class<T> screen, Intent extras) throws Exception {
        Intent intent = new Intent(extras).setClass(RuntimeEnvironment.getApplication(), screen);
        T activity = screen.cast(AppStarter.start(intent));
        idle();
        return activity;
    }

    static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** The dialog the screen shows on top. */
    static BaseDialog dialog(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseDialog) {
                return (BaseDialog) fragment;
            }
        }
        throw new AssertionError("no dialog");
    }

    /** Picks the item of a card's popup menu, as a tap on the shown menu does. */
    static void pick(RecyclerView.ViewHolder card, String menu, int item) throws Exception {
        Field field = card.getClass().getDeclaredField(menu);
        field.setAccessible(true);
        PopupMenu popup = (PopupMenu) field.get(card);
        popup.getMenu().performIdentifierAction(item, 0); // the listener leaves the click unconsumed
    }

    static RecyclerView.ViewHolder firstCard(PlanActivity activity) {
        RecyclerView list = activity.findViewById(R.id.plan_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        return list.findViewHolderForAdapterPosition(0);
    }

}
