/*
 * Enumerates radio access technologies, each with a numeric type, a display name and a speed rank.
 * fromTelephonyManagerType turns an integer network type reported by TelephonyManager into a
 * constant, falling back to UNKNOWN with a warning. The Parcelable methods send a constant as its
 * ordinal, so declaration order is part of the parcel format.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.mdm.common.util.Logger;

public enum RatEnum implements Parcelable
{
    /**
     * Each constant's first argument equals its ordinal and the case value that maps to it. The
     * third is a rank from 0 to 15, each used once, in an order unlike declaration order: IDEN is
     * declared twelfth but ranks 1.
     */
    UNKNOWN(0, "unknown", 0),
    GPRS(1, "GPRS", 2),
    EDGE(2, "EDGE", 3),
    UMTS(3, "UMTS", 4),
    CDMA(4, "CDMA", 5),
    EVDO_0(5, "EVDO_0", 7),
    EVDO_A(6, "EVDO_A", 8),
    ONE_X_RTT(7, "1xRTT", 6),
    HSDPA(8, "HSDPA", 10),
    HSUPA(9, "HSUPA", 11),
    HSPA(10, "HSPA", 12),
    IDEN(11, "IDEN", 1),
    EVDO_B(12, "EVDO_B", 9),
    LTE(13, "LTE", 15),
    EHRPD(14, "EHRPD", 14),
    HSPAP(15, "HSPA+", 13);

    private static final String TAG = "RatEnum";

    private int mType;
    private String mName;
    private int mSpeedRank;

    private RatEnum(int type, String name, int speedRank)
    {
        mType = type;
        // getName returns this string rather than Enum.name(), so HSPAP gives "HSPA+" and
        // ONE_X_RTT gives "1xRTT".
        mName = name;
        mSpeedRank = speedRank;
    }

    public final int getType()
    {
        return mType;
    }
    
    public final String getName()
    {
        return mName;
    }
    
    public final int getSpeedRank()
    {
        return mSpeedRank;
    }
    
    /**
     * Codes 0 through 15 map to the constant with the same type; any other value, negative or
     * above 15, yields UNKNOWN and logs a warning instead of throwing.
     */
    public static RatEnum fromTelephonyManagerType(int netType)
    {
        RatEnum retval;

        switch (netType) {
            case 0:
                retval = UNKNOWN;
                break;
            case 1:
                retval = GPRS;
                break;
            case 2:
                retval = EDGE;
                break;
            case 3:
                retval = UMTS;
                break;
            case 4:
                retval = CDMA;
                break;
            case 5:
                retval = EVDO_0;
                break;
            case 6:
                retval = EVDO_A;
                break;
            case 7:
                retval = ONE_X_RTT;
                break;
            case 8:
                retval = HSDPA;
                break;
            case 9:
                retval = HSUPA;
                break;
            case 10:
                retval = HSPA;
                break;
            case 11:
                retval = IDEN;
                break;
            case 12:
                retval = EVDO_B;
                break;
            case 13:
                retval = LTE;
                break;
            case 14:
                retval = EHRPD;
                break;
            case 15:
                retval = HSPAP;
                break;
            default:
                retval = UNKNOWN;
                Logger.logWarning(TAG, Logger.format("Unknown netType [%d] reported by TelephonyManager API", netType));
                break;
        }

        return retval;
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        // Only the ordinal is written, so reordering or inserting constants changes what earlier
        // parcels decode to.
        dest.writeInt(ordinal());
    }

    private static RatEnum fromParcel(Parcel in)
    {
        // An ordinal outside 0..15 throws ArrayIndexOutOfBoundsException here instead of returning
        // UNKNOWN.
        return RatEnum.values()[in.readInt()];
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<RatEnum> CREATOR = new Parcelable.Creator<RatEnum>()
    {
        public RatEnum createFromParcel(Parcel in)
        {
            return fromParcel(in);
        }

        public RatEnum[] newArray(int size)
        {
            return newArrayOf(size);
        }
    };

    private static RatEnum[] newArrayOf(int size)
    {
        return new RatEnum[size];
    }
}
