/*
 * Runs the VPN step of onboarding and reports the outcome to the host activity through
 * IEnabledSetter. The enable button asks FalconTunnel to start the tunnel. The returned activity
 * result either configures and starts the tunnel or reports a cancel. Tunnel status callbacks then
 * show or hide the progress layout and tell the host whether the VPN is enabled. The fragment
 * registers itself as FalconTunnel's status listener in onAttach and clears it in onDetach, so
 * status updates arrive only while it is attached.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorsatia.capi.CAPI;
import com.lorsatia.capi.TunnelStatusListener;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.falcon.FalconTunnel;
import com.velnovel.android.mdm.client.common.interfaces.IEnabledSetter;
import com.velnovel.android.mdm.common.util.Logger;

/**
 * Fragment that displays UI for enabling the Falcon VPN tunnel during onboarding.
 */
public final class VpnOnboardingFragment extends BaseFragment implements View.OnClickListener, TunnelStatusListener {

    /**
     * Callback to waiting activity to set the Enabled status of the VPN.
     */
    private IEnabledSetter delegate;

    /** View that shows while Falcon tunnel is starting. */
    private View startingFalconLayout;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host is cast to IEnabledSetter; if the host does not implement it, an error is
            // logged and the delegate field keeps its previous value.
            delegate = (IEnabledSetter) context;
        } catch (ClassCastException e) {
            Logger.logErrorFor(this, "Calling activity must implement IVpnOnboardingDelegate interface");
        }

        // Track tunnel status changes
        FalconTunnel.setTunnelStatusListener(this);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach, so tunnel callbacks stop reaching a fragment
        // that no longer has a context.
        FalconTunnel.clearTunnelStatusListener();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_vpn_onboarding, container, false);

        // onTunnelStatusChanged and enableVpn both toggle this layout, so they depend on
        // onCreateView having run first.
        startingFalconLayout = parentView.findViewById(R.id.layout_onboarding_starting_falcon);
        // Both buttons share this fragment's onClick, which tells them apart by view id.
        parentView.findViewById(R.id.button_vpn_enable).setOnClickListener(this);
        parentView.findViewById(R.id.button_vpn_skip).setOnClickListener(this);

        return parentView;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_vpn_enable:
                enableVpn();
                break;
            case R.id.button_vpn_skip:
                // Skip reports "not enabled" to the host without touching the tunnel.
                delegate.setEnabled(false);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the tunnel start request
        if (requestCode == 1000) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // A false return is fed back as ConnectionFailed, so the failure toast and the
                    // hiding of the progress layout reuse the normal status path.
                    if (!FalconTunnel.configureAndStartTunnel(requireContext())) {
                        onTunnelStatusChanged(CAPI.TunnelStatus.ConnectionFailed);
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    Toast.makeText(requireContext(), R.string.Toast_VPN_Canceled, Toast.LENGTH_LONG).show();
                    // Disconnected falls to the default case below, which only hides the progress
                    // layout.
                    onTunnelStatusChanged(CAPI.TunnelStatus.Disconnected);
                    break;
                // Any other result code leaves the progress layout as it is.
                default:
                    break;
            }
        }
    }

    /**
     * Notify the user if we were able to connect to the tunnel server.
     */
    @Override
    public final void onTunnelStatusChanged(CAPI.TunnelStatus newStatus) {
        String.format("onTunnelStatusChanged(), lifecycle: %s", newStatus);
        // Connecting and Connected return early and keep the progress layout visible; every other
        // status ends at the GONE line. For example, ConnectionFailed shows a toast and then hides
        // the layout, while Disconnected only hides it.
        switch (newStatus) {
            case Connecting:
                startingFalconLayout.setVisibility(View.VISIBLE);
                return;
            case Connected:
                // The host learns the VPN is enabled only here; the progress layout stays visible.
                delegate.setEnabled(true);
                return;
            case ConnectionFailed:
                Toast.makeText(requireContext(), R.string.Security_VPN_Toast_Connection_Failed, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
        startingFalconLayout.setVisibility(View.GONE);
    }

    /**
     * Start the Falcon VPN tunnel.
     */
    private void enableVpn() {
        // If the tunnel is already Connected, pressing enable does nothing and the host is not
        // notified.
        if (FalconTunnel.getTunnelStatus() != CAPI.TunnelStatus.Connected) {
            // Only start the tunnel when it is not connected.
            startingFalconLayout.setVisibility(View.VISIBLE);
            FalconTunnel.startTunnelFromActivity(requireActivity());
        }
    }
}
