package com.lorsatia.appsupport.versionCheck;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Maps HTTP status codes to constants. Parcels carry the ordinal, not the status code.
 */
public enum ServerResponseCodeEnum
	implements Parcelable
{
	/** Any status code that has no constant of its own. */
	Unknown( -1 ),

	/** 200 OK */
	Ok( 200 ),

	/** 204 No Response */
	NoResponse( 204 ),

	/** 304 Not Modified */
	NotModified( 304 ),

	/** 400 Bad Request */
	BadRequest( 400 ),

	/** 401 Unauthorized */
	Unauthorized( 401 ),

	/** 403 Forbidden */
	Forbidden( 403 ),

	/** 404 Not Found */
	NotFound( 404 ),

	/** 410 Gone No longer available */
	Gone( 410 ),

	/** 500 Internal Server Error */
	InternalError( 500 ),

	/** 501 Not Implemented */
	NotImplemented( 501 ),

	/**
	 * Not an HTTP code; fromCode never returns this constant or PendingServerResponse.
	 */
	DataIsRoamingOnly( 10001 ),

	PendingServerResponse( 10002 );

	/**
	 * Returns the specific server response for the status code returned in the server response context.
	 *
	 * @param code The last status code returned by the server.
	 * @return The specific status code returned by the server, or Unknown if the code has no constant.
	 */
	public static ServerResponseCodeEnum fromCode(int code)
	{
		ServerResponseCodeEnum invalidResponseCodeEnum = ServerResponseCodeEnum.Unknown;

		// Unlisted codes, 10001 and 10002 among them, give Unknown. A new constant must be added
		// here as well.
		switch ( code )
		{
			case 200:
				invalidResponseCodeEnum = ServerResponseCodeEnum.Ok;
				break;
			case 204:
				invalidResponseCodeEnum = ServerResponseCodeEnum.NoResponse;
				break;
			case 304:
				invalidResponseCodeEnum = ServerResponseCodeEnum.NotModified;
				break;
			case 400:
				invalidResponseCodeEnum = ServerResponseCodeEnum.BadRequest;
				break;
			case 401:
				invalidResponseCodeEnum = ServerResponseCodeEnum.Unauthorized;
				break;
			case 403:
				invalidResponseCodeEnum = ServerResponseCodeEnum.Forbidden;
				break;
			case 404:
				invalidResponseCodeEnum = ServerResponseCodeEnum.NotFound;
				break;
			case 410:
				invalidResponseCodeEnum = ServerResponseCodeEnum.Gone;
				break;
			case 500:
				invalidResponseCodeEnum = ServerResponseCodeEnum.InternalError;
				break;
			case 501:
				invalidResponseCodeEnum = ServerResponseCodeEnum.NotImplemented;
				break;
		}

		return invalidResponseCodeEnum;
	}

	private ServerResponseCodeEnum(int statusCode)
	{
		this.statusCode = statusCode;
	}

	@Override
	public final int describeContents()
	{
		return 0;
	}

	@Override
	public final void writeToParcel(final Parcel parcel,
									final int flags)
	{
		// Written by ordinal, so both sides must share the same constant order; inserting or
		// reordering constants changes what a parcel means.
		parcel.writeInt( ordinal() );
	}

	public static final Creator<ServerResponseCodeEnum> CREATOR = new Creator<ServerResponseCodeEnum>()
	{
		@Override
		public ServerResponseCodeEnum createFromParcel(final Parcel in)
		{
			// An out-of-range value throws ArrayIndexOutOfBoundsException.
			return ServerResponseCodeEnum.values()[in.readInt()];
		}

		@Override
		public ServerResponseCodeEnum[] newArray(final int size)
		{
			return new ServerResponseCodeEnum[size];
		}
	};

	private final int statusCode;
}
