/*
 * Records one usage sample for a device under a shared-plan configuration, stored as a row of
 * shared_plan_usage through ORMLite and passed between components as a Parcelable. Each row links
 * to its plan configuration and its device, both required, and holds a usage count, a timestamp
 * and an int of flags. The parcel form writes the two linked objects in full, followed by the
 * scalar fields, and readFromParcel restores them in the same order.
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

@DatabaseTable(tableName = "shared_plan_usage")
public class SharedPlanUsage implements Parcelable, Serializable {

    /* Fields */
    @DatabaseField(columnName = "id", generatedId = true)
    private int                     mId;
    
    /**
     * Both foreign links are NOT NULL, so a usage row needs a config and a device before it is
     * saved. foreignAutoCreate inserts either one if it has no id yet, and foreignAutoRefresh
     * loads both when the row is queried.
     */
    @DatabaseField(canBeNull = false, columnName = "shared_plan_plan_config_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private SharedPlanPlanConfig    mSharedPlanPlanConfig;

    @DatabaseField(canBeNull = false, columnName = "shared_plan_device_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private SharedPlanDevice        mSharedPlanDevice;
    
    /**
     * Defaults to 0, so a sample whose usage was never set reads as no usage.
     */
    @DatabaseField(columnName = "usage")
    private long                    mUsage = 0;

    /**
     * Stored as epoch milliseconds and required by the table.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG, columnName = "timestamp")
    private Date                    mTimestamp;

    @DatabaseField(columnName = "flags")
    private int                     mFlags = 0;
    
    /* Constructors */
    public SharedPlanUsage() {}
    
    public SharedPlanUsage(Parcel in) {
        readFromParcel(in);
    }

    /* Get/Set Methods */
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public SharedPlanPlanConfig getSharedPlanPlanConfig() {
        return mSharedPlanPlanConfig;
    }

    public void setSharedPlanPlanConfig(SharedPlanPlanConfig planConfig) {
        mSharedPlanPlanConfig = planConfig;
    }
    public SharedPlanDevice getSharedPlanDevice() {
        return mSharedPlanDevice;
    }

    public void setSharedPlanDevice(SharedPlanDevice device) {
        mSharedPlanDevice = device;
    }

    public long getUsage() {
        return mUsage;
    }

    public void setUsage(long usage) {
        mUsage = usage;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Date timestamp) {
        mTimestamp = timestamp;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    /* Parcelable Implementation */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeParcelable(mSharedPlanPlanConfig, flags);
        dest.writeParcelable(mSharedPlanDevice, flags);
        dest.writeLong(mUsage);
        // The timestamp must be set before parceling, as getTime is called on it directly.
        dest.writeLong(mTimestamp.getTime());
        dest.writeInt(mFlags);
    }

    /**
     * Mirrors writeToParcel: id, config, device, usage, timestamp millis, flags. Any change to one
     * side must be made to the other.
     */
    private void readFromParcel(Parcel in) {
        mId = in.readInt();
        mSharedPlanPlanConfig = in.readParcelable(SharedPlanPlanConfig.class.getClassLoader());
        mSharedPlanDevice = in.readParcelable(SharedPlanDevice.class.getClassLoader());
        mUsage = in.readLong();
        mTimestamp = new Date(in.readLong());
        mFlags = in.readInt();
    }

    public static final Parcelable.Creator<SharedPlanUsage> CREATOR = new Parcelable.Creator<SharedPlanUsage>() {
        public SharedPlanUsage createFromParcel(Parcel in) {
            return new SharedPlanUsage(in);
        }

        public SharedPlanUsage[] newArray(int size) {
            return new SharedPlanUsage[size];
        }
    };
    
    /* ToString Implementation */
    private List<String> getFields() {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        // Linked objects are logged by id only, with 0 when unset; for example, a sample with no
        // device shows mSharedPlanDevice [0].
        fields.add(Logger.format("mSharedPlanPlanConfig [%d]", mSharedPlanPlanConfig == null ? 0 : mSharedPlanPlanConfig.getId()));
        fields.add(Logger.format("mSharedPlanDevice [%d]", mSharedPlanDevice == null ? 0 : mSharedPlanDevice.getId()));
        fields.add(Logger.format("mUsage [%d]", mUsage));
        fields.add(Logger.format("mTimestamp [%d]", mTimestamp.getTime()));
        fields.add(Logger.format("mFlags [%d]", mFlags));
        return fields;
    }

    @Override
    public String toString() {
        return StringUtils.join(getFields(), ",");
    }
}
