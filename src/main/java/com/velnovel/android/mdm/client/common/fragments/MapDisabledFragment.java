/*
 * Inflates a placeholder layout for a disabled map. When newInstance received a label, it sets
 * that label and the integer tag on the enable button.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.view.CustomTextView;

/**
 * <summary>
 * Placeholder fragment to display when the map is disabled.
 * </summary>

 */
public final class MapDisabledFragment extends Fragment {

    public static MapDisabledFragment newInstance(String buttonLabel, int buttonTag) {
        MapDisabledFragment fragment = new MapDisabledFragment();
        Bundle bundle = new Bundle();
        // A null label is left out of the bundle, so onViewCreated does not touch the button.
        if (buttonLabel != null) {
            bundle.putString("buttonLabel", buttonLabel);
        }
        bundle.putInt("buttonTag", buttonTag);
        fragment.setArguments(bundle);
        return fragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.map_disabled, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			String label = args.getString("buttonLabel");
			// The tag defaults to 0 when missing, and it is applied only together with a label.
			int tag = args.getInt("buttonTag", 0);

			if (label != null) {
				CustomTextView button = view.findViewById(R.id.enable_map_button);
				button.setText(label);
				button.setTag(tag);
			}
		}
	}
}
