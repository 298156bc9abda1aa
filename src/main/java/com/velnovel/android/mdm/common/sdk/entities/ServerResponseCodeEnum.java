/*
 * Maps numeric server response codes to named constants (HTTP statuses plus two custom codes above
 * 10000) and lets a constant travel through an Android Parcel. Each constant keeps its number in
 * mCode, and fromCode maps a number back to a constant. The Parcel form carries the constant's
 * declaration position rather than its number.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

public enum ServerResponseCodeEnum implements Parcelable
{
    // Unknown code
    Unknown( -1 ),

    // HTTP Status codes
    Ok( 200 ),
    NoResponse( 204 ),
    NotModified( 304 ),
    BadRequest( 400 ),
    Unauthorized( 401 ),
    Forbidden( 403 ),
    NotFound( 404 ),
    Gone( 410 ),
    InternalError( 500 ),
    NotImplemented( 501 ),

    // Custom Status Codes
    DataIsRoamingOnly( 10001 ),
    PendingServerResponse( 10002 );

    /*
     * Private constructor to associate an integer code with an enum type.
     */
    private ServerResponseCodeEnum(final int   code)
    {
        mCode = code;
    }

    public final int getCode()
    {
        return mCode;
    }

    /*
     * Returns an enum instance when provided an integer ServerResponseCode match.
     */
    public static ServerResponseCodeEnum fromCode( final int   code)
    {
        // Only the listed HTTP statuses have a case. Any other value, for example 999 or -1, falls
        // to default and yields Unknown.
        switch ( code )
        {
            case 200:
                return ServerResponseCodeEnum.Ok;
            case 204:
                return ServerResponseCodeEnum.NoResponse;
            case 304:
                return ServerResponseCodeEnum.NotModified;
            case 400:
                return ServerResponseCodeEnum.BadRequest;
            case 401:
                return ServerResponseCodeEnum.Unauthorized;
            case 403:
                return ServerResponseCodeEnum.Forbidden;
            case 404:
                return ServerResponseCodeEnum.NotFound;
            case 410:
                return ServerResponseCodeEnum.Gone;
            case 500:
                return ServerResponseCodeEnum.InternalError;
            case 501:
                return ServerResponseCodeEnum.NotImplemented;
            default:
                return ServerResponseCodeEnum.Unknown;
        }
    }


    /*
     * Defining this as a Parcelable so it can be written and read
     * to and from a parcel.
     */
    @Override
    public final void writeToParcel( final Parcel   dest,
                                     final int      flags)
    {
        // Writes the ordinal, not mCode, so the stream depends on declaration order. For example,
        // Ok is written as 1 because Unknown is declared first, and reordering constants changes
        // what a reader decodes.
        dest.writeInt( this.ordinal() );
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<ServerResponseCodeEnum> CREATOR =
            new Parcelable.Creator<ServerResponseCodeEnum>( ) {
        @Override
        public final ServerResponseCodeEnum  createFromParcel( final Parcel   in)
        {
            // Indexes values() with the stored ordinal. Any number outside 0..12 for these
            // thirteen constants throws ArrayIndexOutOfBoundsException.
            return ServerResponseCodeEnum.values()[ in.readInt() ];
        }

        @Override
        public final ServerResponseCodeEnum[] newArray( final int   size)
        {
            return new ServerResponseCodeEnum[size];
        }
    };

    /**
     * Set once by the constructor and returned unchanged by getCode.
     */
    private final int mCode;

}
