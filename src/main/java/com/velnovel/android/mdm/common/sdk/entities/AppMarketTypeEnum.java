/*
 * Enumerates app market types, each with a reporting label, and parcels them by ordinal.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

public enum AppMarketTypeEnum implements Parcelable
{
	Unknown  ("U/A"        ),
	System   ("System"     ),
	Oem      ("System OEM" ),
	Store    ("U/A"        ),
	SideLoaded("Sideload"  ),
	Pseudo("U/A"       );
	
	/**
	 * Several constants share the same label, so the label cannot be mapped back to one constant.
	 */
	private String mReportingLabel;
	
	AppMarketTypeEnum (String reportingLabel)
	{
		this.mReportingLabel = reportingLabel;
	}
	
	public final String getReportingLabel()
	{
		return mReportingLabel;
	}
	
	@Override
	public final int describeContents()
	{
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel out, int flags)
	{
		// Parcels store only the ordinal, so reordering or inserting constants changes what a
		// stored value means.
		out.writeInt(ordinal());
	}
	
	public static final Parcelable.Creator<AppMarketTypeEnum> CREATOR = new Parcelable.Creator<AppMarketTypeEnum>() 
	{
	    @Override
	    public final AppMarketTypeEnum createFromParcel(Parcel in) 
	    {
	        // An ordinal outside values() throws ArrayIndexOutOfBoundsException.
	        return AppMarketTypeEnum.values()[in.readInt()];
	    }

	    @Override
	    public final AppMarketTypeEnum[] newArray(int size) 
	    {
	        return new AppMarketTypeEnum[size];
	    }
	};

}
