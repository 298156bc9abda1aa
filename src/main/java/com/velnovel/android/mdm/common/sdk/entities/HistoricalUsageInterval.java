/*
 * Holds a usage interval as a unit (IntervalTypeEnum) plus a count and turns it into a whole
 * number of days. Gson maps it through the names interval_type and interval_count, and Parcel
 * carries it between processes. In a parcel the type goes first as its ordinal int and the count
 * second, and readFromParcel must read them back in that order. equals and hashCode both use the
 * type and the count.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class HistoricalUsageInterval implements Parcelable
{
	public HistoricalUsageInterval(IntervalTypeEnum intervalType, int intervalCount)
	{
		mIntervalType = intervalType;
		mIntervalCount = intervalCount;
	}
	
	public HistoricalUsageInterval(Parcel in) 
	{
		readFromParcel(in);
    }
	
	@SerializedName("interval_type")
	private IntervalTypeEnum mIntervalType;
	
	public IntervalTypeEnum getIntervalType() 
	{
		return mIntervalType;
	}
	
	public void setIntervalType(IntervalTypeEnum intervalType) 
	{
		mIntervalType = intervalType;
	}
	
	@SerializedName("interval_count")
	private int mIntervalCount;
	
	public int getIntervalCount() 
	{
		return mIntervalCount;
	}
	
	public void setIntervalCount(int intervalCount) 
	{
		mIntervalCount = intervalCount;
	}
	
	/**
	 * Multiplies the count by how many days one unit spans: Hourly 1/24, Daily 1, Weekly 7,
	 * Monthly 30. For example, 3 Weekly gives 21, and 36 Hourly gives 1.5, which is truncated to
	 * 1. Unknown leaves the scale at 0, so a positive count gives 0 days. A null type makes the
	 * switch throw a NullPointerException.
	 */
	public int toDays()
	{
		float finalSize = 0;
		float scale = 0;
		
		switch (mIntervalType)
		{
			case Hourly:
				// The cast applies to 1 before the division, so this is float division giving
				// about 0.0417 rather than integer 0.
				scale = (float) 1/24;
				break;
			case Daily:
				scale = 1;
				break;
			case Weekly:
				scale = 7;
				break;
			case Monthly:
				scale = 30;
				break;
		}
		finalSize = (float) mIntervalCount * scale;	
		
		// A count of zero or less returns Integer.MAX_VALUE instead of the product; otherwise the
		// int cast drops any fractional day.
		return mIntervalCount > 0 ? (int) finalSize : Integer.MAX_VALUE;
	}
	
	/**************************************************
	 *				PARCELABLE IMPLEMENTATION
	 *************************************************/
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	/**
	 * The type is written as its ordinal, which ties stored parcels to the enum's declaration
	 * order; a null type throws here.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// Primitives
		dest.writeInt(mIntervalType.ordinal());
		dest.writeInt(mIntervalCount);
	}
	
	private void readFromParcel(Parcel in) 
	{
		// The ordinal indexes values(), so an int outside the enum's range throws
		// ArrayIndexOutOfBoundsException.
		mIntervalType = IntervalTypeEnum.values()[in.readInt()];
		mIntervalCount = in.readInt();
	}

	public static final Parcelable.Creator<HistoricalUsageInterval> CREATOR = new Parcelable.Creator<HistoricalUsageInterval>() 
	{
		@Override
		public HistoricalUsageInterval createFromParcel(Parcel parcel) 
		{
			return new HistoricalUsageInterval(parcel);
		}

		@Override
		public HistoricalUsageInterval[] newArray(int size) 
		{
			return new HistoricalUsageInterval[size];
		}
	};
	
	/**************************************************
	 *			OVERRIDABLE OBJECT METHODS
	 *************************************************/
	
	@Override
	public boolean equals(Object o) 
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		HistoricalUsageInterval that = (HistoricalUsageInterval)o;
		
		if (mIntervalCount != that.mIntervalCount) return false;
		if (mIntervalType != that.mIntervalType) return false;
		
		return true;
	}

	@Override
	public int hashCode() 
	{
		// Combines the same two fields that equals compares, as 31 times the type's hash plus the
		// count, with 0 standing in for a null type.
		int result = (mIntervalType != null ? mIntervalType.hashCode() : 0);
		result = 31 * result + mIntervalCount;
		return result;
	}
	
}
