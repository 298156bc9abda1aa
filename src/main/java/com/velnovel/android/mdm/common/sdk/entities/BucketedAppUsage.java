/*
 * Holds usage records for one time bucket, keyed by a Long id with a list of Usage per id, plus
 * the interval type and count that describe the grouping. It is parceled as epoch, interval type,
 * interval count and then the map, and readFromParcel reads them back in that order. getUsage
 * exposes the map live, so callers can change the bucket's contents directly.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class BucketedAppUsage implements Parcelable, Serializable {
    public static final Creator<BucketedAppUsage> CREATOR = new Creator<BucketedAppUsage>() {

        @Override
        public BucketedAppUsage createFromParcel(Parcel in) {
            return new BucketedAppUsage(in);
        }

        @Override
        public BucketedAppUsage[] newArray(int size) {
            return new BucketedAppUsage[size];
        }
    };
    private long                                mBucketEpoch;
    private IntervalTypeEnum                    mGroupingIntervalType;
    private int                                 mGroupingIntervalCount;
    private HashMap<Long, List<Usage>>          mUsage;

    /**
     * A fresh instance has epoch 0, interval count 0, interval type Unknown and an empty map.
     */
    @SuppressLint("UseSparseArrays")
    public BucketedAppUsage() {
        mGroupingIntervalType = IntervalTypeEnum.Unknown;
        mUsage = new HashMap<Long, List<Usage>>();
    }

    @SuppressLint("UseSparseArrays")
    public BucketedAppUsage(Parcel in) {
        // The map must exist before readFromParcel, because Parcel.readMap fills a supplied map
        // rather than creating one.
        mUsage = new HashMap<Long, List<Usage>>();
        readFromParcel(in);
    }

    public void setBucketEpoch(long mBucketEpoch) {
        this.mBucketEpoch = mBucketEpoch;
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

    public HashMap<Long, List<Usage>> getUsage() {
        return mUsage;
    }

    public void setUsage(HashMap<Long, List<Usage>> mUsage) {
        this.mUsage = mUsage;
    }

    /**
     * Replaces any list already stored under the id instead of appending to it.
     */
    public void add(Long id, List<Usage> usage) {
        mUsage.put(id, usage);
    }
    
    public List<Usage> get(Long id) {
        return mUsage.get(id);
    }

    public boolean isEmpty() {
        return mUsage.isEmpty();
    }

    /**
     * Counts ids, not Usage entries, so two ids with three usages each give 2.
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
        mUsage.clear();
        // Values come back as lists whose Usage elements are loaded with Usage's class loader;
        // clearing first keeps earlier entries from surviving the read.
        in.readMap(mUsage, Usage.class.getClassLoader());
    }
    
    
}
