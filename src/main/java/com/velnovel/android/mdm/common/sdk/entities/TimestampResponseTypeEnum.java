/*
 * Names the kind of timestamp a response carries, and sends a constant through a Parcel as its
 * ordinal, which CREATOR turns back into the constant by indexing values().
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

public enum TimestampResponseTypeEnum implements Parcelable
{
	Empty,
	EarliestUsageDate,
;
	@Override
	public final int describeContents() 
	{
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel aOut, int aFlags) 
	{
		aOut.writeInt(this.ordinal());
	}
	
	public static final Parcelable.Creator<TimestampResponseTypeEnum> CREATOR = new Parcelable.Creator()
	{
        private static TimestampResponseTypeEnum readOne(final Parcel pc) {
            // An int outside 0..1 throws ArrayIndexOutOfBoundsException, and reordering the
            // constants changes how ordinals that were already written decode.
            return TimestampResponseTypeEnum.values()[pc.readInt()];
        }

        @Override
        public final Object createFromParcel(final Parcel pc) {
            return readOne(pc);
        }

        @Override
        public final Object[] newArray(int arg0) {
            return createArray(arg0);
        }

        private static TimestampResponseTypeEnum[] createArray(int arg0) {
            return new TimestampResponseTypeEnum[arg0];
        }
	};
}
