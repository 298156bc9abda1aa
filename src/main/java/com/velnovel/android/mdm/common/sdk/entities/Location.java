/*
 * Stores a position as integer microdegrees of latitude and longitude plus a granularity. ORMLite
 * keeps it in the location table with a generated id, and Parcel carries it between processes. An
 * accuracy value sits alongside but has no database field, so it survives parceling but not a
 * database round trip. getLatLng converts the microdegrees into degrees for the Maps LatLng type.
 * Equality uses the database ids when both sides have one, and otherwise compares coordinates,
 * granularity and accuracy.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.mdm.common.util.StringFormatUtil;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = Location.LOCATION_TABLE)
public class Location implements Parcelable, Serializable
{	
	/**************************************************
	 *					CONSTANTS
	 *************************************************/
	
	protected static final String LOCATION_TABLE = "location";
	protected static final String ID_COLUMN = "id";
	protected static final String LATITUDE_COLUMN = "latitude";
	protected static final String LONGITUDE_COLUMN = "longitude";
	protected static final String GRANULARITY_COLUMN = "granularity";
	
	/**************************************************
	 *				PRIVATE MEMBERS
	 *************************************************/
	
	@DatabaseField(columnName = ID_COLUMN, generatedId = true)
	private int mId;
	
	/**
	 * This is 0 until ORMLite assigns the generated id on insert; equals treats 0 as meaning the
	 * location is not stored yet.
	 */
	public int getId() 
	{
		return mId;
	}
	
	/**
	 * Latitude in microdegrees, for example 51500000 for 51.5 degrees, held as an int.
	 */
	@DatabaseField(columnName = LATITUDE_COLUMN, canBeNull = false)
	private int mLatitude;
	
	public int getLatitude() 
	{
		return mLatitude;
	}
	
	public void setLatitude(int latitude) 
	{
		mLatitude = latitude;
	}
	
	@DatabaseField(columnName = LONGITUDE_COLUMN, canBeNull = false)
	private int mLongitude;
	
	public int getLongitude() 
	{
		return mLongitude;
	}
	
	public void setLongitude(int longitude) 
	{
		mLongitude = longitude;
	}
	
	@DatabaseField(columnName = GRANULARITY_COLUMN, canBeNull = false)
	private int mGranularity;
	
	/**
	 * Although this getter is private, equals and isEquivalentForDatabaseMigration call it on the
	 * other Location, which Java allows within the same class.
	 */
	private int getGranularity() 
	{
		return mGranularity;
	}
	
	public void setGranularity(int granularity) 
	{
		mGranularity = granularity;
	}
	
	public Location()
	{
		
	}
	
	public Location(int latitude, int longitude, int granularity)
	{
		mLatitude = latitude;
		mLongitude = longitude;
		mGranularity = granularity;
	}
	
	/**
	 * Dividing by the double 1000000 keeps the fraction, so 51500000 becomes 51.5 and -123456
	 * becomes -0.123456.
	 */
	public LatLng getLatLng()
	{
		// Convert from microdegrees to degrees
		double latitude = mLatitude / MIRCROSECONDS;
		double longitude = mLongitude / MIRCROSECONDS;
		return new LatLng(latitude, longitude);
	}
	
	/**************************************************
	 *				PUBLIC MEMBERS
	 *************************************************/
	
	public float getAccuracy() 
	{
		return mAccuracy;
	}
	
	public void setAccuracy(float accuracy) 
	{
		mAccuracy = accuracy;
	}
	
	/**
	 * Returns true when the candidate is null or reports 0 accuracy, or when this accuracy value
	 * is smaller; for example, 10 beats 25, and equal values return false.
	 */
	public boolean hasBetterAccuracy(Location candidateLocation)
	{
		return candidateLocation == null || candidateLocation.getAccuracy() == 0f || getAccuracy() < candidateLocation.getAccuracy();
	}
	
	public String getKey()
	{
		return StringFormatUtil.format("", getLatitude(), getLongitude());
	}

	/**************************************************
	 *				NON-PERSISTED FIELDS
	 *************************************************/
	
	// The location accuracy (if present)
	private float mAccuracy;
	
	/**************************************************
	 *				PRIVATE CONSTANTS
	 *************************************************/
	
	private static final double MIRCROSECONDS = 1000000D;
	
	public Location(Parcel in) 
	{
		readFromParcel(in);
    }

	/**
	 * If migrating data, this method should be used to compare against matches from the
	 * existing database
	 * 
	 * @param anExternalLocation
	 * 
	 * @return true if the location matches
	 */
	public boolean isEquivalentForDatabaseMigration(Location anExternalLocation)
	{
		// Unlike equals, this ignores the ids and always compares all four values, with exact
		// float equality on accuracy; a null argument throws a NullPointerException.
		return (mLatitude == anExternalLocation.getLatitude() && 
				mLongitude == anExternalLocation.getLongitude() && 
				mGranularity == anExternalLocation.getGranularity() && 
				mAccuracy == anExternalLocation.getAccuracy());	
	}
	
	/**************************************************
	 *			OVERRIDABLE OBJECT METHODS
	 *************************************************/
	
	@Override
	public boolean equals(Object anObject) 
	{
		if (anObject == null || !(anObject instanceof Location))
			return false;
		
		Location anExternalLocation = (Location) anObject;
		// Ids decide only when both are non-zero; if either location is unsaved, the value
		// comparison below is used instead.
		if (mId != 0 && anExternalLocation.getId() != 0)
			return mId == anExternalLocation.getId();
		
		return (mLatitude == anExternalLocation.getLatitude() && 
			    mLongitude == anExternalLocation.getLongitude() && 
			    mGranularity == anExternalLocation.getGranularity() && 
			    mAccuracy == anExternalLocation.getAccuracy());
	}

	@Override
	public String toString() 
	{
		// Joins the entries from getFields with commas.
		return StringUtils.join(getFields(), ",");
	}
	
	/**************************************************
	 *				PARCELABLE IMPLEMENTATION
	 *************************************************/
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	/**
	 * Writes the id, latitude, longitude, granularity and accuracy in that order; readFromParcel
	 * must read the same five values in the same order, or every later field shifts.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{

		// Primitives
		dest.writeInt(mId);
		dest.writeInt(mLatitude);
		dest.writeInt(mLongitude);
		dest.writeInt(mGranularity);
		dest.writeFloat(mAccuracy);
	}
	
	private void readFromParcel(Parcel in) 
	{
		mId = in.readInt();
		mLatitude = in.readInt();
		mLongitude = in.readInt();
		mGranularity = in.readInt();
		mAccuracy = in.readFloat();
	}
	
	public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() 
	{
		@Override
		public Location createFromParcel(Parcel parcel) 
		{
			return new Location(parcel);
		}

		@Override
		public Location[] newArray(int size) 
		{
			return new Location[size];
		}
	};
	
	/**************************************************
	 *				PRIVATE HELPER METHODS
	 *************************************************/

	private List<String> getFields()
	{
		// Builds the entries that toString joins: the id, latitude, longitude and granularity,
		// each passed through Logger.format, with accuracy left out.
		List<String> fields = new ArrayList<String>();
		
		fields.add(Logger.format("", mId));
		fields.add(Logger.format("mLatitude [%d]", mLatitude));
		fields.add(Logger.format("mLongitude [%d]", mLongitude));
		fields.add(Logger.format("mGranularity [%d]", mGranularity));
		
		return fields;
	}
}
