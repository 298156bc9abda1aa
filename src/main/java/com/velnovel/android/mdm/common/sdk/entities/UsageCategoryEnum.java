/*
 * Lists the kinds of usage (data, voice, SMS, MMS, message), each stored in the Usage table by
 * ordinal through ENUM_INTEGER and sent through a Parcel as that same ordinal.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public enum UsageCategoryEnum implements Parcelable, Serializable {
  /* NOTE: Changing the Voice, Sms, Mms, and Message values may have an impact on the Usage Table */
  /* Instances */
  Data, Voice, Sms, Mms, Message;
  /* Methods (Parcelable) */

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel aOut, int aFlags) {
    aOut.writeInt(this.ordinal());
  }

  public static final Parcelable.Creator<UsageCategoryEnum> CREATOR = new Parcelable.Creator() {
    @Override
    public final Object createFromParcel(final Parcel pc) {
      return readOne(pc);
    }

    private static UsageCategoryEnum readOne(final Parcel pc) {
      // Decoding indexes values() by the raw int, so an unknown int throws
      // ArrayIndexOutOfBoundsException, and reordering the constants changes the meaning of
      // parcels and stored rows that were already written.
      return UsageCategoryEnum.values()[pc.readInt()];
    }

    @Override
    public final Object[] newArray(int arg0) {
      return createArray(arg0);
    }

    private static UsageCategoryEnum[] createArray(int arg0) {
      return new UsageCategoryEnum[arg0];
    }
  };
}
