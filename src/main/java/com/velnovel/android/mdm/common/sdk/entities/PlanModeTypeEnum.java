package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * An enum to represent different sets of plans -
 * <b>Mobile</b> - denotes a plan used on mobile or roaming mode
 * <b>Roaming</b> - denotes a plan used on roaming only
 * <b>Wifi</b> - denotes a plan used on WiFi mode
 * <b>Unknown</b> - denotes the plan mode is not known
 */
public enum PlanModeTypeEnum implements Parcelable, Serializable {
	Mobile,
	Roaming,
	Wifi,
	Unknown;

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcels carry the ordinal, so reordering or inserting constants breaks values already
		// parcelled across processes.
		dest.writeInt(ordinal());
	}
	
	private static PlanModeTypeEnum fromParcel(Parcel in)
	{
		// An out-of-range int throws ArrayIndexOutOfBoundsException.
		return PlanModeTypeEnum.values()[in.readInt()];
	}
	
	@SuppressWarnings("unused") // Called via reflection inside the OS
	public static final Parcelable.Creator<PlanModeTypeEnum> CREATOR = 
			new Parcelable.Creator<PlanModeTypeEnum>() {
		public PlanModeTypeEnum createFromParcel(Parcel in) {
			return fromParcel(in);
	    }
		
		public PlanModeTypeEnum[] newArray(int size) {
			return newArrayOf(size);
	    }
	};

	private static PlanModeTypeEnum[] newArrayOf(int size) {
		return new PlanModeTypeEnum[size];
	}
}
