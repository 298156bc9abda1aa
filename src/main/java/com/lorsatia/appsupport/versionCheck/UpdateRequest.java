/*
 * Holds the device and package details sent in a version-check request, and Gson maps each field
 * to a snake_case JSON key through @SerializedName. Callers fill it through the setters and then
 * hand it to Gson, which reads the fields directly. Because of this, the annotation strings, not
 * the Java field names, define the wire format. toString prints every field for logging, with
 * strings quoted and the boolean raw.
 */
package com.lorsatia.appsupport.versionCheck;

import com.google.gson.annotations.SerializedName;

public final class UpdateRequest {

    /**
     * The Java field can be renamed freely, but editing this annotation string changes the key
     * that the receiving side sees.
     */
    @SerializedName("default_installer_package")
    private String mDefaultInstallerPackage;

    @SerializedName("os_version")
    private String mOsVersion;

    @SerializedName("mdm_version")
    private String mMdmVersion;

    @SerializedName("mdm_package")
    private String mMdmPackage;

    @SerializedName("installer_package")
    private String mInstallerPackage;

    @SerializedName("sim_mcc")
    private String mSimMcc;

    @SerializedName("sim_mnc")
    private String mSimMnc;

    @SerializedName("operator_mcc")
    private String mOperatorMcc;

    @SerializedName("operator_mnc")
    private String mOperatorMnc;

    @SerializedName("guid")
    private String mGuid;

    /**
     * This is a primitive, so it starts as false and can never be null, unlike the String fields,
     * which start as null until set.
     */
    @SerializedName("is_installer_package_present")
    private boolean mIsInstallerPackagePresent;

    public final void setDefaultInstallerPackage(String defaultInstallerPackage) {
        mDefaultInstallerPackage = defaultInstallerPackage;
    }

    public final void setOsVersion(String osVersion) {
        mOsVersion = osVersion;
    }

    public final void setMdmVersion(String mdmVersion) {
        mMdmVersion = mdmVersion;
    }

    public final void setInstallerPackage(String installerPackage) {
        mInstallerPackage = installerPackage;
    }

    public final void setGuid(String guid) {
        mGuid = guid;
    }

    /**
     * This is the only getter here, so the string fields are not read back from Java except
     * through serialization and toString.
     */
    public final boolean isInstallerPackagePresent() {
        return mIsInstallerPackagePresent;
    }

    public final void setInstallerPackagePresent(boolean installerPackagePresent) {
        mIsInstallerPackagePresent = installerPackagePresent;
    }

    public final void setMdmPackage(String mdmPackage) {
        this.mMdmPackage = mdmPackage;
    }

    @Override
    public final String toString() {

        // An unset string prints as 'null' inside the quotes, because string concatenation turns a
        // null reference into the text null.
        return "UpdateRequest{"
                + "mDefaultInstallerPackage=" + "'" + mDefaultInstallerPackage + '\''
                + ", mOsVersion=" + "'" + mOsVersion + '\''
                + ", mMdmVersion=" + "'" + mMdmVersion + '\''
                + ", mMdmPackage=" + "'" + mMdmPackage + '\''
                + ", mInstallerPackage=" + "'" + mInstallerPackage + '\''
                + ", mSimMcc=" + "'" + mSimMcc + '\''
                + ", mSimMnc=" + "'" + mSimMnc + '\''
                + ", mOperatorMcc=" + "'" + mOperatorMcc + '\''
                + ", mOperatorMnc=" + "'" + mOperatorMnc + '\''
                + ", mGuid=" + "'" + mGuid + '\''
                + ", mIsInstallerPackagePresent=" + mIsInstallerPackagePresent
                + '}';
    }
}
