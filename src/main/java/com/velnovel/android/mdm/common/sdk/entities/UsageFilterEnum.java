package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Various supported filter types.
 */
public enum UsageFilterEnum implements Parcelable {
	/**
	 * Selects only data that was zero rated.
	 */
	ZeroRatedOnly,
	/**
	 * Selects only data that was not zero rated.
	 */
	NonZeroRatedOnly,
	/**
	 * Selects only data that was not zero rated for which we have usage permission.
	 */
	NonZeroRatedWithUsagePermission,
	/**
	 * Selects all data.
	 */
	All;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the ordinal is written, so reordering, inserting or removing constants changes what
		// an already written parcel decodes to.
		dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<UsageFilterEnum> CREATOR = new Creator<UsageFilterEnum>() {			
		@Override
		public UsageFilterEnum[] newArray(int size) {
			return new UsageFilterEnum[size];
		}
		@Override
		public UsageFilterEnum createFromParcel(Parcel source) {
			// An ordinal outside the range of values() throws ArrayIndexOutOfBoundsException
			// instead of yielding null.
			return UsageFilterEnum.values()[source.readInt()];
		}
	};
}
