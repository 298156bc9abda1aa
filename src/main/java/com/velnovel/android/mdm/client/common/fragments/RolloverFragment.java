package com.velnovel.android.mdm.client.common.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.interfaces.IFlagControl;
import com.velnovel.android.mdm.client.common.utils.RowViewFactory;

/**
 * This fragment shows the checkbox for the budget rollover
 */
public final class RolloverFragment extends BaseFragment
{

    //region Members

    /**
     * The root layout for this fragment
     */
    private ViewGroup                       rootLayout;
    /**
     * The checkbox to enable/disable rollover
     */
    private CheckBox                        rolloverCheckBox;
    /**
     * The row view that is clicked to check/uncheck the checkbox
     */
    private View                            rolloverRow;
    /**
     * The callback interface that must be implemented by the parent activity
     */
    private IFlagControl                    callbacks;

    /**
     * Set in onCreateView from getActivity(), so it is only available once the view exists.
     */
    protected Context                       activity;
    protected Resources                     resources;
    protected LayoutInflater                inflater;

    //endregion

    //region Public methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        this.activity = getActivity();
        this.resources = getResources();
        this.inflater = inflater;
        rootLayout = ((ViewGroup)this.inflater.inflate(R.layout.linear_layout_vertical, container,
                false));
        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        addRolloverRow();
        setupClickListener();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when attached to a host that does not implement
        // IFlagControl.
        this.callbacks = (IFlagControl)context;
    }

    public void updateCheckedState() {
        // Must be called only after onViewCreated, because rolloverCheckBox is null before then.
        this.rolloverCheckBox.setChecked(callbacks.isFlagSet());
    }

    //endregion

    //region Private methods
    /**
     * Add a rollover row to the layout
     */
    private void addRolloverRow()
    {
        LinearLayout rootViewGroup = (LinearLayout)rootLayout.findViewById(R.id.root);

        rolloverRow = RowViewFactory.createCheckboxRowWithDescription(activity,
                R.string.DataRollover_Enable, R.string.DataRollover_Description, inflater);

        // Finds the checkbox by R.id.checkbox, so the row layout from RowViewFactory
        // has to use that shared id.
        rolloverCheckBox = (CheckBox)rolloverRow.findViewById(R.id.checkbox);
        rootViewGroup.addView(rolloverRow);
    }

    /**
     * Setup the row click listener
     */
    private void setupClickListener()
    {
        rolloverRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Check/uncheck the checkbox
                rolloverCheckBox.setChecked(!rolloverCheckBox.isChecked());

                // Call the callback
                callbacks.setNotificationsEnabled(rolloverCheckBox.isChecked());
            }
        });
    }

    //endregion
}
