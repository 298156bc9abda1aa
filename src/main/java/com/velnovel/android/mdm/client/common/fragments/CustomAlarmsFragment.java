/*
 * Shows a single tappable row for setting custom alarms inside the base fragment's layout. The row
 * is added in onViewCreated, after the base onCreateView has inflated rootView, and then the
 * hidden root is made visible. updateButtonState must come after that: it reads isAlertingEnabled
 * from the host delegate, enables or dims the row, and binds its click to the delegate's
 * resetAlerts.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.utils.RowViewFactory;

public final class CustomAlarmsFragment extends AlarmsBaseFragment
{
    private LinearLayout rootLayout;
    private View         customAlarmsView;
    
    public static CustomAlarmsFragment newInstance()
    {
        CustomAlarmsFragment fragment = new CustomAlarmsFragment();

        return fragment;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        createCustomAlarmsView();
        
        rootView.setVisibility(View.VISIBLE);
    }
    
    public void updateButtonState()
    {
        boolean enabled = this.delegate.isAlertingEnabled();
        this.customAlarmsView.setEnabled(enabled);
        // A disabled row is dimmed to a quarter opacity rather than hidden.
        this.customAlarmsView.setAlpha(enabled ? 1.0f : 0.25f);
        setActionEnabled(enabled);
    }

    private void createCustomAlarmsView()
    {
        rootLayout = (LinearLayout) rootView.findViewById(R.id.root);
        customAlarmsView = RowViewFactory.createTextRowFromResource(activity, R.string.AlarmsScreen_Title_SetCustomAlarms, inflater);
        rootLayout.addView(customAlarmsView);

    }

    private void setActionEnabled(boolean bool)
    {
        // The old listener is removed first, so a disabled row has no click handler at all.
        customAlarmsView.setOnClickListener(null);
        if (bool)
        {
            customAlarmsView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    delegate.resetAlerts();
                }
            });
        }
    }
    
}
