/*
 * Lists the kinds of rule, and sends each one through a Parcel as its ordinal so that CREATOR can
 * rebuild it.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

public enum RuleTypeEnum implements Parcelable {
	
	AbsoluteThreshold,
	PercentageThreshold,
	CostThreshold,
	Location,
	Time,
	Availability;
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}
	
	private static RuleTypeEnum fromParcel(Parcel in){
		// Decoding indexes values() by the stored ordinal, so declaration order is the parcel
		// format and an ordinal outside 0..5 throws.
		return RuleTypeEnum.values()[in.readInt()];
	}
	
	@SuppressWarnings("unused") // Called via reflection inside the OS
	public static final Parcelable.Creator<RuleTypeEnum> CREATOR = 
			new Parcelable.Creator<RuleTypeEnum>() {
		public RuleTypeEnum createFromParcel(Parcel in) {
			return fromParcel(in);
	    }
		
		public RuleTypeEnum[] newArray(int size) {
			return newArrayOf(size);
	    }
	};

	private static RuleTypeEnum[] newArrayOf(int size) {
		return new RuleTypeEnum[size];
	}	
}
