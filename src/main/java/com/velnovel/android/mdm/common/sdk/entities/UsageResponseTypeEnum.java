package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Various supported reponse types.
 */
public enum UsageResponseTypeEnum implements Parcelable {
	/**
	 * Response type that corresponds to a response with no data attached.
	 */
	Empty,	
	/**
	 * Response type that corresponds to a response with no data attached but with the total usage populated. 
	 */
	TotalUsage,
	/**
	 * Response type that corresponds to unbucketed usage.
	 */
	RawUsage, 
	/**
	 * Response type that corresponds to bucketed usage.
	 */
	CombinedUsage,
	/**
	 * Response type that corresponds to bucketed application usage.
	 */
	ApplicationUsage,
	/**
	 * Response type that corresponds to mobile location usage.
	 */
	LocationUsage;
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the ordinal is written, so changing the order of the constants changes how existing
		// parcels decode. Empty and TotalUsage have no case in UsageResponse's serialization
		// switches.
		dest.writeInt(ordinal());
	}
	public static final Parcelable.Creator<UsageResponseTypeEnum> CREATOR = new Creator<UsageResponseTypeEnum>() {			
		@Override
		public UsageResponseTypeEnum[] newArray(int size) {
			return new UsageResponseTypeEnum[size];
		}
		@Override
		public UsageResponseTypeEnum createFromParcel(Parcel source) {
			return UsageResponseTypeEnum.values()[source.readInt()];
		}
	};
}
