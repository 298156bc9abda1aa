/*
 * Describes one Wi-Fi network as a row of the wifi_network table, read and written by ORMLite, and
 * as a Parcelable that can be passed between components. The BSSID and SSID pair identifies a
 * network: both columns share one unique index, and both the migration check and the fallback in
 * equals compare them. The generated id takes over in equals once both sides have been stored.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity class to store WifiNetwork
 */
@DatabaseTable(tableName = "wifi_network")
public class WifiNetwork implements Parcelable
{
    /**
     * Stays 0 until ORMLite assigns a value on insert, which is how equals tells a stored network
     * from an unsaved one.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    /**
     * Both columns name the same unique index, so the BSSID and SSID pair must be unique together,
     * while either value alone may repeat.
     */
    @DatabaseField(columnName = "bssid", canBeNull = false, uniqueIndexName = "wifi_network_unique_index")
    private String mBssid;

    @DatabaseField(columnName = "ssid", canBeNull = false, uniqueIndexName = "wifi_network_unique_index")
    private String mSsid;

    @DatabaseField(columnName = "is_public")
    private boolean mIsPublic;

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public WifiNetwork()
    {
    }

    /**
     * @return the ID for this entity
     */
    public int getId()
    {
        return mId;
    }

    /**
     * Set the Id for this entity
     * 
     * @param id
     *            the given id
     */
    public void setId(int id)
    {
        mId = id;
    }

    /**
     * @return the BSSID associated with this WifiNetwork
     */
    private String getBssid()
    {
        return mBssid;
    }

    /**
     * Set the BSSID for this entity
     * 
     * @param bssid
     *            the given BSSID
     */
    public void setBssid(String bssid)
    {
        mBssid = bssid;
    }

    /**
     * @return the SSID associated with this WifiNetwork
     */
    public String getSsid()
    {
        return mSsid;
    }

    /**
     * Set the SSID for this entity
     * 
     * @param ssid
     *            the given SSID
     */
    public void setSsid(String ssid)
    {
        mSsid = ssid;
    }

    /**
     * @return the value of IsPublic for this entity
     */
    public boolean getIsPublic()
    {
        return mIsPublic;
    }

    /**
     * Set the value for IsPublic for this entity
     * 
     * @param isPublic
     *            the given isPublic value
     */
    public void setIsPublic(boolean isPublic)
    {
        mIsPublic = isPublic;
    }

    /**
     * Compares content only and ignores the generated id, so a row copied into a new database
     * under a different id still matches.
     */
    public boolean isEquivalentForDatabaseMigration(WifiNetwork wifiNetwork)
    {
        if (!StringUtils.equalsNullSafe(mBssid, wifiNetwork.getBssid()))
        {
            return false;
        }

        if (!StringUtils.equalsNullSafe(mSsid, wifiNetwork.getSsid()))
        {
            return false;
        }

        if (mIsPublic != wifiNetwork.getIsPublic())
        {
            return false;
        }

        return true;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // readFromParcel reads these four values back in this order; the public flag travels as a
        // byte, 1 for true.
        out.writeInt(mId);
        out.writeString(mBssid);
        out.writeString(mSsid);
        out.writeByte((byte) (mIsPublic ? 1 : 0));
    }
    

    public static final Parcelable.Creator<WifiNetwork> CREATOR = new Parcelable.Creator<WifiNetwork>()
    {
        @Override
        public WifiNetwork createFromParcel(Parcel in)
        {
            return new WifiNetwork(in);
        }

        @Override
        public WifiNetwork[] newArray(int size)
        {
            return new WifiNetwork[size];
        }
    };

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        mBssid = in.readString();
        mSsid = in.readString();
        mIsPublic = in.readByte() == 1;
    }

    public WifiNetwork(Parcel in)
    {
        readFromParcel(in);
    }

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mBssid [%s]", mBssid));
        fields.add(Logger.format("mSsid [%s]", mSsid));
        fields.add(Logger.format("mIsPublic [%s]", String.valueOf(mIsPublic)));
        return fields;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o != null && o instanceof WifiNetwork)
        {
            WifiNetwork other = (WifiNetwork) o;

            // Ids decide only when both are nonzero: ids 5 and 5 are equal even if the SSIDs
            // differ, while ids 5 and 0 fall through to the field comparison.
            if (mId != 0 && other.getId() != 0)
            {
                return mId == other.getId();
            }

            // Needs a non-null BSSID and SSID on this object; two unsaved networks with the same
            // BSSID, SSID and public flag are equal.
            return mBssid.equals(other.getBssid()) && mSsid.equals(other.getSsid()) && mIsPublic == other.getIsPublic();
        }

        return false;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
