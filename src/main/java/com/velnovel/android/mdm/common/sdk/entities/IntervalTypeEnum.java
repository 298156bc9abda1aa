/*
 * Lists the units a usage interval can be measured in, with Unknown at ordinal 0, and parcels each
 * constant as its ordinal int, which the CREATOR maps back by indexing values().
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Enumeration that represents an interval type.
 */
public enum IntervalTypeEnum implements Parcelable, Serializable
{
	
	Unknown,
	Hourly,
	Daily,
	Weekly,
	Monthly;

	/**************************************************
	 *				PARCELABLE IMPLEMENTATION
	 *************************************************/
	
	@Override
	public final int describeContents() 
	{
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) 
	{	
		dest.writeInt(ordinal());
	}
	
	public static final Parcelable.Creator<IntervalTypeEnum> CREATOR = new Parcelable.Creator<IntervalTypeEnum>() 
	{
		@Override
		public IntervalTypeEnum createFromParcel(Parcel in) 
		{
			// values() has five entries, so any int outside 0 to 4 throws
			// ArrayIndexOutOfBoundsException.
			return IntervalTypeEnum.values()[in.readInt()];
		}

		@Override
		public IntervalTypeEnum[] newArray(int size) 
		{
			return new IntervalTypeEnum[size];
		}
	};
	
}
