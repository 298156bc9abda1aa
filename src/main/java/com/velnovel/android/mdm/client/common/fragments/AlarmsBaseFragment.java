/*
 * Shared base for the alarm screen fragments. onCreateView inflates a vertical linear layout and
 * keeps it hidden until a subclass shows it. It also stores the context, resources and inflater so
 * subclasses can build rows. onAttach binds the host as the IAlertRuleSource that subclasses ask
 * for alerting state and actions.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.interfaces.IAlertRuleSource;
import com.velnovel.android.mdm.common.util.Logger;

public abstract class AlarmsBaseFragment extends BaseFragment
{
    protected Context            activity;
    protected View               rootView;
    protected IAlertRuleSource   delegate;
    protected LayoutInflater     inflater;
    protected Resources         res;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.activity = getActivity();
        this.res = getResources();

        this.inflater = inflater;
        this.rootView = inflater.inflate(R.layout.linear_layout_vertical, container, false);
        this.rootView.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        //Make sure that container activity implement IAlertRuleSource
        try
        {
        	// If the cast fails, the fault is only logged, so delegate stays null and the fragment
        	// still attaches.
        	delegate = (IAlertRuleSource) context;
        }
        catch(ClassCastException ex)
        {
            Logger.logFault("AlarmsBaseFragment", "Activity must implement IAlarmsConfigureDelegate");
        }
    }
}
