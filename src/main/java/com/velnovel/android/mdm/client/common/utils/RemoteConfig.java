/*
 * Holds a set of remotely supplied settings as plain mutable fields, with getters and setters and
 * Parcelable support. The no-arg constructor keeps the field defaults: -1 for both survey IDs, 2
 * for the popup version, and zero, false or null for the rest. The all-args constructor replaces
 * every one of these defaults. The parcel constructor reads 19 values back in the exact order
 * writeToParcel wrote them, so those two methods must change together. Booleans travel as ints,
 * with 1 for true and 0 for false.
 */
package com.velnovel.android.mdm.client.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class RemoteConfig implements Parcelable {

    /**
     * A value of -1 is the unset default for the new user survey id.
     */
    private int onboardingQuestionnaireNewUserSurveyID = -1;

    /**
     * A value of -1 means there is no survey. hasExistingUserSurvey treats anything at or below 0 as no
     * survey.
     */
    private int onboardingQuestionnaireExistingUserSurveyID = -1;

    /**
     * Explicitly false. Fields below that have no initializer also start at 0, false or null.
     */
    private boolean appUsageAccessSkipSecondPopup = false;

    /**
     * The default is popup version 2 when no value is supplied.
     */
    private int usagePermissionPopupVersion = 2;

    /**
     * This field and the other fields through securityFeatureOpen have no initializer. The no-arg
     * constructor leaves them at 0, false or null.
     */
    private int usagePermissionSummaryNotificationStyle;

    private boolean suppressAutoUsageAccessPopup;

    private int startSurveyTitleID;

    private int startSurveyDescriptionID;

    private int startSurveyButtonTextID;

    private int appsWithoutUsageAccessStyle;

    /**
     * The only reference-typed field. It stays null unless it is set, and null survives a parcel
     * round trip.
     */
    private String defaultHourlyCollapsingDuration;

    private int consentVariant;

    private boolean existingUserGDPR;
    private int consentExistingUserVariant;
    private int uapGateStatus;
    private int privacyScreenVariant;
    private boolean settingsSurveyEnabled;

    private boolean securityFeatureEnabled;
    private boolean securityFeatureOpen;

    /**
     * Keeps the field initializer defaults unchanged, for example -1 for both survey IDs and 2 for
     * the popup version.
     */
    public RemoteConfig() {
    }

    /**
     * Assigns every field from its argument, so the -1 and 2 defaults apply only if the caller
     * passes them.
     */
    public RemoteConfig(int onboardingQuestionnaireNewUserSurveyID, int onboardingQuestionnaireExistingUserSurveyID, boolean appUsageAccessSkipSecondPopup, int usagePermissionPopupVersion,
                        int usagePermissionSummaryNotificationStyle, boolean suppressAutoUsageAccessPopup, int startSurveyTitleID, int startSurveyDescriptionID,
                        int startSurveyButtonTextID, int appsWithoutUsageAccessStyle, String defaultHourlyCollapsingDuration, int consentVariant,
                        boolean existingUserGDPR, int consentExistingUserVariant, int uapGateStatus, int privacyScreenVariant,
                        boolean settingsSurveyEnabled, boolean securityFeatureEnabled, boolean securityFeatureOpen) {
        this.onboardingQuestionnaireNewUserSurveyID = onboardingQuestionnaireNewUserSurveyID;
        this.onboardingQuestionnaireExistingUserSurveyID = onboardingQuestionnaireExistingUserSurveyID;
        this.appUsageAccessSkipSecondPopup = appUsageAccessSkipSecondPopup;
        this.usagePermissionPopupVersion = usagePermissionPopupVersion;
        this.usagePermissionSummaryNotificationStyle = usagePermissionSummaryNotificationStyle;
        this.suppressAutoUsageAccessPopup = suppressAutoUsageAccessPopup;
        this.startSurveyTitleID = startSurveyTitleID;
        this.startSurveyDescriptionID = startSurveyDescriptionID;
        this.startSurveyButtonTextID = startSurveyButtonTextID;
        this.appsWithoutUsageAccessStyle = appsWithoutUsageAccessStyle;
        this.defaultHourlyCollapsingDuration = defaultHourlyCollapsingDuration;
        this.consentVariant = consentVariant;
        this.existingUserGDPR = existingUserGDPR;
        this.consentExistingUserVariant = consentExistingUserVariant;
        this.uapGateStatus = uapGateStatus;
        this.privacyScreenVariant = privacyScreenVariant;
        this.settingsSurveyEnabled = settingsSurveyEnabled;
        this.securityFeatureEnabled = securityFeatureEnabled;
        this.securityFeatureOpen = securityFeatureOpen;
    }

    /**
     * The field initializers run before this body, and readFromParcel then overwrites all 19
     * fields. The defaults therefore never survive a parcel read.
     */
    public RemoteConfig(Parcel in) {
        this.readFromParcel(in);
    }

    public final boolean getSuppressAutoUsageAccessPopup() {
        return suppressAutoUsageAccessPopup;
    }

    public final void setSuppressAutoUsageAccessPopup(boolean suppressAutoUsageAccessPopup) {
        this.suppressAutoUsageAccessPopup = suppressAutoUsageAccessPopup;
    }

    public final int getUsagePermissionPopupVersion() {
        return usagePermissionPopupVersion;
    }

    /**
     * Stores any int as the popup version; no range is checked.
     */
    public final void setUsagePermissionPopupVersion(int attemps) {
        this.usagePermissionPopupVersion = attemps;
    }

    public final boolean getAppUsageAccessSkipSecondPopup() {
        return appUsageAccessSkipSecondPopup;
    }

    public final void setAppUsageAccessSkipSecondPopup(boolean appUsageAccessSkipSecondPopup) {
        this.appUsageAccessSkipSecondPopup = appUsageAccessSkipSecondPopup;
    }

    public final int getOnboardingQuestionnaireNewUserSurveyID() {
        return onboardingQuestionnaireNewUserSurveyID;
    }

    public final void setOnboardingQuestionnaireNewUserSurveyID(int interval) {
        this.onboardingQuestionnaireNewUserSurveyID = interval;
    }

    public final int getOnboardingQuestionnaireExistingUserSurveyID() {
        return onboardingQuestionnaireExistingUserSurveyID;
    }

    /**
     * Any value at or below 0 makes hasExistingUserSurvey return false.
     */
    public final void setOnboardingQuestionnaireExistingUserSurveyID(int limit) {
        this.onboardingQuestionnaireExistingUserSurveyID = limit;
    }

    /**
     * Both 0 and the -1 default count as no survey. For example, 5 returns true while 0 and -1
     * return false.
     */
    public final boolean hasExistingUserSurvey() {
        return onboardingQuestionnaireExistingUserSurveyID > 0;
    }

    public final int getUsagePermissionSummaryNotificationStyle() {
        return usagePermissionSummaryNotificationStyle;
    }

    public final void setUsagePermissionSummaryNotificationStyle(int usagePermissionSummaryNotificationStyle) {
        this.usagePermissionSummaryNotificationStyle = usagePermissionSummaryNotificationStyle;
    }

    public final int getStartSurveyButtonTextID() {
        return startSurveyButtonTextID;
    }

    public final void setStartSurveyButtonTextID(int startSurveyButtonTextID) {
        this.startSurveyButtonTextID = startSurveyButtonTextID;
    }

    public final int getStartSurveyDescriptionID() {
        return startSurveyDescriptionID;
    }

    public final void setStartSurveyDescriptionID(int startSurveyDescriptionID) {
        this.startSurveyDescriptionID = startSurveyDescriptionID;
    }

    public final int getStartSurveyTitleID() {
        return startSurveyTitleID;
    }

    public final void setStartSurveyTitleID(int startSurveyTitleID) {
        this.startSurveyTitleID = startSurveyTitleID;
    }

    public final int getAppsWithoutUsageAccessStyle() {
        return appsWithoutUsageAccessStyle;
    }

    public final void setAppsWithoutUsageAccessStyle(int appsWithoutUsageAccessStyle) {
        this.appsWithoutUsageAccessStyle = appsWithoutUsageAccessStyle;
    }

    public final String getDefaultHourlyCollapsingDuration() {
        return defaultHourlyCollapsingDuration;
    }

    public final void setDefaultHourlyCollapsingDuration(String defaultHourlyCollapsingDuration) {
        this.defaultHourlyCollapsingDuration = defaultHourlyCollapsingDuration;
    }

    public final int getConsentVariant() {
        return consentVariant;
    }

    public final void setConsentVariant(int consentVariant) {
        this.consentVariant = consentVariant;
    }

    public final boolean getExistingUserGDPR() {
        return existingUserGDPR;
    }

    public final void setExistingUserGDPR(boolean existingUserGDPR) {
        this.existingUserGDPR = existingUserGDPR;
    }

    public final int getUapGateStatus() {
        return uapGateStatus;
    }

    public final void setUapGateStatus(int uapGateStatus) {
        this.uapGateStatus = uapGateStatus;
    }

    public final int getPrivacyScreenVariant() {
        return privacyScreenVariant;
    }

    public final void setPrivacyScreenVariant(int privacyScreenVariant) {
        this.privacyScreenVariant = privacyScreenVariant;
    }

    public final boolean getSettingsSurveyEnabled() {
        return settingsSurveyEnabled;
    }

    public final void setSettingsSurveyEnabled(boolean settingsSurveyEnabled) {
        this.settingsSurveyEnabled = settingsSurveyEnabled;
    }

    public final int getConsentExistingUserVariant() {
        return consentExistingUserVariant;
    }

    public final void setConsentExistingUserVariant(int consentExistingUserVariant) {
        this.consentExistingUserVariant = consentExistingUserVariant;
    }

    public final boolean getSecurityFeatureEnabled() {
        return securityFeatureEnabled;
    }

    public final void setSecurityFeatureEnabled(boolean securityFeatureEnabled) {
        this.securityFeatureEnabled = securityFeatureEnabled;
    }

    public final boolean getSecurityFeatureOpen() {
        return securityFeatureOpen;
    }

    public final void setSecurityFeatureOpen(boolean securityFeatureOpen) {
        this.securityFeatureOpen = securityFeatureOpen;
    }

    @Override
    public int describeContents() {
        // Zero, since only ints and one string are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes defines the parcel layout. readFromParcel reads the same 19
        // slots in the same order, and a new field must be added at the same position in both
        // methods.
        dest.writeInt(onboardingQuestionnaireNewUserSurveyID);
        dest.writeInt(onboardingQuestionnaireExistingUserSurveyID);
        // Booleans are written as 1 or 0, because readFromParcel compares the stored int with 1.
        dest.writeInt(appUsageAccessSkipSecondPopup ? 1 : 0);
        dest.writeInt(usagePermissionPopupVersion);
        dest.writeInt(usagePermissionSummaryNotificationStyle);
        dest.writeInt(suppressAutoUsageAccessPopup ? 1 : 0);
        dest.writeInt(startSurveyTitleID);
        dest.writeInt(startSurveyDescriptionID);
        dest.writeInt(startSurveyButtonTextID);
        dest.writeInt(appsWithoutUsageAccessStyle);
        // writeString accepts a null defaultHourlyCollapsingDuration, and readString returns it as null.
        dest.writeString(defaultHourlyCollapsingDuration);
        dest.writeInt(consentVariant);
        dest.writeInt(existingUserGDPR ? 1 : 0);
        dest.writeInt(consentExistingUserVariant);
        dest.writeInt(uapGateStatus);
        dest.writeInt(privacyScreenVariant);
        dest.writeInt(settingsSurveyEnabled ? 1 : 0);
        dest.writeInt(securityFeatureEnabled ? 1 : 0);
        dest.writeInt(securityFeatureOpen ? 1 : 0);
    }

    private void readFromParcel(Parcel in) {
        // Mirrors writeToParcel slot by slot. Reading out of order would shift every later value
        // into the wrong field.
        this.onboardingQuestionnaireNewUserSurveyID = in.readInt();
        this.onboardingQuestionnaireExistingUserSurveyID = in.readInt();
        // Only an exact 1 reads back as true; 0 or any other int gives false.
        this.appUsageAccessSkipSecondPopup = in.readInt() == 1;
        this.usagePermissionPopupVersion = in.readInt();
        this.usagePermissionSummaryNotificationStyle = in.readInt();
        this.suppressAutoUsageAccessPopup = in.readInt() == 1;
        this.startSurveyTitleID = in.readInt();
        this.startSurveyDescriptionID = in.readInt();
        this.startSurveyButtonTextID = in.readInt();
        this.appsWithoutUsageAccessStyle = in.readInt();
        // The string sits between appsWithoutUsageAccessStyle and consentVariant, matching where
        // writeString placed it.
        this.defaultHourlyCollapsingDuration = in.readString();
        this.consentVariant = in.readInt();
        this.existingUserGDPR = in.readInt() == 1;
        this.consentExistingUserVariant = in.readInt();
        this.uapGateStatus = in.readInt();
        this.privacyScreenVariant = in.readInt();
        this.settingsSurveyEnabled = in.readInt() == 1;
        this.securityFeatureEnabled = in.readInt() == 1;
        this.securityFeatureOpen = in.readInt() == 1;
    }

    /**
     * The framework finds this creator by the field name CREATOR to unparcel instances.
     */
    public static final Parcelable.Creator<RemoteConfig> CREATOR = new Creator<RemoteConfig>() {
        @Override
        public RemoteConfig createFromParcel(Parcel source) {
            return readConfig(source);
        }

        @Override
        public RemoteConfig[] newArray(int size) {
            return newConfigArray(size);
        }

        private RemoteConfig readConfig(Parcel in) {
            // Delegates to the parcel constructor, which reads every field through readFromParcel.
            return new RemoteConfig(in);
        }

        private RemoteConfig[] newConfigArray(int size) {
            // Elements start as null.
            return new RemoteConfig[size];
        }
    };
}
