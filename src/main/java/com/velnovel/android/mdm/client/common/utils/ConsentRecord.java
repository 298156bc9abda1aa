/*
 * Pairs a data consent state with a version number and a preference key, and answers consent
 * checks through the cached remote config and the shared version helpers.
 */
package com.velnovel.android.mdm.client.common.utils;

import android.content.Context;

import com.lorsatia.tbird.core.common.entities.DataConsentState;
import com.lorsatia.tbird.core.common.util.DataConsentHelper;
import com.velnovel.android.mdm.common.util.AppVersionUtils;

public final class ConsentRecord {
    private int version;
    private String prefKey;
    private DataConsentState consentState;

    public ConsentRecord(DataConsentState consentState, int version, String prefKey) {
        this.consentState = consentState;
        this.version = version;
        this.prefKey = prefKey;
    }

    /**
     * True only when the cached config's existing-user flag is on and the consent helper accepts
     * this state for the stored version.
     */
    public final boolean isValid() {
        return RemoteConfigManager.getCachedRemoteConfig().getExistingUserGDPR() && DataConsentHelper.hasConsentFor(this.consentState, getVersion());
    }

    public final int getVersion() {
        return version;
    }

    /**
     * Depends only on prefKey's version-change check, not on consentState.
     */
    public final boolean hasConsent(Context context){
        return AppVersionUtils.isVersionChanged(context, prefKey);
    }
}
