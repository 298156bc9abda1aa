/*
 * Represents one device on a shared plan, owned by a shared plan user, stored as an OrmLite row
 * and also passable as a Parcel or via Java serialization. Besides plain accessors, it builds a
 * display label that joins user and device names unless they already match. It also derives a
 * device id and a SIM id from the single server device id. Identity is the database id alone:
 * equals and hashCode use only mId.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "shared_plan_device")
public class SharedPlanDevice implements Parcelable, Serializable
{
    /**
     * Default ctor required by OrmLite
     */
    public SharedPlanDevice()
    {
        // Required ctor by OrmLite
    }

    /**
     * Ctor to construct a SharedPlanDevice based on a parcel
     * @param in from which to reconstruct a SharedPlanDevice.
     */
    public SharedPlanDevice(final Parcel in)
    {
        // Call method to create object from parcel
        readFromParcel( in );
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public SharedPlanUser getSharedPlanUser() {
        return mSharedPlanUser;
    }
    public void setSharedPlanUser(SharedPlanUser sharedPlanUser) {
        mSharedPlanUser = sharedPlanUser;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }

    public String getDeviceFullName()
    {
        // The device must have a user attached, otherwise this call throws NullPointerException.
        String sharedPlanUserDisplayName = getSharedPlanUser().getDisplayName();
        String sharedPlanDeviceDisplayName = getDisplayName();
        // Default iOS names such as iPad Air are cut to the bare prefix so they can match a user
        // named after the device type.
        String maybeTruncatedDeviceName = truncateIosDeviceNameIfRequired(sharedPlanDeviceDisplayName);
        String deviceFullName;

        // The check runs on both the full and the truncated device name. For example, user iPhone
        // with device iPhone 12 returns just iPhone 12, while user Parent with device Tablet
        // returns Parent - Tablet.
        if (StringUtils.equalsIgnoreCaseNullSafe(sharedPlanUserDisplayName, sharedPlanDeviceDisplayName) ||
            StringUtils.equalsIgnoreCaseNullSafe(sharedPlanUserDisplayName, maybeTruncatedDeviceName)) {

            deviceFullName = sharedPlanDeviceDisplayName;
        } else {

            deviceFullName = String.format("%s - %s", sharedPlanUserDisplayName, sharedPlanDeviceDisplayName);
        }

        return deviceFullName;
    }
    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getServerDeviceId()
    {
        return mServerDeviceId;
    }
    public void setServerDeviceId(String serverDeviceId) {
        mServerDeviceId = serverDeviceId;
    }

    public String getSimId() {
        // Derived from the same server id as getDeviceId, so both depend on how that id is laid
        // out.
        return StringUtils.lastFortyChars( mServerDeviceId );
    }

    public String getDeviceId() {
        // Uses DEVICE_ID_LENGTH, 32, with StringUtils.left on the server device id.
        return StringUtils.left(mServerDeviceId, DEVICE_ID_LENGTH);
    }

    public Date getLastUpdateTimestamp() {
        return mLastUpdateTimestamp;
    }
    public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
        mLastUpdateTimestamp = lastUpdateTimestamp;
    }

    public boolean getIsRegistered()
    {
        return mIsRegistered;
    }
    public void setIsRegistered(boolean isRegistered)
    {
        mIsRegistered = isRegistered;
    }

    public long getQuota()
    {
        return mQuota;
    }
    public void setQuota(long quota)
    {
        mQuota = quota;
    }

    public boolean getIsAdmin() {
        return mIsAdmin;
    }
    public void setIsAdmin(boolean isAdmin) {
        mIsAdmin = isAdmin;
    }

    @Override
	public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match readFromParcel field for field.
        dest.writeInt(mId);
        dest.writeParcelable(mSharedPlanUser, flags);
        dest.writeString(mDisplayName);
        // A null timestamp is written as 0L, and readFromParcel turns 0L back into null.
        dest.writeLong(mLastUpdateTimestamp == null ? 0L : mLastUpdateTimestamp.getTime());
        dest.writeString(mServerDeviceId);
        dest.writeByte((byte) (mIsRegistered ? 1 : 0));
        dest.writeByte((byte) (mIsAdmin ? 1 : 0));
        dest.writeLong(mQuota);
    }

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        // The user travels as a nested parcelable. Its class loader lets the Parcel find the
        // matching CREATOR.
        mSharedPlanUser = in.readParcelable( SharedPlanUser.class.getClassLoader() );
        mDisplayName = in.readString();
        long dateTicks = in.readLong();
        mLastUpdateTimestamp = dateTicks == 0L ? null : new Date(dateTicks);
        mServerDeviceId = in.readString();
        // Any byte other than 1 reads back as false.
        mIsRegistered = in.readByte() == 1;
        mIsAdmin = in.readByte() == 1;
        mQuota = in.readLong();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();

        fields.add(Logger.format("mId [%d]", mId));
        // The user is shown by id only, or 0 when absent.
        fields.add(Logger.format("mSharedPlanUser [%d]", mSharedPlanUser == null ? 0 : mSharedPlanUser.getId()));
        fields.add(Logger.format("mDisplayName [%s]", mDisplayName));
        fields.add(Logger.format("mLastUpdateTimestamp [%d]", mLastUpdateTimestamp == null ? 0L : mLastUpdateTimestamp.getTime()));
        fields.add(Logger.format("mServerDeviceId [%s]", mServerDeviceId));
        fields.add(Logger.format("mIsRegistered [%s]", mIsRegistered ? "Yes" : "No"));
        fields.add(Logger.format("mIsAdmin [%s]", mIsAdmin ? "Yes" : "No"));
        fields.add(Logger.format("mQuota [%d]", mQuota));

        return fields;
    }

    /**
     * Returns the first prefix that deviceName starts with, case-sensitively; for example, iPad
     * Pro becomes iPad. Names matching no prefix, and names StringUtils.isEmpty accepts, come back
     * unchanged.
     */
    private String truncateIosDeviceNameIfRequired(final String deviceName) {

        final String[] iosDeviceNamePrefixes = { "iPhone", "iPad", "iPod" };
        String rval = deviceName;

        if (!StringUtils.isEmpty(deviceName)) {

            for (String prefix : iosDeviceNamePrefixes) {

                if (deviceName.startsWith(prefix)) {

                    rval = prefix;
                    break;
                }
            }
        }

        return rval;
    }

    @Override
    public String toString()
    {
        return StringUtils.join( getFields(), "," );
    }

    @Override
    public boolean equals(Object other)
    {
        boolean bIsEqual = false;

        if(other != null && other instanceof SharedPlanDevice)
        {
            SharedPlanDevice otherDevice = (SharedPlanDevice)other;

            // Only ids are compared, so two unsaved devices (both with id 0) are equal regardless
            // of names or owners.
            bIsEqual = otherDevice.getId() == this.mId;
        }

        return bIsEqual;
    }

    @Override
    public int hashCode()
    {
        // Matches equals: the id itself serves as the hash, so equal devices always hash alike.
        return this.mId;
    }

    /* Private Member Variables */

    @DatabaseField(columnName = "id", generatedId = true)
    private int         mId;

    /**
     * Every device row must reference a user. OrmLite creates that user if it has no id yet and
     * loads its fields when the device is queried.
     */
    @DatabaseField(columnName = "shared_plan_user_id", canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private SharedPlanUser mSharedPlanUser;

    @DatabaseField(columnName = "display_name", canBeNull = false)
    private String      mDisplayName;

    /**
     * DATE_LONG stores the timestamp as epoch milliseconds.
     */
    @DatabaseField(columnName = "last_update", dataType = DataType.DATE_LONG)
    private Date        mLastUpdateTimestamp;

    /**
     * Source value for both getDeviceId and getSimId.
     */
    @DatabaseField(columnName = "server_device_id", canBeNull = false)
    private String      mServerDeviceId;

    @DatabaseField(columnName = "is_registered", canBeNull = false)
    private boolean     mIsRegistered;

    @DatabaseField(columnName = "is_admin", canBeNull = false)
    private boolean     mIsAdmin;

    @DatabaseField(columnName = "quota", canBeNull = false)
    private long        mQuota;

    /* Private constants */

    private static final int DEVICE_ID_LENGTH = 32;
    private static final int SIM_ID_LENGTH = 40;

    /*******************
     * Parcelable creator
     *******************/

    public static final Parcelable.Creator<SharedPlanDevice> CREATOR =
            new Parcelable.Creator<SharedPlanDevice>()
            {
                @Override
                public final SharedPlanDevice createFromParcel(final Parcel in)
                {
                    // Delegates to the Parcel constructor, which reads fields in write order.
                    return new SharedPlanDevice(in);
                }

                @Override
                public final SharedPlanDevice[] newArray(final int size)
                {
                    return new SharedPlanDevice[size];
                }
            };

}
