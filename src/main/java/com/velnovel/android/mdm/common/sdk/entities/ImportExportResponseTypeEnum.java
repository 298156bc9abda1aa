/*
 * Names the two kinds of ImportExportResponse and sends a constant through a Parcel as its ordinal
 * int, which the CREATOR maps back to the constant by indexing values().
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

public enum ImportExportResponseTypeEnum implements Parcelable {

	Export,
	Import;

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
		// Only the ordinal is written, so reordering or inserting constants changes what existing
		// parcels decode to.
		dest.writeInt(ordinal());
	}
	
	public static final Parcelable.Creator<ImportExportResponseTypeEnum> CREATOR = new Parcelable.Creator<ImportExportResponseTypeEnum>() 
	{
		@Override
		public ImportExportResponseTypeEnum createFromParcel(Parcel in) 
		{
			return ImportExportResponseTypeEnum.values()[in.readInt()];
		}

		@Override
		public ImportExportResponseTypeEnum[] newArray(int size) 
		{
			return new ImportExportResponseTypeEnum[size];
		}
	};
	
}
