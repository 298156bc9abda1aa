/*
 * Builds an automation debug form of amounts, units, package lists and a period, then starts debug
 * data generation from it. bindViews inflates nothing itself: onCreate inflates the layout and
 * hands it over, and bindViews caches the fields and wires the unit dropdowns and buttons. Each
 * unit dropdown keeps its chosen unit in the button's tag, which the unit and duration helpers
 * read back. Tapping generate makes startDataGeneration convert every input, pass all values to
 * the inherited asyncStartDebugDataGeneration, and show "WORKING". onDebugGenerateDataComplete
 * later shows "DONE".
 */
package com.velnovel.android.mdm.client.common.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.view.IcomoonIconButton;
import com.velnovel.android.mdm.common.util.BinaryUnit;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.mdm.common.sdk.implementation.Callback;

public class DebugAutomationDataGenerationActivity extends DrawerActivity implements View.OnClickListener {
    public DebugAutomationDataGenerationActivity() {
        super(R.string.OK, true, true, R.layout.phone_layout_empty, true);
    }

    private EditText domesticDataInput;
    /**
     * Each unit button holds its current unit string in its tag. setupUnitDropdown sets the tag,
     * and the helpers read it.
     */
    private IcomoonIconButton domesticDataUnitButton;
    private EditText roamingDataInput;
    private IcomoonIconButton roamingDataUnitButton;
    private EditText domesticFaceTimeInput;
    private IcomoonIconButton domesticFaceTimeUnitButton;
    private EditText roamingFaceTimeInput;
    private IcomoonIconButton roamingFaceTimeUnitButton;
    private EditText packageNamesInput;
    private CheckBox startTodayCheckBox;
    private Button uninstallEventsButton;
    private EditText uninstallPackagesInput;
    private Button reinstallEventsButton;
    private EditText reinstallPackagesInput;
    private Button updateEventsButton;
    private EditText updatePackagesInput;
    private EditText timePeriodInput;
    private IcomoonIconButton timePeriodUnitButton;
    private Button generateDataButton;
    /**
     * Shows "WORKING" while generation runs and "DONE" when a matching completion arrives.
     */
    private TextView generationStatusView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle("AUTOMATION DEBUG");

        final LinearLayout contentFrame = findViewById(R.id.content_frame);
        // Inflated with attachToRoot false and then added by hand, so the layout params come from
        // contentFrame.
        final View view = LayoutInflater.from(this).inflate(R.layout.debug_automation_date_gen, contentFrame, false);
        contentFrame.addView(view);

        bindViews(view);
    }

    /**
     * Listener shared by the buttons registered in bindViews. It dispatches on the view id to
     * startDataGeneration.
     */
    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.btn_generate_data) {
            startDataGeneration();
        }
    }

    /**
     * "MB" maps to Mebibyte and "GB" to Gibibyte, and any other tag gives null. A tag that is not
     * a String is logged and also gives null. setupUnitDropdown always sets a tag, so the switch
     * never sees null.
     */
    private static BinaryUnit getUnitFromButton(final IcomoonIconButton button) {
        BinaryUnit result = null;
        try {
            final String unit = (String) button.getTag();
            switch (unit) {
                case "MB":
                    result = BinaryUnit.Mebibyte;
                    break;
                case "GB":
                    result = BinaryUnit.Gibibyte;
                    break;
                default:
                    break;
            }
        } catch (final ClassCastException e) {
            Logger.logError("AutomationDataGen", e.getMessage());
        }
        return result;
    }

    /**
     * The text is read as whole minutes, or as hours times 60 ("2" hours gives 120). Empty or
     * non-numeric text, or a non-String tag, is logged and gives 0.
     */
    private static int getDurationMinutes(final EditText timeInput, final IcomoonIconButton unitButton) {
        int minutes = 0;
        try {
            final String unit = (String) unitButton.getTag();
            switch (unit) {
                case "minutes":
                    minutes = Integer.parseInt(timeInput.getText().toString());
                    break;
                case "hours":
                    minutes = Integer.parseInt(timeInput.getText().toString()) * 60;
                    break;
                default:
                    break;
            }
        } catch (final ClassCastException | NumberFormatException e) {
            Logger.logError("AutomationDataGen", e.getMessage());
        }
        return minutes;
    }

    /**
     * The number is parsed before the tag is read. "weeks" multiplies by 7 ("3" weeks gives 21)
     * and any other unit by 1. A parse failure leaves 0 days.
     */
    private int getPeriodDays() {
        int timeUnit = 1;
        int numSteps = 0;
        try {
            numSteps = Integer.parseInt(timePeriodInput.getText().toString());
            final String unit = (String) timePeriodUnitButton.getTag();
            switch (unit) {
                case "weeks":
                    timeUnit = 7;
                    break;
                default:
                    break;
            }
        } catch (ClassCastException | NumberFormatException e) {
            Logger.logError("AutomationDataGen", e.getMessage());
        }
        return numSteps * timeUnit;
    }

    /**
     * Caches every input and wires the dropdowns and buttons. It must run on the inflated form
     * before any getter or startDataGeneration reads the fields.
     */
    private void bindViews(final View view) {
        domesticDataInput = (EditText) view.findViewById(R.id.domestic_data_input);
        domesticDataUnitButton = (IcomoonIconButton) view.findViewById(R.id.dropdown_domestic_data_unit);
        setupUnitDropdown(domesticDataUnitButton, "MB", "GB");

        roamingDataInput = (EditText) view.findViewById(R.id.roaming_data_input);
        roamingDataUnitButton = (IcomoonIconButton) view.findViewById(R.id.dropdown_roaming_data_unit);
        setupUnitDropdown(roamingDataUnitButton, "MB", "GB");

        domesticFaceTimeInput = (EditText) view.findViewById(R.id.domestic_face_time_input);
        domesticFaceTimeUnitButton = (IcomoonIconButton) view.findViewById(R.id.dropdown_domestic_face_time_unit);
        setupUnitDropdown(domesticFaceTimeUnitButton, "minutes", "hours");

        roamingFaceTimeInput = (EditText) view.findViewById(R.id.roaming_face_time_input);
        roamingFaceTimeUnitButton = (IcomoonIconButton) view.findViewById(R.id.dropdown_roaming_face_time_unit);
        setupUnitDropdown(roamingFaceTimeUnitButton, "minutes", "hours");

        packageNamesInput = (EditText) view.findViewById(R.id.package_names_input);

        uninstallPackagesInput = (EditText) view.findViewById(R.id.uninstall_packages);
        uninstallEventsButton = (Button) view.findViewById(R.id.btn_uninstall_events);
        uninstallEventsButton.setOnClickListener(this);

        reinstallPackagesInput = (EditText) view.findViewById(R.id.reinstall_packages);
        reinstallEventsButton = (Button) view.findViewById(R.id.btn_reinstall_events);
        reinstallEventsButton.setOnClickListener(this);

        updatePackagesInput = (EditText) view.findViewById(R.id.update_packages);
        updateEventsButton = (Button) view.findViewById(R.id.btn_update_events);
        updateEventsButton.setOnClickListener(this);

        timePeriodInput = (EditText) view.findViewById(R.id.time_period_input);
        timePeriodUnitButton = (IcomoonIconButton) view.findViewById(R.id.dropdown_time_period_unit);
        setupUnitDropdown(timePeriodUnitButton, "days", "weeks");

        generationStatusView = (TextView) view.findViewById(R.id.generation_status);
        generateDataButton = (Button) view.findViewById(R.id.btn_generate_data);
        generateDataButton.setOnClickListener(this);

        startTodayCheckBox = (CheckBox) view.findViewById(R.id.cb_start_today);
    }

    /**
     * Only values[0] and values[1] become menu items, so at least two values are required.
     * values[0] is the initial text and tag.
     */
    private void setupUnitDropdown(final IcomoonIconButton button, final String... values) {
        final PopupMenu popUpMenu = new PopupMenu(this, button);
        for (int i = 0; i < 2; i++) {
            final String value = values[i];
            popUpMenu.getMenu().add(value);
        }

        button.setText(values[0]);
        button.setTag(values[0]);

        popUpMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // Text and tag are both set from the chosen title, keeping what is shown in step
                // with what the helpers read.
                button.setText(item.getTitle().toString());
                button.setTag(item.getTitle().toString());
                return false;
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                popUpMenu.show();
            }
        });
    }

    private void startDataGeneration() {
        // Each byte amount is paired with the unit chosen on its own dropdown, which may be null
        // as described in getUnitFromButton.
        final long domesticData = BinaryUnit.parseBytes(domesticDataInput.getText().toString(), getUnitFromButton(domesticDataUnitButton));
        final long roamingData = BinaryUnit.parseBytes(roamingDataInput.getText().toString(), getUnitFromButton(roamingDataUnitButton));
        final int domesticFaceTime = getDurationMinutes(domesticFaceTimeInput, domesticFaceTimeUnitButton);
        final int roamingFaceTime = getDurationMinutes(roamingFaceTimeInput, roamingFaceTimeUnitButton);
        // The period in days is passed as the slot count.
        final int numSlots = getPeriodDays();
        // Empty text gives null. Otherwise the text is split on commas with no trimming, so "a, b"
        // gives "a" and " b".
        final String[] packageNames = packageNamesInput.getText().toString().isEmpty() ? null :
                packageNamesInput.getText().toString().split(",");
        final boolean startToday = startTodayCheckBox.isChecked();

        asyncStartDebugDataGeneration(domesticData,
                roamingData,
                domesticFaceTime,
                roamingFaceTime,
                packageNames,
                numSlots,
                startToday,
                Callback.getInstance());

        // Set right after the async call returns. Completion arrives later in
        // onDebugGenerateDataComplete.
        generationStatusView.setText("WORKING");
    }

    @Override
    public void onDebugGenerateDataComplete(final AutomationTaskEnum DebugTaskType) {
        // The inherited handling runs first. The status text changes only for the two task types
        // below, and any other type leaves it as it was.
        super.onDebugGenerateDataComplete(DebugTaskType);
        switch (DebugTaskType) {
            case GenerateDebugData:
                generationStatusView.setText("DONE");
                break;
            case CreateInstallationEvent:
                generationStatusView.setText("DONE");
                break;
            default:
                break;
        }
    }
}
