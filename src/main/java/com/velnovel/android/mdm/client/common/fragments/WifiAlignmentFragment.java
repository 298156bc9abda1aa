/*
 * Lets the user align the WiFi graph to the calendar or to the plan cycle. A header row and two
 * radio rows are built from RowViewFactory into root_layout. Row clicks keep the two radios
 * mutually exclusive and report the choice to the host's IHistoricalUsageStore through
 * setHistoryDirty, passing true for plan cycle. Touch listeners on the radios forward taps to the
 * rows, so there is a single state-change path. restoreSelection applies the host's isHistoryStale
 * value once. The host must implement IHistoricalUsageStore, or onAttach throws.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.FragmentActivity;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.interfaces.IHistoricalUsageStore;
import com.velnovel.android.mdm.client.common.utils.RowViewFactory;

/**
 * Fragment that lets the user choose the WiFi alignment: calendar or plan cycle.
 * 
 */
public final class WifiAlignmentFragment extends BaseFragment {
    /**
     * Kept because onViewCreated builds the rows with the same inflater.
     */
    private LayoutInflater                layoutInflater;
    private View                          alignmentView;
    private View                          calendarRow;
    private View                          planCycleRow;
    private AppCompatRadioButton          calendarRadio;
    private AppCompatRadioButton          planCycleRadio;
    private IHistoricalUsageStore wifiAlignmentDelegate;
    /**
     * Limits restoreSelection to its first call, so later calls cannot overwrite a choice the user
     * has made.
     */
    private boolean                       initialized   = false;

    /**
     * Inflate a layout that shows options for WiFi graph alignment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        layoutInflater = inflater;

        alignmentView = layoutInflater.inflate(
            com.velnovel.android.beta_mdm.R.layout.wifi_alignment, container,
                false);

        return alignmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stores into the inherited resources field.
        resources = getResources();
        FragmentActivity activity = getActivity();
        LinearLayout rootLayout = (LinearLayout) this.alignmentView.findViewById(R.id.root_layout);
        View headerRow;
        // Without an activity, no rows are built and the row and radio fields stay null.
        if (activity != null) {
            headerRow = RowViewFactory.createHeaderRow(getString(R.string.Title_WiFi) + " - " + getString(R.string.WiFiAlignment_Choose), layoutInflater, rootLayout);

            calendarRow = RowViewFactory.createRadioRowFromResource(activity, R.string.WiFiAlignment_Calendar, layoutInflater);
            calendarRadio = calendarRow.findViewById(R.id.radio);
            planCycleRow = RowViewFactory.createRadioRowFromResource(activity, R.string.PlansAndAlarms_Caption_PlanCycle, layoutInflater);
            planCycleRadio = planCycleRow.findViewById(R.id.radio);
            // setupListeners needs both rows and both radios assigned, so it runs after they are
            // created.
            setupListeners();
            rootLayout.addView(headerRow);
            rootLayout.addView(calendarRow);
            rootLayout.addView(planCycleRow);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        calendarRow.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // The radios only flip when calendar is not already selected, but the host is
                // notified on every click; after this click the value passed is false.
                if (!calendarRadio.isChecked()) {
                    calendarRadio.setChecked(true); // calendar radio
                    planCycleRadio.setChecked(false);   // cycle radio
                }
                wifiAlignmentDelegate.setHistoryDirty(planCycleRadio.isChecked());
            }
        });

        planCycleRow.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                if (!planCycleRadio.isChecked()) {
                    planCycleRadio.setChecked(true); // cycle radio
                    calendarRadio.setChecked(false);    // calendar radio
                }
                // After this click planCycleRadio is checked, so true is passed.
                wifiAlignmentDelegate.setHistoryDirty(planCycleRadio.isChecked());
            }
        });

        // One listener serves both radios; it finds the matching row by comparing the view with
        // calendarRadio.
        View.OnTouchListener calendarRadioListener = new View.OnTouchListener() {
            public final boolean onTouch(View v, MotionEvent event) {
                // A checked radio consumes the touch so it cannot be unchecked by tapping; a tap
                // on an unchecked one is handed to its row's click handling.
                if (!((AppCompatRadioButton) v).isChecked() && event.getAction() == MotionEvent.ACTION_UP) {
                    (v == calendarRadio ? calendarRow : planCycleRow).performClick();
                }
                return true; // the radio never toggles itself; the row handlers keep both radios in step
            }
        };
        calendarRadio.setOnTouchListener(calendarRadioListener);
        planCycleRadio.setOnTouchListener(calendarRadioListener);
    }

    /**
     * true selects plan cycle and false selects calendar; the host is not notified.
     */
    private void selectOption(boolean choice) {
        calendarRadio.setChecked(! choice);
        planCycleRadio.setChecked(choice);
    }

    /**
     * Apply the stored selection from the delegate, once
     */
    public final void restoreSelection()
    {
        // The stored value is read on every call but applied only on the first, which must come
        // after onViewCreated has built the radios.
        boolean choice = wifiAlignmentDelegate.isHistoryStale();
        if (! initialized) {
            initialized = true;
            selectOption(choice);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            wifiAlignmentDelegate = (IHistoricalUsageStore) context;
        } catch (ClassCastException e) {
            // The cast failure is rethrown with the host's description, so a host without the
            // interface cannot attach.
            throw new ClassCastException(context.toString()
                    + " must implement IWifiAlignmentFragment ");
        }
    }
}
