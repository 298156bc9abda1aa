/*
 * Represents one member of a shared-plan group: a display name and the user id the server knows,
 * linked to the group. It is stored in shared_plan_user through ORMLite and moved between
 * components as a Parcelable. Setters fill the fields, and the parcel methods write and read id,
 * group, display name and server user id in that order. toString joins a short summary.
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

@DatabaseTable(tableName = "shared_plan_user")
public class SharedPlanUser implements Parcelable, Serializable {

    /* Fields */
    @DatabaseField(columnName = "id", generatedId = true)
    private int                 mId;

    /**
     * Every user must belong to a group before it is saved. The group row is inserted with it if
     * it has no id yet, and reloaded whenever the user is queried.
     */
    @DatabaseField(canBeNull = false, columnName = "shared_plan_group_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private SharedPlanGroup     mSharedPlanGroup;
    
    @DatabaseField(columnName = "display_name")
    private String              mDisplayName;
    
    /**
     * Kept as a string, separate from the local generated id.
     */
    @DatabaseField(columnName = "server_user_id")
    private String              mServerUserId;
    
    /* Constructors */
    public SharedPlanUser() {
    }

    public SharedPlanUser(Parcel in) {
        readFromParcel(in);
    }

    /* Get/Set Methods */
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public SharedPlanGroup getSharedPlanGroup() {
        return mSharedPlanGroup;
    }

    public void setSharedPlanGroup(SharedPlanGroup planGroup) {
        mSharedPlanGroup = planGroup;
    }
    
    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }
    
    public String getServerUserId() {
        return mServerUserId;
    }

    public void setServerUserId(String serverUserId) {
        mServerUserId = serverUserId;
    }
    
    /* Parcelable Implementation */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        // The group goes in as a full Parcelable, so it is rebuilt on the other side rather than
        // referenced by id.
        dest.writeParcelable(mSharedPlanGroup, flags);
        dest.writeString(mDisplayName);
        dest.writeString(mServerUserId);
    }

    /**
     * Reads back in writeToParcel's order; the two strings must stay in the same sequence, or
     * display name and server id swap.
     */
    private void readFromParcel(Parcel in) {
        mId = in.readInt();
        mSharedPlanGroup = in.readParcelable(SharedPlanGroup.class.getClassLoader());
        mDisplayName = in.readString();
        mServerUserId = in.readString();
    }

    public static final Parcelable.Creator<SharedPlanUser> CREATOR = new Parcelable.Creator<SharedPlanUser>() {
        public SharedPlanUser createFromParcel(Parcel in) {
            return new SharedPlanUser(in);
        }

        public SharedPlanUser[] newArray(int size) {
            return new SharedPlanUser[size];
        }
    };

    /* ToString Implementation */
    private List<String> getFields() {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        // The group is logged by id only, or 0 when none is set.
        fields.add(Logger.format("mSharedPlanGroup [%d]", mSharedPlanGroup == null ? 0 : mSharedPlanGroup.getId()));
        fields.add(Logger.format("mAdminPassword [%s]", mDisplayName));
        fields.add(Logger.format("mGroupPin [%s]", mServerUserId));
        return fields;
    }

    @Override
    public String toString() {
        return StringUtils.join(getFields(), ",");
    }
}
