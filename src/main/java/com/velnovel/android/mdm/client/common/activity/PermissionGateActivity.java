package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.controller.BasePhoenixController;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.interfaces.IDialogListener;
import com.velnovel.android.mdm.common.sdk.entities.AppPermission;
import com.velnovel.android.mdm.common.sdk.implementation.AsyncHandler;
import com.velnovel.android.mdm.common.util.AppPermissionUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * An empty activity that connects to the engine, handles the requested
 * permissions and then launches the requested activity.
 */
public class PermissionGateActivity extends BaseActivity implements
        BasePhoenixController.EngineReadyListener, IDialogListener
{
    /**
     * Created in onCreate and registered with AsyncHandler, so engine callbacks reach this gate
     * while it is visible.
     */
    private BasePhoenixController engineController;
    private BaseDialog currentDialog;

    /**
     * Stays null when the intent carries no permission list, which onEngineReady treats as nothing
     * to ask for.
     */
    private ArrayList<AppPermission> pendingPermissions;
    /**
     * Stays null when no target was given or the class could not be loaded; launchTargetActivity
     * then only finishes.
     */
    private Class<?> launchActivityClass;

    public static String ACTIVITY_TAG = "PermissionGateActivity";
    public static String PERMISSIONS_EXTRA = "permissions.to.request";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);
        engineController = new BasePhoenixController(this);

        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            if (extras.containsKey(PERMISSIONS_EXTRA))
            {
                pendingPermissions = extras.getParcelableArrayList(PERMISSIONS_EXTRA);
            }

            if (extras.containsKey("activity.to.launch"))
            {
                try
                {
                    // The target is passed as a fully qualified class name and resolved with this
                    // app's class loader.
                    launchActivityClass = getClassLoader().loadClass(extras.getString("activity.to.launch"));
                }
                catch (ClassNotFoundException e)
                {
                    String.format("Could not get class for given class name %s",
                            extras.getString("activity.to.launch"));
                }
            }
        }

        // Unpause the handler before attaching the controller, so the connection check below can
        // deliver its callbacks.
        AsyncHandler.getInstance().setPaused(false);
        AsyncHandler.getInstance().setActivity(engineController);

        // Check if the engine is connected, and start the prompt flow
        engineController.checkIsConnectedToEngine();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Leaving without finishing (for example, going to the background) detaches the handler
        // and closes the gate, so it never lingers in the back stack.
        if (!isFinishing())
        {
            // Unset this activity from the handler
            AsyncHandler.getInstance().setActivity(null);
            AsyncHandler.getInstance().setPaused(true);
            finish();
        }
    }

    /**
     * Handles the result of a permission request.
     *
     * @param requestCode  The request code passed in requestPermissions
     * @param permissions  The requested permissions
     * @param grantResults The grant results for the corresponding permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The engine learns every result first, including permissions this activity does not
        // handle itself.
        engineController.asyncHandlePermissionsChange(permissions, grantResults);
        int grantedCount = 0;

        for (int i = 0; i < permissions.length; i++)
        {
            AppPermission permission = AppPermission.fromPermissionName(permissions[i]);

            // Permissions that we do not request are not handled
            if (permission != null)
            {
                // Permissions that map to no AppPermission are never counted as granted.
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;

                if (granted)
                {
                    grantedCount += 1;
                }

                switch (permission)
                {
                    case ReadPhoneState:
                    {
                        // A denial either asks again or, when Android will no longer show its own
                        // prompt, walks the user to the app settings.
                        if (!granted)
                        {
                            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, AppPermission.ReadPhoneState.getPermissionName());
                            if (!shouldShowRationale)
                            {
                                // The user has to be walked into the settings
                                BaseDialog dialog = BaseDialog.create(DialogType.PhonePermissionRationaleDialog);
                                showDialog(dialog);
                            }
                            else
                            {
                                // Ask for the permission again
                                AppPermissionUtil.requestPermission(this, AppPermission.ReadPhoneState);
                            }
                        }
                    }
                    break;
                    default:
                        String.format(Locale.US, "Unhandled permission: %s with status: %s", permission.getPermissionName(), granted ? "granted" : "denied");
                        break;
                }
            }

            // Launch the activity once all permissions have been granted
            if (grantedCount == grantResults.length)
            {
                launchTargetActivity(launchActivityClass);
            }
        }
    }

    /**
     * Called when the connection with the engine was established.
     */
    @Override
    public final void onEngineReady()
    {
        // With no permission list passed in, the target is launched straight away.
        boolean shouldLaunch = pendingPermissions == null || !AppPermissionUtil.requestPermissions(this, pendingPermissions);

        if (shouldLaunch)
        {
            launchTargetActivity(launchActivityClass);
        }
    }

    /**
     * This method is called when the dialog finished and the button was pressed.
     *
     * @param dialog The dialog that finished
     */
    @Override
    public final void onDialogConfirmed(BaseDialog dialog)
    {
        // Only the phone rationale dialog has a confirm action; it opens the app settings screen.
        switch (dialog.getDialogType())
        {
            case PhonePermissionRationaleDialog:
            {
                // Open the app settings
                AppPermissionUtil.openAppSettings(PermissionGateActivity.this);
            }
            break;
            default:
                String.format("Unhandled dialog %s, can not handle button press!", dialog.getDialogType());
                break;
        }
    }

    @Override
    public final void onDialogDismissed(BaseDialog dialog)
    {
    }

    @Override
    public final void onDialogNegative(BaseDialog dialog)
    {
    }

    /**
     * Shows the dialog and dismisses the old one
     */
    private void showDialog(BaseDialog dialog)
    {
        // Only one dialog is shown at a time; the previous one is dismissed before the new one is
        // shown.
        if (currentDialog != null)
        {
            currentDialog.dismiss();
        }

        currentDialog = dialog;
        currentDialog.show(getSupportFragmentManager(), "showing.dialog");
    }

    /**
     * Launches the requested activity, if any, and finishes this one
     *
     * @param activityToLaunch The activity to launch
     */
    private void launchTargetActivity(Class<?> activityToLaunch)
    {
        if (activityToLaunch != null)
        {
            // Started with launchActivityClass, which is the same value every caller passes in.
            final Intent activityIntent = new Intent(PermissionGateActivity.this,
                    launchActivityClass);
            // Passed to every target started from this gate.
            activityIntent.putExtra("extra.cancel.uap", true);
            startActivity(activityIntent);
        }

        // We want to clear this activity from the backstack from UI perspective
        finish();
    }
}
