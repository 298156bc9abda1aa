/*
 * Holds one fired alert as an ORMLite row in the triggered_alert table and as a Parcelable for
 * passing between processes. It links to the AlertRule that fired, with the trigger time, an
 * offset, a description and an acknowledged flag. Identity rests only on the generated id: equals
 * and hashCode both ignore every other field. toString joins getFields with commas for logging.
 * Parcel writing and reading use one fixed field order, which the two methods must keep matched.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import static com.velnovel.android.mdm.common.util.Logger.format;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.mdm.common.sdk.interfaces.ITriggeredAlert;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents a triggered alert.
 */
@DatabaseTable(tableName = "triggered_alert")
public class TriggeredAlert implements Parcelable, ITriggeredAlert
{
	/* Attributes */
	@DatabaseField(columnName = "id", generatedId = true)
	private int mId;  // PK

    /**
     * ORMLite stores only the rule's id in this column; foreignAutoCreate inserts the rule when it
     * has no id yet, and foreignAutoRefresh loads the full rule whenever an alert is queried.
     */
    @DatabaseField(columnName = "alert_rule_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private AlertRule mAlertRule;
    
    /**
     * DATE_LONG stores the Date as epoch milliseconds, and canBeNull=false makes the database
     * reject rows without a trigger time.
     */
    @DatabaseField(canBeNull = false, columnName = "timestamp", dataType = DataType.DATE_LONG)
    private Date mTriggerTimestamp;
    
    @DatabaseField(columnName = "timestamp_offset")
    private int mTimestampOffset;
    
    @DatabaseField(columnName = "description")
    private String mDescription;
    
    @DatabaseField(columnName = "acknowledged")
    private boolean mAcknowledged;

    /* Constructors */
    public TriggeredAlert(Parcel aIn)
    {
        super();
        readFromParcel(aIn);
    }

    public TriggeredAlert()
    {
        super();
    }

	/* Accessors */
    @Override
    public int getId()
    {
        return mId;
    }

    @Override
    public void setId(int aId)
    {
        this.mId = aId;
    }
    
    @Override
    public IAlertRule getAlertRule() 
    {
        return mAlertRule;
    }

    @Override
    public void setAlertRule(IAlertRule aAlertRule) 
    {
        // The cast requires the concrete AlertRule class, because ORMLite and the Parcel code work
        // on that type; any other IAlertRule implementation throws ClassCastException here.
        this.mAlertRule = (AlertRule) aAlertRule;
    }

    @Override
    public Date getTriggerTimestamp() 
    {
        return mTriggerTimestamp;
    }

    @Override
    public void setTriggerTimestamp(Date aTriggerTimestamp) 
    {
        this.mTriggerTimestamp= aTriggerTimestamp;
    }

    @Override
    public int getTimestampOffset() 
    {
        return mTimestampOffset;
    }

    @Override
    public void setTimestampOffset(int aTimestampOffset) 
    {
        this.mTimestampOffset = aTimestampOffset;
    }

    @Override
    public String getDescription() 
    {
        return mDescription;
    }

    @Override
    public void setDescription(String aDescription) 
    {
        this.mDescription = aDescription;
    }
    
    @Override
    public boolean getAcknowledged() 
    {
        return mAcknowledged;
    }
    
    @Override
    public void setAcknowledged(boolean aAcknowledged) 
    {
        this.mAcknowledged = aAcknowledged;
    }

    /* Methods (Parcelable) */
    @Override
    public int describeContents()
    {
        return 0;  
    }

    @Override
    public void writeToParcel(Parcel aOut, int aFlags)
    {
        aOut.writeInt(mId);
        aOut.writeParcelable(mAlertRule, aFlags);
        // The timestamp must be set before parcelling, because getTime() is called on it directly;
        // it is sent as epoch milliseconds and wrapped in a new Date on read.
        aOut.writeLong(mTriggerTimestamp.getTime());
        aOut.writeInt(mTimestampOffset);
        aOut.writeString(mDescription);
        // Parcel has no boolean writer in this code, so the flag goes out as one byte, 1 for true
        // and 0 for false, and readFromParcel treats only 1 as true.
        aOut.writeByte((byte) (mAcknowledged ? 1 : 0));
    }

    private void readFromParcel(Parcel aIn)
    {
        mId = aIn.readInt();
        // The AlertRule class loader lets the nested rule be found when the Parcel is read in
        // another process.
        mAlertRule = aIn.readParcelable(AlertRule.class.getClassLoader());
        mTriggerTimestamp = new Date(aIn.readLong());
        mTimestampOffset = aIn.readInt();
        mDescription = aIn.readString();
        mAcknowledged = aIn.readByte() == 1;
    }

    private List<String> getFields()
    {
        List<String> values = new ArrayList<String>();

        values.add(format("mId [%d]", mId));
        // A missing rule shows as -1 and a missing timestamp as 0, so toString never throws on a
        // half-built alert.
        values.add(format("mAlertRule [%d]", (mAlertRule == null ? -1 : mAlertRule.getId())));
        values.add(format("mTriggerTimestamp [%d]", (mTriggerTimestamp == null ? 0 : mTriggerTimestamp.getTime())));
        values.add(format("mTimestampOffset [%d]", mTimestampOffset));
        values.add(format("mDescription [%s]", mDescription));
        values.add(format("mAcknowledged [%s]", String.valueOf(mAcknowledged)));

        return values;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }

    @Override
    public boolean equals(Object aObj)
    {
        boolean result = false;
        // Two alerts are equal when their ids match.
        if ((aObj != null) && (aObj instanceof TriggeredAlert))
        {
            TriggeredAlert temp = (TriggeredAlert) aObj;
            // Only ids are compared, so two unsaved alerts that both still hold the default id 0
            // count as equal, even with different rules or times.
            result = (this.mId == temp.getId());
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        // Matches equals: alerts with equal ids give the same hash, for example id 42 hashes to
        // 42.
        return mId;
    }

    /* Methods (Static) */
    public static final Parcelable.Creator<TriggeredAlert> CREATOR = new Parcelable.Creator()
    {
        private static TriggeredAlert readOne(final Parcel pc)
        {
            return new TriggeredAlert(pc);
        }

        @Override
        public final Object createFromParcel(Parcel arg0)
        {
            return readOne(arg0);
        }

        @Override
        public final Object[] newArray(int arg0)
        {
            return createArray(arg0);
        }

        private static TriggeredAlert[] createArray(int arg0)
        {
            return new TriggeredAlert[arg0];
        }
    };
}
