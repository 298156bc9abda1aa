/*
 * Shows the explicit consent screen and, when the cached remote config reports privacy screen
 * variant 4, retitles the opt-out switch and inverts values in both directions between switch and
 * opt-out. The flag is read only in onCreate, which runs before onViewCreated and the overrides
 * use it.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;

/**
 * Displays the Explicit Consent message.
 */
public final class PrivacyExplicitFragment extends MarketDataOptOutFragment
{
    private boolean explicitMode;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set once per instance, so a later change in the cached config takes effect only when the
        // fragment is recreated.
        explicitMode = (RemoteConfigManager.getCachedRemoteConfig().getPrivacyScreenVariant() == 4);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.settings_privacy_explicit_fragment, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (explicitMode)
        {
            Switch marketDataOptOutSwitch = (Switch) view.findViewById(R.id.market_data_opt_out_switch);
            // The text is changed only in explicit mode, so other variants keep the layout's
            // title.
            marketDataOptOutSwitch.setText(R.string.Consent_Privacy_Stop_Collection_Title);
        }
    }

    // In explicit mode the switch shows the inverse of the opt-out value
    @Override
    protected boolean toOptOutValue(boolean explicitValue)
    {
        return (explicitMode) ? !explicitValue : explicitValue;
    }

    @Override
    protected void onOptOutChanged(boolean explicitValue)
    {
        // Inverts before passing up, so in explicit mode a switch turned on (true) reaches the
        // base handler as false, matching toOptOutValue.
        super.onOptOutChanged((explicitMode) ? !explicitValue : explicitValue);
    }
}
