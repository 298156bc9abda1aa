/*
 * Carries the result of one shared-plan request between Android components: the request's guid and
 * type, the server response code and success flag, a usage count, the group, user and device it
 * concerns, and any alerts that fired. Callers build it with the guid and type and fill the rest
 * through setters. writeToParcel and readFromParcel move all nine fields through a Parcel in one
 * fixed order, and CREATOR rebuilds an instance on the receiving side. toString prints a
 * comma-joined summary in which related objects appear only by id and the alert list only by its
 * size.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SharedPlanResponse implements Parcelable {

    /* Fields */
    private String                              mGuid;
    private SharedPlanRequestTypeEnum           mRequestType;
    private ServerResponseCodeEnum              mServerResponseCode;
    private boolean                             mWasSuccessful;
    private long                                mUsage;
    private SharedPlanGroup                     mSharedPlanGroup;
    private SharedPlanUser                      mSharedPlanUser;
    private SharedPlanDevice                    mSharedPlanDevice;
    private List<SharedPlanTriggeredAlert>      mTriggeredAlerts;

    /* Constructors */
    public SharedPlanResponse() { }
    
    /**
     * Only this constructor and the parcel path set the request type, and there is no setter for
     * it, so it stays fixed once built. The other fields keep their defaults (null, false or 0)
     * until a setter fills them.
     */
    public SharedPlanResponse(String guid, SharedPlanRequestTypeEnum requestType) {
        mGuid = guid;
        mRequestType = requestType;
    }
    
    /* Get/Set Methods */
    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public SharedPlanRequestTypeEnum getRequestType() {
        return mRequestType;
    }
    
    public ServerResponseCodeEnum getServerResponseCode() {
        return mServerResponseCode;
    }

    public void setServerResponseCode(ServerResponseCodeEnum serverResponseCode) {
        mServerResponseCode = serverResponseCode;
    }

    public boolean getWasSuccessful() {
        return mWasSuccessful;
    }

    public void setWasSuccessful(boolean wasSuccessful) {
        mWasSuccessful = wasSuccessful;
    }

    public long getUsage() {
        return mUsage;
    }

    public void setUsage(long usage) {
        mUsage = usage;
    }

    public SharedPlanGroup getSharedPlanGroup() {
        return mSharedPlanGroup;
    }

    public void setSharedPlanGroup(SharedPlanGroup sharedPlanGroup) {
        mSharedPlanGroup = sharedPlanGroup;
    }
    
    public SharedPlanUser getSharedPlanUser() {
        return mSharedPlanUser;
    }

    public void setSharedPlanUser(SharedPlanUser sharedPlanUser) {
        mSharedPlanUser = sharedPlanUser;
    }

    public SharedPlanDevice getSharedPlanDevice() {
        return mSharedPlanDevice;
    }

    public void setSharedPlanDevice(SharedPlanDevice sharedPlanDevice) {
        mSharedPlanDevice = sharedPlanDevice;
    }

    /**
     * Returns the field itself, not a copy. It is null on an instance built by either normal
     * constructor unless a list was set, and a non-null ArrayList on one rebuilt from a parcel.
     */
    public List<SharedPlanTriggeredAlert> getTriggeredAlerts() {
        return mTriggeredAlerts;
    }

    public void setTriggeredAlerts(List<SharedPlanTriggeredAlert> triggeredAlerts) {
        mTriggeredAlerts = triggeredAlerts;
    }
    
    /* Parcelable Implementation */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match readFromParcel field for field; adding or moving a write
        // without the matching read shifts every value read after it.
        dest.writeString(mGuid);
        dest.writeParcelable(mRequestType, 0);
        dest.writeParcelable(mServerResponseCode, 0);
        // The boolean travels as one byte, 1 for true and 0 for false; readFromParcel treats only
        // 1 as true.
        dest.writeByte((byte) (mWasSuccessful ? 1 : 0));
        dest.writeLong(mUsage);
        dest.writeParcelable(mSharedPlanGroup, 0);
        dest.writeParcelable(mSharedPlanUser, 0);
        dest.writeParcelable(mSharedPlanDevice, 0);
        dest.writeList(mTriggeredAlerts);
    }

    public SharedPlanResponse(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // The list is created before reading because readList adds into an existing list instead
        // of returning one, so a null list that was written comes back as an empty list.
        mTriggeredAlerts = new ArrayList<SharedPlanTriggeredAlert>();
        
        mGuid = in.readString();
        // Each readParcelable is given the class loader of the expected type so the platform can
        // find that class's CREATOR.
        mRequestType = in.readParcelable(SharedPlanRequestTypeEnum.class.getClassLoader());
        mServerResponseCode = in.readParcelable(ServerResponseCodeEnum.class.getClassLoader());
        mWasSuccessful = (in.readByte() == 1) ? true : false;
        mUsage = in.readLong();
        mSharedPlanGroup = in.readParcelable(SharedPlanGroup.class.getClassLoader());
        mSharedPlanUser = in.readParcelable(SharedPlanUser.class.getClassLoader());
        mSharedPlanDevice = in.readParcelable(SharedPlanDevice.class.getClassLoader());
        in.readList(mTriggeredAlerts, SharedPlanTriggeredAlert.class.getClassLoader());
    }

    /**
     * The platform calls this to rebuild instances; createFromParcel goes through the Parcel
     * constructor, which reads every field in write order.
     */
    public static final Parcelable.Creator<SharedPlanResponse> CREATOR = new Parcelable.Creator<SharedPlanResponse>() {
        public SharedPlanResponse createFromParcel(Parcel in) {
            return new SharedPlanResponse(in);
        }

        public SharedPlanResponse[] newArray(int size) {
            return new SharedPlanResponse[size];
        }
    };

    /* ToString Implementation */
    private List<String> getFields() {
        // Unset references are shown as 0 instead of failing, so a response with no device set
        // logs mSharedPlanDevice [0].
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mGuid [%s]", mGuid));
        fields.add(Logger.format("mRequestType [%s]", mRequestType == null ? null : mRequestType.name()));
        fields.add(Logger.format("mServerResponseCOde [%s]", mServerResponseCode == null ? null : mServerResponseCode.name()));
        fields.add(Logger.format("mWasSuccessful [%s]", String.valueOf(mWasSuccessful)));
        fields.add(Logger.format("Usage [%d]", mUsage));
        fields.add(Logger.format("mSharedPlanGroup [%d]", mSharedPlanGroup == null ? 0 : mSharedPlanGroup.getId()));
        fields.add(Logger.format("mSharedPlanUser [%d]", mSharedPlanUser == null ? 0 : mSharedPlanUser.getId()));
        fields.add(Logger.format("mSharedPlanDevice [%d]", mSharedPlanDevice == null ? 0 : mSharedPlanDevice.getId()));
        fields.add(Logger.format("mTriggeredAlerts [%d]", mTriggeredAlerts == null ? 0 : mTriggeredAlerts.size()));
        return fields;
    }

    @Override
    public String toString() {
        // Joins the entries from getFields with commas, in the order they were added.
        return StringUtils.join(getFields(), ",");
    }

}
