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
 * Placeholder fragment to display when map is disabled due to no google services
 * </summary>

 */
public final class MapDisabledGoogleServicesFragment extends Fragment {
	private View rootView;
	private CustomTextView messageView;
	private String message;

	/**
	 * Creates a new instance of MapDisabledGoogleServicesFragment
	 * 
	 * @param message
	 *            the message to display
	 * @return the new instance of MapDisabledGoogleServicesFragment to display
	 *         when map is disabled due to no google services
	 */
	public static MapDisabledGoogleServicesFragment newInstance(String message) {
		MapDisabledGoogleServicesFragment retVal = new MapDisabledGoogleServicesFragment();
		Bundle args = new Bundle();
		args.putString("display_message", message);
		retVal.setArguments(args);

		return retVal;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.map_disabled_google_services,
				container, false);

		this.messageView = rootView.findViewById(R.id.map_disable_message);
		// The view is set up in onCreateView here, unlike MapDisabledFragment. With no arguments,
		// the layout's default text stays.
		if (getArguments() != null) {
			// Re-read from the arguments each time the view is created, so the message returns
			// after recreation.
			message = getArguments().getString("display_message");
			this.messageView.setText(message);
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
