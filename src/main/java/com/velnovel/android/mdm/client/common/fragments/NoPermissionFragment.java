package com.velnovel.android.mdm.client.common.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.activity.UapGateActivity;

/**
 * Shown on the apps screen while usage access is missing: says why it is needed and opens the
 * usage-access gate.
 */
public final class NoPermissionFragment extends Fragment {

    public static NoPermissionFragment newInstance() {
        return new NoPermissionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code with no layout: the explanation, then a button.
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(inflater.getContext());
        text.setText(R.string.apps_usage_access_explained);
        Button button = new Button(inflater.getContext());
        button.setText(R.string.apps_usage_access_button);
        // Opens UapGateActivity; this fragment does not check whether access was then granted.
        button.setOnClickListener(v -> startActivity(new Intent(getActivity(), UapGateActivity.class)));
        root.addView(text);
        root.addView(button);
        return root;
    }
}
