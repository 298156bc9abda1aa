/*
 * Shows the functional consent screen; only the layout differs from MarketDataOptOutFragment.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnovel.android.beta_mdm.R;

/**
 * Displays the Functional Consent message.
 */
public final class PrivacyFunctionalFragment extends MarketDataOptOutFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.settings_privacy_functional_fragment, container, false);
    }
}
