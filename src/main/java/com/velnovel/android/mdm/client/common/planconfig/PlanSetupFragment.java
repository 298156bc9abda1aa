/*
 * Drives the plan setup form used by the mobile and roaming screens: plan type and billing cycle
 * dropdowns, a custom cycle-duration field, start and end date rows, and an unlimited-data
 * checkbox. Menus and checkboxes carry a row id, as the menu group or the view tag, so that
 * onMenuItemClick, onCheckedChanged and onClick can route each event to setPlanType,
 * setBillingCycle or a picker. The setters take a validate flag. It is false while loadConfig
 * restores a saved config, which means no animation and no plan type or cycle writes to planState.
 * It is true for user choices, which update planState and refresh the start date. Plan type 0 is
 * recurring and 1 is pre-paid; billing cycles 0 to 3 are monthly, weekly, daily and custom.
 */
package com.velnovel.android.mdm.client.common.planconfig;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.adapters.SimpleTextWatcher;
import com.velnovel.android.mdm.client.common.dialog.WeekdayPickerDialogFragment;
import com.velnovel.android.mdm.client.common.utils.ViewHelper;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;

public abstract class PlanSetupFragment extends BaseSetPlanFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, PopupMenu.OnMenuItemClickListener,
        WeekdayPickerDialogFragment.WeekdayPickerListener, com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener
{

    /**
     * Built by createPlanTypeRow, createBillingCycleRow and initStartDateRow. The setters
     * dereference these rows, so those methods must run before loadConfig or any menu selection.
     */
    protected DropdownRow planTypeRow;
    protected EditTextUnitRow cycleDurationRow;
    protected DropdownRow billingCycleRow;

    /**
     * Keyed by the same indexes that setPlanType and setBillingCycle switch on; showPopupMenu
     * turns each key into a menu item id.
     */
    protected SparseArray<String> planTypeLabels = new SparseArray<String>();
    protected SparseArray<String> billingCycleLabels = new SparseArray<String>();

    /**
     * Kept in a field so onCycleDurationChanged can detach it while it rewrites the text.
     */
    private TextWatcher durationWatcher;
    /**
     * Hour to open the time picker on. -1 means none, and the picker then starts from the plan's
     * start date.
     */
    private int pendingHour = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected final void showStartDate(Date calendar, boolean validateCycleEnd)
    {
        // For a custom cycle the duration field is refreshed as well. Because durationWatcher is
        // attached, this setText also runs onCycleDurationChanged.
        super.showStartDate(calendar, validateCycleEnd);

        if (renewalType == 3)
        {
            cycleDurationRow.editText.setText(String.valueOf(planState.getIntervalCountText()));
        }
    }

    private void setPlanType(final int type, boolean validate)
    {
        // With validate false (loading), the same type is applied again rather than skipped, and
        // planState is left alone. With true, reselecting the current type does nothing.
        boolean anim = validate;
        if (type == planType && anim)
        {
            return;
        }
        switch (type)
        {
        // Recurring shows the billing cycle dropdown and hides the end date, clearing it on a user
        // change. It then reapplies the current cycle so the duration row matches it.
        case 0: // Recurring
            setVisibleAnimated(billingCycleRow.container, true, anim);
            setVisibleAnimated(cycleEndRow.container, false, anim);
            if (anim)
            {
                cycleEndRow.dropdown.setText("");
            }
            setBillingCycle(renewalType, anim);
            break;
        // Pre-paid hides both cycle rows, shows the end date and forces the cycle index to monthly
        // (0).
        case 1: // Pre-Paid
            setVisibleAnimated(billingCycleRow.container, false, anim);
            setVisibleAnimated(cycleDurationRow.container, false, anim);
            setVisibleAnimated(cycleEndRow.container, true, anim);
            setBillingCycle(0, anim);
            break;
        // An unknown index changes nothing, not even planType.
        default:
            return;
        }
        planType = type;
        if (anim)
        {
            planState.setRecurring(planType == 0);
        }
        // The start date is redrawn for either type, which also covers the duration text when the
        // cycle is custom.
        showStartDate(planState.getStartDate(), false);
        planTypeRow.dropdown.setText(planTypeLabels.get(type));
    }

    private void setBillingCycle(int renewalType, boolean validate)
    {
        // Decides whether the duration row is shown and whether planState expects an entered
        // count.
        boolean isCustom;
        boolean anim = validate;

        if (this.renewalType == renewalType && anim)
        {
            return;
        }

        // Update the rows
        switch (renewalType)
        {
        // Only daily relabels the start row as a start time, because onClick opens a time picker
        // for recurring daily plans.
        case 2: // Daily
            isCustom = false;
            cycleStartRow.title.setText(getString(R.string.PlanConfigScreen_Plan_Start_Time));
            break;
        case 3: // Custom
            isCustom = true;
            cycleStartRow.title.setText(getString(R.string.PlanConfigScreen_Plan_Start));
            break;
        default:
            isCustom = false;
            cycleStartRow.title.setText(getString(R.string.PlanConfigScreen_Plan_Start));
            break;
        }

        setVisibleAnimated(cycleDurationRow.container, isCustom, anim);
        // Stored before planState is written, so the showStartDate call further down already sees
        // the new cycle.
        this.renewalType = renewalType;
        billingCycleRow.dropdown.setText(billingCycleLabels.get(renewalType));

        if (anim)
        {
            // Only a custom cycle asks for an entered duration.
            planState.setIntervalCountEnabled(isCustom);
            // Update the plan state
            switch (renewalType)
            {
            case 0: // Monthly
                planState.setIntervalType(IntervalTypeEnum.Monthly);
                break;
            case 1: // Weekly
                planState.setIntervalType(IntervalTypeEnum.Weekly);
                break;
            case 2: // Daily
                planState.setIntervalType(IntervalTypeEnum.Daily);
                break;
            case 3: // Custom
                // A custom cycle is stored as a daily interval with the typed count; for example,
                // "10" gives a ten-day cycle.
                planState.setIntervalTypeWithCount(IntervalTypeEnum.Daily, cycleDurationRow.editText.getText().toString());
                break;
            // Any other index returns before the start date is refreshed.
            default:
                return;
            }

            // Refresh the start date for the new interval
            showStartDate(planState.computeStartDate(renewalType == 3), false);
        }
    }

    private void showDayPicker(Date calendar, String tag)
    {
        FragmentManager fragmentManager = getActivity()
                        .getSupportFragmentManager();
        WeekdayPickerDialogFragment frag = (WeekdayPickerDialogFragment) fragmentManager
                        .findFragmentByTag(tag);

        // Turn off the old fragment if it exists
        if (frag != null)
        {
            frag.dismiss();
        }

        // Create and show the new fragment
        frag = new WeekdayPickerDialogFragment();
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(calendar);
        // Seeds the picker with the Calendar weekday of the given date (1 for Sunday to 7 for
        // Saturday). The picked day comes back through this fragment's WeekdayPickerListener.
        frag.setDayOfWeek(calendar1.get(Calendar.DAY_OF_WEEK));
        frag.setListener(this);

        // Set just before showing, so pickerTag names the picker that is now open.
        pickerTag = tag;
        frag.show(fragmentManager, tag);
    }

    private void showTimePicker(String tag)
    {
        Calendar currStartCalendar = Calendar.getInstance();
        // With a pending hour, the picker opens on that hour of today with the minute field
        // cleared. Otherwise it opens on the plan's current start time.
        if (pendingHour >= 0)
        {
            currStartCalendar.set(Calendar.HOUR_OF_DAY, pendingHour);
            currStartCalendar.clear(Calendar.MINUTE);
        }
        else
        {
            currStartCalendar.setTime(planState.getStartDate());
        }

        TimePickerDialog timePicker =
                        TimePickerDialog.newInstance(this,
                                        currStartCalendar.get(Calendar.HOUR_OF_DAY),
                                        currStartCalendar.get(Calendar.MINUTE),
                                        DateFormat.is24HourFormat(context));

        // These settings on the picker library are applied before show (their boolean arguments
        // are not known: the library's defaults are passed).
        timePicker.setThemeDark(false);
        timePicker.vibrate(true);
        timePicker.setOnTimeSetListener(this);
        timePicker.dismissOnPause(false);
        pickerTag = tag;
        timePicker.show(getActivity().getSupportFragmentManager(), tag);
    }

    protected final void onCycleDurationChanged()
    {
        // Every edit is written to planState first, including an empty one.
        planState.setIntervalCount(cycleDurationRow.editText.getText().toString());
        // A non-empty entry is then replaced by the count planState now holds, and the cursor is
        // moved to its end. The watcher is detached meanwhile, because setText would otherwise
        // call this method again. Empty text is left as it is so the field can be cleared.
        if (!cycleDurationRow.editText.getText().toString().isEmpty())
        {
            cycleDurationRow.editText.removeTextChangedListener(durationWatcher);
            String s = String.valueOf(planState.getPlanConfig().getIntervalCount());
            cycleDurationRow.editText.setText(s);
            cycleDurationRow.editText.setSelection(s.length());
            cycleDurationRow.editText.addTextChangedListener(durationWatcher);
        }
    }

    /**
     * The rows must already exist before this runs.
     */
    protected void loadConfig(PlanConfig planConfig)
    {
        // Setup type / renewal
        if (planConfig.getIsRecurring())
        {
            switch (planConfig.getIntervalType())
            {
            case Monthly:
                setBillingCycle(0, false);
                break;
            case Weekly:
                setBillingCycle(1, false);
                break;
            case Daily:
                // A daily interval with any count other than 1, for example 10, is shown as
                // custom; a count of exactly 1 is plain daily.
                if (planConfig.getIntervalCount() != 1)
                {
                    setBillingCycle(3, false);
                    planConfig.getIntervalCount();
                }
                else
                {
                    setBillingCycle(2, false);
                }
                break;
            // Other interval types leave the billing cycle as it was.
            default:
                break;
            }

            // Set the plan type dropdown to Recurring
            setPlanType(0, false);
        }
        else
        {
            // Pre-paid resets the cycle index to monthly before setting the type, then shows the
            // end date held by planState.
            setBillingCycle(0, false);
            setPlanType(1, false);
            showEndDate(planState.getEndDate(), false);
        }

        // Plan start
        showStartDate(planState.getStartDate(), true);

        // Unlimited / Data limit
        setUnlimited(planConfig.getUsageLimit() == -1, false);
        // A usage limit of -1 means unlimited; only a real limit is written to the data limit row.
        if (!isUnlimited)
        {
            setDataLimit(planConfig.getUsageLimit());
        }

        // Used this cycle
        setUsedThisCycle(planState.getUsedThisCycle());

        // Drawn a second time, without validation, once every other row has been set.
        showStartDate(planState.getStartDate(), false);
    }

    protected final void createPlanTypeRow()
    {
        // The row id becomes the menu group id, which onMenuItemClick uses to tell this menu apart
        // from the billing cycle menu.
        planTypeRow = new DropdownRow(R.id.row_plan_type, R.string.PlansAndAlarms_PlanType);
        planTypeLabels.put(0, getString(R.string.PlanConfigScreen_Type_Title_Recurring));
        planTypeLabels.put(1, getString(R.string.PlanConfigScreen_Type_Title_PrePaid));
        showPopupMenu(this, planTypeRow.rowId, planTypeRow.dropdown, planTypeLabels);
    }

    protected final void createBillingCycleRow()
    {
        billingCycleRow = new DropdownRow(R.id.row_billing_cycle, R.string.PlanConfigScreen_Billing_Cycle);
        // Keys 0 to 3 are the billing cycle indexes that setBillingCycle and onClick switch on.
        billingCycleLabels.put(0, getString(R.string.OnBoarding_Selector_Monthly));
        billingCycleLabels.put(1, getString(R.string.OnBoarding_Selector_Weekly));
        billingCycleLabels.put(2, getString(R.string.OnBoarding_Selector_Daily));
        billingCycleLabels.put(3, getString(R.string.Custom_Lowercase));

        showPopupMenu(this, billingCycleRow.rowId, billingCycleRow.dropdown, billingCycleLabels);
    }

    @Override
    protected final void initStartDateRow()
    {
        super.initStartDateRow();
        // Accepts digits only. Every edit passes through durationWatcher to
        // onCycleDurationChanged.
        cycleDurationRow = new EditTextUnitRow(R.id.row_cycle_duration,
                R.string.PlanConfigScreen_Cycle_Duration,
                R.string.PlanConfigScreen_DurationInDaysPlaceholder);
        cycleDurationRow.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewHelper.setDoneActionToHideKeyboard(cycleDurationRow.editText);
        ViewHelper.limitDecimalInput(cycleDurationRow.editText);

        durationWatcher = new SimpleTextWatcher()
        {
            @Override
            public final void afterTextChanged(Editable editable)
            {
                onCycleDurationChanged();
            }
        };
        cycleDurationRow.editText.addTextChangedListener(durationWatcher);
        // The end-date row is created here and its clicks go to onClick.
        cycleEndRow = new DropdownRow(R.id.row_cycle_end_date, R.string.PlanConfigScreen_Plan_End);
        cycleEndRow.dropdown.setOnClickListener(this);
    }

    @Override
    protected final void showPopupMenu(
                    final PopupMenu.OnMenuItemClickListener parent,
                    int groupId,
                    View view,
                    SparseArray<String> labels)
    {
        final PopupMenu menu = new PopupMenu(context, view);
        // Each label becomes an item whose group is the row id and whose item id and order are its
        // key. For example, billing cycle key 1 gives item 1 in group row_billing_cycle, which
        // onMenuItemClick turns into setBillingCycle(1, true).
        for (int i = 0; i < labels.size(); ++i)
        {
            int id = labels.keyAt(i);
            menu.getMenu().add(groupId, id, id, labels.get(i));
        }
        menu.setOnMenuItemClickListener(parent);
        // Tapping the anchor view opens the menu.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                menu.show();
            }
        });
    }

    @Override
    protected final void initUnlimitedCheckBox(
                    CompoundButton.OnCheckedChangeListener listener,
                    int tag,
                    CheckBox checkBox)
    {
        // The row id is stored as the tag; onCheckedChanged casts it back to choose the row.
        checkBox.setTag(Integer.valueOf(tag));
        checkBox.setOnCheckedChangeListener(listener);
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem)
    {
        // The group id identifies the dropdown and the item id is the chosen index, applied as a
        // user choice. Other groups go to the parent.
        switch (menuItem.getGroupId())
        {
        case R.id.row_billing_cycle:
            setBillingCycle(menuItem.getItemId(), true);
            break;
        case R.id.row_plan_type:
            setPlanType(menuItem.getItemId(), true);
            break;
        default:
            return super.onMenuItemClick(menuItem);
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
    {
        // Untagged buttons are ignored. Only the unlimited row is handled here; subclasses check
        // their own rows before delegating.
        if (compoundButton.getTag() == null)
        {
            return;
        }
        int rowId = (Integer) compoundButton.getTag();
        switch (rowId)
        {
        case R.id.row_data_unlimited:
            // Marks that the user touched the checkbox, then applies the choice with animation.
            unlimitedSelected = true;
            setUnlimited(checked, true);
            return;
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getTag() != null)
        {
            int rowId = (Integer) v.getTag();
            switch (rowId)
            {
            case R.id.row_cycle_start_date:
                // Weekly opens the weekday picker and returns without the parent's onClick. Daily
                // opens a time picker for a recurring plan and a date picker otherwise. Daily,
                // like every other cycle, then falls through to super.onClick.
                switch (renewalType)
                {
                case 1: // weekly
                    showDayPicker(planState.getStartDate(), "week_picker");
                    return;
                case 2: // daily
                    if (planType == 0)
                    {
                        showTimePicker("start_date");
                        break;
                    }
                    showDatePicker(planState.getStartDate(), null, "start_date");
                    break;
                default:
                    break;
                }
                break;
            case R.id.row_cycle_end_date:
                // Passes the plan's end date and computeStartDate(true) to the picker, then
                // returns without calling the parent.
                showDatePicker(planState.getEndDate(), planState.computeStartDate(true), "end_date");
                return;
            default:
            }
        }
        super.onClick(v);
    }

    /**
     * Presets the hour for the next showTimePicker call; nothing in this class resets it to -1.
     */
    public final void setPendingHour(int pendingHour)
    {
        this.pendingHour = pendingHour;
    }
}
