/*
 * Describes a mobile network by MCC, MNC, a CDMA flag and optional country fields. ORMLite keeps
 * it in the mobile_network table, and Parcel carries it between processes. Its generated id lets
 * MobileSubscriber store it as a foreign row. Equality uses the ids when both are stored and
 * otherwise compares MCC, MNC and the CDMA flag, while the migration check compares only MCC and
 * MNC.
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

@DatabaseTable(tableName = MobileNetwork.MOBILE_NETWORK_TABLE)
public class MobileNetwork implements Parcelable, Serializable
{	
	/**************************************************
	 *					CONSTANTS
	 *************************************************/
	
	protected static final String MOBILE_NETWORK_TABLE = "mobile_network";
	protected static final String ID_COLUMN = "id";
	protected static final String IS_CDMA_COLUMN = "is_cdma";
	protected static final String COUNTRY_COLUMN = "country";
	protected static final String ISO_COUNTRY_CODE_COLUMN = "iso_country_code";
	protected static final String MNC_COLUMN = "mnc";
	protected static final String MCC_COLUMN = "mcc";
	
	/**************************************************
	 *				PRIVATE MEMBERS
	 *************************************************/

	@DatabaseField(columnName = ID_COLUMN, generatedId = true)
	private int mId;
	
	public int getId() 
	{
		return mId;
	}
	
	/**
	 * Once both sides have a non-zero id, equals compares by id alone and ignores every other
	 * field.
	 */
	public void setId(int aId)
	{
		mId = aId;
	}
	
	@DatabaseField(columnName = COUNTRY_COLUMN)
	private String mCountry;
	
	public String getCountry() 
	{
		return mCountry;
	}
	
	public void setCountry(String country) 
	{
		mCountry = country;
	}
	
	@DatabaseField(columnName = ISO_COUNTRY_CODE_COLUMN)
	private String mIsoCountryCode;
	
	public String getIsoCountryCode() 
	{
		return mIsoCountryCode;
	}
	
	public void setIsoCountryCode(String isoCountryCode) 
	{
		mIsoCountryCode = isoCountryCode;
	}
	
	/**
	 * canBeNull = false means a row cannot be saved with a null MCC. The no-argument constructor
	 * leaves it null, so it must be set before the row is inserted or compared.
	 */
	@DatabaseField(columnName = MCC_COLUMN, canBeNull = false)
	private String mMcc;
	
	public String getMcc() 
	{
		return mMcc;
	}
	
	public void setMcc(String mcc) 
	{
		mMcc = mcc;
	}
	
	/**
	 * The same non-null rule applies as for MCC, and equals and the migration check call equals on
	 * this value directly.
	 */
	@DatabaseField(columnName = MNC_COLUMN, canBeNull = false)
	private String mMnc;
	
	public String getMnc() 
	{
		return mMnc;
	}
	
	public void setMnc(String mnc) 
	{
		mMnc = mnc;
	}
	
	@DatabaseField(columnName = IS_CDMA_COLUMN, canBeNull = false)
	private boolean mIsCdma;
	/**
	 * This getter is private but is read on the other network inside equals.
	 */
	private boolean getIsCdma() 
	{
		return mIsCdma;
	}
	
	public void setIsCdma(boolean isCdma) 
	{
		mIsCdma = isCdma;
	}
	
	public MobileNetwork()
	{
		
	}
	
	public MobileNetwork(Parcel in) 
	{
		readFromParcel(in);
    }
	
	/**
	 * If migrating data, this method should be used to compare against matches from the
	 * existing database
	 * 
	 * @param anExternalMobileNetwork
	 * 
	 * @return true if the network matches
	 */
	public boolean isEquivalentForDatabaseMigration(MobileNetwork anExternalMobileNetwork)
	{
		// Ignores the CDMA flag and the country fields, so networks that differ only in those
		// count as equivalent. It throws a NullPointerException if the argument, or this MCC or
		// MNC, is null.
		return (mMcc.equals(anExternalMobileNetwork.getMcc()) && 
				mMnc.equals(anExternalMobileNetwork.getMnc()));
	}
	
	/**************************************************
	 *			OVERRIDABLE OBJECT METHODS
	 *************************************************/
	
	/**
	 * Compares the two provided objects using their database IDs or MCC, MNC and CDMA flag if not in database
	 */
	@Override
	public boolean equals(Object anObject) 
	{
		if (anObject == null || !(anObject instanceof MobileNetwork))
			return false;
		
		MobileNetwork anExternalMobileNetwork = (MobileNetwork) anObject;
		
		// Stored ids take priority; a network with id 0 falls through to the value comparison.
		if (mId != 0 && anExternalMobileNetwork.getId() != 0)
			return mId == anExternalMobileNetwork.getId();
		
		// For example, two unsaved networks with MCC 310 and MNC 260 are equal only if their CDMA
		// flags also match.
		return (mMcc.equals(anExternalMobileNetwork.getMcc()) && 
				mMnc.equals(anExternalMobileNetwork.getMnc()) && 
				mIsCdma == anExternalMobileNetwork.getIsCdma());
	}

	@Override
	public String toString() 
	{
		// Concatenates the entries from getFields with no separator between them.
		return StringUtils.join(getFields(), "");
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
	 * Writes the id, then country, ISO code, MCC and MNC as strings, then the CDMA flag as one
	 * byte; readFromParcel follows this same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{

		// Primitives
		dest.writeInt(mId);
		dest.writeString(mCountry);
		dest.writeString(mIsoCountryCode);
		dest.writeString(mMcc);
		dest.writeString(mMnc);
		dest.writeByte((byte) (mIsCdma ? 1 : 0));
	}
	
	private void readFromParcel(Parcel in) 
	{
		mId = in.readInt();
		mCountry = in.readString();
		mIsoCountryCode = in.readString();
		mMcc = in.readString();
		mMnc = in.readString();
		// Only byte 1 is read as true, matching how writeToParcel encodes the flag.
		mIsCdma = in.readByte() == 1;
	}
	
	public static final Parcelable.Creator<MobileNetwork> CREATOR = new Parcelable.Creator<MobileNetwork>() 
	{
		@Override
		public MobileNetwork createFromParcel(Parcel parcel) 
		{
			return new MobileNetwork(parcel);
		}

		@Override
		public MobileNetwork[] newArray(int size) 
		{
			return new MobileNetwork[size];
		}
	};
	
	/**************************************************
	 *				PRIVATE HELPER METHODS
	 *************************************************/
	
	private List<String> getFields()
	{
		// Builds the pieces toString joins, in the same field order as the parcel layout.
		List<String> fields = new ArrayList<String>();
		
		fields.add(Logger.format("", mId));
		fields.add(Logger.format("", mCountry));
		fields.add(Logger.format("", mIsoCountryCode));
		fields.add(Logger.format("", mMcc));
		fields.add(Logger.format("", mMnc));
		fields.add(Logger.format("", String.valueOf(mIsCdma)));
		
		return fields;
	}

}
