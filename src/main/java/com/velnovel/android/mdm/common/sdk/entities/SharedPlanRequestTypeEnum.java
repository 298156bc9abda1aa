/*
 * Parcelable enum naming the shared plan group, device, stats, usage and alert requests; each
 * constant crosses a Parcel as its ordinal and is rebuilt by indexing values().
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

public enum SharedPlanRequestTypeEnum implements Parcelable {
    /**
     * Constant order is part of the parcel format: inserting or reordering constants changes which
     * request an already-written ordinal means.
     */
    SendGroupSyncRequest,
    SendGroupFetchRequestWithPin,
    SendGroupFetchServerIdOnlyRequestWithPin,
    SendGroupUpdateRequest,
    SendGroupDeleteRequest,
    SendGroupCreateRequest,
    SendGroupPinUpdateRequest,
    SendGroupJoinRequest,
    SendDeviceRegisterRequest,
    SendDeviceDeletionRequest,
    SendCombinedJoinAndRegisterRequest,
    SendGroupLeaveRequest,
    SendStatsFetchRequest,
    SendStatsDetailFetchRequest,
    SendStatsReportRequest,
    FetchUsageForSharedPlanUser,
    FetchUsageForSharedPlanDevice,
    FetchUsageForSharedPlanGroup,
    FetchAllSharedPlanTriggeredAlerts;
    
	@Override
	public int describeContents() {
		return 0;
	}
	
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<SharedPlanRequestTypeEnum> CREATOR = new Parcelable.Creator<SharedPlanRequestTypeEnum>() {
        @Override
        public SharedPlanRequestTypeEnum createFromParcel(Parcel source) { return SharedPlanRequestTypeEnum.values()[source.readInt()]; }
        @Override
        public SharedPlanRequestTypeEnum[] newArray(int size) { return new SharedPlanRequestTypeEnum[size]; }
    };
}
