/*
 * Carries the outcome of an import or export: which kind it was, a success flag and a path.
 * Callers fill it through setters after the no-argument constructor, or it is rebuilt from a
 * Parcel. A parcel holds the type, then one byte for the flag, then the path, and readFromParcel
 * reads them in that order.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class ImportExportResponse implements Parcelable
{
	//*********************
	// Private Members
	//*********************
	private ImportExportResponseTypeEnum mContentType;
	private boolean mResult;
	private String mPath;
	
	//*********************
	// Constructor(s)
	//*********************
	public ImportExportResponse() {
	
	}
	
	public ImportExportResponse(Parcel in) {
		readFromParcel(in);
	}
	
	//*********************
	// Accessors
	//*********************
	public ImportExportResponseTypeEnum getType() {
		return mContentType;
	}
	
	public void setType(ImportExportResponseTypeEnum contentType) {
		mContentType = contentType;
	}
	
	public boolean getResult() {
		return mResult;
	}
	
	public void setResult(boolean bResult) {
		mResult = bResult;
	}
	
	public String getPath() {
		return mPath;
	}
	
	public void setPath(String sPath) {
		mPath = sPath;
	}
	
	//*********************
	// Parcelable Impl
	//*********************
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeParcelable records the enum's class before its ordinal so that readParcelable can
		// find its CREATOR; a null type is written as a null marker.
		dest.writeParcelable(mContentType, flags);
		// The flag is written as one byte, 1 for true and 0 for false; on reading, only 1 counts
		// as true.
		dest.writeByte((byte) (mResult ? 1 : 0));
		dest.writeString(mPath);
	}
	
	private void readFromParcel(Parcel in) {
		// The enum's class loader lets the recorded class name be resolved while unmarshalling.
		mContentType = (ImportExportResponseTypeEnum) in.readParcelable(ImportExportResponseTypeEnum.class.getClassLoader());
		mResult = in.readByte() == 1;
		mPath = in.readString();
	}
	
	public static final Parcelable.Creator<ImportExportResponse> CREATOR = new Parcelable.Creator<ImportExportResponse>() 
	{
		@Override
		public ImportExportResponse createFromParcel(Parcel parcel) 
		{
			return new ImportExportResponse(parcel);
		}

		@Override
		public ImportExportResponse[] newArray(int size) 
		{
			return new ImportExportResponse[size];
		}
	};
	
}
