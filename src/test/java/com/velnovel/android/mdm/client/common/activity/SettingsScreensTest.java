package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.dialog.RemoveHistoricalDataDialog;
import com.velnovel.android.mdm.client.common.fragments.HistoricalDataStorageFragment;
import com.velnovel.android.mdm.client.common.fragments.WifiAlignmentFragment;
import com.velnovel.android.mdm.common.sdk.entities.HistoricalUsageInterval;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.util.AppVersionUtils;
import com.velnovel.android.mdm.common.util.JsonPreferenceUtil;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.service.MyDataManagerService;
import com.velnovel.android.mdm.service.ServiceTestSupport;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The drawer's Settings and About screens and the screens they open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class SettingsScreensTest {

    @Before
    public void grantPhoneState() {
        // as a user past the launcher's gates has: otherwise each screen returns to the launcher
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private static MyDataManagerService engine() {
        MyDataManagerService service = AppStarter.bindEngine();
        // Waits for the SDK before any screen opens.
        AppStarter.awaitSdk();
        return service;
    }

    /**
     * Advances the main looper by 5 s in one-second steps.
     */
    private static void idle() {
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Taps the drawer item with the given title and starts the screen it asks for. */
    private static Activity openFromDrawer(Activity screen, int title) throws Exception {
        // A RecyclerView has no children until it is measured and laid out. 600 × 3000 px is tall
        // enough for every drawer item to become a child.
        RecyclerView list = screen.findViewById(R.id.list_view_left_drawer);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 3000);
        String text = screen.getString(title);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = list.getChildAt(i).findViewById(R.id.nav_item_title);
            // The title is compared with contentEquals because getText returns a CharSequence,
            // which may not be a String.
            if (item != null && text.contentEquals(item.getText())) {
                list.getChildAt(i).performClick();
                // Tapping the item only asks for the next screen, so the test starts it itself.
                Intent next = AppStarter.nextScreen();
                assertNotNull(next);
                Activity opened = AppStarter.start(next);
                idle();
                return opened;
            }
        }
        throw new AssertionError("no drawer item " + text);
    }

    private static <T extends Fragment> T fragment(Activity screen, Class<T> type) {
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            // The first fragment of the given type is returned; with none, the test fails.
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void wifiAlignmentChosenOnTheSettingsScreenIsKept() throws Exception {
        MyDataManagerService service = engine();
        ISyncService sync = ServiceTestSupport.bindSync(service);
        Activity about = AppStarter.start(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        idle();
        Activity settings = openFromDrawer(about, R.string.Title_Settings_Camel);
        assertEquals(SettingsActivity.class, settings.getClass());
        assertEquals("", sync.fetchPreference("wifi_alignment", ""));

        ViewGroup alignment = fragment(settings, WifiAlignmentFragment.class).getView().findViewById(R.id.root_layout);
        // Child 2 of the layout is the plan-cycle row and child 1 is the calendar row; the title
        // check below pins the index.
        View planCycleRow = alignment.getChildAt(2);
        assertEquals(settings.getString(R.string.PlansAndAlarms_Caption_PlanCycle), ((TextView) planCycleRow.findViewById(R.id.title)).getText().toString());
        planCycleRow.performClick();
        // Choosing the plan-cycle row stores "mobile"; the calendar row stores "calendar".
        assertEquals("mobile", sync.fetchPreference("wifi_alignment", ""));
        alignment.getChildAt(1).performClick();
        assertEquals("calendar", sync.fetchPreference("wifi_alignment", ""));
    }

    @Test
    public void tappingTheRadioItselfChoosesItsWifiAlignment() throws Exception {
        MyDataManagerService service = engine();
        ISyncService sync = ServiceTestSupport.bindSync(service);
        Activity about = AppStarter.start(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        idle();
        Activity settings = openFromDrawer(about, R.string.Title_Settings_Camel);

        ViewGroup alignment = fragment(settings, WifiAlignmentFragment.class).getView().findViewById(R.id.root_layout);
        CompoundButton calendarRadio = alignment.getChildAt(1).findViewById(R.id.radio);
        CompoundButton planCycleRadio = alignment.getChildAt(2).findViewById(R.id.radio);
        // A down and then an up 10 ms later at (1, 1) land on the radio itself, not on its row.
        planCycleRadio.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        planCycleRadio.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertTrue(planCycleRadio.isChecked());
        assertFalse(calendarRadio.isChecked());
        assertEquals("mobile", sync.fetchPreference("wifi_alignment", ""));
    }

    /** Picks the item with the given title from the popup menu on screen. */
    private static void pickFromPopup(int title) {
        pickFromPopup(RuntimeEnvironment.getApplication().getString(title));
    }

    private static void pickFromPopup(String text) {
        // The latest popup's content is a ListView, and its items are matched by their toString
        // text.
        ListView items = (ListView) shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(items.getAdapter().getItem(i).toString())) {
                // The item is clicked by position, with id equal to position and no view.
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    @Test
    public void aShorterHistoryIsKeptOnlyAfterTheConfirmDialog() throws Exception {
        MyDataManagerService service = engine();
        ISyncService sync = ServiceTestSupport.bindSync(service);
        SettingsActivity settings = (SettingsActivity) AppStarter.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        idle();
        // The stored value is kept so the test can show it does not change until the dialog is
        // confirmed.
        String before = sync.fetchPreference("historical_usage_data_limit", "");

        // Child 1 of the storage fragment's root is the data-limit row.
        View dataLimitRow = ((ViewGroup) fragment(settings, HistoricalDataStorageFragment.class).getView().findViewById(R.id.root)).getChildAt(1);
        ViewGroup dropdown = dataLimitRow.findViewById(R.id.dropdown);
        dropdown.performClick();
        pickFromPopup(R.string.HistoricalDataStorage_Data_Limit_1_Month);

        RemoveHistoricalDataDialog dialog = fragment(settings, RemoveHistoricalDataDialog.class);
        assertEquals(settings.getString(R.string.Dialog_RemoveHistoricalData_Message),
                ((TextView) dialog.getDialog().findViewById(R.id.description)).getText().toString());
        // While the dialog is open, the stored limit is still the old one.
        assertEquals(before, sync.fetchPreference("historical_usage_data_limit", ""));
        // btn2 confirms: after it, the shorter history is saved.
        dialog.getDialog().findViewById(R.id.btn2).performClick();
        idle();

        HistoricalUsageInterval kept = JsonPreferenceUtil.readPreference("historical_usage_data_limit", HistoricalUsageInterval.class, sync);
        // Monthly with a count of 1 is the one-month choice.
        assertEquals(new HistoricalUsageInterval(IntervalTypeEnum.Monthly, 1), kept);
        // The dropdown's child 1 shows the chosen label.
        assertEquals(settings.getString(R.string.HistoricalDataStorage_Data_Limit_1_Month), ((TextView) dropdown.getChildAt(1)).getText().toString());
    }

    @Test
    public void aboutOpensFromTheDrawerAndShowsTheVersion() throws Exception {
        engine();
        Activity settings = AppStarter.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        idle();
        Activity about = openFromDrawer(settings, R.string.Title_About);

        assertEquals(AboutActivity.class, about.getClass());
        String version = AppVersionUtils.getVersionName(about);
        assertEquals(about.getString(R.string.VersionCaption, version), ((TextView) about.findViewById(R.id.version_text)).getText().toString());
    }

    @Test
    public void thePrivacyLinkOnAboutOpensThePolicyInTheWebView() throws Exception {
        engine();
        Activity about = AppStarter.start(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        idle();
        TextView link = about.findViewById(R.id.privacy_policy);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);

        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not start the recorded activity, so the test builds the web screen from
        // that intent.
        Activity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals("http://www.company.example/privacy-policy/", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.done_button).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void feedbackWithTheDebugPackageIsKeptAsASupportRequest() throws Exception {
        engine();
        // Granted before the screen opens; the request below must carry exactly one attachment.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AboutFragment opens this screen only with a Zendesk account url, which the code hides
        Activity feedback = AppStarter.start(new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class));
        idle();

        feedback.findViewById(R.id.feedback_selected_category).performClick();
        // The "Plan setup" category becomes the tag "subject:plan-setup" checked below.
        pickFromPopup("Plan setup");
        ((EditText) feedback.findViewById(R.id.feedback_email)).setText("user@example.com");
        ((EditText) feedback.findViewById(R.id.feedback_message)).setText("My plan resets on the wrong day.");
        // the e-mail pattern is hidden, so the button stays disabled: press it as the code would
        feedback.findViewById(R.id.feedback_submit_button).performClick();
        // Polls for at most 50 × 100 ms = 5 s of real time, running the looper each time, until
        // the screen finishes.
        for (int i = 0; i < 50 && !feedback.isFinishing(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(feedback.isFinishing());

        List<CreateRequest> kept = new ArrayList<>();
        // The error callback adds nothing, so a failed read shows up as a count of 0 below.
        ZendeskConfig.INSTANCE.provider().requestProvider().getAllRequests(new ZendeskCallback<List<CreateRequest>>() {
            @Override
            public void onSuccess(List<CreateRequest> requests) {
                kept.addAll(requests);
            }

            @Override
            public void onError(ErrorResponse error) {
            }
        });
        // The looper runs so that a callback posted to the main thread arrives before the count is
        // checked.
        idle();
        assertEquals(1, kept.size());
        CreateRequest request = kept.get(0);
        assertEquals(feedback.getString(R.string.Feedback_Subject_Android), request.getSubject());
        assertEquals("My plan resets on the wrong day.", request.getDescription());
        assertEquals("user@example.com", request.getEmail());
        assertTrue(request.getTags().contains("subject:plan-setup"));
        assertEquals(1, request.getAttachments().size());
    }

    @Test
    public void aBlankFeedbackMessageIsPointedOutWhenLeavingTheField() throws Exception {
        engine();
        Activity feedback = AppStarter.start(new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class));
        idle();
        EditText message = feedback.findViewById(R.id.feedback_message);
        TextView header = feedback.findViewById(R.id.feedback_message_header);

        message.requestFocus();
        // A message of only spaces counts as blank.
        message.setText("   ");
        // Moving focus away from the message is what triggers the check.
        feedback.findViewById(R.id.feedback_email).requestFocus();
        assertEquals(feedback.getString(R.string.Feedback_Message_Error), header.getText().toString());
        assertEquals(View.GONE, feedback.findViewById(R.id.img_message_check).getVisibility());

        // Focusing the message again puts the normal header back.
        message.requestFocus();
        assertEquals(feedback.getString(R.string.Feedback_Message), header.getText().toString());
    }
}
