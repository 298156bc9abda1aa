/*
 * Names the two kinds of PIN request and lets them travel in a parcel as their ordinal, one int
 * per value.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Types of PIN requests for a shared plan group.
 */
public enum SharedPlanPinRequestTypeEnum implements Parcelable
{
    reset,
    remove;

    public static final Parcelable.Creator<SharedPlanPinRequestTypeEnum> CREATOR = new Parcelable.Creator<SharedPlanPinRequestTypeEnum>()
    {
        private SharedPlanPinRequestTypeEnum createPinRequestTypeFromParcel(Parcel in)
        {
            // Reads the int written by writeToParcel as an index into values(), so the constants'
            // order must stay the same for both sides of a parcel. An out-of-range int throws
            // ArrayIndexOutOfBoundsException.
            return SharedPlanPinRequestTypeEnum.values()[in.readInt()];
        }

        private SharedPlanPinRequestTypeEnum[] createPinRequestTypeArray(int length)
        {
            return new SharedPlanPinRequestTypeEnum[length];
        }

        @Override
        public SharedPlanPinRequestTypeEnum createFromParcel(Parcel in)
        {
            return createPinRequestTypeFromParcel(in);
        }

        @Override
        public SharedPlanPinRequestTypeEnum[] newArray(int size)
        {
            return createPinRequestTypeArray(size);
        }
    };

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags)
    {
        // Only the position is written; for example, remove goes out as 1.
        parcel.writeInt(ordinal());
    }
}
