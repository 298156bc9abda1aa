/*
 * Shows a dialog where the user picks an hour from a list of labels supplied by the host activity.
 * newInstance stores the start time in milliseconds in the fragment arguments. onCreateDialog
 * restores that time, reading saved state before the arguments, and preselects the picker entry
 * for its hour. onAttach runs before onCreateDialog and takes the label list from the activity;
 * without that list the dialog is returned without the picker layout. Each of the two buttons
 * closes the dialog.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.interfaces.IStringListProvider;
import com.velnovel.android.mdm.client.common.view.CustomTypeFaceButton;
import com.velnovel.android.mdm.common.util.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import android.widget.NumberPicker;

public final class HourPickerDialogFragment extends BaseDialog {

    /**
     * startDate must be non-null because its time is read directly; when the created fragment has
     * no arguments bundle, the time is not stored at all.
     */
    public static HourPickerDialogFragment newInstance(Date startDate) {
        HourPickerDialogFragment frag = (HourPickerDialogFragment) create(DialogType.HourPickerDialog);
        Bundle args = frag.getArguments();
        if (args != null) {
            args.putLong("StartDate", startDate.getTime());
            frag.setArguments(args);
        }
        return frag;
    }

    /**
     * Set in onAttach when the host activity implements the interface and null otherwise, in which
     * case onCreateDialog skips all picker setup.
     */
    private IStringListProvider    stringListProvider;
    /**
     * Filled by loadStartDate and read only to choose the picker entry that is selected first.
     */
    private Date startDate;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Saved state is used before the arguments when it holds "StartDate"; otherwise a
        // recreated dialog reads it from the arguments.
        loadStartDate(savedInstanceState);
        if (stringListProvider != null) {
            final List<String> list = stringListProvider.getStrings();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_hour_picker);
            final NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.number_picker);
            // Blocking descendant focus keeps the picker's inner text field from taking focus, so
            // values change by scrolling rather than typing.
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            numberPicker.setMinValue(0);
            // Indices run from 0 to one less than the list size, so each index shows the label at
            // the same position in the list.
            numberPicker.setMaxValue((list.size() - 1));
            numberPicker.setDisplayedValues(list.toArray(new String[0]));
            // Calendar.getInstance uses the device's default time zone, so the hour is local. For
            // a start time of 14:30, HOUR_OF_DAY is 14 and the picker opens on index 13, the
            // fourteenth label.
            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);
            // Picker index is the hour of day shifted down by one
            numberPicker.setValue(cal.get(Calendar.HOUR_OF_DAY) - 1);

            final CustomTypeFaceButton btnSet = (CustomTypeFaceButton) dialog.findViewById(R.id.button_set);
            final CustomTypeFaceButton btnDismiss = (CustomTypeFaceButton) dialog.findViewById(R.id.button_dismiss);
            btnSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    numberPicker.getValue();
                    dialog.dismiss();
                }
            });
            btnDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        return dialog;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The cast throws when the activity does not implement the interface; the exception is
            // logged and the provider stays null.
            stringListProvider = (IStringListProvider) activity;
        } catch (final ClassCastException e) {
            Logger.logFault("DatePickerDialogFragment", "Underlying class must implement IDatePickerDialogFragment interface");
        }
    }

    /**
     * Leaves startDate unchanged when neither bundle is available.
     */
    private void loadStartDate(Bundle savedInstanceState) {
        // Saved state replaces the arguments only when it holds "StartDate". If neither has
        // "StartDate", getLong returns 0.
        Bundle args = savedInstanceState != null && savedInstanceState.containsKey("StartDate")
                ? savedInstanceState : getArguments();
        if (args != null) {
            startDate = new Date(args.getLong("StartDate"));
        }
    }
}
