/*
 * Parcelable enum of quota types (Absolute, Relative or Unknown) that writes its ordinal to a
 * Parcel and rebuilds itself by indexing values().
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

public enum SharedPlanQuotaTypeEnum implements Parcelable {
    Absolute, Relative, Unknown;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<SharedPlanQuotaTypeEnum> CREATOR = new Parcelable.Creator<SharedPlanQuotaTypeEnum>() {
        @Override
        public SharedPlanQuotaTypeEnum createFromParcel(Parcel source) { return SharedPlanQuotaTypeEnum.values()[source.readInt()]; }
        @Override
        public SharedPlanQuotaTypeEnum[] newArray(int size) { return new SharedPlanQuotaTypeEnum[size]; }
    };
}
