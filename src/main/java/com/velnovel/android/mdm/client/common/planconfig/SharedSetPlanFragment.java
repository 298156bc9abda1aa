/*
 * Drives the create-a-shared-plan setup screen: inherited data limit, cycle start, usage and
 * optional rows, plus a device name row, a create button, the group PIN and a connected devices
 * list. As on the join screen, host and planState are taken in onAttach. onViewCreated then reads
 * the Bundle arguments, builds the views and applies the integer state. State 0 only fills the
 * name; 2 and 3 lock the name and reveal the PIN and the devices, and 3 also hides the info text
 * and may open the already-part-of-a-plan dialog. The nameLocked flag stops name edits reaching
 * planState and makes createPlan advance the state directly instead of asking for a name.
 */
package com.velnovel.android.mdm.client.common.planconfig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.adapters.SimpleTextWatcher;
import com.velnovel.android.mdm.client.common.dialog.AlreadyPartOfAPlanDialog;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.dialog.EnterSharedNameDialog;
import com.velnovel.android.mdm.client.common.dialog.NoInternetDialogFragment;
import com.velnovel.android.mdm.client.common.dialog.ServerErrorDialog;
import com.velnovel.android.mdm.client.common.dialog.SharePlanSetupDialogFragment;
import com.velnovel.android.mdm.client.common.interfaces.IStringSink;
import com.velnovel.android.mdm.client.common.utils.ViewHelper;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.util.Logger;

public final class SharedSetPlanFragment extends SharedPlanFragment implements IStringSink {

    private static final String EXTRA_PLAN_CONFIG = "extra.plan.config";
    private static final String EXTRA_SHARED_PLAN_STATE = "extra.shared.plan.state";
    private static final String EXTRA_SHARED_PLAN_PRESET_PIN = "extra.shared.plan.preset.pin";

    private Button createPlanButton;
    private BaseSetPlanFragment.EditTextUnitRow deviceNameRow;

    private View optionalContainer; // main optional section
    private View pinView; // optional pin section
    private ViewGroup devicesContainer; // list of devices
    private ViewGroup connectedDevices; // connected devices section
    private View connectedDevicesDivider; // divider for connected devices section

    /**
     * Set only by lockName and never cleared, so once true it stays true for this fragment
     * instance.
     */
    private boolean nameLocked;
    /**
     * Stays 0 when the state argument is missing, and applyState then only fills the name.
     */
    private int sharedPlanState = 0;
    private String presetPin = null;
    private SharedPlanPlanConfig planConfig = null;

    // Public Methods

    public static SharedSetPlanFragment newInstance(SharedPlanPlanConfig config, int state, String pinState) {
        SharedSetPlanFragment fragment = new SharedSetPlanFragment();
        fragment.setArguments(createArguments(config, state, pinState));
        return fragment;
    }

    // Android Overrides

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readArguments();
        // setupViews must run before applyState, which uses the rows, containers and create button
        // it creates.
        setupViews();
        applyState(planConfig);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof BaseSetPlanFragment.PlanSetupHost)) {
            throw new RuntimeException(context.toString() + " must implement IPlanSetup");
        }
        host = (BaseSetPlanFragment.PlanSetupHost) context;
        planState = host.getPlanState();
    }

    @Override
    public final void onDetach() {
        host = null;
        planState = null;
        super.onDetach();
    }

    // Private Methods

    private void setupViews() {
        initDataLimitRow();
        initStartDateRow();
        setupDeviceNameRow();
        initUsedThisCycleRow();
        initOptionalInfoRow();
        setupInfoClick();
        setupConnectedViews();
        // Wires the PIN view's tag and click listener and hides it before any state is applied.
        showPin(false);

        createPlanButton = (Button) rootView.findViewById(R.id.btn_create_plan);
        createPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("CommitTransaction")
            public void onClick(View v) {
                // Only show the dialog if you're roaming and if the fragment manager is available
                if (planState.isRoamingOnly() && getFragmentManager() != null) {
                    ((SharePlanSetupDialogFragment) BaseDialog.create(DialogType.OnBoardingRoamingWarningDialog))
                            .show(getFragmentManager().beginTransaction(), "roaming");
                } else {
                    // createPlan disables this button until showDialog or setEnabled enables it
                    // again.
                    createPlan();
                }
            }
        });

        markConfigured();
    }

    @SuppressLint("SwitchIntDef")
    private void applyState(SharedPlanPlanConfig config) {
        // The create button follows whether planState is configured.
        setEnabled(planState.isConfigured());
        // -1 marks an unlimited limit. The argument config is applied after planState's, and the
        // limit row is filled from the argument config only if unlimited is false afterwards.
        setUnlimited(planState.getPlanConfig().getUsageLimit() == -1L, false);
        setUnlimited(config.getUsageLimit() == -1L, false);

        if (!unlimited) {
            setDataLimit(config.getUsageLimit());
        }

        // State 0 stops after copying the group name into the row; because the name is still
        // unlocked, the watcher writes the same value back to planState.
        if (sharedPlanState == 0) {
            deviceNameRow.editText.setText(planState.getGroupName());
            return;
        }

        // Values other than 0, 2 and 3 get no changes beyond the limit setup above.
        switch (sharedPlanState) {
        case 2:
            setLoading(false);
            // lockName runs before setText, so the device name written into the row does not reach
            // planState's group name through the watcher.
            lockName(false);
            setVisibleAnimated(optionalContainer, true, false);
            setVisibleAnimated(connectedDevicesDivider, true, false);
            setVisibleAnimated(connectedDevices, true, false);
            populateDeviceRows((ViewGroup) connectedDevices.findViewById(R.id.devices_container), true);
            deviceNameRow.editText.setText(planState.getSharedPlanDeviceName());
            deviceNameRow.editText.setInputType(InputType.TYPE_NULL);
            createPlanButton.setVisibility(View.GONE);
            showPin(true);
            break;
        case 3:
            // Same as state 2, except setLoading(true) disables editing, the info text is hidden,
            // and a non-empty preset PIN opens the already-part-of-a-plan dialog.
            setLoading(true);
            lockName(false);
            setVisibleAnimated(optionalContainer, true, false);
            setVisibleAnimated(connectedDevicesDivider, true, false);
            setVisibleAnimated(connectedDevices, true, false);
            populateDeviceRows((ViewGroup) connectedDevices.findViewById(R.id.devices_container), true);
            deviceNameRow.editText.setText(planState.getSharedPlanDeviceName());
            deviceNameRow.editText.setInputType(InputType.TYPE_NULL);
            createPlanButton.setVisibility(View.GONE);
            showPin(true);

            rootView.findViewById(R.id.info_shared_plan).setVisibility(View.GONE);

            if (presetPin != null && !presetPin.isEmpty()) {
                host.showDialog(AlreadyPartOfAPlanDialog.newInstance(presetPin));
            }
            break;
        }
    }

    /**
     * A missing config logs a fault; a missing state silently keeps 0; a missing preset PIN also
     * logs a fault.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey(EXTRA_PLAN_CONFIG)) {
                planConfig = arguments.getParcelable(EXTRA_PLAN_CONFIG);
            } else {
                Logger.logFault("SharedSetPlanFragment", "EXTRA_PLAN_CONFIG expected");
            }
            if (arguments.containsKey(EXTRA_SHARED_PLAN_STATE)) {
                sharedPlanState = arguments.getInt(EXTRA_SHARED_PLAN_STATE);
            }
            if (arguments.containsKey(EXTRA_SHARED_PLAN_PRESET_PIN)) {
                presetPin = arguments.getString(EXTRA_SHARED_PLAN_PRESET_PIN);
            } else {
                Logger.logFault("SharedSetPlanFragment", "EXTRA_SHARED_PLAN_STATE expected");
            }
        }
    }

    /**
     * Same Bundle layout as the join screen; a null preset PIN is stored under its key.
     */
    private static Bundle createArguments(SharedPlanPlanConfig planConfig, int sharedPlanState, String presetPin) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(EXTRA_PLAN_CONFIG, planConfig);
        arguments.putInt(EXTRA_SHARED_PLAN_STATE, sharedPlanState);
        arguments.putString(EXTRA_SHARED_PLAN_PRESET_PIN, presetPin);
        return arguments;
    }

    private void setupDeviceNameRow() {
        deviceNameRow = new BaseSetPlanFragment.EditTextUnitRow(R.id.row_device_name, R.string.PlanConfigScreen_Shared_Device_Name);
        ViewHelper.setDoneActionToHideKeyboard(deviceNameRow.editText);
        deviceNameRow.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        deviceNameRow.editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // After lockName, name edits no longer update planState's group name.
                if (!nameLocked) {
                    planState.setGroupName(s.toString());
                }
            }
        });
    }

    @Override
    protected void initOptionalInfoRow() {
        super.initOptionalInfoRow();
        optionalContainer = rootView.findViewById(R.id.optional_container);
        setVisibleAnimated(optionalContainer, false, false);
    }

    private void setupInfoClick() {
        View infoText = rootView.findViewById(R.id.info_shared_plan);
        infoText.setOnClickListener(this);
    }

    private void setupConnectedViews() {
        // divider to separate optional part of this page from connected devices
        connectedDevicesDivider = rootView.findViewById(R.id.connected_devices_divider);
        connectedDevices = (ViewGroup) rootView.findViewById(R.id.connected_devices);
        // devicesContainer is kept for showDevice; applyState and showError look the list up
        // again.
        devicesContainer = (ViewGroup) connectedDevices.findViewById(R.id.devices_container);
        setVisibleAnimated(connectedDevices, false, false);
    }

    private void showPin(boolean show) {
        // The view is looked up on every call. Its tag holds the resource id, so onClick
        // recognizes it by tag rather than by view id.
        pinView = rootView.findViewById(R.id.plan_pin);
        pinView.setTag(R.id.plan_pin);
        pinView.setOnClickListener(this);
        setVisibleAnimated(pinView, show, false);
        // The PIN comes from planState's current config, not the argument config, and that config
        // must be a SharedPlanPlanConfig.
        if (show) {
            ((TextView) pinView.findViewById(R.id.text_pin)).setText(
                    ((SharedPlanPlanConfig) planState.getPlanConfig()).getSharedPlanGroup().getGroupPin());
        }
    }

    @Override
    public void showError(String message) {
        setLoading(false);
        ((TextView) pinView.findViewById(R.id.text_pin)).setText(message);
        populateDeviceRows((ViewGroup) connectedDevices.findViewById(R.id.devices_container), true);
        createPlanButton.setVisibility(View.GONE);
        setVisibleAnimated(pinView, true, true);
        setVisibleAnimated(optionalContainer, true, true);
        setVisibleAnimated(connectedDevicesDivider, true, false);
        setVisibleAnimated(connectedDevices, true, false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        setCreateEnabled(enabled);
    }

    @Override
    public void showDialog(BaseDialog dialog) {
        if ((dialog instanceof EnterSharedNameDialog || dialog instanceof ServerErrorDialog
                || dialog instanceof NoInternetDialogFragment) && !planState.isFetchPending()) {
            setCreateEnabled(true);
        }
    }

    @Override
    public void setSubtitle(String message) {
        lockName(true);
        planState.updateDeviceDisplayName();
        planState.advanceSharedPlanState();
    }

    @Override
    public void showDevice(SharedPlanDevice device) {
        // remove the row of the given device from the list
        for (int i = 0; i < devicesContainer.getChildCount(); i++) {
            View child = devicesContainer.getChildAt(i);
            if (device.getServerDeviceId().equals(child.getTag())) {
                devicesContainer.removeView(child);
                Snackbar.make(rootView,
                        String.format(getString(R.string.Device_Removed), device.getDisplayName()), Snackbar.LENGTH_LONG).show();
                break;
            }
        }
    }

    @Override
    public void onDevicesChanged() {
        createPlan();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only a view tagged with the PIN resource id triggers sharing, and only while an activity
        // is attached.
        if (v.getTag() != null && (Integer) v.getTag() == R.id.plan_pin && getActivity() != null) {
            ViewHelper.sharePlanPin(getActivity(), ((SharedPlanPlanConfig) planState.getPlanConfig()).getSharedPlanGroup().getGroupPin());
        }
    }

    private void setCreateEnabled(boolean enabled) {
        if (createPlanButton != null) {
            createPlanButton.setEnabled(enabled);
            createPlanButton.setClickable(enabled);
            createPlanButton.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }

    @SuppressLint("CommitTransaction")
    private void createPlan() {
        setCreateEnabled(false);
        if (nameLocked) {
            planState.updateDeviceDisplayName();
            planState.advanceSharedPlanState();
        } else {
            EnterSharedNameDialog dialogFragment = EnterSharedNameDialog.newInstance(planState.getGroupName());
            if (getFragmentManager() != null) {
                dialogFragment.show(getFragmentManager().beginTransaction(), "name");
            }
        }
    }

    @Override
    public void setLoading(boolean show) {
        // True disables editing. The data limit accepts decimal numbers.
        boolean enabled = !show;
        dataLimitRow.editText.setRawInputType(enabled ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        dataLimitRow.editText.setEnabled(enabled);
        dataLimitRow.unitLabel.setClickable(enabled);
        dataLimitRow.unitLabel.setEnabled(enabled);
        unlimitedRow.editText.setEnabled(enabled);
        cycleStartRow.editText.setClickable(enabled);
        cycleStartRow.editText.setEnabled(enabled);

        // A locked name row is left with whatever input type it already has.
        if (!nameLocked) {
            deviceNameRow.editText.setInputType(enabled ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
        }
    }

    private void lockName(boolean animate) {
        // Only the first call hides the name row and sets the flag; later calls return at once.
        if (nameLocked)
            return;
        setVisibleAnimated(deviceNameRow.container, false, animate);
        nameLocked = true;
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_plan_setup_shared_create;
    }
}
