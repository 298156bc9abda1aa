/*
 * Drives the join-a-shared-plan setup screen. It shows one of three panels, chosen by an integer
 * shared-plan state passed in the fragment arguments: PIN entry for state 0 or any unlisted value,
 * device naming for 1, and the connected devices list with the group PIN for 2 and 3. newInstance
 * packs the config, state and optional preset PIN into a Bundle. onAttach takes the host and its
 * shared planState object, and onViewCreated then reads the arguments, builds the views and
 * applies the state. onAttach must run first, because setupPinRow reads planState. Text edits are
 * written straight into planState, and most overridden callbacks only toggle the verify and join
 * buttons or advance planState's shared plan state.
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
import android.widget.EditText;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.adapters.SimpleTextWatcher;
import com.velnovel.android.mdm.client.common.dialog.AlreadyPartOfAPlanDialog;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.dialog.EnterSharedNameDialog;
import com.velnovel.android.mdm.client.common.utils.ViewHelper;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.util.Logger;

public final class SharedJoinPlanFragment extends SharedPlanFragment {
    /**
     * Bundle keys for the three arguments; SharedSetPlanFragment uses the same three strings.
     */
    private static final String EXTRA_PLAN_CONFIG = "extra.plan.config";
    private static final String EXTRA_SHARED_PLAN_STATE = "extra.shared.plan.state";
    private static final String EXTRA_SHARED_PLAN_PRESET_PIN = "extra.shared.plan.preset.pin";

    /**
     * Built in setupPinRow and setupDeviceNameRow; applyState, the watchers and setLoading work on
     * their editText fields.
     */
    private BaseSetPlanFragment.EditTextUnitRow pinRow, deviceNameRow;

    private View enterPinContainer; // main enter pin views
    private Button verifyPinButton;
    private View deviceContainer; // main set device views
    private Button joinButton;
    private View allDoneContainer; // main all done views
    private View pinContainer; // pin displayed section
    private TextView pinText;
    private View taglineText;
    private View connectedDevices; // list of devices

    /**
     * Defaults apply when an argument is absent: state 0 selects the PIN entry panel in
     * applyState, and a null presetPin means no PIN was handed in.
     */
    private int sharedPlanState = 0;
    private String presetPin = null;
    private SharedPlanPlanConfig planConfig = null;

    // Public Methods

    public static SharedJoinPlanFragment newInstance(SharedPlanPlanConfig config, int state, String presetPin) {
        SharedJoinPlanFragment fragment = new SharedJoinPlanFragment();
        fragment.setArguments(createArguments(config, state, presetPin));
        return fragment;
    }

    // Android Overrides

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: the arguments must be read before applyState uses them, and setupViews
        // must create every view and row that applyState touches.
        readArguments();
        setupViews();
        applyState(planConfig, sharedPlanState);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Any context that does not supply the plan setup callbacks fails as soon as the fragment
        // attaches.
        if (!(context instanceof BaseSetPlanFragment.PlanSetupHost)) {
            throw new RuntimeException(context.toString() + " must implement IPlanSetup");
        }
        host = (BaseSetPlanFragment.PlanSetupHost) context;
        // planState is owned by the host and shared with it; setupPinRow reads it during
        // onViewCreated, so it has to be set here first.
        planState = host.getPlanState();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Both references are dropped on detach, so nothing may use host or planState after this
        // point.
        host = null;
        planState = null;
    }

    // Private Methods

    private void setupViews() {
        setupDeviceNameRow();
        setupPinRow();
        setupPinViews();
        setupConnectedDevices();
        allDoneContainer = rootView.findViewById(R.id.all_done_container);
        markConfigured();
    }

    @SuppressLint("SwitchIntDef")
    private void applyState(SharedPlanPlanConfig config, int sharedPlanState) {
        // The all done panel always starts hidden; only states 2 and 3 can reveal it.
        setVisibleAnimated(allDoneContainer, false, false);
        switch (sharedPlanState) {
        // State 1 shows the device name panel with the group PIN from the argument config, so
        // config must not be null here.
        case 1:
            setVisibleAnimated(enterPinContainer, false, false);
            setVisibleAnimated(connectedDevices, false, false);

            pinText.setText(config.getSharedPlanGroup().getGroupPin());

            setVisibleAnimated(deviceContainer, true, false);
            deviceNameRow.editText.setText(planState.getGroupName());

            prepareEditText(deviceNameRow.editText);
            setVerifyPinEnabled(false);
            // Join starts enabled only while planState reports the shared plan state as active;
            // verify is off because the PIN panel is hidden.
            setJoinEnabled(planState.isSharedPlanStateActive());

            break;
        // States 2 and 3 share one layout: the devices list with the PIN, plus the all done panel
        // only when isPinEntryAllowed is true.
        case 2:
        case 3:
            setVisibleAnimated(enterPinContainer, false, false);
            setVisibleAnimated(deviceContainer, false, false);
            setVisibleAnimated(allDoneContainer, isPinEntryAllowed(), false);

            pinText.setText(config.getSharedPlanGroup().getGroupPin());

            setVisibleAnimated(connectedDevices, true, false);
            ViewGroup devicesContainer = (ViewGroup) connectedDevices.findViewById(R.id.devices_container);
            populateDeviceRows(devicesContainer, false);

            // Tapping the PIN section reaches onClick, which shares the group PIN.
            pinContainer.setOnClickListener(this);

            // A non-empty preset PIN in these states opens the already-part-of-a-plan dialog with
            // that PIN.
            if (presetPin != null && !presetPin.isEmpty()) {
                host.showDialog(AlreadyPartOfAPlanDialog.newInstance(presetPin));
            }
            break;
        // Any other value, including the default 0, shows the PIN entry panel with join disabled.
        default:
            setVisibleAnimated(enterPinContainer, true, false);
            setVisibleAnimated(deviceContainer, false, false);
            setVisibleAnimated(connectedDevices, false, false);
            setJoinEnabled(false);

            // Prefill order: the preset PIN argument comes first, then a PIN already held in
            // planState, which keeps verify disabled while a fetch is pending. With neither,
            // verify stays off. setText fires the watcher from setupPinRow, so a preset PIN is
            // also copied into planState.
            if (presetPin != null && !presetPin.isEmpty()) {
                pinRow.editText.setText(presetPin);
                setVerifyPinEnabled(true);
            } else if (planState.getGroupPin() != null && !planState.getGroupPin().isEmpty()) {
                pinRow.editText.setText(planState.getGroupPin());
                setVerifyPinEnabled(!planState.isFetchPending());
            } else {
                setVerifyPinEnabled(false);
            }
            prepareEditText(pinRow.editText);
            break;
        }
    }

    /**
     * A missing config or state only logs a fault and keeps the field default; a missing preset
     * PIN is silent. With no arguments Bundle at all, nothing is logged and planConfig stays null.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey(EXTRA_PLAN_CONFIG)) {
                planConfig = arguments.getParcelable(EXTRA_PLAN_CONFIG);
            } else {
                Logger.logFault("SharedJoinPlanFragment", "EXTRA_PLAN_CONFIG expected");
            }
            if (arguments.containsKey(EXTRA_SHARED_PLAN_STATE)) {
                sharedPlanState = arguments.getInt(EXTRA_SHARED_PLAN_STATE);
            } else {
                Logger.logFault("SharedJoinPlanFragment", "EXTRA_SHARED_PLAN_STATE expected");
            }
            if (arguments.containsKey(EXTRA_SHARED_PLAN_PRESET_PIN)) {
                presetPin = arguments.getString(EXTRA_SHARED_PLAN_PRESET_PIN);
            }
        }
    }

    /**
     * presetPin may be null; the key is still stored, so readArguments finds it and reads back
     * null.
     */
    private static Bundle createArguments(SharedPlanPlanConfig planConfig, int sharedPlanState, String presetPin) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(EXTRA_PLAN_CONFIG, planConfig);
        arguments.putInt(EXTRA_SHARED_PLAN_STATE, sharedPlanState);
        arguments.putString(EXTRA_SHARED_PLAN_PRESET_PIN, presetPin);
        return arguments;
    }

    private void setupDeviceNameRow() {
        deviceContainer = rootView.findViewById(R.id.device_container);

        deviceNameRow = new BaseSetPlanFragment.EditTextUnitRow(R.id.row_device_name, R.string.PlanConfigScreen_Shared_Device_Name);
        ViewHelper.setDoneActionToHideKeyboard(deviceNameRow.editText);
        deviceNameRow.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Every edit is copied into planState as the group name, which joinPlan later passes to
        // EnterSharedNameDialog.
        deviceNameRow.editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                planState.setGroupName(s.toString());
            }
        });

        joinButton = (Button) rootView.findViewById(R.id.join_shared_plan_button);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinPlan();
            }
        });
    }

    private void setupPinRow() {
        enterPinContainer = rootView.findViewById(R.id.enter_pin_container);

        pinRow = new BaseSetPlanFragment.EditTextUnitRow(R.id.row_enter_pin, R.string.OnBoarding_Shared_PlanPin);
        // The tag holds the PIN planState had when the views were built.
        pinRow.editText.setTag(planState.getGroupPin());

        ViewHelper.setDoneActionToHideKeyboard(pinRow.editText);
        // Each edit overwrites planState's group PIN, including the edits that applyState and
        // setSelectedIndex make through setText.
        pinRow.editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                planState.setGroupPin(s.toString());
            }
        });

        verifyPinButton = (Button) rootView.findViewById(R.id.verify_pin_button);
        verifyPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A roaming-only device gets a warning dialog instead; otherwise verifying
                // advances planState's shared plan state.
                if (planState.isRoamingOnly()) {
                    host.showDialog(BaseDialog.create(DialogType.OnBoardingRoamingWarningDialog));
                } else {
                    planState.advanceSharedPlanState();
                }
            }
        });
    }

    private void setupPinViews() {
        pinContainer = rootView.findViewById(R.id.pin_container);
        pinText = (TextView) pinContainer.findViewById(R.id.text_pin);
        taglineText = pinContainer.findViewById(R.id.text_tagline);

        // The shared plan info text is always hidden on the join screen.
        View infoText = rootView.findViewById(R.id.info_shared_plan);
        infoText.setVisibility(View.GONE);
    }

    private void setupConnectedDevices() {
        connectedDevices = rootView.findViewById(R.id.connected_devices);
        // The list starts hidden until applyState decides whether to show it.
        setVisibleAnimated(connectedDevices, false, false);
    }

    @Override
    public void onDeviceRemoved() {
        taglineText.setVisibility(View.GONE);
        setVisibleAnimated(enterPinContainer, false, true);
        pinText.setText(((SharedPlanPlanConfig) planState.getPlanConfig()).getSharedPlanGroup().getGroupPin());
        setVisibleAnimated(deviceContainer, true, true);

        prepareEditText(deviceNameRow.editText);
    }

    @Override
    public void showError(String message) {
        ViewGroup devicesContainer = (ViewGroup) connectedDevices.findViewById(R.id.devices_container);
        populateDeviceRows(devicesContainer, false);

        setVisibleAnimated(deviceContainer, false, true);
        setVisibleAnimated(connectedDevices, true, true);
        setVisibleAnimated(allDoneContainer, true, true);
    }

    @Override
    public void setAdminMode(boolean isAdminMode) {
        setVerifyPinEnabled(isAdminMode);
    }

    @Override
    public void setVisible(boolean visible) {
        setJoinEnabled(visible);
    }

    @Override
    public void showDialog(BaseDialog dialog) {
        if (!planState.isFetchPending()) {
            setJoinEnabled(true);
        }
    }

    @Override
    public void setSubtitle(String message) {
        planState.advanceSharedPlanState();
    }

    @Override
    public void onDevicesChanged() {
        planState.advanceSharedPlanState();
    }

    @Override
    public void setSelectedIndex(int index) {
        // Index 0 resets to an empty, focused PIN entry panel with both buttons disabled; other
        // indexes do nothing. Clearing the text also clears planState's PIN through the watcher.
        if (index == 0) {
            setVisibleAnimated(enterPinContainer, true, true);
            pinRow.editText.setText("");
            pinRow.editText.requestFocus();
            setVisibleAnimated(connectedDevices, false, false);
            setVisibleAnimated(deviceContainer, false, false);
            setVerifyPinEnabled(false);
            setJoinEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the PIN section shares the PIN, and only while an activity is attached; getActivity
        // returns null after detach.
        if (v.getId() == R.id.pin_container && getActivity() != null) {
            ViewHelper.sharePlanPin(getActivity(), ((SharedPlanPlanConfig) planState.getPlanConfig()).getSharedPlanGroup().getGroupPin());
        }
    }

    /**
     * Disabled buttons are dimmed to half opacity. The null check covers calls that arrive before
     * setupViews has found the button.
     */
    private void setVerifyPinEnabled(boolean enabled) {
        if (verifyPinButton != null) {
            verifyPinButton.setEnabled(enabled);
            verifyPinButton.setClickable(enabled);
            verifyPinButton.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }

    /**
     * Same enable, clickable and alpha handling as the verify button.
     */
    private void setJoinEnabled(boolean enabled) {
        if (joinButton != null) {
            joinButton.setEnabled(enabled);
            joinButton.setClickable(enabled);
            joinButton.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }

    /**
     * Join disables itself first, so a second tap has no effect until showDialog or setVisible
     * turns it back on.
     */
    private void joinPlan() {
        setJoinEnabled(false);
        host.showDialog(EnterSharedNameDialog.newInstance(planState.getGroupName()));
    }

    /**
     * True when the role is neither 0 nor 2, or when the shared plan state value is 2. For
     * example, role 2 with state value 3 gives false, while role 1 gives true for any state.
     */
    private boolean isPinEntryAllowed() {
        return (planState.getSharedPlanRole() != 0 && planState.getSharedPlanRole() != 2) ||
                (planState.getSharedPlanStateValue() == 2);
    }

    @Override
    public void setLoading(boolean show) {
        pinRow.editText.setInputType(show ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
        deviceNameRow.editText.setInputType(show ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
        pinRow.editText.setEnabled(show);
        deviceNameRow.editText.setEnabled(show);

        verifyPinButton.setEnabled(show);
        joinButton.setEnabled(show);
    }

    private void prepareEditText(EditText editText) {
        focusAndShowKeyboard(editText);
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_plan_setup_shared_join;
    }
}
