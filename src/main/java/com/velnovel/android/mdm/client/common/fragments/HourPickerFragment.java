package com.velnovel.android.mdm.client.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.interfaces.IPlanDateHolder;
import com.velnovel.android.mdm.client.common.utils.ViewHelper;
import com.velnovel.android.mdm.common.sdk.entities.AutomationTaskEnum;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks the hour of day at which the host's plan starts, and hands the new start date to the host
 * (an IPlanDateHolder). The picker is hidden while the host saves.
 */
public final class HourPickerFragment extends Fragment {

    private IPlanDateHolder host;
    private NumberPicker picker;
    private View container;
    private View progress;

    public static HourPickerFragment newInstance() {
        return new HourPickerFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity must implement IPlanDateHolder, or this cast throws ClassCastException.
        host = (IPlanDateHolder) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_hour_picker, parent, false);
        container = root.findViewById(R.id.hour_picker_container);
        progress = root.findViewById(R.id.progress_bar);
        picker = root.findViewById(R.id.number_picker);
        // Set up before setValue, because NumberPicker.setValue clamps to the picker's current
        // bounds.
        ViewHelper.setupHourPicker(getActivity(), picker);
        Calendar cal = Calendar.getInstance();
        cal.setTime(getStartDate());
        // Starts at the hour of the plan's current start, 0 to 23.
        picker.setValue(cal.get(Calendar.HOUR_OF_DAY));
        root.findViewById(R.id.button_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyHour(picker.getValue());
            }
        });
        return root;
    }

    public void setContainerVisible(boolean visible) {
        // Calls made before the view exists do nothing; while hidden, the progress bar takes the
        // picker's place.
        if (container != null) {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
            progress.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    public void onAutomationTask(AutomationTaskEnum automationTask) {
        if (picker == null) {
            return;
        }
        switch (automationTask) {
            case IncrementHour:
                // Steps stop at the picker's bounds instead of wrapping round.
                picker.setValue(Math.min(picker.getMaxValue(), picker.getValue() + 1));
                break;
            case DecrementHour:
                picker.setValue(Math.max(picker.getMinValue(), picker.getValue() - 1));
                break;
            case SetPlanStartHour:
                // Sets the debug hour and applies it at once, as the Set button does.
                picker.setValue(automationTask.getDebugIntArgument());
                applyHour(picker.getValue());
                break;
            default:
                break;
        }
    }

    private Date getStartDate() {
        return host.getPlan().getStartDate();
    }

    private void applyHour(int hourOfDay) {
        // Hides the picker behind the progress bar while the host takes the new date; only the
        // hour is set on the current start.
        setContainerVisible(false);
        host.setPlanDate(ViewHelper.setHourOfDay(getStartDate(), hourOfDay));
    }
}
