package com.velnovel.android.mdm.client.common.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.utils.RowViewFactory;
import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;

/**
 * The alarms of the selected plan type, one row each with a check box that turns the alarm on or
 * off; the rows are disabled while alerting is off.
 */
public final class AlertsFragment extends AlarmsBaseFragment
{
    private LinearLayout rootLayout;

    public static AlertsFragment newInstance()
    {
        return new AlertsFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The rows come with the host's refresh, once the engine has the plan's rules.
        rootLayout = (LinearLayout) rootView.findViewById(R.id.root);
    }

    public void refresh()
    {
        // Before the view exists there is nothing to fill, so a refresh that early is a no-op.
        if (rootLayout == null)
        {
            return;
        }
        // Rows are rebuilt from scratch on each refresh, so repeated refreshes never duplicate
        // them.
        rootLayout.removeAllViews();
        boolean enabled = delegate.isAlertingEnabled();
        for (final IAlertRule rule : delegate.getAlertRules())
        {
            View row = RowViewFactory.createCheckboxRow(rule.getRuleName(), "", inflater);
            CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkbox);
            checkBox.setChecked(rule.getEnabled());
            checkBox.setEnabled(enabled);
            // The listener is attached after setChecked, so setting the initial state does not
            // call setRuleEnabled.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked)
                {
                    delegate.setRuleEnabled(rule, isChecked);
                }
            });
            // Rows are dimmed to 25% while alerting is off.
            row.setAlpha(enabled ? 1.0f : 0.25f);
            rootLayout.addView(row);
        }
        // The root becomes visible only after the first refresh.
        rootView.setVisibility(View.VISIBLE);
    }
}
