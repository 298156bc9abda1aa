/*
 * Hosts the terms fragment full screen, with the options menu and back disabled. Acceptance
 * arrives through reset(). If the engine is connected, the terms are accepted and the summary
 * opened at once; otherwise acceptPending defers both steps to onEngineConnected.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.BasePeriod;
import com.velnovel.android.mdm.client.common.fragments.UpdateTermsFragment;
import com.velnovel.android.mdm.client.common.interfaces.IResettable;

/**
 * Shows the updated terms of use; accepting them opens the summary.
 */
public class UpdateTermsActivity extends SetupActivity implements IResettable
{
    private static final boolean SHOULD_SHOW_TOOLBAR = false;
    private static final boolean SHOULD_SHOW_BACK_BUTTON = true;
    private static final boolean SHOULD_SHOW_NAVIGATION = false;

    private UpdateTermsFragment termsFragment;
    /**
     * Set when reset() ran without an engine connection. onEngineConnected then finishes the
     * acceptance.
     */
    private boolean acceptPending = false;


    /**
     * Default Constructor.
     */
    public UpdateTermsActivity()
    {
        super(SHOULD_SHOW_TOOLBAR, SHOULD_SHOW_NAVIGATION, SHOULD_SHOW_BACK_BUTTON);

        drawerEnabled = true;

        suppressAlarmDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        termsFragment = new UpdateTermsFragment();

        getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, termsFragment)
        .commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    protected final boolean allowsBack()
    {
        return false;
    }

    @Override
    public final void reset()
    {
        // The fragment's listeners are cleared before acceptance, whether it happens now or later.
        termsFragment.clearListeners();

        // checkEngineConnection decides between accepting now and deferring to the next connection
        // callback.
        if (checkEngineConnection())
        {
            acceptTermsOfService();
            openSummary();
        }
        else
        {
            acceptPending = true;
        }
    }

    @Override
    public final void onEngineConnected()
    {
        super.onEngineConnected();

        // The setup state is refreshed on every connection, before any deferred acceptance is
        // applied.
        refreshSetupState();

        if (acceptPending)
        {
            acceptTermsOfService();
            openSummary();
        }
    }

    @Override
    protected final BasePeriod updateLastActivityFlag()
    {
        return null;
    }

    private void acceptTermsOfService()
    {
        syncAcceptTermsOfService(true);
    }

    /**
     * Finishing removes the terms screen from the back stack, so back from the summary does not
     * return here.
     */
    private void openSummary()
    {
        Intent intent = new Intent(this, SummaryActivity.class);
        startActivity(intent);
        finish();
    }

}
