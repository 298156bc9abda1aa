/*
 * Extends the generic usage series with a usage category and carries that category across Android
 * parcels. The Creator rebuilds an instance through the parcel constructor. That constructor first
 * restores the base series fields and then reads the category, in the same order writeToParcel
 * uses when flattening.
 */
package com.velnovel.android.mdm.client.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

/**
 * Data object to store application usage per category, per plan config.
 */
public class AppSeries extends UsageSeries {

    private UsageCategoryEnum category;

    public AppSeries(IPlanConfig planConfig, UsageCategoryEnum category) {
        super(planConfig);
        this.category = category;
    }

    public AppSeries(Parcel dataIn) {
        super(dataIn);
        // Must be read after super(dataIn), because writeToParcel appends the category after all
        // base series fields.
        this.category = dataIn.readParcelable(UsageCategoryEnum.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dataOut, int flags) {
        super.writeToParcel(dataOut, flags);
        // Written last, so any field added here must be read back in the same position by the
        // parcel constructor.
        dataOut.writeParcelable(category, flags);
    }

    public static final Parcelable.Creator<AppSeries> CREATOR = new Parcelable.Creator<AppSeries>() {
        private AppSeries parseParcel(Parcel data) {
            return new AppSeries(data);
        }

        private AppSeries[] allocArray(int size) {
            return new AppSeries[size];
        }

        @Override
        public AppSeries createFromParcel(final Parcel source) {
            return parseParcel(source);
        }

        @Override
        public AppSeries[] newArray(final int size) {
            return allocArray(size);
        }
    };
}
