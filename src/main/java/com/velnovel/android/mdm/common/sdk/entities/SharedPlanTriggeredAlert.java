/*
 * Stores one fired alert for a shared plan, both as a row of the shared_plan_triggered_alert table
 * mapped by ORMLite and as a Parcelable for passing between components. It implements
 * ITriggeredAlert, so code written against that interface can read and set its rule, timestamp,
 * offset, description and acknowledged flag. The copy constructor turns any ITriggeredAlert into
 * this type, tied to a given shared-plan rule. Identity is the database id alone, and both equals
 * and hashCode use it.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.mdm.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "shared_plan_triggered_alert")
public class SharedPlanTriggeredAlert implements Parcelable, ITriggeredAlert {

    /**
     * generatedId lets the database assign the id on insert, so 0 marks an alert that has not been
     * saved yet.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int                 mId;

    /**
     * With foreignAutoCreate, the rule row is inserted as well if it has no id yet when this alert
     * is created. foreignAutoRefresh loads the rule's fields whenever this alert is queried.
     */
    @DatabaseField(columnName = "shared_plan_alert_rule_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private SharedPlanAlertRule mSharedPlanAlertRule;

    /**
     * Stored as epoch milliseconds. The column is NOT NULL, so an alert needs a timestamp before
     * it can be saved.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG, columnName = "timestamp")
    private Date                mTriggerTimestamp;

    @DatabaseField(columnName = "timestamp_offset")
    private int                 mTimestampOffset;

    @DatabaseField(columnName = "description")
    private String              mDescription;

    @DatabaseField(columnName = "acknowledged")
    private boolean             mAcknowledged;

    /* Constructors */
    public SharedPlanTriggeredAlert() {
    }

    public SharedPlanTriggeredAlert(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Takes the values of another alert but sets the id to 0 so saving creates a new row. The Date
     * object is shared with the source alert, not copied.
     */
    public SharedPlanTriggeredAlert(SharedPlanAlertRule sharedPlanAlertRule, ITriggeredAlert alert) {
        mId = 0;
        mSharedPlanAlertRule = sharedPlanAlertRule;
        mAcknowledged = alert.getAcknowledged();
        mDescription = alert.getDescription();
        mTimestampOffset = alert.getTimestampOffset();
        mTriggerTimestamp = alert.getTriggerTimestamp();
    }

    /* Get/Set Methods */
    @Override
    public int getId() {
        return mId;
    }

    @Override
    public void setId(int id) {
        mId = id;
    }

    @Override
    public IAlertRule getAlertRule() {
        return mSharedPlanAlertRule;
    }

    @Override
    public void setAlertRule(IAlertRule alertRule) {
        // Accepts only a SharedPlanAlertRule or null; any other IAlertRule implementation throws
        // ClassCastException at this cast.
        this.mSharedPlanAlertRule = (SharedPlanAlertRule) alertRule;
    }
    
    @Override
    public Date getTriggerTimestamp() {
        return mTriggerTimestamp;
    }

    @Override
    public void setTriggerTimestamp(Date timestamp) {
        mTriggerTimestamp = timestamp;
    }

    @Override
    public int getTimestampOffset() {
        return mTimestampOffset;
    }

    @Override
    public void setTimestampOffset(int timestampOffset) {
        mTimestampOffset = timestampOffset;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public boolean getAcknowledged() {
        return mAcknowledged;
    }

    @Override
    public void setAcknowledged(boolean acknowledged) {
        mAcknowledged = acknowledged;
    }

    /* Parcelable Implementation */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeParcelable(mSharedPlanAlertRule, flags);
        // Requires a non-null timestamp, since getTime is called on it directly.
        dest.writeLong(mTriggerTimestamp.getTime());
        dest.writeInt(mTimestampOffset);
        dest.writeString(mDescription);
        dest.writeByte((byte) (mAcknowledged ? 1 : 0));
    }

    private void readFromParcel(Parcel in) {
        // Reads in exactly the order writeToParcel wrote: id, rule, timestamp millis, offset,
        // description, acknowledged byte.
        mId = in.readInt();
        mSharedPlanAlertRule = in.readParcelable(AlertRule.class.getClassLoader());
        mTriggerTimestamp = new Date(in.readLong());
        mTimestampOffset = in.readInt();
        mDescription = in.readString();
        mAcknowledged = in.readByte() == 1;
    }

    public static final Parcelable.Creator<SharedPlanTriggeredAlert> CREATOR = new Parcelable.Creator<SharedPlanTriggeredAlert>() {
        @Override
        public SharedPlanTriggeredAlert createFromParcel(Parcel in) {
            return new SharedPlanTriggeredAlert(in);
        }

        @Override
        public SharedPlanTriggeredAlert[] newArray(int size) {
            return new SharedPlanTriggeredAlert[size];
        }
    };

    /* ToString Implementation */
    private List<String> getFields() {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mSharedPlanAlertRule [%d]", mSharedPlanAlertRule == null ? 0 : mSharedPlanAlertRule.getId()));
        // A null timestamp is printed as 0 here instead of failing.
        fields.add(Logger.format("mTriggerTimestamp [%d]", mTriggerTimestamp == null ? 0L : mTriggerTimestamp.getTime()));
        fields.add(Logger.format("mTimestampOffset [%d]", mTimestampOffset));
        fields.add(Logger.format("mDescription [%s]", mDescription));
        fields.add(Logger.format("mAcknowledged [%s]", String.valueOf(mAcknowledged)));
        return fields;
    }

    @Override
    public String toString() {
        return StringUtils.join(getFields(), ",");
    }

    /* Override Methods */
    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;
        // Any two alerts with the same id are equal whatever their other fields hold; for example,
        // two unsaved alerts both with id 0 are equal.
        if (object != null && object instanceof SharedPlanTriggeredAlert) {
            SharedPlanTriggeredAlert sharedPlanTriggeredAlert = (SharedPlanTriggeredAlert) object;
            if (mId == sharedPlanTriggeredAlert.getId()) {
                isEqual = true;
            }
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Hashes on the id alone, in step with equals, so alerts that are equal always share a
        // hash code.
        return mId;
    }

}
