package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Both java.util.Date and java.sql.Date do not implement Parcelable,
 * this class is used as an extension of java.util.Date to allow correct parcelling
 */
public class MdmDate extends Date implements Parcelable {

	/**
	 * @param date that will be converted to a MdmDate object
	 * 
	 * @return MdmDate object with the same time as the input, null if input was null
	 */
	public static MdmDate fromDate(final Date date) {
		return (date == null) ? null : new MdmDate(date.getTime());
	}
	
	/**
	 * Allocate a Date using the given millisecond time
	 * 
	 * @param time in milliseconds
	 */
    public MdmDate(final long time) {
    	super(time);
    }
    
    /**
	 * Allocate a Date using Parcel
	 */
    public MdmDate(final Parcel in) {
    	super();
    	readFromParcel(in);
    }

    /**************************************************
	 *				PARCELABLE IMPLEMENTATION
	 *************************************************/
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(getTime());
	}
	
	private void readFromParcel(Parcel in) {
		setTime(in.readLong());
	}
	
	public static final Parcelable.Creator<MdmDate> CREATOR = new Parcelable.Creator<MdmDate>() {
		
		@Override
		public MdmDate createFromParcel(Parcel parcel) {
			return new MdmDate(parcel);
		}

		@Override
		public MdmDate[] newArray(int size) {
			return new MdmDate[size];
		}
		
	};
}
