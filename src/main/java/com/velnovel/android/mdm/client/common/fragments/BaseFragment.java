package com.velnovel.android.mdm.client.common.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.RemoteException;

import androidx.fragment.app.Fragment;

import com.velnovel.android.mdm.client.common.application.MyDataManagerApplication;
import com.velnovel.android.mdm.client.common.utils.RowViewFactory;
import com.velnovel.android.mdm.common.util.Logger;

/**
 * Base of the app's fragments: the host's resources, theme attributes and the engine's preference
 * store.
 */
public abstract class BaseFragment extends Fragment {

    protected Resources resources;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Null until the fragment is attached.
        resources = context.getResources();
    }

    protected int resolveThemeAttribute(int attr) {
        // requireContext throws IllegalStateException when the fragment is not attached.
        return RowViewFactory.resolveThemeInt(requireContext(), attr);
    }

    protected void savePreference(String key, String value) {
        try {
            // On a remote failure the value is not saved; the error is only logged and the caller
            // is not told.
            MyDataManagerApplication.getSyncService().updatePreference(key, value);
        } catch (RemoteException e) {
            Logger.logError("BaseFragment", "Could not save preference " + key + ": " + e.getMessage());
        }
    }

    /**
     * @return the stored value, or null when none is stored
     */
    protected String loadPreference(String key) {
        try {
            // A remote failure also returns null, so callers cannot tell a failure from a missing
            // value.
            return MyDataManagerApplication.getSyncService().fetchPreference(key, null);
        } catch (RemoteException e) {
            Logger.logError("BaseFragment", "Could not read preference " + key + ": " + e.getMessage());
            return null;
        }
    }
}
