/*
 * Lists five notification components and makes each Parcelable by writing only its ordinal, which
 * CREATOR maps back through values().
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

public enum PersistentNotificationComponentEnum implements Parcelable
{
    /*
     * Notification
     */
    Notification,

    /*
     * StatusIcon
     */
    StatusIcon,

    /*
     * Mobile
     */
    Mobile,

    /*
     *  Roaming
     */
    Roaming,

    /*
     * Wifi
     */
    Wifi,

    ;

    //
    // PARCELABLE METHODS
    //
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Reordering or inserting constants changes which constant an already-written ordinal
        // decodes to.
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<PersistentNotificationComponentEnum> CREATOR = new Parcelable.Creator<PersistentNotificationComponentEnum>()
    {
        public PersistentNotificationComponentEnum createFromParcel(Parcel in)
        {
            // An int outside 0 to 4 throws ArrayIndexOutOfBoundsException.
            return values()[in.readInt()];
        }

        public PersistentNotificationComponentEnum[] newArray(int size)
        {
            return new PersistentNotificationComponentEnum[size];
        }
    };

}
