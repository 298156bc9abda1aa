/*
 * Represents a subscriber identity: a hashed IMSI, a hashed phone number, an optional MD5 form of
 * the IMSI and a home MobileNetwork. ORMLite keeps it in the mobile_subscriber table, with the
 * network as a foreign row. Null or empty IMSI and phone values are replaced by the -1
 * placeholders, and the no-argument constructor starts from those placeholders. The hashed IMSI
 * has a unique index, decides equality for unsaved subscribers and drives the migration check.
 * Parceling writes the home network as a nested Parcelable.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = MobileSubscriber.MOBILE_SUBSCRIBER_TABLE)
public class MobileSubscriber implements Parcelable, Serializable
{	
	/**************************************************
	 *					CONSTANTS
	 *************************************************/
	
	protected static final String MOBILE_SUBSCRIBER_TABLE = "mobile_subscriber";
	protected static final String ID_COLUMN = "id";
	protected static final String MOBILE_NETWORK_ID_COLUMN = "mobile_network_id";
	protected static final String HASHED_IMSI_COLUMN = "hashed_imsi";
	protected static final String HASHED_PHONE_NUMBER_COLUMN = "hashed_phone_number";
	protected static final String MD5_HASHED_IMSI_COLUMN = "md5_hashed_imsi";
	
	/**
	 * Placeholder values for absent identifiers; the MCC and MNC ones are public and are not used
	 * within this class.
	 */
	public static final String DEFAULT_MCC = "-1";
	public static final String DEFAULT_MNC = "-1";
	public static final String DEFAULT_IMSI = "-1";
	
	/**
	 * The phone number placeholder, applied by the constructor and by setHashedPhoneNumber.
	 */
	private static final String DEFAULT_CTN = "-1";
	
	/**************************************************
	 *				PRIVATE MEMBERS
	 *************************************************/

	@DatabaseField(columnName = ID_COLUMN, generatedId = true)
	private int mId;
	
	public int getId() 
	{
		return mId;
	}
	
	public void setId(int aId)
	{
		mId = aId;
	}
	
	/**
	 * foreignAutoCreate inserts the network when it has no id yet, and foreignAutoRefresh loads
	 * its full row when the subscriber is read; this column stores only the network's id.
	 */
	@DatabaseField(columnName = MOBILE_NETWORK_ID_COLUMN, canBeNull = true, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	private MobileNetwork mHomeNetwork;
	
	public MobileNetwork getHomeNetwork() 
	{
		return mHomeNetwork;
	}
	
	public void setHomeNetwork(MobileNetwork network) 
	{
		this.mHomeNetwork = network;
	}

	/**
	 * Part of the unique index mobile_subscriber_index, so no two rows can share a hashed IMSI,
	 * and that includes the -1 placeholder.
	 */
	@DatabaseField(columnName = HASHED_IMSI_COLUMN, uniqueIndexName = "mobile_subscriber_index")
	private String mHashedIMSI;
	
	public String getHashedIMSI() 
	{
		return mHashedIMSI;
	}
	
	/**
	 * A null or empty argument is stored as -1, so this setter never leaves the field null.
	 */
	public void setHashedIMSI(String imsi) 
	{	
		if (StringUtils.isEmpty(imsi))
		{
			imsi = DEFAULT_IMSI;
		}
		
		mHashedIMSI = imsi;
	}
	
	@DatabaseField(columnName = HASHED_PHONE_NUMBER_COLUMN)
	private String mHashedPhoneNumber;
	
	/**
	 * The same placeholder rule applies to the phone number, which has no getter here and is read
	 * only by parceling and toString.
	 */
	public void setHashedPhoneNumber(String phoneNumber) 
	{
		if (StringUtils.isEmpty(phoneNumber))
		{
			phoneNumber = DEFAULT_CTN;
		}
		
		mHashedPhoneNumber = phoneNumber;
	}
	
	/**
	 * Has no default and no placeholder substitution, so it stays null until set.
	 */
	@DatabaseField(columnName = MD5_HASHED_IMSI_COLUMN, canBeNull = true)
	private String mMD5HashedIMSI;
	
	public String getMD5HashedIMSI() 
	{
		return mMD5HashedIMSI;
	}
	
	public void setMD5HashedIMSI(String imsi) 
	{	
		mMD5HashedIMSI = imsi;
	}
	
	public MobileSubscriber()
	{
		// These defaults keep mHashedIMSI non-null, so equals and the migration check can call
		// equals on it before any setter runs.
		mHashedIMSI = DEFAULT_IMSI;
		mHashedPhoneNumber = DEFAULT_CTN;
	}
	
	public MobileSubscriber(Parcel in) 
	{
		readFromParcel(in);
    }
	
	/**
	 * If migrating data, this method should be used to compare against matches from the
	 * existing database
	 * 
	 * @param anExternalMobileSubscriber
	 * 
	 * @return true if the subscriber matches
	 */
	public boolean isEquivalentForDatabaseMigration(MobileSubscriber anExternalMobileSubscriber)
	{
		// Compares only the hashed IMSI, ignoring the ids, phone number, MD5 value and home
		// network.
		return mHashedIMSI.equals(anExternalMobileSubscriber.getHashedIMSI());
	}
	
	/**************************************************
	 *			OVERRIDABLE OBJECT METHODS
	 *************************************************/
	
	@Override
	public boolean equals(Object anObject) 
	{
		if (anObject == null || !(anObject instanceof MobileSubscriber))
			return false;
		
		MobileSubscriber anExternalMobileSubscriber = (MobileSubscriber) anObject;
		
		// Stored ids take priority; a subscriber with id 0 is matched by hashed IMSI instead.
		if (mId != 0 && anExternalMobileSubscriber.getId() != 0)
			return mId == anExternalMobileSubscriber.getId();
		
		return (mHashedIMSI.equals(anExternalMobileSubscriber.getHashedIMSI()));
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

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// Primitives
		dest.writeInt(mId);
		// writeParcelable records the MobileNetwork class and then its fields, or a null marker
		// when no home network is set.
		dest.writeParcelable(mHomeNetwork, flags);
		dest.writeString(mHashedIMSI);
		dest.writeString(mHashedPhoneNumber);
		dest.writeString(mMD5HashedIMSI);
	}
	
	private void readFromParcel(Parcel in) 
	{
		mId = in.readInt();
		// The class loader lets readParcelable find MobileNetwork's CREATOR; a null marker gives
		// back null.
		mHomeNetwork = (MobileNetwork) in.readParcelable(MobileNetwork.class.getClassLoader());
		mHashedIMSI = in.readString();
		mHashedPhoneNumber = in.readString();
		mMD5HashedIMSI = in.readString();
	}
	
	public static final Parcelable.Creator<MobileSubscriber> CREATOR = new Parcelable.Creator<MobileSubscriber>() 
	{
		@Override
		public MobileSubscriber createFromParcel(Parcel parcel) 
		{
			return new MobileSubscriber(parcel);
		}

		@Override
		public MobileSubscriber[] newArray(int size) 
		{
			return new MobileSubscriber[size];
		}
	};
	
	/**************************************************
	 *				PRIVATE HELPER METHODS
	 *************************************************/
	
	private List<String> getFields()
	{
		List<String> fields = new ArrayList<String>();
		
		fields.add(Logger.format("", mId));
		// Shows the home network by its id only, or 0 when there is none.
		fields.add(Logger.format("mHomeNetwork [%d]", mHomeNetwork == null ? 0 : mHomeNetwork.getId()));
		fields.add(Logger.format("mHashedIMSI [%s]", mHashedIMSI));
		fields.add(Logger.format("mHashedPhoneNumber [%s]", mHashedPhoneNumber));
		fields.add(Logger.format("", mHashedIMSI));
		
		return fields;
	}

}
