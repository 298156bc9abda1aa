/*
 * Hosts a DEBUG screen whose public methods that take a View are shaped as click handlers, each
 * firing one test action. The shared-plan handlers write a Mobile plan config and send create or
 * delete requests through inherited sync and async helpers. When such a request succeeds,
 * onSharedPlanSuccess reports the result in a toast. Several handlers broadcast a DEBUG_COMMANDS
 * intent, limited to this app's own package, carrying a fixed code and a command id. The others
 * open dialogs or other debug activities, reset plans, or change stored preferences through the
 * inherited prefsEditor.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.DatabaseMigrationProgressDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.dialog.MissingDataDialogFragment;
import com.velnovel.android.mdm.client.common.fragments.DebugFragment;
import com.velnovel.android.mdm.client.common.data.MissingData;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.common.util.BatteryOptimizationUtil;
import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanResponse;

import java.util.Date;
import java.util.List;

public class DebugActivity extends DrawerActivity {
    public DebugActivity() {
        super(R.string.OK, true, true, R.layout.phone_layout_empty, true);
    }

    /**
     * Fragment placed into R.id.content_frame in onCreate.
     */
    private DebugFragment debugFragment;
    /**
     * Shared between onDisplayMigration and its runnable. It is reset to 0 on every call, and the
     * runnable advances it by 3 per step.
     */
    private int progress;
    /**
     * Kept as a field so the runnable can post itself again through this reference after each
     * step.
     */
    private Runnable progressRunnable;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle("DEBUG");

        debugFragment = new DebugFragment();

        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        fragmentTransaction.replace(R.id.content_frame, debugFragment);
        fragmentTransaction.commit();

        // Forces the replace to run now rather than later, so the fragment is attached before the
        // keyboard toggle below.
        getSupportFragmentManager().executePendingTransactions();
        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(0, 0);
    }

    public void onCreateSharedPlan(final View view) {
        // Starts from the stored Mobile config, so fields not set below keep their stored values
        // when it is written back.
        final SharedPlanPlanConfig config = syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
        config.setPlanModeType(PlanModeTypeEnum.Mobile);
        config.setIsConfigured(true);
        config.setStartDate(new Date());
        config.setUsageLimit(52428800);
        config.setUsageLimitAdjustmentDate(new Date());
        config.setIntervalType(IntervalTypeEnum.Monthly);
        config.setIntervalCount(1);
        config.setIsRecurring(true);
        syncUpdateSharedPlanConfig(config);
        syncUpdateSharedPlanDeviceAndUserDisplayName("FancyPants");
        // The group create request is keyed by the stored "guid" preference, with "" as the
        // fallback. Its success arrives in onSharedPlanSuccess.
        asyncSendGroupCreateRequest(syncFetchPreference("guid", ""));
    }

    public void onDeleteSharedPlanDevice(final View view) {
        if (syncGetIsSharedPlanActive()) {
            final SharedPlanDevice device = syncFetchSharedPlanDevice();
            final List<SharedPlanDevice> devices = syncFetchAllSharedPlanDevices();
            // Picks the first device whose server id differs from this device's. The break sends
            // at most one deletion per tap, and if no other device exists nothing is sent.
            for (final SharedPlanDevice d : devices) {
                if (!StringUtils.equalsNullSafe(d.getServerDeviceId(), device.getServerDeviceId())) {
                    asyncSendDeviceDeletionRequest(getGuid(), d);
                    break;
                }
            }
        }
    }

    /**
     * Callback for successful shared-plan requests. For a create request, it reads the new group
     * pin from the locally stored device, not from the response. Other request types are ignored.
     */
    @Override
    public final void onSharedPlanSuccess(final SharedPlanResponse response) {
        if (response.getRequestType() == SharedPlanRequestTypeEnum.SendGroupCreateRequest) {
            final SharedPlanDevice device = syncFetchSharedPlanDevice();
            final String message = String.format("Plan created with pin %s", device.getSharedPlanUser().getSharedPlanGroup().getGroupPin());
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        } else if (response.getRequestType() == SharedPlanRequestTypeEnum.SendDeviceDeletionRequest) {
            Toast.makeText(getApplicationContext(), "Device was deleted successfully", Toast.LENGTH_SHORT).show();
        }
    }

    public void onCheckIfSharedPlan(final View view) {
        // Only the isConfigured flag of the stored Mobile config decides which toast is shown.
        final SharedPlanPlanConfig config = syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
        if (config.getIsConfigured()) {
            Toast.makeText(getApplicationContext(), "Shared Plan Configured!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "No shared Plan Configured!", Toast.LENGTH_SHORT).show();
        }
    }

    public void onDisplayMigration(final View view) {
        // Create and show the migration progress dialog
        final DatabaseMigrationProgressDialog dialog = (DatabaseMigrationProgressDialog) BaseDialog.create(DialogType.DatabaseMigrationProgressDialog);
        dialog.show(getSupportFragmentManager(), "haha");

        // Advance the progress step by step through the handler
        final Handler handler = new Handler();
        progress = 0;
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Worked steps: the first run comes 1000 ms after the tap, then one every 250 ms,
                // showing 0, 3, ... 99. After 99 the value becomes 102, and the run at 9500 ms
                // dismisses the dialog instead.
                if (progress < 100) {
                    dialog.setProgress(progress);
                    progress += 3;
                    // Post the next step after 250 milliseconds to show the progress slowly.
                    handler.postDelayed(progressRunnable, 250);
                } else {
                    dialog.dismiss();
                }
            }
        };

        handler.postDelayed(progressRunnable, 1000);
    }

    public void onClearMobilePlan(final View view) {
        // Resets only the first Mobile plan returned. get(0) needs the list to hold at least one
        // plan and throws on an empty one.
        final List<PlanConfig> configs = syncFetchPlanByType(PlanModeTypeEnum.Mobile);
        syncResetPlan(configs.get(0));
    }

    public void onClearRoamingPlan(final View view) {
        // Same as onClearMobilePlan but for the Roaming plan type, with the same need for a
        // non-empty list.
        final List<PlanConfig> configs = syncFetchPlanByType(PlanModeTypeEnum.Roaming);
        syncResetPlan(configs.get(0));
    }

    public void onClearFirstTimePlanSet(final View view) {
        // Stores true under "first_time_plan_set". commit writes synchronously before returning.
        prefsEditor.putBoolean("first_time_plan_set", true).commit();
    }

    public void displayNotification(final View view) {
        // The action is derived from the package name, and setPackage below keeps the broadcast
        // inside this app. It carries command id 3 with no sub-task.
        final Intent intent = new Intent(getPackageName() + ".DEBUG_COMMANDS");
        intent.putExtra("secure_code", "ZbjksdjfVeom,NUa");
        intent.putExtra("debug_cmd_id", 3);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Maps a Surface rotation constant to a degree label. Any other value yields a text naming the
     * unknown value instead of throwing.
     */
    private static String getRotationLabel(final int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                return "0º";
            case Surface.ROTATION_90:
                return "90º";
            case Surface.ROTATION_180:
                return "180º";
            case Surface.ROTATION_270:
                return "270º";
            default:
                return Logger.format("Unknown rotation value: %d", rotation);
        }
    }

    public void onRateTheApp(final View view) {
        showDialog(DialogType.RateTheAppDialog);
    }

    public void onCrashTheApp(final View view) {
        // Thrown on the click-handling thread and not caught here, so it ends the process through
        // the default uncaught-exception handling.
        throw new RuntimeException("User initiated crash");
    }

    public void onDisplayMissingData(final View view) {
        final MissingData md = new MissingData();
        // The end is the moment of the tap, and the start is derived from it below.
        final long endTime = System.currentTimeMillis();
        md.setEnd(endTime);

        final IntervalTypeEnum intervalType = IntervalTypeEnum.Monthly;
        final int intervalCount = 1;
        // Clamps the end time to the start boundary of a one-month interval with no custom offset
        // (null). The dialog therefore spans from that boundary to now.
        final Date firstDayNoCustomOffset = DateUtils.clampToIntervalBoundary(new Date(endTime), intervalType, intervalCount, null, PeriodBoundary.StartBoundary);
        final long startTime = firstDayNoCustomOffset.getTime();
        md.setStart(startTime);

        // Queued through the inherited dialog queue rather than shown at once.
        queueDialog(MissingDataDialogFragment.newInstance(md));
    }

    public void onGetDisplayMetrics(final View view) {
        final Context context = getApplicationContext();
        final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) {
            Toast.makeText(context, "WindowManager returned null!", Toast.LENGTH_SHORT).show();
            return;
        }

        final DisplayMetrics metrics = new DisplayMetrics();
        Display display = manager.getDefaultDisplay();
        // getMetrics fills the passed object in place. Its width and height follow the current
        // rotation.
        display.getMetrics(metrics);

        Logger.format("widthPixels = %d\n" +
                "heightPixels = %d\n" +
                "xdpi = %f\n" +
                "ydpi = %f\n" +
                "rotation = %s\n" +
                "diagonal = %s\n", metrics.widthPixels,
                metrics.heightPixels,
                metrics.xdpi,
                metrics.ydpi,
                getRotationLabel(display.getRotation()),
                getScreenDiagonal());
    }

    // Screen diagonal in inches, rounded to a tenth and scaled by 100.
    private String getScreenDiagonal() {
        final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) {
            return "-1";
        }

        final DisplayMetrics metrics = new DisplayMetrics();
        Display display = manager.getDefaultDisplay();
        int rotation = display.getRotation();
        // In landscape the pixel counts are swapped, so width pairs with xdpi and height with ydpi
        // as in the natural orientation.
        boolean isLandscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        display.getMetrics(metrics);

        final double x = isLandscape ? metrics.heightPixels : metrics.widthPixels;
        final double y = isLandscape ? metrics.widthPixels : metrics.heightPixels;
        final double xa = x / metrics.xdpi;
        final double ya = y / metrics.ydpi;
        final double xp = Math.pow(xa, 2.0);
        final double yp = Math.pow(ya, 2.0);
        final double d = Math.sqrt(xp + yp);
        final double ds = d * 10.0;
        final double dss = Math.round(ds);
        final double dsss = dss * 10;
        final int slot = (int) dsss;
        return Integer.valueOf(slot).toString();
    }

    public void onDisplayNewUserOnboardingSurvey(final View view) {
        final int onboardingSurveyId = RemoteConfigManager.getCachedRemoteConfig().getOnboardingQuestionnaireNewUserSurveyID();

        // The survey id is stored before SurveyActivity starts, so that activity can read it from
        // preferences.
        prefsEditor.putInt("OnboardingQuestionnaireSurveyID", onboardingSurveyId).commit();

        final Intent displayOnboardingSurvey = new Intent(DebugActivity.this, SurveyActivity.class);
        DebugActivity.this.startActivity(displayOnboardingSurvey);
        // Finishing removes this debug screen, so going back from the survey skips it.
        DebugActivity.this.finish();
    }

    public void onDisplayDialogs(final View view) {
        final Intent debugDialogs = new Intent(this, DebugDialogActivity.class);
        startActivity(debugDialogs);
    }

    public void onGenerateUsage(final View view) {
        final Intent intent = new Intent(getPackageName() + ".DEBUG_COMMANDS");
        // Same in-app broadcast as displayNotification, with command id 22 and sub-task 5.
        intent.putExtra("secure_code", "ZbjksdjfVeom,NUa");
        intent.putExtra("debug_cmd_id", 22);
        intent.putExtra("sub_task_id", 5);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public void onGoToDataGeneration(final View v) {
        final Intent intent = new Intent(this, DebugDataGenerationActivity.class);
        startActivity(intent);
    }

    public void onGoToAutomationDataGeneration(final View v) {
        final Intent intent = new Intent(this, DebugAutomationDataGenerationActivity.class);
        startActivity(intent);
    }

    /**
     * Sends two broadcasts with command id 19: sub-task 5 carrying the region text, then sub-task
     * 1 two seconds later.
     */
    public void onSetRegion(final View v) {
        // First send the region entered in the text field
        {
            final Intent intent = new Intent(getPackageName() + ".DEBUG_COMMANDS");
            intent.putExtra("secure_code", "ZbjksdjfVeom,NUa");
            intent.putExtra("debug_cmd_id", 19);
            intent.putExtra("sub_task_id", 5);
            final EditText regionTextView = findViewById(R.id.region_text_view);
            // Read once at tap time. Editing the field during the two-second wait does not change
            // what was sent.
            final String regionToSet = regionTextView.getText().toString();
            intent.putExtra("sub_task_extra", regionToSet);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }

        // Then wait two seconds and send the follow-up command
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(getPackageName() + ".DEBUG_COMMANDS");
                intent.putExtra("secure_code", "ZbjksdjfVeom,NUa");
                intent.putExtra("debug_cmd_id", 19);
                intent.putExtra("sub_task_id", 1);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        }, 2000);

    }

    /**
     * DefaultLocale is suppressed because the API-level message is formatted without an explicit
     * Locale.
     */
    @SuppressLint("DefaultLocale")
    public void onRequestIgnoreBatteryOptimizations(final View v) {
        // The battery-optimization exemption needs API 23 (M). Below it only a toast naming both
        // levels is shown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // A request is made only when the app is not already exempt.
            if (BatteryOptimizationUtil.isIgnoringBatteryOptimizations(this)) {
                Toast.makeText(this, "Battery optimizations are already being ignored.", Toast.LENGTH_SHORT).show();
            } else {
                BatteryOptimizationUtil.requestIgnoreBatteryOptimizations(this);
            }
        } else {
            Toast.makeText(this, String.format("Current API %d is lower than required API %d.", android.os.Build.VERSION.SDK_INT, android.os.Build.VERSION_CODES.M),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("DefaultLocale")
    public void onIgnoreBatteryOptimizationSettings(final View v) {
        // Opens the system settings screen on API 23 and up. Unlike the handler above, it does not
        // first check whether the exemption is already held.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            BatteryOptimizationUtil.openBatteryOptimizationSettings(this);
        } else {
            Toast.makeText(this, String.format("Current API %d is lower than required API %d.", android.os.Build.VERSION.SDK_INT, android.os.Build.VERSION_CODES.M),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
