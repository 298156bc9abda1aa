/*
 * Carries a data consent flag, a reporting level, a sync level and a config version, and moves
 * them between forms: a colon separated string that toString produces and parseState reads back,
 * such as 1:2:0:5 with 1 or 0 for consent, and an Android Parcel. equals compares all four values,
 * and clone gives an independent copy of them.
 */
package com.lorsatia.tbird.core.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import java.util.Locale;

/**
 * Holds the current state of data consent. Implements equals() method. The state is held as colon separated integers.
 */
public class DataConsentState implements Parcelable, Cloneable {

    /**
     * Lets Android rebuild instances from a Parcel through the parcel constructor.
     */
    public static final Parcelable.Creator<DataConsentState> CREATOR = new Parcelable.Creator<DataConsentState>() {
        public DataConsentState createFromParcel(Parcel parcel) {
            return new DataConsentState(parcel);
        }

        public DataConsentState[] newArray(int size) {
            return new DataConsentState[size];
        }
    };

    // consent, reportingLevel, syncLevel, configVersion
    private boolean consent = true; // 1 = consent true, 0 = consent false
    private int reportingLevel = 0;
    private int syncLevel = 0;
    private int configVersion = 0;

    public DataConsentState() {
    }

    public DataConsentState(Parcel parcel) {
        this.readFromParcel(parcel);
    }

    public DataConsentState(String state) {
        this.parseState(state);
    }

    public final int getReportingLevel() {
        return reportingLevel;
    }

    public final void setReportingLevel(int reportingLevel) {
        this.reportingLevel = reportingLevel;
    }

    public final int getSyncLevel() {
        return syncLevel;
    }

    public final void setSyncLevel(int syncLevel) {
        this.syncLevel = syncLevel;
    }

    public final boolean isConsent() {
        return consent;
    }

    public final void setConsent(boolean consent) {
        this.consent = consent;
    }

    public final void setConfigVersion(int version) {
        this.configVersion = version;
    }

    public final int getConfigVersion() {
        return this.configVersion;
    }

    /**
     * Any parse failure, including null or non-numeric text, sets the version to -1, whereas a
     * failure in parseState falls back to 0.
     */
    public final void parseVersion(String version_string) {
        try {
            this.configVersion = Integer.parseInt(version_string);
        } catch (Exception e) {
            this.configVersion = -1;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof DataConsentState) {
            DataConsentState dataConsentState = (DataConsentState) other;

            // All four fields must match, so two states that differ only in configVersion are
            // unequal.
            return dataConsentState.consent == this.consent
                    && dataConsentState.reportingLevel == this.reportingLevel
                    && dataConsentState.syncLevel == this.syncLevel
                    && dataConsentState.configVersion == this.configVersion;
        }

        return false;
    }

    @Override
    public String toString() {
        // Example: consent true, reporting 2, sync 1, version 7 gives 1:2:1:7, which parseState
        // reads back to the same values.
        return String.format(Locale.US, "%d:%d:%d:%d",
                (this.consent ? 1 : 0),
                this.reportingLevel,
                this.syncLevel,
                this.configVersion);
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies the four primitive fields; implementing Cloneable lets this call
            // succeed.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null input, or a split with other than three or four parts, leaves every field as it was.
     * Three parts set the first three fields and keep configVersion; for example "0:3:1" gives
     * consent false, reporting 3, sync 1.
     */
    private void parseState(String state) {
        if (state == null) {
            return;
        }

        String[] strings = state.split(":");
        try {
            if (strings.length == 4) {
                // Only 1 means consent; 0, 2 or any other number gives false.
                this.consent = Integer.parseInt(strings[0]) == 1;
                this.reportingLevel = Integer.parseInt(strings[1]);
                this.syncLevel = Integer.parseInt(strings[2]);
                this.configVersion = Integer.parseInt(strings[3]);
            } else if (strings.length == 3) {
                this.consent = Integer.parseInt(strings[0]) == 1;
                this.reportingLevel = Integer.parseInt(strings[1]);
                this.syncLevel = Integer.parseInt(strings[2]);
            }
        } catch (NumberFormatException e) {
            // Fields already assigned before the bad part are reset too, so a failed parse leaves
            // all four at defaults rather than a mix of old and new values.
            this.consent = true;
            this.reportingLevel = 0;
            this.syncLevel = 0;
            this.configVersion = 0;
            DebugLog.reportError("DataConsentState", "There was an issue parsing the DataConsentState String, using default values");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        // The order byte, int, int, int must match readFromParcel exactly, or values land in the
        // wrong fields.
        parcel.writeByte((byte) (consent ? 1 : 0));
        parcel.writeInt(reportingLevel);
        parcel.writeInt(syncLevel);
        parcel.writeInt(configVersion);
    }

    private void readFromParcel(Parcel parcel) {
        // Any nonzero byte reads back as consent.
        consent = parcel.readByte() != 0;
        reportingLevel = parcel.readInt();
        syncLevel = parcel.readInt();
        configVersion = parcel.readInt();
    }
}
