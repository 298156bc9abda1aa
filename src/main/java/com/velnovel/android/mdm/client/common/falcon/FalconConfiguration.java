/*
 * Builds the settings object handed to the CAPI tunnel library. The constructor fills in a display
 * name from resources, fixed option and failover values, the device id, and app, publisher and
 * bundle identifiers decoded from stored byte arrays. It then selects the STG endpoints for test
 * builds and the PROD endpoints otherwise.
 */
package com.velnovel.android.mdm.client.common.falcon;

import android.content.Context;

import com.lorsatia.capi.CAPI;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.ByteArrayConstants;
import com.velnovel.android.mdm.common.util.CommonUtils;

/**
 * Provides access to the settings needed to initialize the VPN tunnel.
 */
public class FalconConfiguration extends CAPI.Configuration
{

    public FalconConfiguration(Context context, String deviceId)
    {
        super(context);

        this.tunnelDisplayName = context.getString(R.string.Security_Vpn_Falcon_Display_Name);
        this.options = 524L;
        this.encryptedTunnelOptions = 0L;
        this.encryptedTunnelFailoverInterval = 30;
        // The failover interval is first set to 30 and then scaled by 1000, so it ends at 30000.
        this.encryptedTunnelFailoverInterval *= 1000;
        this.deviceId = deviceId;

        this.apiAppID = CommonUtils.xorDecode(ByteArrayConstants.apiAppId);
        this.apiPublisherID = CommonUtils.xorDecode(ByteArrayConstants.apiPublisherId);
        this.apiBundleID = CommonUtils.xorDecode(ByteArrayConstants.apiBundleId);

        if (CommonUtils.isTestBuild(context))
        {
            configureApiEndpointsForEnvironment("STG");
        }
        else
        {
            configureApiEndpointsForEnvironment("PROD");
        }
    }
}
