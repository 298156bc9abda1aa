/*
 * Shows the VPN protection screen. The switch asks FalconTunnel to start or stop the tunnel, and
 * tunnel status callbacks drive the switch, the loading indicator, the description, the carousel
 * spin and the background image. The fragment registers as the status listener in onResume and
 * removes itself in onPause. Resuming also pulls the current status, so changes made while the
 * screen was away are shown. The result of the VPN permission request arrives in onActivityResult,
 * and taps on carousel satellites open a use-case dialog.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;

import com.lorsatia.capi.CAPI.TunnelStatus;
import com.lorsatia.capi.TunnelStatusListener;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.dialog.SecurityUseCaseDialog;
import com.velnovel.android.mdm.client.common.falcon.FalconTunnel;
import com.velnovel.android.mdm.client.common.utils.LeanplumEventsEnum;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.client.common.view.CarouselLayout;
import com.velnovel.android.mdm.client.common.view.TransitionImageView;

public final class SafeInternetFragment extends BaseFragment implements View.OnClickListener,
	CompoundButton.OnCheckedChangeListener, TunnelStatusListener {

	private CarouselLayout carousel;
	private TransitionImageView backgroundImage;
	private View loadingIndicator;
	private Switch vpnSwitch;
	private TextView descriptionText;

	public static SafeInternetFragment create() {
		return new SafeInternetFragment();
	}

	@Override
	public final void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_safe_internet, container, false);

		carousel = (CarouselLayout) view.findViewById(R.id.carousel);
		backgroundImage = (TransitionImageView) view.findViewById(R.id.imageview_graphic_safe_internet_background);
		// The fragment itself handles satellite clicks; see onClick.
		carousel.setOnSatelliteClickListener(this);
		loadingIndicator = view.findViewById(R.id.progressbar_switch_loading);
		vpnSwitch = (Switch) view.findViewById(R.id.switch_on_off);
		// setChecked calls from updateSwitchState also reach onCheckedChanged. setVpnEnabled only
		// acts when the requested state differs from isTunnelConnected().
		vpnSwitch.setOnCheckedChangeListener(this);
		descriptionText = (TextView) view.findViewById(R.id.textview_protection_description);

		return view;
	}

	@Override
	public final void onResume() {
		super.onResume();

		FalconTunnel.setTunnelStatusListener(this);
		// Applies the current status immediately instead of waiting for the next callback.
		onTunnelStatusChanged(FalconTunnel.getTunnelStatus());
	}

	@Override
	public final void onPause() {
		super.onPause();

		// Clearing the listener stops status callbacks from updating views while the fragment is
		// paused.
		FalconTunnel.clearTunnelStatusListener();
	}

	@Override
	public final void onStop() {
		super.onStop();

		// Stop animation if it was playing
		carousel.setSpinning(false);
	}

    /**
     * Only request code 1000, the VPN permission request, is handled. Result codes other than OK
     * and CANCELED are ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000: VPN permission request
        if (requestCode == 1000) {
			switch (resultCode) {
				case Activity.RESULT_OK:
					// If the tunnel cannot be configured or started, the failure goes through the
					// normal status path, which resets the switch and shows the failure toast.
					if (!FalconTunnel.configureAndStartTunnel(requireContext())) {
						onTunnelStatusChanged(TunnelStatus.ConnectionFailed);
					}
					break;
				case Activity.RESULT_CANCELED:
					Toast.makeText(requireContext(), R.string.Toast_VPN_Canceled, Toast.LENGTH_LONG).show();
					// Reporting Disconnected unchecks the switch that the user had turned on.
					onTunnelStatusChanged(TunnelStatus.Disconnected);
					break;
			}
        }
    }

	// OnCheckChangeListener

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.switch_on_off) {
			// setVpnEnabled returns true only when a start or stop was actually requested, so a
			// switch that already matches the tunnel logs no event.
			if (setVpnEnabled(isChecked)) {
				// Only log the event if we actually changed the state
				RemoteConfigManager.trackEvent(isChecked ? LeanplumEventsEnum.EVENT_FALCON_ENABLED : LeanplumEventsEnum.EVENT_FALCON_DISABLED);
			}
		}
	}

	// TunnelStatusListener

	@Override
	public final void onTunnelStatusChanged(TunnelStatus status) {
		new StringBuilder("status: ").append(status.name());

		updateSwitchState(status);
		updateDescription(status);

		// The carousel spins only while connected; onStop also stops it when the fragment leaves
		// the screen.
		carousel.setSpinning(status == TunnelStatus.Connected);
		backgroundImage.transitionTo(status != TunnelStatus.Connected, true);

		if (status == TunnelStatus.ConnectionFailed) {
			Toast.makeText(requireContext(), R.string.Security_VPN_Toast_Connection_Failed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
			// Satellite clicks
			case R.id.satellite_social:
			case R.id.satellite_photos:
			case R.id.satellite_banking:
			case R.id.satellite_shopping:
			case R.id.satellite_passwords:
				showUseCaseDialog(view.getId());
				break;
		}
	}

	/**
	 * Starting goes through the activity, while stopping only needs a context. When the tunnel is
	 * already in the requested state, nothing is called and false is returned.
	 */
	private boolean setVpnEnabled(boolean enabled) {
		if (enabled && !FalconTunnel.isTunnelConnected()) {
			FalconTunnel.startTunnelFromActivity(requireActivity());
			return true;
		} else if (!enabled && FalconTunnel.isTunnelConnected()) {
			FalconTunnel.stopTunnel(requireContext());
			return true;
		}

		return false;
	}

	/**
	 * Transitional states show the spinner in place of the switch. Connecting keeps the switch
	 * checked and Disconnecting unchecked, so the switch already shows the target state when the
	 * spinner goes away.
	 */
	private void updateSwitchState(TunnelStatus status) {
		boolean checked;
		boolean showLoading;

		switch (status) {
			case Disconnected:
			case ConnectionFailed:
				checked = false;
				showLoading = false;
				break;
			case Disconnecting:
				checked = false;
				showLoading = true;
				break;
			case Connecting:
				checked = true;
				showLoading = true;
				break;
			case Connected:
				checked = true;
				showLoading = false;
				break;
			default:
				checked = false;
				showLoading = false;
				break;
		}

		loadingIndicator.setVisibility(showLoading? View.VISIBLE : View.GONE);
		// INVISIBLE rather than GONE keeps the switch's space, so the layout does not shift while
		// the spinner shows.
		vpnSwitch.setVisibility(showLoading? View.INVISIBLE : View.VISIBLE);
		vpnSwitch.setChecked(checked);
	}

	private void updateDescription(TunnelStatus status) {
		String description;
		boolean enabled;

		if (status == TunnelStatus.Connected) {
			enabled = true;
			int minutes = FalconTunnel.getTunnelUptime(requireContext());
			// With an uptime of 5 minutes, the plural form for 5 is chosen and 5 is filled in.
			// With 0 or less, the generic protection text is used.
			description = minutes > 0 ?
					getResources().getQuantityString(R.plurals.Security_VPN_Description_Protection_Time, minutes, minutes)
					: getString(R.string.Security_VPN_Description_Protection);
		} else {
			enabled = false;
			description = getString(R.string.Security_VPN_Description_No_Protection);
		}

		descriptionText.setText(description);
		descriptionText.setEnabled(enabled);
	}

	private void showUseCaseDialog(int satelliteId) {
		@DrawableRes int iconResId;
		@StringRes int titleResId;
		@StringRes int descriptionResId;

		switch (satelliteId) {
			case R.id.satellite_social:
				iconResId = R.drawable.ic_satellite_social;
				titleResId = R.string.SecurityUseCase_Social_Title;
				descriptionResId = R.string.SecurityUseCase_Social_Description;
				break;
			case R.id.satellite_photos:
				iconResId = R.drawable.ic_satellite_photos;
				titleResId = R.string.SecurityUseCase_Photos_Title;
				descriptionResId = R.string.SecurityUseCase_Photos_Description;
				break;
			case R.id.satellite_banking:
				iconResId = R.drawable.ic_satellite_banking;
				titleResId = R.string.SecurityUseCase_Banking_Title;
				descriptionResId = R.string.SecurityUseCase_Banking_Description;
				break;
			case R.id.satellite_shopping:
				iconResId = R.drawable.ic_satellite_shopping;
				titleResId = R.string.SecurityUseCase_Shopping_Title;
				descriptionResId = R.string.SecurityUseCase_Shopping_Description;
				break;
			case R.id.satellite_passwords:
				iconResId = R.drawable.ic_satellite_passwords;
				titleResId = R.string.SecurityUseCase_Passwords_Title;
				descriptionResId = R.string.SecurityUseCase_Passwords_Description;
				break;
			default:
				// -1 marks an unknown satellite id, and no dialog is shown for it.
				iconResId = -1;
				titleResId = -1;
				descriptionResId = -1;
				break;
		}

		@Nullable FragmentManager fragmentManager = getFragmentManager();
		// The dialog is shown only for a known satellite and when the fragment still has a
		// FragmentManager, which can be null when it is not attached.
		if (titleResId != -1 && fragmentManager != null) {
			SecurityUseCaseDialog dialog = SecurityUseCaseDialog.newInstance(iconResId, titleResId, descriptionResId);
			dialog.show(fragmentManager, null);
		}
	}
}
