/*
 * Shows the feedback form fragment and attaches a debug package to it. On create it shows a
 * progress bar and asks for external storage access. fetchData runs onDatabaseAvailable, which
 * adds the fragment once, hides the bar and fetches the package if access is granted or the
 * platform is below M; a later grant in onRequestPermissionsResult also triggers the fetch. The
 * fetched path goes to the fragment, and its file is deleted in onDestroy. start reports a
 * successful submission with a toast and finishes, while stop queues an error dialog.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.dialog.ErrorMessageDialog;
import com.velnovel.android.mdm.client.common.fragments.FeedbackFragment;
import com.velnovel.android.mdm.client.common.interfaces.IDialogListener;
import com.velnovel.android.mdm.client.common.interfaces.IStartStop;
import com.velnovel.android.mdm.common.sdk.entities.AppPermission;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.util.AppPermissionUtil;
import com.velnovel.android.mdm.common.util.PeriodBoundary;

import java.io.File;
import java.util.Date;

public class FeedbackActivity extends DrawerActivity implements IDialogListener, IStartStop {

	private FeedbackFragment feedbackFragment;

	private ProgressBar loadingProgressBar;
	private String debugPackagePath;
	private boolean storagePermissionAnswered;

	public FeedbackActivity() {
		// The drawer is enabled but drawerSwipeEnabled is false, so DrawerActivity never builds or
		// unlocks the drawer here; transitionAnimated false turns off the resume transition.
		super(R.string.Title_Feedback, true, false, R.layout.phone_layout_empty_no_scroll, false); 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadingProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
		loadingProgressBar.setVisibility(View.VISIBLE);
		AppPermissionUtil.requestPermission(this, AppPermission.ExternalStorage);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only after a permission answer has arrived: while access is missing and the system will
		// not show its own rationale, the rationale dialog is queued again on every resume, for
		// example after returning from app settings without granting.
		if (storagePermissionAnswered && shouldShowStorageRationale()) {
			queueDialog(BaseDialog.create(DialogType.StoragePermissionRationaleDialog));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The package file is removed when the screen is destroyed so it does not stay on storage
		// after the feedback screen closes.
		if (debugPackagePath != null) {
			File debugPackageFile = new File(debugPackagePath);
			if (debugPackageFile.exists()) {
				debugPackageFile.delete();
			}
		}
	}

	@Override
	protected final boolean onComplete() {
		return false;
	}

	//
	// private methods
	//
	private void showDiscardConfirmation() {
		queueDialog(BaseDialog.createVertical(DialogType.ZendeskConfirmationDialog));
	}
	
	private void showSubmitErrorDialog(String errorMessage) {
		queueDialog(ErrorMessageDialog.newInstance(errorMessage));
	}

	//
	// DrawerActivity method overrides
	//

	@Override
	protected final void fetchData() {
		setActiveState(false);
		refreshSeriesIfReady();
		// the engine's DatabaseAvailable event only reaches screens open when it starts
		onDatabaseAvailable();
	}

	@Override
	public final void onDatabaseAvailable() {
		
		// The fragment is created only once; repeated calls reuse it but still hide the bar and
		// may fetch the package again.
		if (feedbackFragment == null) {

			feedbackFragment = new FeedbackFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, feedbackFragment)
					.commit();

		}

		loadingProgressBar.setVisibility(View.GONE);

		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || AppPermissionUtil.isPermissionGranted(this, AppPermission.ExternalStorage)){
			fetchDebugPackage();
		}
	}

	@Override
	public void onFetchedDebugPackage(String debugPackagePath) {
		super.onFetchedDebugPackage(debugPackagePath);
		
		this.debugPackagePath = debugPackagePath;
		feedbackFragment.setAttachmentPath(debugPackagePath);
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results are matched by the ExternalStorage enum ordinal used as the request code. On
        // denial, the rationale dialog is queued when the system will no longer show its own
        // prompt; otherwise the permission is requested again.
        if (requestCode == AppPermission.ExternalStorage.ordinal()) {
            storagePermissionAnswered = true;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, AppPermission.ExternalStorage.getPermissionName())) {
                    queueDialog(BaseDialog.create(DialogType.StoragePermissionRationaleDialog));
                } else {
                    AppPermissionUtil.requestPermission(this, AppPermission.ExternalStorage);
                }
            }
        }
        
    	//Once permission is granted, fetch the debug package
        if (requestCode == AppPermission.ExternalStorage.ordinal() && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        	fetchDebugPackage();
		}
    }
	
	@Override
	public void onBackPressed() {
		// A form with a draft asks for confirmation instead of leaving; confirming finishes the
		// activity.
		if (feedbackFragment != null && feedbackFragment.hasDraft()) {
			showDiscardConfirmation();
		} else {
			super.onBackPressed();
		}
	}

	//
	// IStartStop methods
	//

	@Override
	public final void start() {
		Toast.makeText(this, R.string.Feedback_Submit_Success, Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public final void stop() {
		showSubmitErrorDialog(getString(R.string.Feedback_Submit_Error));
	}

	//
	// IDialogListener
	//

	@Override
	public final void onDialogNegative(BaseDialog dialogFragment) {
		super.onDialogNegative(dialogFragment);
		
		// Negative button: the confirmation dialog closes and the user stays, the error dialog
		// closes the screen, and the rationale dialog opens app settings so storage access can be
		// granted there.
		switch(dialogFragment.getDialogType()) {
		case ZendeskConfirmationDialog: {
			dialogFragment.dismiss();
			break;
		} case ZendeskErrorDialog: {
			finish();
			break;
		} case StoragePermissionRationaleDialog: { 
			AppPermissionUtil.openAppSettings(this);
			break;
		} default: {
			break;
		}
		
		}
	}

	@Override
	public final void onDialogConfirmed(BaseDialog dialogFragment) {
		super.onDialogConfirmed(dialogFragment);
		
		// Confirm button: on the confirmation dialog the draft is discarded by finishing, and the
		// rationale dialog is removed together with any other dialogs of that type.
		switch(dialogFragment.getDialogType()) {
		case ZendeskConfirmationDialog: {
			finish();
			break;
		} case ZendeskErrorDialog: {
			break;
		} case StoragePermissionRationaleDialog: { 
			dismissDialogsOfType(DialogType.StoragePermissionRationaleDialog);
			break;
		} default: {
			break;
		}
		
		}		
	}

	// private methods
	private boolean shouldShowStorageRationale() {
		// True when access is missing and the system would not show its own rationale;
		// storagePermissionAnswered in onResume keeps this from firing before the first answer.
		return !AppPermissionUtil.isPermissionGranted(this, AppPermission.ExternalStorage)
				&& !ActivityCompat.shouldShowRequestPermissionRationale(this, AppPermission.ExternalStorage.getPermissionName());
    }
	
    private void fetchDebugPackage() {
    	
    	// Expects at least one mobile plan and uses only the first one returned.
    	PlanConfig mobilePlan = syncFetchPlanByType(PlanModeTypeEnum.Mobile).get(0);

		long currentEpochTimeInMillis =  System.currentTimeMillis();

		//Fetch the debug package from the start of the current plan period until now
		long startMillis = mobilePlan.clampToPeriodBoundary(new Date(currentEpochTimeInMillis), PeriodBoundary.StartBoundary).getTime();
		long endMillis = currentEpochTimeInMillis;

		// For example, with a period that began at midnight five days ago, the request covers
		// those five days up to the current millisecond.
		asyncFetchDebugPackage(startMillis, endMillis);
	}

}
