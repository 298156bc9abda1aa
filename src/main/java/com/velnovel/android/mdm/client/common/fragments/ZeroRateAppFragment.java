/*
 * Shows a checkbox list of host-provided apps to choose for zero-rating on the mobile data plan.
 * The list stays hidden until the host calls populateList. That method builds an
 * AppCheckboxAdapter from getSlots and reveals the list. Row taps pass the position and the row's
 * checkbox to the host's bindCheckBox. The cast in onAttach is unconditional, so the host must
 * implement ICheckBoxListProvider.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.adapters.AppCheckboxAdapter;
import com.velnovel.android.mdm.client.common.data.AppRuleEntry;
import com.velnovel.android.mdm.client.common.interfaces.ICheckBoxListProvider;

import java.util.List;

/**
 * This fragment displays a list of apps to choose from for Zero-Rate on Mobile Data Plan.
 * 
 */
public final class ZeroRateAppFragment extends BaseFragment {

    private ICheckBoxListProvider zeroRateDelegate;

    private ListView              listView;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement ICheckBoxListProvider.
        zeroRateDelegate = (ICheckBoxListProvider) context;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate and return the layout
        View rootView = inflater.inflate(R.layout.zero_rate_app, container, false);

        listView = (ListView) rootView.findViewById(R.id.list_view);
        // The cache colour hint is matched to the themed activity background.
        listView.setCacheColorHint(resolveThemeAttribute(R.attr.activity_background));
        // Hidden until populateList has supplied an adapter.
        listView.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Populate the list with the apps provided by the delegate
     */
    public void populateList() {
        // Each call builds a fresh adapter from the host's current list, replacing the previous
        // one.
        List<AppRuleEntry> appNames = zeroRateDelegate.getSlots();
        AppCheckboxAdapter appListAdapter = new AppCheckboxAdapter(getActivity(), appNames);
        listView.setAdapter(appListAdapter);
        appListAdapter.notifyDataSetChanged();
        // The item listener is set again on every populate.
        setItemClickListener();
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Set an OnItemClickListener to handle row clicks
     */
    private void setItemClickListener() {
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The checkbox is taken from the tapped row view; the host decides what to do with
                // it at that position.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                zeroRateDelegate.bindCheckBox(position, checkBox);
            }
        });
    }
}
