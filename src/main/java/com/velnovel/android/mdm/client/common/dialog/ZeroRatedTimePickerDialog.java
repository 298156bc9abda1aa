/*
 * Lets the user pick a half-hour slot on a NumberPicker whose values are slot indexes shown as
 * clock times, either as a start time or as an end time after a given slot's start. newInstance
 * packs the slot and mode into arguments; onCreateDialog builds the view, calls configureRange to
 * set range, labels and change listener, and wires the set button. Pressing it animates the toggle
 * icon and, when that ends, reports seconds to the listener and dismisses.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.content.res.Resources.Theme;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.interfaces.IItemToggleListener;
import com.velnovel.android.mdm.client.common.view.CustomTypeFaceButton;
import com.velnovel.android.mdm.client.common.view.IcomoonIcon;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedTimeSlot;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import android.widget.NumberPicker;

/**
 * Dialog to hold a timeslot number pickers.
 */
public final class ZeroRatedTimePickerDialog extends DialogFragment {

    private final int intervalSeconds = 30 * 60;
    private String[] displayedValues;
    private NumberPicker picker;
    private IItemToggleListener listener;
    private IcomoonIcon toggleIcon;
    private TextView dayText;
    private CustomTypeFaceButton setButton;
    private String hourText;
    private Dialog dialog;

    public static ZeroRatedTimePickerDialog newInstance(ZeroRatedTimeSlot timeSlot, boolean selectDuration, String bodyText, String buttonText, String hourText) {
        final ZeroRatedTimePickerDialog fragment = new ZeroRatedTimePickerDialog();
        final Bundle args = new Bundle();
        // Put as a Parcelable, so ZeroRatedTimeSlot must implement Parcelable for the arguments to
        // hold it.
        args.putParcelable("KeytimeSlot", timeSlot);
        args.putBoolean("KeySelectDuration", selectDuration);
        args.putString("KeyBodyText", bodyText);
        args.putString("KeyButtonText", buttonText);
        args.putString("KeyHourText", hourText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // Must precede setContentView, since a window feature cannot be requested once content is
        // set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_picker);
        final TypedValue typedValue = new TypedValue();
        final Theme theme = getActivity().getTheme();
        theme.resolveAttribute(R.attr.color_primary_2, typedValue, true);
        picker = (NumberPicker) dialog.findViewById(R.id.number_picker);
        picker.setTextColor(typedValue.data);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); // Prevents Keyboard appearing when wheel is changed
        picker.setMinValue(0);
        dayText = (TextView) dialog.findViewById(R.id.day_text);

        final Bundle args = getArguments();
        hourText = args.getString("KeyHourText");
        final boolean selectDuration = args.getBoolean("KeySelectDuration");
        final ZeroRatedTimeSlot timeSlot = args.getParcelable("KeytimeSlot");

        // picker and dayText must already be found, since configureRange sets both.
        configureRange(timeSlot, selectDuration);

        toggleIcon = (IcomoonIcon) dialog.findViewById(R.id.button_toggle);

        setButton = (CustomTypeFaceButton) dialog.findViewById(R.id.button_set);
        setButton.setText(getString(R.string.ZeroRatedTime_Dialog_SetTime));
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener call waits for the icon animation to end, so the value reported is
                // the picker's value at that moment.
                final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.icomoon_scale);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (listener != null) {
                            if (selectDuration) {
                                // In end-time mode the result is a duration: a slot starting at
                                // 3600 s with picker value 5 reports 5 × 1800 − 3600 = 5400 s.
                                // Start-time mode reports the picked slot's seconds, e.g. value 3
                                // gives 5400.
                                listener.onItemToggled(toSeconds(picker.getValue()) - timeSlot.getStartTime(), selectDuration);
                            } else {
                                listener.onItemToggled(toSeconds(picker.getValue()), selectDuration);
                            }
                        }
                        dialog.dismiss();
                    }
                });
                toggleIcon.startAnimation(animation);
            }
        });

        return dialog;
    }

    /**
     * Sets min, max and current values, fills 48 time labels and installs the label-updating
     * listener. Start-time mode covers slots 0 to 47, a full day of half hours; end-time mode
     * covers the 48 slots after the start slot, so indexes above 47 fall on the next day.
     */
    private void configureRange(final ZeroRatedTimeSlot timeSlot,
                                final boolean selectDuration) {
        final int displayedValuesCount;
        final int minValue;
        final int displayedValuesOffset;
        final int maxValue;
        final int currentValue;

        if (selectDuration) {
            // Example: a slot from 79200 s (index 44) to 84600 s (index 47) gives offset 45, min
            // 45, max 92 and current value 47.
            currentValue = toSlotIndex(timeSlot.getEndTime());
            displayedValuesOffset = toSlotIndex(timeSlot.getStartTime()) + 1;
            displayedValuesCount = 47;
            minValue = displayedValuesOffset;
            maxValue = displayedValuesOffset + displayedValuesCount;
        } else {
            currentValue = toSlotIndex(timeSlot.getStartTime());
            displayedValuesOffset = 0;
            displayedValuesCount = 47;
            minValue = displayedValuesOffset;
            maxValue = displayedValuesCount;
        }

        // One label per value from min to max; setDisplayedValues needs this length, and max − min
        // + 1 is 48 in both modes.
        displayedValues = new String[displayedValuesCount + 1];

        String hour;
        // The first label is minValue's time of day; formatting in UTC maps the seconds count
        // straight to a clock time whatever the device zone, e.g. 45 → 81000 s → 22:30, and each
        // step adds 30 minutes, wrapping past midnight.
        final Date date = new Date(toSeconds(minValue) * 1000);
        final SimpleDateFormat formatter = createTimeFormat();

        for (int i = 0; i <= displayedValuesCount; i++) {
            if (selectDuration) {
                hour = "" + formatter.format(date);
            } else {
                hour = "" + formatter.format(date);
            }
            displayedValues[i] = hour;
            date.setTime(date.getTime() + (intervalSeconds * 1000));
        }

        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);

        // guard potentially corrupt input data
        if (currentValue >= minValue && currentValue <= maxValue) {
            // Out-of-range data leaves the picker at its preset value and dayText untouched;
            // labels are indexed relative to minValue, so in the example above value 47 uses label
            // 2, 23:30.
            picker.setValue(currentValue);
            if (selectDuration) {
                // Only end-time mode reaches indexes above 47; they lie past the first 24 hours,
                // so the label gets the next-day suffix.
                if (currentValue > 47) {
                    dayText.setText(getResources().getString(R.string.ZeroRatedTime_Dialog_SetTimeBlockEndTime, displayedValues[currentValue - minValue]) + " " + getResources().getString(R.string.ZeroRatedTime_NextDay));
                } else {
                    dayText.setText(getResources().getString(R.string.ZeroRatedTime_Dialog_SetTimeBlockEndTime, displayedValues[currentValue - minValue]));
                }
            } else {
                dayText.setText(getResources().getString(R.string.ZeroRatedTime_Dialog_SetTimeBlockStartTime, displayedValues[currentValue]));
            }
        }

        picker.setWrapSelectorWheel(false);
        picker.setDisplayedValues(displayedValues);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker numberPicker, final int oldVal, final int newVal) {
                // Finds the label whose position equals the new value minus the offset, which is
                // zero in start-time mode, and shows it in dayText; e.g. new value 50 with offset
                // 45 shows label 5, with the next-day suffix since 50 is above 47.
                for (int i = 0; i < displayedValues.length; i++) {
                    if (selectDuration) {
                        if (newVal - displayedValuesOffset == i) {
                            if (newVal > 47) {
                                dayText.setText(getResources().getString(R.string.ZeroRatedTime_Dialog_SetTimeBlockEndTime, displayedValues[i]) + " " + getResources().getString(R.string.ZeroRatedTime_NextDay));
                            } else {
                                dayText.setText(getResources().getString(R.string.ZeroRatedTime_Dialog_SetTimeBlockEndTime, displayedValues[i]));
                            }
                        }
                    } else {
                        if (newVal == i) {
                            dayText.setText(getResources().getString(R.string.ZeroRatedTime_Dialog_SetTimeBlockStartTime, displayedValues[i]));
                        }
                    }
                }
            }
        });
    }

    private SimpleDateFormat createTimeFormat() {
        final SimpleDateFormat format = new SimpleDateFormat();
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Follows the device's 24-hour setting: 13:30 shows as "13:30", or under the 12-hour
        // pattern, whose hour runs 0 to 11, as "01:30" with the locale's PM marker.
        if (DateFormat.is24HourFormat(getActivity())) {
            format.applyPattern("HH:mm");
        } else {
            format.applyPattern("KK:mm a");
        }
        return format;
    }

    /**
     * Held only in this field, not in the arguments, so a fragment recreated by the framework has
     * no listener until this is called again.
     */
    public void setListener(IItemToggleListener listener) {
        this.listener = listener;
    }

    /**
     * Divides by the 1800-second slot length in int arithmetic, so the remainder is dropped before
     * rounding: 5400 → 3, 2700 → 1.
     */
    private static int toSlotIndex(final int seconds) {
        return Math.round(seconds / (30 * 60));
    }

    /**
     * Gives a slot's start in seconds, e.g. index 3 → 5400.
     */
    private static int toSeconds(final int slotIndex) {
        return slotIndex * 30 * 60;
    }
}
