/*
 * Maps one key/value row of the persistent context table for ORMLite and lets it cross process
 * boundaries as a Parcelable. ORMLite builds rows through the no-argument constructor, while
 * callers use the two-argument one. The parcel constructor, called by CREATOR, reads id, key and
 * value in the same order writeToParcel writes them. Values are kept as strings and parsed to long
 * or int only when asked.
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
 * A persistent key/value pair.
 *
 */
@DatabaseTable(tableName = PersistentStoreSdkConstants.PersistentContext.TABLE)
public class PersistentContext implements Parcelable
{
    // 
    // Member variables
    //

    @DatabaseField(columnName = PersistentStoreSdkConstants.PersistentContext.Column.ID, generatedId = true)
    private int mId;

    /**
     * The column is unique and non-null, so a second row with an existing key fails on insert.
     */
    @DatabaseField(unique = true, columnName = PersistentStoreSdkConstants.PersistentContext.Column.KEY, canBeNull = false)
    private String mKey;

    @DatabaseField(columnName = PersistentStoreSdkConstants.PersistentContext.Column.VALUE, canBeNull = false)
    private String mValue;


    //
    // Constructor
    //
    public PersistentContext()
    {
    }

    /**
     * Assumes the parcel was written by writeToParcel, since fields are read back by position.
     */
    public PersistentContext(Parcel parcel)
    {
        readFromParcel(parcel);
    }

    /**
     * The id stays 0 until ORMLite assigns the generated id when the row is created.
     */
    public PersistentContext(String aKey, String aValue)
    {
        mKey = aKey;
        mValue = aValue;
    }

    //
    // Accessor and Mutation Methods
    //

    public int getId()
    {
        return mId;
    }
    public void setId(int aId)
    {
        mId = aId;
    }
    public String getKey()
    {
        return mKey;
    }
    public void setKey(String aKey)
    {
        mKey = aKey;
    }
    public String getValue()
    {
        return mValue;
    }
    public void setValue(String aValue)
    {
        mValue = aValue;
    }

    /**
     * Compare against another PersistentContext for logical equivalence for purposes of database migration only
     * @param aPersistentContext
     * @return true,If keys are equal, false otherwise.
     */
    public boolean isEquivalentForDatabaseMigration(PersistentContext aPersistentContext)
    {
        // Compares keys only, ignoring id and value; a null key here or a null argument throws
        // NullPointerException.
        return this.mKey.equals(aPersistentContext.getKey());
    }


    /**
     * Throws NumberFormatException for a null or non-numeric value, e.g. "12a".
     */
    public long getValueAsLong()
    {
        return Long.parseLong(mValue);
    }
    public int getValueAsInt()
    {
        // Also throws for values outside int range, e.g. "3000000000".
        return Integer.parseInt(mValue);
    }

    //
    // PARCELABLE METHODS
    //
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order id, key, value must match readFromParcel, or fields come back swapped.
        dest.writeInt(mId);
        dest.writeString(mKey);
        dest.writeString(mValue);
    }

    public static final Parcelable.Creator<PersistentContext> CREATOR = new Parcelable.Creator<PersistentContext>()
    {
        public PersistentContext createFromParcel(Parcel in)
        {
            return new PersistentContext(in);
        }

        public PersistentContext[] newArray(int size)
        {
            return new PersistentContext[size];
        }
    };

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        mKey = in.readString();
        mValue = in.readString();
    }

    //
    // DISPLAYABLE METHODS
    //
    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mKey [%s]", mKey));
        fields.add(Logger.format("mValue [%s]", mValue));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }

}
