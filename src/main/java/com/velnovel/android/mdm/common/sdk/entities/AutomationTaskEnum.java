/*
 * Enumerates automation tasks, addressed by ordinal both in parcels and in fromTaskId, so the
 * order of the constants is part of both formats. Each constant also carries a mutable int and a
 * string debug argument. Enum constants are single shared instances, so setting an argument,
 * including through unparceling, changes it for every holder of that constant.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

public enum AutomationTaskEnum implements Parcelable {

    Unknown,
    IncrementHour,
    DecrementHour,
    BuildConfiguration,
    AppsFlyer,
    Leanplum,
    Network,
    SetPlanStartHour,
    ClickPlanOfType,
    PhoenixReport,
    GenerateDebugData, CreateInstallationEvent;

    /**
     * Defaults are -1 and null until a caller or createFromParcel sets them.
     */
    private int     mDebugIntArgument    = -1;
    private String  mDebugStringArgument = null;

    public static final Creator<AutomationTaskEnum> CREATOR = new Creator<AutomationTaskEnum>() {

        @Override
        public AutomationTaskEnum createFromParcel(Parcel in) {
            // Reads the ordinal written by writeToParcel, then overwrites the shared constant's
            // debug arguments with the parceled values.
            AutomationTaskEnum value = AutomationTaskEnum.values()[in.readInt()];
            value.setDebugIntArgument(in.readInt());
            value.setDebugStringArgument(in.readString());
            return value;
        }

        @Override
        public AutomationTaskEnum[] newArray(int size) {
            return new AutomationTaskEnum[size];
        }
    };

    public void setDebugIntArgument(int mDebugIntArgument) {
        this.mDebugIntArgument = mDebugIntArgument;
    }

    public int getDebugIntArgument() {
        return mDebugIntArgument;
    }

    public void setDebugStringArgument(String mDebugStringArgument) {
        this.mDebugStringArgument = mDebugStringArgument;
    }

    public String getDebugStringArgument() {
        return mDebugStringArgument;
    }

    public static AutomationTaskEnum fromTaskId(int id) {
        AutomationTaskEnum result = Unknown;
        // Valid ids run from 1 to values().length - 1. For example, 3 gives BuildConfiguration,
        // while 0, negatives and 12 or more give Unknown.
        if (id > 0 && id < values().length) {
            result = values()[id];
        }
        return result;
    }

   @Override
   public int describeContents() {
       return 0;
   }

@Override
public void writeToParcel(Parcel out, int arg1) {

    out.writeInt(this.ordinal());
    out.writeInt(mDebugIntArgument);
    out.writeString(mDebugStringArgument);
}

}
