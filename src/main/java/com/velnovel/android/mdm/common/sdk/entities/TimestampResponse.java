/*
 * Carries a GUID, a content type, a long timestamp and a usage category between Android processes
 * as a Parcelable. The sender fills it through the setters after the no-argument constructor. The
 * receiver rebuilds it through CREATOR, which calls the Parcel constructor and so readFromParcel.
 * writeToParcel and readFromParcel must handle the four fields in the same order, because a Parcel
 * keeps no field names and is read back strictly in sequence.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Response used to send a timestamp.
 */
public class TimestampResponse implements Parcelable
{
	/* Attributes */
	private String mGuid;
	private TimestampResponseTypeEnum mContentType;
	private long mTimestamp;
    private UsageCategoryEnum mUsageCategory;
	
	/* Constructors */
	public TimestampResponse()
	{
		super();
	}
	
	public TimestampResponse(Parcel aParcelIn)
	{
		super();
		readFromParcel(aParcelIn);
	}

	/* Accessors */
	public String getGuid() {
		return mGuid;
	}

	public void setGuid(String aGuid) {
		this.mGuid = aGuid;
	}
	
	public void setContentType(TimestampResponseTypeEnum aContentType) {
		this.mContentType = aContentType;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(long aTimestamp) {
		this.mTimestamp = aTimestamp;
	}

    public UsageCategoryEnum getUsageCategory()
    {
        return mUsageCategory;
    }

    public void setUsageCategory(UsageCategoryEnum aUsageCategory)
    {
        this.mUsageCategory = aUsageCategory;
    }

    /* Methods (Parcelable) */
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel aParcelOut, int aFlags) 
	{
		aParcelOut.writeString(mGuid);
		// Both enum fields are written as nested Parcelables whose own writeToParcel stores only
		// the ordinal, so the class name is written along with that ordinal.
		aParcelOut.writeParcelable(mContentType, aFlags);
		aParcelOut.writeLong(mTimestamp);
        aParcelOut.writeParcelable(mUsageCategory, aFlags);
	}

	private void readFromParcel(Parcel aParcelIn)
	{
		// Reads back in exactly the order writeToParcel used: string, Parcelable, long,
		// Parcelable.
		mGuid = aParcelIn.readString();
		mContentType = (TimestampResponseTypeEnum) aParcelIn.readParcelable(UsageResponseTypeEnum.class.getClassLoader());
		mTimestamp = aParcelIn.readLong();
        mUsageCategory = (UsageCategoryEnum) aParcelIn.readParcelable(UsageCategoryEnum.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<TimestampResponse> CREATOR = new Parcelable.Creator()
	{
        private static TimestampResponse readOne(final Parcel pc)
        {
            return new TimestampResponse(pc);
        }

		@Override
		public final Object createFromParcel(Parcel aParcelIn)
		{
			return readOne(aParcelIn);
		}

		@Override
        public final Object[] newArray(int arg0) {
            return createArray(arg0);
        }

        private static TimestampResponse[] createArray(int arg0) {
            return new TimestampResponse[arg0];
        }
	};
}
