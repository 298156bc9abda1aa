/*
 * Drawer screen that hosts SafeInternetFragment in content_frame. On create it forces a widget
 * refresh so the widget shows the right image. On every resume it makes sure the fragment is
 * present and tracks a screen-shown event. It forwards activity results with request code 1000 to
 * the fragment, and marks onboarding completed whenever the engine connects.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.fragments.SafeInternetFragment;
import com.velnovel.android.mdm.client.common.utils.LeanplumEventsEnum;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;

public class SafeInternetActivity extends DrawerActivity
{
    private SafeInternetFragment safeInternetFragment;

    public SafeInternetActivity()
    {
        super(R.string.Title_SafeInternet, true, true, R.layout.phone_layout_standard, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Call syncForceUpdateWidgets so SafeInternet widget shows correct list image
        syncForceUpdateWidgets();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Show the safe internet fragment if it is not shown yet
        showSafeInternetFragment();

        RemoteConfigManager.trackEvent(LeanplumEventsEnum.EVENT_SECURITY_SCREEN_SHOWN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 1000 are passed on, and they go to the fragment created in
        // showSafeInternetFragment.
        if (requestCode == 1000)
        {
            safeInternetFragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected final void onEngineConnected()
    {
        super.onEngineConnected();

        RemoteConfigManager.markOnboardingCompleted(true);

    }

    private void showSafeInternetFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment contentFragment = fragmentManager.findFragmentById(R.id.content_frame);

        // The fragment is created only when content_frame does not already hold one, so repeated
        // resumes keep the existing fragment and its state.
        if (!(contentFragment instanceof SafeInternetFragment))
        {
            safeInternetFragment = SafeInternetFragment.create();
            fragmentManager.beginTransaction().replace(R.id.content_frame, safeInternetFragment).commit();
        }
    }

}
