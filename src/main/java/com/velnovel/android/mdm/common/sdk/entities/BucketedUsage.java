/*
 * Holds one Usage per Long id for a single time bucket, together with the interval type and count
 * that describe the grouping. It matches BucketedAppUsage except that each id maps to a single
 * Usage instead of a list. Parceling writes epoch, interval type, interval count and then the map,
 * and readFromParcel reads them back in that order.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

public class BucketedUsage implements Parcelable, Serializable {
    public static final Creator<BucketedUsage> CREATOR = new Creator<BucketedUsage>() {

        @Override
        public BucketedUsage createFromParcel(Parcel in) {
            return new BucketedUsage(in);
        }

        @Override
        public BucketedUsage[] newArray(int size) {
            return new BucketedUsage[size];
        }
    };
    private long                        mBucketEpoch;
    private IntervalTypeEnum            mGroupingIntervalType;
    private int                         mGroupingIntervalCount;
    private HashMap<Long, Usage>        mUsage;

    @SuppressLint("UseSparseArrays")
    public BucketedUsage() {
        // A fresh instance has epoch 0, interval count 0, interval type Unknown and an empty map.
        mBucketEpoch = 0;
        mGroupingIntervalType = IntervalTypeEnum.Unknown;
        mUsage = new HashMap<Long, Usage>();
    }

    @SuppressLint("UseSparseArrays")
    public BucketedUsage(Parcel in) {
        // The map is created first because Parcel.readMap adds entries to the map it is given.
        mUsage = new HashMap<Long, Usage>();
        readFromParcel(in);
    }

    public void setBucketEpoch(long mBucketEpoch) {
        this.mBucketEpoch = mBucketEpoch;
    }

    /**
     * Returns the live map, so changes made by the caller alter this bucket.
     */
    public HashMap<Long, Usage> getUsage() {
        return mUsage;
    }

    public void setUsage(HashMap<Long, Usage> mUsage) {
        this.mUsage = mUsage;
    }

    public IntervalTypeEnum getGroupingIntervalType() {
        return mGroupingIntervalType;
    }

    public void setGroupingIntervalType(IntervalTypeEnum groupingIntervalType) {
        this.mGroupingIntervalType = groupingIntervalType;
    }

    public int getGroupingIntervalCount() {
        return mGroupingIntervalCount;
    }

    public void setGroupingIntervalCount(int mGroupingIntervalCount) {
        this.mGroupingIntervalCount = mGroupingIntervalCount;
    }

    /**
     * A second add with the same id replaces the earlier Usage.
     */
    public void add(Long id, Usage usage) {
        mUsage.put(id, usage);
    }

    public boolean isEmpty() {
        return mUsage.isEmpty();
    }

    /**
     * Number of distinct ids held, not a total of usage amounts.
     */
    public int count() {
        return mUsage.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mBucketEpoch);
        out.writeParcelable(mGroupingIntervalType, flags);
        out.writeInt(mGroupingIntervalCount);
        out.writeMap(mUsage);
    }

    private void readFromParcel(Parcel in) {
        mBucketEpoch = in.readLong();
        mGroupingIntervalType = in.readParcelable(IntervalTypeEnum.class.getClassLoader());
        mGroupingIntervalCount = in.readInt();
        // Cleared so entries already in the map do not survive a read.
        mUsage.clear();
        in.readMap(mUsage, Usage.class.getClassLoader());
    }
}
