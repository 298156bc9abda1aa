/*
 * Holds one shared plan group as an entity that ORMLite stores in the shared_plan_group table and
 * that Android can pass between components as a Parcelable. The ORM annotations tie each field to
 * a column. writeToParcel and readFromParcel copy the same ten fields in one fixed order, which
 * both methods must keep. The owning MobileSubscriber is a foreign row and is parceled as its own
 * Parcelable. equals compares every field but takes the subscriber by id only, and toString joins
 * a formatted list of the fields.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.common.sdk.interfaces.IGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "shared_plan_group")
public class SharedPlanGroup implements Parcelable, IGroup, Serializable
{
    /**
     * The database assigns this id when the row is created, so a new instance holds 0 until it is
     * saved.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    /**
     * Only the subscriber's id is stored in this column. ORMLite creates the subscriber row if it
     * has no id yet when this row is created, and loads the subscriber again whenever this row is
     * queried.
     */
    @DatabaseField(columnName = "mobile_subscriber_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private MobileSubscriber mMobileSubscriber;

    @DatabaseField(columnName = "hashed_admin_password")
    private String mHashedAdminPassword;

    @DatabaseField(columnName = "am_group_owner")
    private boolean mAmGroupOwner;

    @DatabaseField(columnName = "group_pin")
    private String mGroupPin;

    @DatabaseField(columnName = "server_group_id")
    private String mServerGroupId;

    /**
     * DATE_LONG stores the date as epoch milliseconds in a numeric column.
     */
    @DatabaseField(columnName = "pin_expiry_timestamp", dataType = DataType.DATE_LONG)
    private Date mPinExpiryTimestamp;

    @DatabaseField(columnName = "server_group_details_last_modified_time")
    private String mServerGroupDetailsLastModifiedTime;

    @DatabaseField(columnName = "server_stats_last_modified_time")
    private String mServerGroupStatsLastModifiedTime;

    /**
     * The column rejects null, so a quota type must be set before the row is written.
     */
    @DatabaseField(columnName = "quota_type", canBeNull = false)
    private SharedPlanQuotaTypeEnum mQuotaType;

    public SharedPlanGroup()
    {

    }

    /**
     * Restores every field from a parcel in the order writeToParcel used; CREATOR builds instances
     * through this constructor.
     */
    public SharedPlanGroup(Parcel parcel)
    {
        readFromParcel(parcel);
    }

    @Override
    public int getId()
    {
        return mId;
    }

    public void setId(int id)
    {
        mId = id;
    }

    @Override
    public MobileSubscriber getMobileSubscriber()
    {
        return mMobileSubscriber;
    }

    public void setMobileSubscriber(MobileSubscriber mobileSubscriber)
    {
        mMobileSubscriber = mobileSubscriber;
    }

    @Override
    public String getHashedAdminPassword()
    {
        return mHashedAdminPassword;
    }

    public void setHashedAdminPassword(String hashedAdminPassword)
    {
        mHashedAdminPassword = hashedAdminPassword;
    }

    public boolean getAmGroupOwner()
    {
        return mAmGroupOwner;
    }

    public void setAmGroupOwner(boolean amGroupOwner)
    {
        mAmGroupOwner = amGroupOwner;
    }

    @Override
    public String getGroupPin()
    {
        return mGroupPin;
    }

    public void setGroupPin(String groupPin)
    {
        mGroupPin = groupPin;
    }

    @Override
    public String getServerGroupId()
    {
        return mServerGroupId;
    }

    public void setServerGroupId(String serverGroupId)
    {
        mServerGroupId = serverGroupId;
    }

    @Override
    public Date getPinExpiryTimestamp()
    {
        return mPinExpiryTimestamp;
    }

    public void setPinExpiryTimestamp(Date pinExpiryTimestamp)
    {
        mPinExpiryTimestamp = pinExpiryTimestamp;
    }

    /**
     * True only when an expiry is set and the current time is past it. With expiry at 1,000 ms and
     * now at 1,500 ms it is true; at exactly 1,000 ms it is false; with no expiry it is never
     * true.
     */
    public boolean getHasPinExpired()
    {
        return mPinExpiryTimestamp != null && System.currentTimeMillis() > mPinExpiryTimestamp.getTime();
    }

    public String getServerGroupDetailsLastModifiedTime()
    {
        return mServerGroupDetailsLastModifiedTime;
    }

    public void setServerGroupDetailsLastModifiedTime(String serverGroupDetailsLastModifiedTime)
    {
        this.mServerGroupDetailsLastModifiedTime = serverGroupDetailsLastModifiedTime;
    }

    public String getServerGroupStatsLastModifiedTime()
    {
        return mServerGroupStatsLastModifiedTime;
    }

    public void setServerGroupStatsLastModifiedTime(String serverGroupStatsLastModifiedTime)
    {
        this.mServerGroupStatsLastModifiedTime = serverGroupStatsLastModifiedTime;
    }

    public SharedPlanQuotaTypeEnum getQuotaType()
    {
        return mQuotaType;
    }

    public void setQuotaType(SharedPlanQuotaTypeEnum quotaType)
    {
        mQuotaType = quotaType;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order here must match readFromParcel step for step, since a parcel holds
        // values by position, not by name.
        dest.writeInt(mId);
        dest.writeParcelable(mMobileSubscriber, flags);
        dest.writeString(mHashedAdminPassword);
        // The boolean goes out as a byte of 1 or 0, which readFromParcel turns back into a boolean
        // by comparing with 1.
        dest.writeByte((byte)(mAmGroupOwner ? 1 : 0));
        dest.writeString(mGroupPin);
        dest.writeString(mServerGroupId);
        // A missing expiry is written as 0 and readFromParcel maps 0 back to null, so a date at
        // exactly epoch zero also comes back as null.
        dest.writeLong(mPinExpiryTimestamp == null ? 0 : mPinExpiryTimestamp.getTime());
        dest.writeString(mServerGroupDetailsLastModifiedTime);
        dest.writeString(mServerGroupStatsLastModifiedTime);
        dest.writeParcelable(mQuotaType, flags);
    }

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        // Reading a Parcelable needs a class loader that can find its class, so the loader of
        // MobileSubscriber is passed.
        mMobileSubscriber = in.readParcelable(MobileSubscriber.class.getClassLoader());
        mHashedAdminPassword = in.readString();
        mAmGroupOwner = in.readByte() == 1;
        mGroupPin = in.readString();
        mServerGroupId = in.readString();
        long pinExpiryTimestamp = in.readLong();
        mPinExpiryTimestamp = pinExpiryTimestamp == 0 ? null : new Date(pinExpiryTimestamp);
        mServerGroupDetailsLastModifiedTime = in.readString();
        mServerGroupStatsLastModifiedTime = in.readString();
        mQuotaType = in.readParcelable(SharedPlanQuotaTypeEnum.class.getClassLoader());
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild single instances and arrays of
     * them from a parcel.
     */
    public static final Parcelable.Creator<SharedPlanGroup> CREATOR = new Parcelable.Creator<SharedPlanGroup>()
    {
        private SharedPlanGroup createGroupFromParcel(Parcel in)
        {
            return new SharedPlanGroup(in);
        }

        private SharedPlanGroup[] createGroupArray(int size)
        {
            return new SharedPlanGroup[size];
        }

        @Override
        public SharedPlanGroup createFromParcel(Parcel in)
        {
            return createGroupFromParcel(in);
        }

        @Override
        public SharedPlanGroup[] newArray(int size)
        {
            return createGroupArray(size);
        }
    };

    /**
     * Formats each field as name [value] for toString. The subscriber shows only its id, and a
     * null subscriber or a null expiry shows as 0.
     */
    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mMobileSubscriberId [%d]", mMobileSubscriber == null ? 0 : mMobileSubscriber.getId()));
        fields.add(Logger.format("mHashedAdminPassword [%s]", mHashedAdminPassword));
        fields.add(Logger.format("mAmGroupOwner [%s]", mAmGroupOwner));
        fields.add(Logger.format("mGroupPin [%s]", mGroupPin));
        fields.add(Logger.format("mServerGroupId [%s]", mServerGroupId));
        fields.add(Logger.format("mPinExpiryTimestamp [%d]", mPinExpiryTimestamp == null ? 0 : mPinExpiryTimestamp.getTime()));
        fields.add(Logger.format("mServerGroupDetailsLastModifiedTime [%s]", mServerGroupDetailsLastModifiedTime));
        fields.add(Logger.format("mServerGroupStatsLastModifiedTime [%s]", mServerGroupStatsLastModifiedTime));
        // The quota type can be null on an instance built with the empty constructor; it is
        // logged as null then.
        fields.add(Logger.format("mQuotaType [%s]", mQuotaType == null ? null : mQuotaType.name()));
        return fields;
    }

    @Override
    public String toString()
    {
        // Joins the formatted fields with commas, giving for example mId [3],mMobileSubscriberId
        // [7],… in field order.
        return StringUtils.join(getFields(), ",");
    }

    @Override
    public int hashCode()
    {
        // Combines a subset of the fields that equals compares, using the usual multiply-by-31
        // pattern, so two equal groups always get the same hash. mId, the subscriber and
        // mAmGroupOwner do not affect the result.
        int result = mHashedAdminPassword != null ? mHashedAdminPassword.hashCode() : 0;
        result = 31 * result + (mGroupPin != null ? mGroupPin.hashCode() : 0);
        result = 31 * result + (mServerGroupId != null ? mServerGroupId.hashCode() : 0);
        result = 31 * result + (mPinExpiryTimestamp != null ? mPinExpiryTimestamp.hashCode() : 0);
        result = 31 * result + (mServerGroupDetailsLastModifiedTime != null? mServerGroupDetailsLastModifiedTime.hashCode() : 0);
        result = 31 * result + (mServerGroupStatsLastModifiedTime != null ? mServerGroupStatsLastModifiedTime.hashCode() : 0);
        result = 31 * result + (mQuotaType != null ? mQuotaType.hashCode() : 0);
        result = 31 * result + (mServerGroupId != null ? mServerGroupId.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Requires the exact same class, so an instance of a subclass never equals a
        // SharedPlanGroup.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        SharedPlanGroup that = (SharedPlanGroup)o;

        if (mId != that.mId)
        {
            return false;
        }
        // Subscribers match when both are null or both have the same id; their other fields are
        // ignored.
        if (mMobileSubscriber == null ? that.mMobileSubscriber != null : (that.mMobileSubscriber == null || mMobileSubscriber.getId() != that.mMobileSubscriber.getId()))
        {
            return false;
        }
        if (mHashedAdminPassword == null ? that.mHashedAdminPassword != null : !mHashedAdminPassword.equals(that.mHashedAdminPassword))
        {
            return false;
        }
        if (mGroupPin == null ? that.mGroupPin != null : !mGroupPin.equals(that.mGroupPin))
        {
            return false;
        }
        if (mServerGroupId == null ? that.mServerGroupId != null : !mServerGroupId.equals(that.mServerGroupId))
        {
            return false;
        }
        if (mPinExpiryTimestamp == null ? that.mPinExpiryTimestamp != null : !mPinExpiryTimestamp.equals(that.mPinExpiryTimestamp))
        {
            return false;
        }
        if (mServerGroupDetailsLastModifiedTime == null ? that.mServerGroupDetailsLastModifiedTime != null : !mServerGroupDetailsLastModifiedTime.equals(that.mServerGroupDetailsLastModifiedTime))
        {
            return false;
        }
        if (mServerGroupStatsLastModifiedTime == null ? that.mServerGroupStatsLastModifiedTime != null : !mServerGroupStatsLastModifiedTime.equals(that.mServerGroupStatsLastModifiedTime))
        {
            return false;
        }
        if (mQuotaType == null ? that.mQuotaType != null : !mQuotaType.equals(that.mQuotaType))
        {
            return false;
        }
        if (mAmGroupOwner != that.mAmGroupOwner)
        {
            return false;
        }

        return true;
    }
}
