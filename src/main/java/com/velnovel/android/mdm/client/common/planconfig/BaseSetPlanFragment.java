package com.velnovel.android.mdm.client.common.planconfig;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.adapters.SimpleTextWatcher;
import com.velnovel.android.mdm.client.common.controller.PlanStateController;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.dialog.WeekdayPickerDialogFragment;
import com.velnovel.android.mdm.common.util.BinaryUnit;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

/**
 * Base of the plan set-up fragments: inflates getLayoutId(), builds the rows (start date, data
 * limit with its unlimited checkbox, data used this cycle, optional info) from row_plan_setup
 * includes, and writes what the user enters into the host's PlanStateController.
 */
public abstract class BaseSetPlanFragment extends Fragment implements View.OnClickListener,
        PopupMenu.OnMenuItemClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        WeekdayPickerDialogFragment.WeekdayPickerListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Key of the plan config in the arguments; planConfigBundle writes it and getPlanConfig reads
     * it.
     */
    private static final String ARG_PLAN_CONFIG = "ARG_PLAN_CONFIG";

    /** The activity that holds the plan state and shows the dialogs. */
    public interface PlanSetupHost
    {
        PlanStateController getPlanState();

        void showDialog(BaseDialog dialog);

        void openDialog(BaseDialog dialog);
    }

    protected PlanStateController planState;
    protected PlanSetupHost host;
    protected View rootView;
    protected Context context;
    protected int planType;
    protected int renewalType;
    protected String pickerTag;
    protected boolean isUnlimited;
    protected boolean unlimited;
    protected boolean unlimitedSelected;
    protected DropdownRow cycleStartRow;
    protected DropdownRow cycleEndRow;
    protected EditTextUnitRow dataLimitRow;
    protected UnlimitedRow unlimitedRow;
    private EditTextUnitRow usedThisCycleRow;
    private BinaryUnit limitUnit = BinaryUnit.Gibibyte;
    private BinaryUnit usedUnit = BinaryUnit.Gibibyte;

    /**
     * The layout must contain every row id the init methods look up, or the row constructors throw
     * NullPointerException.
     */
    abstract int getLayoutId();

    protected static Bundle planConfigBundle(PlanConfig planConfig)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_PLAN_CONFIG, planConfig);
        return bundle;
    }

    protected final PlanConfig getPlanConfig()
    {
        // Null when the fragment was created without planConfigBundle arguments.
        return getArguments() == null ? null : (PlanConfig) getArguments().getParcelable(ARG_PLAN_CONFIG);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
        // Every row writes to planState, so the activity must be a PlanSetupHost; any other
        // context leaves host and planState null.
        if (context instanceof PlanSetupHost)
        {
            host = (PlanSetupHost) context;
            planState = host.getPlanState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    /**
     * The views are bound: the plan being set up counts as configured from now on. A saved
     * individual plan keeps its own start date, handed to the plan state as set, so that an edit of
     * another field can be saved.
     */
    protected final void markConfigured()
    {
        if (planState.getPlanConfig().getIsConfigured() && !planState.getPlanConfig().getIsShared())
        {
            planState.setStartDate(planState.getStartDate());
        }
        planState.getPlanConfig().setIsConfigured(true);
    }

    protected void initStartDateRow()
    {
        cycleStartRow = new DropdownRow(R.id.row_cycle_start_date, R.string.PlanConfigScreen_Plan_Start);
        // The dropdown's tag is the row id, set by DropdownRow, which onClick dispatches on.
        cycleStartRow.dropdown.setOnClickListener(this);
    }

    protected void initDataLimitRow()
    {
        dataLimitRow = new EditTextUnitRow(R.id.row_data_limit, R.string.PlanConfigScreen_DataLimit);
        // Numeric keyboard with a decimal point, so 1.5 can be entered in the current unit.
        dataLimitRow.editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        dataLimitRow.unitLabel.setText(BinaryUnit.unitLabel(context, limitUnit));
        dataLimitRow.editText.addTextChangedListener(new SimpleTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                // While unlimited, typing does not bring back the cleared limit.
                if (!unlimited)
                {
                    setUsageLimit(editable.toString());
                }
            }
        });
        unlimitedRow = new UnlimitedRow(R.id.row_data_unlimited, R.string.PlanConfigScreen_Unlimited);
        // The checkbox is tagged row_data_unlimited so onCheckedChanged can tell it apart.
        initUnlimitedCheckBox(this, unlimitedRow.rowId, unlimitedRow.checkBox);
    }

    protected void initUsedThisCycleRow()
    {
        usedThisCycleRow = new EditTextUnitRow(R.id.row_used_this_cycle, R.string.PlanConfigScreen_UsedThisCycle);
        usedThisCycleRow.editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        usedThisCycleRow.unitLabel.setText(BinaryUnit.unitLabel(context, usedUnit));
        usedThisCycleRow.editText.addTextChangedListener(new SimpleTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                // An emptied field counts as 0 used, as the limit field does.
                planState.setUsageLimitAdjustment(editable.toString().isEmpty() ? "0" : editable.toString(), usedUnit);
            }
        });
    }

    /** The optional details (container optional_container) open their explanation on a tap. */
    protected void initOptionalInfoRow()
    {
        View optional = rootView.findViewById(R.id.optional_container);
        if (optional != null)
        {
            // Tagged as the rows are, so onClick can dispatch on it.
            optional.setTag(Integer.valueOf(R.id.optional_container));
            optional.setOnClickListener(this);
        }
    }

    protected void showOptionalInfoDialog()
    {
        host.openDialog(BaseDialog.create(DialogType.SetPlanOptionalInfoDialog));
    }

    protected void showStartDate(Date date, boolean validateCycleEnd)
    {
        if (date == null || cycleStartRow == null)
        {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String text;
        switch (renewalType)
        {
        case 1: // weekly
            // DAY_OF_WEEK runs 1 (Sunday) to 7, matching the indexes of getWeekdays(); index 0 is
            // not used.
            text = new DateFormatSymbols().getWeekdays()[calendar.get(Calendar.DAY_OF_WEEK)];
            break;
        case 2: // daily
            // planType 0 shows only the time of a daily start; other types show the date.
            text = planType == 0 ? DateFormat.getTimeFormat(context).format(date) : DateFormat.getDateFormat(context).format(date);
            break;
        default:
            text = DateFormat.getDateFormat(context).format(date);
            break;
        }
        cycleStartRow.dropdown.setText(text);
        // Only planType 1 has an end row to refresh after the start changes.
        if (validateCycleEnd && cycleEndRow != null && planType == 1)
        {
            showEndDate(planState.getEndDate(), false);
        }
    }

    protected void showEndDate(Date date, boolean validate)
    {
        if (date != null && cycleEndRow != null)
        {
            cycleEndRow.dropdown.setText(DateFormat.getDateFormat(context).format(date));
        }
    }

    /**
     * A null minDate leaves earlier days selectable. The tag tells onDateSet which date the answer
     * is for.
     */
    protected final void showDatePicker(Date date, Date minDate, String tag)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        DatePickerDialog picker = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (minDate != null)
        {
            Calendar min = Calendar.getInstance();
            min.setTime(minDate);
            picker.setMinDate(min);
        }
        // Set before show, so the callback finds this picker's tag.
        pickerTag = tag;
        picker.show(getActivity().getSupportFragmentManager(), tag);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth)
    {
        Calendar calendar = Calendar.getInstance();
        // Any other tag, start_date included, edits the start date.
        if ("end_date".equals(pickerTag))
        {
            // Starting from the current end keeps its time of day; only year, month and day
            // change.
            calendar.setTime(planState.getEndDate());
            calendar.set(year, monthOfYear, dayOfMonth);
            planState.setExpirationDate(calendar.getTime());
            showEndDate(planState.getEndDate(), true);
        }
        else
        {
            calendar.setTime(planState.getStartDate());
            // monthOfYear is 0-based, as Calendar.MONTH is. The start keeps its time of day.
            calendar.set(year, monthOfYear, dayOfMonth);
            planState.setStartDate(calendar.getTime());
            showStartDate(planState.getStartDate(), true);
        }
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(planState.getStartDate());
        // The date stays; only the time changes, and milliseconds carry over from the old start.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        planState.setStartDate(calendar.getTime());
        showStartDate(planState.getStartDate(), true);
    }

    @Override
    public void onWeekdaySet(int dayOfWeek)
    {
        // The start is the latest such weekday up to today.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(planState.getStartDate());
        Calendar today = Calendar.getInstance();
        // Keeps the old time of day but moves the date to today.
        calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        // dayOfWeek must be a Calendar weekday, 1 to 7, or this loop never ends. It steps back at
        // most six days: choosing Monday on a Thursday gives the Monday three days before.
        while (calendar.get(Calendar.DAY_OF_WEEK) != dayOfWeek)
        {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        planState.setStartDate(calendar.getTime());
        showStartDate(planState.getStartDate(), true);
    }

    protected final void setUnlimited(boolean unlimited, boolean anim)
    {
        this.unlimited = unlimited;
        this.isUnlimited = unlimited;
        if (unlimitedRow != null)
        {
            // If this changes the box, its listener runs and calls back with anim true.
            unlimitedRow.checkBox.setChecked(unlimited);
        }
        if (dataLimitRow != null)
        {
            setVisibleAnimated(dataLimitRow.container, !unlimited, anim);
        }
        // Only with anim true does the plan state's limit follow the new setting.
        if (anim)
        {
            if (unlimited)
            {
                planState.clearUsageLimit();
            }
            else
            {
                // Turning unlimited off brings back the limit the field still holds.
                setUsageLimit(dataLimitRow.editText.getText().toString());
            }
        }
    }

    /** An empty limit field leaves the plan with no limit (0), as a new form has. */
    private void setUsageLimit(String text)
    {
        planState.setUsageLimit(text.isEmpty() ? "0" : text, limitUnit, true);
    }

    protected final void setDataLimit(long bytes)
    {
        // Later edits are read in limitUnit, so the number and the unit label are changed
        // together.
        limitUnit = BinaryUnit.unitFor(bytes);
        dataLimitRow.editText.setText(BinaryUnit.formatBytesIn(context, bytes, limitUnit, false));
        dataLimitRow.unitLabel.setText(BinaryUnit.unitLabel(context, limitUnit));
    }

    protected final void setUsedThisCycle(String usedThisCycle)
    {
        // A null value leaves the field as it is.
        if (usedThisCycleRow != null && usedThisCycle != null)
        {
            usedThisCycleRow.editText.setText(usedThisCycle);
        }
    }

    protected final void setVisibleAnimated(View view, boolean visible, boolean anim)
    {
        if (view == null)
        {
            return;
        }
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Only showing fades in, from transparent over 200 ms; hiding is immediate.
        if (anim && visible)
        {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(200L).start();
        }
    }

    protected void showPopupMenu(PopupMenu.OnMenuItemClickListener listener, int groupId, View view, SparseArray<String> labels)
    {
        PopupMenu menu = new PopupMenu(context, view);
        for (int i = 0; i < labels.size(); i++)
        {
            // SparseArray keys, in ascending order, become the item ids, so the listener gets the
            // key back from getItemId().
            menu.getMenu().add(groupId, labels.keyAt(i), i, labels.valueAt(i));
        }
        menu.setOnMenuItemClickListener(listener);
        // The menu opens on a later tap of the view; this replaces any click listener the view
        // already had.
        view.setOnClickListener(v -> menu.show());
    }

    protected void initUnlimitedCheckBox(CompoundButton.OnCheckedChangeListener listener, int tag, CheckBox checkBox)
    {
        checkBox.setTag(Integer.valueOf(tag));
        checkBox.setOnCheckedChangeListener(listener);
    }

    protected final void focusAndShowKeyboard(EditText editText)
    {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        // The base handles no menu item.
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
    {
        // Tags are Integer row ids; only the unlimited checkbox is handled here.
        if (compoundButton.getTag() != null && (Integer) compoundButton.getTag() == R.id.row_data_unlimited)
        {
            // Marks that the unlimited setting has been chosen, before the change is applied.
            unlimitedSelected = true;
            setUnlimited(checked, true);
        }
    }

    /** Start date of monthly and custom cycles, and the optional details. */
    @Override
    public void onClick(View v)
    {
        if (v.getTag() == null)
        {
            return;
        }
        // Every tagged view sent here carries an Integer tag; a tag of another type would throw
        // ClassCastException.
        int rowId = (Integer) v.getTag();
        // Taps on the start row are ignored for other renewal types.
        if (rowId == R.id.row_cycle_start_date && (renewalType == 0 || renewalType == 3))
        {
            showDatePicker(planState.getStartDate(), null, "start_date");
        }
        else if (rowId == R.id.optional_container)
        {
            showOptionalInfoDialog();
        }
    }

    /** A row of row_plan_setup with a dropdown (the row's id is its tag). */
    public final class DropdownRow
    {
        public final int rowId;
        public final View container;
        public final TextView title;
        public final TextView dropdown;
        public final EditText editText;

        public DropdownRow(int rowId, int titleRes)
        {
            this.rowId = rowId;
            // A row id missing from the layout makes the calls below throw NullPointerException.
            container = rootView.findViewById(rowId);
            title = container.findViewById(R.id.title);
            dropdown = container.findViewById(R.id.dropdown);
            editText = container.findViewById(R.id.edit_text);
            title.setText(titleRes);
            dropdown.setTag(Integer.valueOf(rowId));
            // row_plan_setup holds every kind of control; each row type hides the ones it does not
            // use.
            editText.setVisibility(View.GONE);
            container.findViewById(R.id.unit).setVisibility(View.GONE);
            container.findViewById(R.id.checkbox).setVisibility(View.GONE);
        }
    }

    /** A row of row_plan_setup with a text field and its unit. */
    public final class EditTextUnitRow
    {
        public final int rowId;
        public final View container;
        public final TextView title;
        public final EditText editText;
        public final TextView unitLabel;

        public EditTextUnitRow(int rowId, int titleRes)
        {
            this.rowId = rowId;
            container = rootView.findViewById(rowId);
            title = container.findViewById(R.id.title);
            editText = container.findViewById(R.id.edit_text);
            unitLabel = container.findViewById(R.id.unit);
            title.setText(titleRes);
            editText.setTag(Integer.valueOf(rowId));
            container.findViewById(R.id.dropdown).setVisibility(View.GONE);
            container.findViewById(R.id.checkbox).setVisibility(View.GONE);
        }

        public EditTextUnitRow(int rowId, int titleRes, int hintRes)
        {
            this(rowId, titleRes);
            // The hint text takes the unit label's place.
            unitLabel.setText(hintRes);
        }
    }

    /** A row of row_plan_setup with a checkbox. */
    public final class UnlimitedRow
    {
        public final int rowId;
        public final View container;
        public final CheckBox checkBox;
        public final EditText editText;

        public UnlimitedRow(int rowId, int titleRes)
        {
            this.rowId = rowId;
            container = rootView.findViewById(rowId);
            checkBox = container.findViewById(R.id.checkbox);
            editText = container.findViewById(R.id.edit_text);
            ((TextView) container.findViewById(R.id.title)).setText(titleRes);
            container.findViewById(R.id.dropdown).setVisibility(View.GONE);
            editText.setVisibility(View.GONE);
            container.findViewById(R.id.unit).setVisibility(View.GONE);
        }
    }
}
