package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.application.ActivityType;
import com.velnovel.android.mdm.client.common.falcon.FalconTestUser;

/**
 * Base of the onboarding screens (Welcome, VpnOnboarding, UpdateTerms): a screen without drawer
 * navigation that shows one fragment in content_frame and, once its step is done, moves on to the
 * main screen.
 */
public abstract class SetupActivity extends DrawerActivity
{
    private final boolean showToolbar;
    private final boolean showNavigation;

    protected SetupActivity(boolean showToolbar, boolean showNavigation, boolean showBackButton)
    {
        // The drawer is neither swipeable nor toggled unless the step asks for navigation;
        // showNavigation feeds both flags.
        super(0, showNavigation, showNavigation, R.layout.phone_layout_empty, true);
        this.showToolbar = showToolbar;
        this.showNavigation = showNavigation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the theme has no action bar, so the toolbar is hidden
        // only when one exists.
        if (!showToolbar && actionBar != null)
        {
            actionBar.hide();
        }
    }

    /** Keeps the drawer as the step asks for once the engine is connected. */
    protected final void refreshSetupState()
    {
        setDrawerSwipeEnabled(showNavigation);
    }

    /** Hides the spinner that a chosen step showed before it navigates away. */
    protected final void prepareForNavigation()
    {
        setLoadingVisible(false);
    }

    /** Leaves onboarding for the main screen (the VPN screen for test users). */
    protected final void proceedToNextStep()
    {
        // Test users go to the SafeInternet screen and everyone else to Summary.
        ActivityType type = FalconTestUser.getInstance().isTestUser() ? ActivityType.SafeInternet : ActivityType.Summary;
        Intent intent = new Intent(this, type.getActivityClass());
        intent.putExtra("activity_drawer_id", type.getLabel());
        startActivity(intent);
        // Finishing keeps the onboarding step off the back stack, so back from the main screen
        // does not return to it.
        finish();
    }
}
