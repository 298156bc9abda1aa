package com.velnovel.android.mdm.client.common.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.velnovel.android.beta_mdm.R;

/**
 * Base of the privacy fragments: a switch for opting out of market data sharing, kept as an engine
 * preference. Subclasses may show the switch the other way round (toOptOutValue / onOptOutChanged).
 */
public abstract class MarketDataOptOutFragment extends BaseFragment {
    static final String MARKET_DATA_OPT_OUT = "market_data_opt_out";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Switch optOutSwitch = view.findViewById(R.id.market_data_opt_out_switch);
        // Boolean.parseBoolean gives false for a missing or unreadable value, so the stored value
        // starts as not opted out.
        optOutSwitch.setChecked(toOptOutValue(Boolean.parseBoolean(loadPreference(MARKET_DATA_OPT_OUT))));
        optOutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onOptOutChanged(isChecked);
            }
        });
    }

    /** The switch position for a stored opt-out value. */
    protected boolean toOptOutValue(boolean storedValue) {
        return storedValue;
    }

    /** Stores the opt-out value. */
    protected void onOptOutChanged(boolean optOut) {
        // Stored as "true" or "false", the form that parseBoolean above reads back.
        savePreference(MARKET_DATA_OPT_OUT, Boolean.toString(optOut));
    }
}
