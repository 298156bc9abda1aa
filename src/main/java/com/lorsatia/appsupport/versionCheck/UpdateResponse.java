/*
 * Receives the version-check reply: Gson fills the two fields from the
 * latest_version_display_string and install_uri keys, and callers read them through the getters. A
 * key missing from the JSON leaves its getter returning null.
 */
package com.lorsatia.appsupport.versionCheck;

import com.google.gson.annotations.SerializedName;

public final class UpdateResponse {

    @SerializedName("latest_version_display_string")
    private String mLatestVersionDisplayString;

    @SerializedName("install_uri")
    private String mInstallUri;

    public final String getLatestVersionDisplayString() {
        return mLatestVersionDisplayString;
    }

    public final String getInstallUri() {
        return mInstallUri;
    }

    @Override
    public final String toString() {
        return "UpdateResponse{"
                + "mLatestVersionDisplayString=" + "'" + mLatestVersionDisplayString + '\''
                + ", mInstallUri=" + "'" + mInstallUri + '\''
                + '}';
    }
}
