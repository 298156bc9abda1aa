/*
 * Builds and hosts dialog fragments keyed by DialogType. Every static create method goes through
 * createInternal, which stores the type name and a button orientation in an arguments bundle and
 * instantiates the subclass the switch maps to that type; subclass newInstance methods cast the
 * result and add their own keys. At display time onCreateDialog may swap in a restored state
 * bundle, and reads through getDialogArguments cache whichever bundle they see first. When the
 * host context implements IDialogListener it is kept on attach and told of each dismissal.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.velnovel.android.mdm.client.common.interfaces.IDialogListener;

/**
 * Base dialog fragment; creates the dialog subclass matching a DialogType.
 */
public class BaseDialog extends DialogFragment {
    /**
     * Filled lazily by getDialogType and then reused, so later changes to the bundle do not alter
     * it.
     */
    protected DialogType dialogType;
    /**
     * Bundle handed out by getDialogArguments; null until onCreateDialog stores a restored state
     * or the first read caches the fragment arguments.
     */
    protected Bundle cachedArguments = null;
    /**
     * Host context when it implements IDialogListener, otherwise null; notified on every
     * dismissal.
     */
    protected IDialogListener listener;
    /**
     * Dialog built by onCreateDialog; subclasses reassign it from super.onCreateDialog and
     * configure it further.
     */
    protected Dialog dialog;

    /**
     * Stores orientation 1; createVertical stores 0, and createWithArguments stores 1 into the
     * caller's bundle.
     */
    public static BaseDialog create(final DialogType dialogType) {
        return createInternal(dialogType, 1, null);
    }

    public static BaseDialog createVertical(final DialogType dialogType) {
        return createInternal(dialogType, 0, null);
    }

    /**
     * The caller's own keys stay alongside the type and orientation, but any existing
     * ARG_DIALOG_TYPE or button_orientation entry is overwritten.
     */
    public static BaseDialog createWithArguments(final DialogType dialogType, Bundle arguments) {
        return createInternal(dialogType, 1, arguments);
    }

    private static BaseDialog createInternal(final DialogType dialogType, int buttonOrientation, Bundle arguments) {
        BaseDialog fragment;

        // A null bundle is replaced with a fresh one, so every fragment from the factory has
        // arguments and subclasses can put extra keys without a null check.
        if (arguments == null) {
            arguments = new Bundle();
        }

        // The enum name, e.g. "AlarmDialog", is what getDialogType later parses back with valueOf.
        arguments.putString("ARG_DIALOG_TYPE", dialogType.name());
        arguments.putInt("button_orientation", buttonOrientation);

        // Each newInstance that casts the result relies on its type mapping to its own class here;
        // remapping a type makes that cast throw ClassCastException. Several types map to
        // differently named classes, e.g. ZendeskErrorDialog builds an ErrorMessageDialog.
        switch (dialogType) {
            case OnBoardingNoPlanConfigured:
                fragment = new SettingMobilePlanDialogFragment();
                break;
            case AbandonSharePlan:
                fragment = new AbandonSharePlanDialog();
                break;
            case ClearPlanConfirmationDialog:
                fragment = new ClearPlanConfirmationDialog();
                break;
            case AlarmDialog:
                fragment = new AlarmDialog();
                break;
            case DatabaseMigrationProgressDialog:
                fragment = new DatabaseMigrationProgressDialog();
                break;
            case GPSDisabledDialog:
                fragment = new LocationPermissionDialogFragment();
                break;
            case HourPickerDialog:
                fragment = new HourPickerDialogFragment();
                break;
            case LoadingSpinner:
                fragment = new LoadingSpinnerDialogFragment();
                break;
            case NoInternetDialog:
                fragment = new NoInternetDialogFragment();
                break;
            case PersistentNotificationDialog:
                fragment = new PersistentNotificationDialogFragment();
                break;
            case PlanNotSetDialog:
                fragment = new AlarmDialogs();
                break;
            case RoamingMapDialog:
                fragment = new LocationUsageDisabledDialogFragment();
                break;
            case SharedPlanEnterNameDialog:
                fragment = new EnterSharedNameDialog();
                break;
            case SharedPlanLeaveToOptOutDialog:
                fragment = new LeaveSharedPlanDialog();
                break;
            case SharedPlanOptInToJoinDialog:
                fragment = new OptInToJoinDialog();
                break;
            case SharedPlanPinNotRecognisedDialog:
                fragment = new PinNotRecognizedDialog();
                break;
            case SharedPlanServerErrorDialog:
                fragment = new ServerErrorDialog();
                break;
            case Simple:
                fragment = new SimpleDialog();
                break;
            case SimpleHeader:
                fragment = new SimpleHeaderDialog();
                break;
            case SharedPlanRemovePlanIfPickingMobileDialog:
                fragment = new LeaveGroupConfirmDialog();
                break;
            case SharedPlansAvailableDialog:
                fragment = new SharePlanFeatureDialog();
                break;
            case SharedPlanWarningDialog:
                fragment = new SharedPlanWarningDialog();
                break;
            case UpgradeWidgetDialog:
                fragment = new WidgetReaddDialog();
                break;
            case RateTheAppDialog:
                fragment = new RateTheAppDialog();
                break;
            case MissingDataDialog:
                fragment = new MissingDataDialogFragment();
                break;
            case AlreadyPartOfAPlanDialog:
                fragment = new AlreadyPartOfAPlanDialog();
                break;
            case ZeroRatingAvailableDialog:
                fragment = new ZeroRatingAvailableDialog();
                break;
            case ResetZeroRatedAppsDialog:
                fragment = new ResetZeroRatedAppsDialog();
                break;
            case ZendeskErrorDialog:
                fragment = new ErrorMessageDialog();
                break;
            case ZendeskConfirmationDialog:
                fragment = new FeedbackCancelledDialog();
                break;
            case ShowSurveyDialog:
                fragment = new SurveyDialog();
                break;
            case LocationPermissionDialog:
                fragment = new LocationPermissionEnableDialogFragment();
                break;
            case DataAllocationDialog:
                fragment = new DataAllocationDialog();
                break;
            case NewSharedPlanDeviceDialog:
                fragment = new NewDeviceJoinedDialogFragment();
                break;
            case OnBoardingRoamingWarningDialog:
                fragment = new SharePlanSetupDialogFragment();
                break;
            case MyPlansRoamingWarningDialog:
                fragment = new SharePlanRoamingDialogFragment();
                break;
            case DataAllocationChangeNoSaveDialog:
                fragment = new DataAllocationChangeNoSaveDialog();
                break;
            case SharedPlanNoLongerInGroupDialog:
                fragment = new DeviceRemovedDialog();
                break;
            case ErrorGenericDialog:
                fragment = new ErrorGenericDialog();
                break;
            case SharedPlanRemoveMemberConfirmationDialog:
                fragment = new SharedPlanRemoveMemberConfirmationDialog();
                break;
            case SetPlanDiscardChangesDialog:
                fragment = new SetPlanDiscardChangesDialog();
                break;
            case SetPlanOptionalInfoDialog:
                fragment = new SetPlanOptionalInfoDialog();
                break;
            case SharedPlanPinInfoDialog:
                fragment = new SharedPinInstructionsDialog();
                break;
            case RemoveHistoricalDataDialog:
                fragment = new RemoveHistoricalDataDialog();
                break;
            case RemoveHourlyDataDialog:
                fragment = new RemoveHourlyDataDialog();
                break;
            case SetMobilePlanOptionalInfoDialog:
                fragment = new SetMobilePlanOptionalInfoDialog();
                break;
            case PhonePermissionRationaleDialog:
                fragment = new PhoneStatePermissionDialogFragment();
                break;
            case StoragePermissionRationaleDialog:
                fragment = new StoragePermissionDialog();
                break;
            case SecurityUseCaseDialog:
                fragment = new SecurityUseCaseDialog();
                break;
            case BatteryIgnoreDialog:
                fragment = new BatteryIgnoreDialog();
                break;
            // A DialogType without a case gets a plain BaseDialog, whose onCreateDialog returns an
            // empty Dialog.
            default:
                fragment = new BaseDialog();
        }
        // Attached right after construction, while the fragment is not yet added, as setArguments
        // requires.
        fragment.setArguments(arguments);

        return fragment;
    }


    /**
     * Returns the dialog type stored in the arguments bundle. If none found, "Simple" dialog type is returned.
     *
     * @return returns the dialog type associated to this fragment.
     */
    final public DialogType getDialogType() {
        // The name is read through getDialogArguments, so after recreation it may come from the
        // restored state; a missing key yields Simple, while a name matching no constant makes
        // valueOf throw IllegalArgumentException.
        if (dialogType == null) {
            dialogType = DialogType.valueOf(getDialogArguments().getString("ARG_DIALOG_TYPE", DialogType.Simple.name()));
        }

        return dialogType;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A restored instance state replaces the cached arguments only when it holds the dialog
        // type, as the arguments do; otherwise later getDialogArguments calls read the arguments.
        if (savedInstanceState != null && savedInstanceState.containsKey("ARG_DIALOG_TYPE")) {
            cachedArguments = savedInstanceState;
        }
        // getActivity() supplies the context, so this runs only while the fragment is attached.
        dialog = new Dialog(getActivity());
        return dialog;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A host that does not implement IDialogListener is tolerated: the failed cast is
        // swallowed and listener keeps its previous value, null for a fresh fragment.
        try {
            listener = (IDialogListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the framework's own dismiss handling and is skipped when no listener was
        // kept.
        if (listener != null) {
            listener.onDialogDismissed(this);
        }
    }

    /**
     * Returns the saved state bundle when one holding the dialog type was restored, else the
     * fragment arguments, cached on first use.
     */
    protected final Bundle getDialogArguments() {
        // Only a null cache is refilled; for a fragment built with new instead of the factory,
        // getArguments() returns null and that null is what callers receive.
        if (cachedArguments == null) {
            cachedArguments = getArguments();
        }
        return cachedArguments;
    }
}
