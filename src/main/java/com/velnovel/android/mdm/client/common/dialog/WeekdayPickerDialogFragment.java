package com.velnovel.android.mdm.client.common.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Lets the user pick the weekday a weekly plan starts on; reports it as a Calendar.DAY_OF_WEEK
 * value (Calendar.SUNDAY..Calendar.SATURDAY).
 */
public class WeekdayPickerDialogFragment extends DialogFragment
{
    public interface WeekdayPickerListener
    {
        void onWeekdaySet(int dayOfWeek);
    }

    /**
     * Holds a Calendar.DAY_OF_WEEK value (1..7) and defaults to Sunday.
     */
    private int dayOfWeek = Calendar.SUNDAY;
    private WeekdayPickerListener listener;

    public void setDayOfWeek(int dayOfWeek)
    {
        this.dayOfWeek = dayOfWeek;
    }

    public void setListener(WeekdayPickerListener listener)
    {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // getWeekdays() is indexed by Calendar.DAY_OF_WEEK and holds an empty entry at 0.
        String[] names = new String[7];
        String[] weekdays = new DateFormatSymbols().getWeekdays();
        // Copies SUNDAY(1)..SATURDAY(7) into names[0..6].
        System.arraycopy(weekdays, Calendar.SUNDAY, names, 0, 7);
        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(names, dayOfWeek - Calendar.SUNDAY, (dialog, which) -> {
                    // Row 0 maps back to SUNDAY (1) and row 6 to SATURDAY (7).
                    dayOfWeek = which + Calendar.SUNDAY;
                    if (listener != null)
                    {
                        listener.onWeekdaySet(dayOfWeek);
                    }
                    // One tap both picks a day and closes the dialog; there is no OK button.
                    dialog.dismiss();
                })
                .create();
    }
}
