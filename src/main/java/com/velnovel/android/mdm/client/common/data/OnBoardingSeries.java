/*
 * Usage series that also records the date a device was onboarded, never earlier than the plan's
 * start date. Usage is accumulated per filter through addTotalUsage. The onboarding date travels
 * through parcels after the base series fields, with -1 standing for a missing date.
 */
package com.velnovel.android.mdm.client.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

import java.util.Date;

/**
 * Class used to wrap data for On Boarding
 * 
 */
public class OnBoardingSeries extends UsageSeries implements Parcelable {

    private Date onBoardingDate;

    public OnBoardingSeries(IPlanConfig planConfig, Date onBoardingTime) {
        super(planConfig);
        // Keeps the later of the two times. For example, onboarding on the 3rd of a plan that
        // starts on the 5th is stored as the 5th. planConfig.getStartDate() must not be null here.
        onBoardingDate = new Date(Math.max(onBoardingTime.getTime(), planConfig.getStartDate().getTime()));
    }

    public OnBoardingSeries(Parcel dataIn) {
        super(dataIn);
        readFromParcel(dataIn);
    }

    public final void addTotalUsage(UsageFilterEnum filter, long total) {
        // Raises the running total for the given filter bucket, then adds the same amount directly
        // to the overall totalUsage field as well.
        setTotalUsage(filter, getTotal(filter) + total);
        totalUsage = totalUsage + total;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null date is written as -1 so readFromParcel can restore it as null.
        dest.writeLong((onBoardingDate != null) ? onBoardingDate.getTime() : -1);
    }
    
    private void readFromParcel(Parcel dataIn) {
        long beginTimeInMillis = dataIn.readLong();
        // Runs after super(dataIn) has consumed the base fields, so this long is the one written
        // last by writeToParcel.
        onBoardingDate = (beginTimeInMillis != -1) ? new Date(beginTimeInMillis) : null;
    }
    
    public static final Parcelable.Creator<OnBoardingSeries> CREATOR = new Parcelable.Creator<OnBoardingSeries>() {
        private OnBoardingSeries parseParcel(Parcel data) {
            return new OnBoardingSeries(data);
        }

        private OnBoardingSeries[] allocArray(int size) {
            return new OnBoardingSeries[size];
        }

        @Override
        public OnBoardingSeries createFromParcel(final Parcel source) {
            return parseParcel(source);
        }

        @Override
        public OnBoardingSeries[] newArray(final int size) {
            return allocArray(size);
        }
    };
}
