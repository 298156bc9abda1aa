/*
 * Shows a static debug screen by inflating the debug layout, with no further setup once the view
 * exists.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnovel.android.beta_mdm.R;

public final class DebugFragment extends BaseFragment
{
    //region Members

    private View debugView;

    //endregion

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passing false leaves the view unattached, so the fragment manager adds the returned view
        // to the container.
        debugView = inflater.inflate(R.layout.debug, container, false);

        return debugView;
    }
}
