/*
 * Declares thirty-five void request methods and the Binder machinery that carries them between
 * processes. A caller gets an IAsyncService from Stub.asInterface. If the binder lives in the same
 * process, that is the implementation itself; otherwise it is a Proxy around the binder. For each
 * call, Proxy writes the interface token and then every argument, in a fixed order, into a Parcel
 * and sends it as a one-way transaction. On the receiving side, Stub.onTransact checks the token,
 * reads the arguments back in the same order and calls the matching abstract method on the
 * concrete subclass. No reply parcel is used, so results can only return through the ICallback
 * binder that all but two methods pass last. The write order, the read order and the code
 * numbering for each call must stay identical on both sides.
 */
package com.velnovel.android.mdm.common.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.velnovel.android.mdm.common.sdk.entities.GeoRegion;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MdmDate;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPinRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUser;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;

import java.util.List;

/**
 * No method returns a value. Over the remote path a call returns as soon as the transaction is
 * queued, so any outcome has to be reported later through the ICallback argument, where one
 * exists. Implementations extend Stub; callers hold either that Stub directly or a Proxy,
 * depending on which process owns the binder.
 */
public interface IAsyncService extends IInterface
{
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IAsyncService
    {
        /**
         * Interface token written first into every outgoing parcel and checked first in every
         * incoming one. It is also the key under which the stub registers itself for in-process
         * lookup, so both processes must use exactly this string or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.velnovel.android.mdm.common.sdk.IAsyncService";

        /**
         * Transaction codes are consecutive offsets from Binder.FIRST_CALL_TRANSACTION, which is
         * 1. So checkDatabaseConnection travels as code 1 and checkNewVersionNotification (offset
         * 34) as code 35. The receiving switch dispatches on these numbers alone, so both
         * processes must agree on the whole table; inserting a code in the middle shifts every
         * later one and routes calls to the wrong method.
         */
        static final int TRANSACTION_checkDatabaseConnection                           = Binder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_fetchAllTriggeredAlerts                           = Binder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_fetchTriggeredAlertsForPlan                       = Binder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_fetchRawUsage                                     = Binder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_fetchUsage                                        = Binder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_fetchUsageInRegion                                = Binder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_fetchTotalUsage                                   = Binder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_fetchEarliestUsageDate                            = Binder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_fetchEarliestLocationUsageDate                    = Binder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_fetchDatabaseExtract                              = Binder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_fetchDebugPackage                                 = Binder.FIRST_CALL_TRANSACTION + 10;

        /**
         * The offsets continue without a gap from the block above. The blank lines only group the
         * codes visually and have no effect on the numbering.
         */
        static final int TRANSACTION_sendGenericSyncRequest                            = Binder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_sendGroupSyncRequest                              = Binder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_sendGroupFetchRequestWithPin                      = Binder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_sendGroupFetchServerIdOnlyRequestWithPin          = Binder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_sendGroupUpdateRequest                            = Binder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_sendGroupUpdateRequestWithLocalDevices            = Binder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_sendGroupDeleteRequest                            = Binder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_sendGroupCreateRequest                            = Binder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_sendGroupPinUpdateRequest                         = Binder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_sendGroupJoinRequest                              = Binder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_sendDeviceRegisterRequest                         = Binder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_sendDeviceDeletionRequest                         = Binder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_sendCombinedJoinAndRegisterRequest                = Binder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_sendGroupLeaveRequest                             = Binder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_sendStatsFetchRequest                             = Binder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_sendStatsDetailFetchRequest                       = Binder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_sendStatsReportRequest                            = Binder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_fetchUsageForSharedPlanUser                       = Binder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_fetchUsageForSharedPlanDevice                     = Binder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_fetchUsageForSharedPlanGroup                      = Binder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_fetchAllSharedPlanTriggeredAlerts                 = Binder.FIRST_CALL_TRANSACTION + 31;

        /**
         * Last block: ending at offset 34 gives thirty-five codes, one per abstract method
         * declared below. A new method appended at offset 35 leaves every existing code untouched.
         */
        static final int TRANSACTION_debugGenerateData                                 = Binder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_handlePermissionStateChange                       = Binder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_checkNewVersionNotification                       = Binder.FIRST_CALL_TRANSACTION + 34;
        
        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub()
        {
            // Registering this object under DESCRIPTOR makes queryLocalInterface on the same
            // binder return it. asInterface relies on that to skip parceling entirely for callers
            // in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IAsyncService interface,
         * generating a proxy if needed.
         */
        public static IAsyncService asInterface(IBinder obj)
        {
            // A null binder yields null rather than a Proxy wrapped around nothing, so callers
            // must null-check the result before calling through it.
            if ((obj == null))
            {
                return null;
            }
            // queryLocalInterface returns the object attached under DESCRIPTOR only when the
            // binder belongs to this process. For a binder from another process it returns null,
            // and control falls through to the Proxy branch.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAsyncService)))
            {
                // In-process case: the caller receives the implementation itself. Calls then run
                // synchronously on the caller's thread, with no parceling, no one-way behaviour
                // and the caller's own object references as arguments.
                return (IAsyncService) iin;
            }
            // Cross-process case: every call is marshalled into a Parcel and sent through obj.
            // Each asInterface call allocates a new Proxy, so keeping the returned reference
            // avoids rebuilding the wrapper.
            return new IAsyncService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            // The stub is itself the Binder, so it hands out itself. Proxy instead returns the
            // remote binder it wraps.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Each case mirrors one Proxy method: it validates the token, reads the arguments in
            // exactly the order that method wrote them, and calls the abstract method on this
            // object. Apart from INTERFACE_TRANSACTION, nothing is written to reply, which matches
            // the null reply parcel the proxy sends with FLAG_ONEWAY.
            switch (code)
            {
                // Framework query for the interface name; answering with DESCRIPTOR tells the
                // client which interface this binder serves. The query carries no token, so no
                // enforceInterface precedes it.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_checkDatabaseConnection:
                {
                    // enforceInterface consumes the leading token and throws SecurityException if
                    // it differs from DESCRIPTOR, so a parcel meant for another interface is
                    // refused before any argument is read. It must run first because the token
                    // sits at the front of the parcel.
                    data.enforceInterface(DESCRIPTOR);
                    // The callback binder is the last item the proxy writes, so it is read last.
                    // asInterface turns it into a local ICallback when the callback lives in this
                    // process, or a proxy when it lives in the caller's.
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.checkDatabaseConnection(callback);
                    return true;
                }

                case TRANSACTION_fetchAllTriggeredAlerts:
                {
                    data.enforceInterface(DESCRIPTOR);
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.fetchAllTriggeredAlerts(callback);
                    return true;
                }

                case TRANSACTION_fetchTriggeredAlertsForPlan:
                {
                    data.enforceInterface(DESCRIPTOR);

                    // Nullable parcelables use a one-int presence marker: the proxy writes 1
                    // followed by the object's own fields, or just 0 for null. On 0, planConfig
                    // stays null and nothing further is consumed for it, so the next read lands on
                    // the callback binder.
                    PlanConfig planConfig = null;
                    if (0 != data.readInt())
                    {
                        planConfig = PlanConfig.CREATOR.createFromParcel(data);
                    }
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.fetchTriggeredAlertsForPlan(planConfig, callback);
                    return true;
                }

                case TRANSACTION_fetchRawUsage:
                {
                    data.enforceInterface(DESCRIPTOR);

                    // readString yields null when the proxy wrote a null string, so id may be null
                    // when it reaches fetchRawUsage.
                    String id = data.readString();

                    // The two bounds are raw long values with no checks here. A start later than
                    // the end, or a negative value, is passed on to the implementation as sent.
                    long startDateInMillis = data.readLong();
                    long endDateInMillis = data.readLong();

                    // createTypedArrayList reads a length and then that many PlanConfig entries. A
                    // list the proxy wrote as null comes back as null, not as an empty list, while
                    // an empty list comes back empty.
                    List<PlanConfig> planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);

                    // Same presence-marker pattern, used twice in a row. The category marker must
                    // be read before the filter marker because that is the order the proxy writes
                    // them.
                    UsageCategoryEnum usageCategory = null;
                    if (0 != data.readInt())
                    {
                        usageCategory = UsageCategoryEnum.CREATOR.createFromParcel(data);
                    }

                    UsageFilterEnum usageFilter = null;
                    if (0 != data.readInt())
                    {
                        usageFilter = UsageFilterEnum.CREATOR.createFromParcel(data);
                    }

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());

                    this.fetchRawUsage(id, startDateInMillis, endDateInMillis, planConfigs, usageCategory, usageFilter, callback);
                    return true;
                }

                case TRANSACTION_fetchUsage:
                {
                    data.enforceInterface(DESCRIPTOR);

                    String id = data.readString();

                    long startDateInMillis = data.readLong();
                    long endDateInMillis = data.readLong();

                    List<PlanConfig> planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);

                    UsageCategoryEnum usageCategory = null;
                    if (0 != data.readInt())
                    {
                        usageCategory = UsageCategoryEnum.CREATOR.createFromParcel(data);
                    }

                    UsageFilterEnum usageFilter = null;
                    if (0 != data.readInt())
                    {
                        usageFilter = UsageFilterEnum.CREATOR.createFromParcel(data);
                    }

                    // Booleans travel as ints: the proxy writes 1 or 0, and any non-zero value
                    // reads as true. These two ints carry no presence marker, unlike the nullable
                    // objects around them.
                    boolean aggregated = (0 != data.readInt());
                    boolean aggregateRegions = (0 != data.readInt());

                    IntervalTypeEnum intervalTypeEnum = null;
                    if (0 != data.readInt())
                    {
                        intervalTypeEnum = IntervalTypeEnum.CREATOR.createFromParcel(data);
                    }

                    // intervalCount is a plain int with neither a marker nor a range check, so
                    // zero or negative counts reach fetchUsage unchanged.
                    int intervalCount = data.readInt();

                    // Trace for a null interval type and a non-null oldestDate: after the two
                    // boolean ints the parcel holds 0 (no interval type), then the intervalCount
                    // int, then 1 and the MdmDate fields, then the callback binder.
                    MdmDate oldestDate = null;
                    if (0 != data.readInt())
                    {
                        oldestDate = MdmDate.CREATOR.createFromParcel(data);
                    }

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());

                    // This case reads twelve values, the longest list of any transaction. Changing
                    // the order on either side, or the parcel format of any of these types,
                    // misaligns every read after the change.
                    this.fetchUsage(id, startDateInMillis, endDateInMillis, planConfigs, usageCategory,
                        usageFilter, aggregated, aggregateRegions, intervalTypeEnum, intervalCount, oldestDate, callback);
                    return true;
                }

                case TRANSACTION_fetchUsageInRegion:
                {
                    data.enforceInterface(DESCRIPTOR);

                    String id = data.readString();

                    long startDateInMillis = data.readLong();
                    long endDateInMillis = data.readLong();


                    // Unlike the other usage fetches, the region sits between the date range and
                    // the plan list, matching where the proxy writes it. Reading the list first
                    // would treat the region's marker int as a list length.
                    GeoRegion geoRegion = null;
                    if (0 != data.readInt())
                    {
                        geoRegion = GeoRegion.CREATOR.createFromParcel(data);
                    }

                    List<PlanConfig> planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);

                    UsageCategoryEnum usageCategory = null;
                    if (0 != data.readInt())
                    {
                        usageCategory = UsageCategoryEnum.CREATOR.createFromParcel(data);
                    }

                    UsageFilterEnum usageFilter = null;
                    if (0 != data.readInt())
                    {
                        usageFilter = UsageFilterEnum.CREATOR.createFromParcel(data);
                    }

                    // enterExit is one more 0/1 int, written after the filter and before the
                    // callback; any non-zero value reads as true.
                    boolean enterExit = (0 != data.readInt());

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());

                    this.fetchUsageInRegion(id, startDateInMillis, endDateInMillis, geoRegion, planConfigs, usageCategory, usageFilter, enterExit, callback);
                    return true;
                }

                case TRANSACTION_fetchTotalUsage:
                {
                    data.enforceInterface(DESCRIPTOR);

                    // Same layout as fetchRawUsage (id, two longs, plan list, two marked enums,
                    // callback). Only the transaction code tells the two apart.
                    String id = data.readString();

                    long startDateInMillis = data.readLong();
                    long endDateInMillis = data.readLong();

                    List<PlanConfig> planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);

                    UsageCategoryEnum usageCategory = null;
                    if (0 != data.readInt())
                    {
                        usageCategory = UsageCategoryEnum.CREATOR.createFromParcel(data);
                    }

                    UsageFilterEnum usageFilter = null;
                    if (0 != data.readInt())
                    {
                        usageFilter = UsageFilterEnum.CREATOR.createFromParcel(data);
                    }

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());

                    this.fetchTotalUsage(id, startDateInMillis, endDateInMillis, planConfigs, usageCategory, usageFilter, callback);
                    return true;
                }

                case TRANSACTION_fetchEarliestUsageDate:
                {
                    data.enforceInterface(DESCRIPTOR);

                    // No date range here: the id and plan list are followed only by the category
                    // marker, then the callback binder.
                    String id = data.readString();

                    List<PlanConfig> planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);

                    UsageCategoryEnum usageCategory = null;
                    if (0 != data.readInt())
                    {
                        usageCategory = UsageCategoryEnum.CREATOR.createFromParcel(data);
                    }

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());

                    this.fetchEarliestUsageDate(id, planConfigs, usageCategory, callback);
                    return true;
                }

                case TRANSACTION_fetchEarliestLocationUsageDate:
                {
                    data.enforceInterface(DESCRIPTOR);

                    // Like fetchEarliestUsageDate but without a category, so the plan list is
                    // followed directly by the callback binder.
                    String id = data.readString();

                    List<PlanConfig> planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());

                    this.fetchEarliestLocationUsageDate(id, planConfigs, callback);
                    return true;
                }

                case TRANSACTION_fetchDatabaseExtract:
                {
                    data.enforceInterface(DESCRIPTOR);

                    // This case and fetchDebugPackage below read an identical layout of two longs
                    // and a callback, so only the code decides which method runs.
                    long startDateInMillis = data.readLong();
                    long endDateInMillis = data.readLong();

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());

                    this.fetchDatabaseExtract(startDateInMillis, endDateInMillis, callback);
                    return true;
                }

                case TRANSACTION_fetchDebugPackage:
                {
                    data.enforceInterface(DESCRIPTOR);

                    long startDateInMillis = data.readLong();
                    long endDateInMillis = data.readLong();

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());

                    this.fetchDebugPackage(startDateInMillis, endDateInMillis, callback);
                    return true;
                }

                case TRANSACTION_sendGenericSyncRequest:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Along with handlePermissionStateChange, one of only two cases that read no
                    // callback. The parcel holds just the token and this 0/1 int, so this
                    // interface gives the implementation no route back to the caller.
                    boolean includeSharedPlanData = (0 != data.readInt());
                    this.sendGenericSyncRequest(includeSharedPlanData);
                    return true;
                }

                case TRANSACTION_sendGroupSyncRequest:
                {
                    data.enforceInterface(DESCRIPTOR);

                    String serverId = data.readString();

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.sendGroupSyncRequest(serverId, callback);
                    return true;
                }

                case TRANSACTION_sendGroupFetchRequestWithPin:
                {
                    data.enforceInterface(DESCRIPTOR);

                    // alias and pin are two consecutive strings. Swapping their order on one side
                    // would pass the pin as the alias with no error, because both are plain
                    // strings.
                    String alias = data.readString();

                    String pin = data.readString();

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.sendGroupFetchRequestWithPin(alias, pin, callback);
                    return true;
                }

                case TRANSACTION_sendGroupFetchServerIdOnlyRequestWithPin:
                {
                    data.enforceInterface(DESCRIPTOR);

                    // Only alias and callback are read. The layout holds no pin string, matching
                    // what the proxy writes for this code.
                    String alias = data.readString();

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.sendGroupFetchServerIdOnlyRequestWithPin(alias, callback);
                    return true;
                }

                case TRANSACTION_sendGroupUpdateRequest:
                {
                    data.enforceInterface(DESCRIPTOR);

                    String serverId = data.readString();

                    String pin = data.readString();

                    // Parcel order for this case is serverId, pin, the marked plan config, a 0/1
                    // flag, the device list, then the callback. A marker of 0 leaves planConfig
                    // null.
                    SharedPlanPlanConfig planConfig = null;
                    if (0 != data.readInt())
                    {
                        planConfig = SharedPlanPlanConfig.CREATOR.createFromParcel(data);
                    }

                    boolean fetchServerSidePlanConfig = (0 != data.readInt());

                    // devices comes back null when the proxy wrote a null list and empty when it
                    // wrote an empty one, so the implementation can tell the two cases apart.
                    List<SharedPlanDevice> devices = data.createTypedArrayList(SharedPlanDevice.CREATOR);

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());

                    this.sendGroupUpdateRequest(serverId, pin, planConfig, fetchServerSidePlanConfig, devices, callback);
                    return true;
                }

                case TRANSACTION_sendGroupUpdateRequestWithLocalDevices:
                {
                    data.enforceInterface(DESCRIPTOR);

                    String serverId = data.readString();

                    String pin = data.readString();

                    SharedPlanPlanConfig planConfig = null;
                    if (0 != data.readInt())
                    {
                        planConfig = SharedPlanPlanConfig.CREATOR.createFromParcel(data);
                    }

                    // The start of this layout matches sendGroupUpdateRequest, but a second 0/1
                    // int takes the place of the device list. The two cases therefore cannot share
                    // reading code.
                    boolean fetchServerSidePlanConfig = (0 != data.readInt());

                    boolean fetchServerSideDevices = (0 != data.readInt());

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());

                    this.sendGroupUpdateRequestWithLocalDevices(serverId, pin, planConfig, fetchServerSidePlanConfig, fetchServerSideDevices, callback);
                    return true;
                }

                case TRANSACTION_sendGroupDeleteRequest:
                {
                    data.enforceInterface(DESCRIPTOR);

                    String serverId = data.readString();

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.sendGroupDeleteRequest(serverId, callback);
                    return true;
                }

                case TRANSACTION_sendGroupCreateRequest:
                {
                    data.enforceInterface(DESCRIPTOR);

                    String alias = data.readString();

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.sendGroupCreateRequest(alias, callback);
                    return true;
                }

                case TRANSACTION_sendGroupPinUpdateRequest:
                {
                    data.enforceInterface(DESCRIPTOR);

                    String serverId = data.readString();

                    // Marked enum, as elsewhere. A marker of 0 delivers a null pinRequestType to
                    // the implementation.
                    SharedPlanPinRequestTypeEnum pinRequestType = null;
                    if (0 != data.readInt())
                    {
                        pinRequestType = SharedPlanPinRequestTypeEnum.CREATOR.createFromParcel(data);
                    }

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.sendGroupPinUpdateRequest(serverId, pinRequestType, callback);
                    return true;
                }

                case TRANSACTION_sendGroupJoinRequest:
                {
                    data.enforceInterface(DESCRIPTOR);

                    // The callback is the only argument. sendDeviceRegisterRequest and
                    // sendCombinedJoinAndRegisterRequest below read the same one-item layout.
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.sendGroupJoinRequest(callback);
                    return true;
                }

                case TRANSACTION_sendDeviceRegisterRequest:
                {
                    data.enforceInterface(DESCRIPTOR);

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.sendDeviceRegisterRequest(callback);
                    return true;
                }

                case TRANSACTION_sendDeviceDeletionRequest:
                {
                    data.enforceInterface(DESCRIPTOR);

                    String serverId = data.readString();

                    // serverId first, then the marked device. sendStatsDetailFetchRequest reads
                    // the same marked-device format but with no string before it.
                    SharedPlanDevice device = null;
                    if (0 != data.readInt())
                    {
                        device = SharedPlanDevice.CREATOR.createFromParcel(data);
                    }

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.sendDeviceDeletionRequest(serverId, device, callback);
                    return true;
                }

                case TRANSACTION_sendCombinedJoinAndRegisterRequest:
                {
                    data.enforceInterface(DESCRIPTOR);

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.sendCombinedJoinAndRegisterRequest(callback);
                    return true;
                }

                case TRANSACTION_sendGroupLeaveRequest:
                {
                    data.enforceInterface(DESCRIPTOR);

                    String serverId = data.readString();

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.sendGroupLeaveRequest(serverId, callback);
                    return true;
                }

                case TRANSACTION_sendStatsFetchRequest:
                {
                    data.enforceInterface(DESCRIPTOR);

                    long startDateInMillis = data.readLong();
                    long endDateInMillis = data.readLong();

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.sendStatsFetchRequest(startDateInMillis, endDateInMillis, callback);
                    return true;
                }

                case TRANSACTION_sendStatsDetailFetchRequest:
                {
                    data.enforceInterface(DESCRIPTOR);

                    // No id precedes the device here, unlike fetchUsageForSharedPlanDevice. The
                    // layout is marked device, start, end, callback.
                    SharedPlanDevice device = null;
                    if (0 != data.readInt())
                    {
                        device = SharedPlanDevice.CREATOR.createFromParcel(data);
                    }

                    long startDateInMillis = data.readLong();
                    long endDateInMillis = data.readLong();

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.sendStatsDetailFetchRequest(device, startDateInMillis, endDateInMillis, callback);
                    return true;
                }

                case TRANSACTION_sendStatsReportRequest:
                {
                    data.enforceInterface(DESCRIPTOR);

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.sendStatsReportRequest(callback);
                    return true;
                }

                case TRANSACTION_fetchUsageForSharedPlanUser:
                {
                    data.enforceInterface(DESCRIPTOR);

                    String id = data.readString();

                    // The three shared-plan usage fetches share one layout (id, a marked object,
                    // start, end, callback) and differ only in the object's type. The transaction
                    // code alone decides which CREATOR parses those bytes.
                    SharedPlanUser sharedPlanUser = null;
                    if (0 != data.readInt())
                    {
                        sharedPlanUser = SharedPlanUser.CREATOR.createFromParcel(data);
                    }

                    long startDateInMillis = data.readLong();
                    long endDateInMillis = data.readLong();

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());

                    this.fetchUsageForSharedPlanUser(id, sharedPlanUser, startDateInMillis, endDateInMillis, callback);
                    return true;
                }

                case TRANSACTION_fetchUsageForSharedPlanDevice:
                {
                    data.enforceInterface(DESCRIPTOR);

                    String id = data.readString();

                    SharedPlanDevice sharedPlanDevice = null;
                    if (0 != data.readInt())
                    {
                        sharedPlanDevice = SharedPlanDevice.CREATOR.createFromParcel(data);
                    }

                    long startDateInMillis = data.readLong();
                    long endDateInMillis = data.readLong();

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());

                    this.fetchUsageForSharedPlanDevice(id, sharedPlanDevice, startDateInMillis, endDateInMillis, callback);
                    return true;
                }

                case TRANSACTION_fetchUsageForSharedPlanGroup:
                {
                    data.enforceInterface(DESCRIPTOR);

                    String id = data.readString();

                    SharedPlanGroup sharedPlanGroup = null;
                    if (0 != data.readInt())
                    {
                        sharedPlanGroup = SharedPlanGroup.CREATOR.createFromParcel(data);
                    }

                    long startDateInMillis = data.readLong();
                    long endDateInMillis = data.readLong();

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());

                    this.fetchUsageForSharedPlanGroup(id, sharedPlanGroup, startDateInMillis, endDateInMillis, callback);
                    return true;
                }
                // Reads only the callback binder, the same layout as fetchAllTriggeredAlerts and
                // checkDatabaseConnection.
                case TRANSACTION_fetchAllSharedPlanTriggeredAlerts:
                {
                    data.enforceInterface(DESCRIPTOR);
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.fetchAllSharedPlanTriggeredAlerts(callback);
                    return true;
                }

                case TRANSACTION_debugGenerateData:
                {
                    data.enforceInterface(DESCRIPTOR);

                    // Debug generation reads two longs, two ints, a string array, an int and a 0/1
                    // int, in that order. The interval and iteration values are ints here, not
                    // longs, so widening one side alone would shift every later read by four
                    // bytes.
                    long startTimeMillis = data.readLong();
                    long durationMillis = data.readLong();
                    int updateIntervalMillis = data.readInt();
                    int maxDataDrawArcIterations = data.readInt();
                    // createStringArray yields null when the proxy wrote a null array; otherwise
                    // it yields a new array of the written length, whose elements may themselves
                    // be null.
                    String[] networkTypesJsonStrings = data.createStringArray();

                    int popMinByte = data.readInt();

                    boolean debugGeoRegion = (0 != data.readInt());

                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());

                    this.debugGenerateData(startTimeMillis, durationMillis, updateIntervalMillis, maxDataDrawArcIterations,
                            networkTypesJsonStrings, popMinByte, debugGeoRegion, callback);

                    return true;
                }

                case TRANSACTION_handlePermissionStateChange:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The two arrays are read separately and their lengths are not compared here.
                    // The implementation receives them exactly as sent.
                    String[] permissions = data.createStringArray();
                    int[] grantResults = data.createIntArray();
                    this.handlePermissionStateChange(permissions, grantResults);
                    return true;
                }

                case TRANSACTION_checkNewVersionNotification:
                {
                    // Callback-only layout, read like the other single-argument cases.
                    data.enforceInterface(DESCRIPTOR);
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.checkNewVersionNotification(callback);
                    return true;
                }
            }

            // Codes not listed here fall through to Binder's own handling, which serves the
            // framework's built-in codes and returns false for anything else.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy implementation of IAsyncService for caller-side IPC.
         */
        private static final class Proxy implements IAsyncService
        {
            /**
             * Binder of the remote stub; every proxy method sends its transaction through it. It
             * is set once in the constructor and never reassigned.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            public IBinder asBinder()
            {
                // Returns the wrapped remote binder, so handing this proxy on to another process
                // forwards the service's own binder rather than anything proxy-specific.
                return mRemote;
            }

            public void checkDatabaseConnection(ICallback callback) throws RemoteException
            {
                // Parcels come from a shared pool. The finally block returns this one with recycle
                // even when transact throws, and it must not be touched after that.
                Parcel _data = Parcel.obtain();
                try
                {
                    // The token must be written first, because Stub.onTransact calls
                    // enforceInterface before reading anything else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is written as a null binder rather than skipped. This keeps
                    // the item count unchanged, so the receiver still finds the callback in the
                    // last slot.
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    // FLAG_ONEWAY with a null reply parcel means transact returns once the call is
                    // handed to the binder driver, without waiting for the implementation to run.
                    // Exceptions thrown by the implementation never come back here, but a
                    // RemoteException from the transport itself can still propagate to the caller.
                    mRemote.transact(Stub.TRANSACTION_checkDatabaseConnection, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            public void fetchAllTriggeredAlerts(ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchAllTriggeredAlerts, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            public void fetchTriggeredAlertsForPlan(PlanConfig planConfig, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the presence marker the stub reads: 1 followed by the object's fields
                    // through writeToParcel with flags 0, or 0 alone for null.
                    if (null != planConfig)
                    {
                        _data.writeInt(1);
                        planConfig.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchTriggeredAlertsForPlan, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }

            }

            public void fetchRawUsage(String id, long startDateInMillis, long endDateInMillis, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategory, UsageFilterEnum usageFilter,
                ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // This argument order is the contract with the fetchRawUsage case in
                    // onTransact: id, start, end, plan list, category, filter, callback.
                    _data.writeString(id);
                    _data.writeLong(startDateInMillis);
                    _data.writeLong(endDateInMillis);
                    // writeTypedList writes the list length and then each element's own parcel
                    // form. A null list is written as length -1, which the stub reads back as
                    // null.
                    _data.writeTypedList(planConfigs);
                    if (null != usageCategory)
                    {
                        _data.writeInt(1);
                        usageCategory.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    if (null != usageFilter)
                    {
                        _data.writeInt(1);
                        usageFilter.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchRawUsage, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            public void fetchUsage(String id, long startDateInMillis, long endDateInMillis, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategory, UsageFilterEnum usageFilter,
                boolean aggregated, boolean aggregateRegions, IntervalTypeEnum intervalTypeEnum, int intervalCount, MdmDate oldestDate, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    // Worked layout: two plan configs, null category, a filter, aggregated true,
                    // aggregateRegions false, null interval type, intervalCount 7 and null
                    // oldestDate produce token, id, start, end, 2 plus both configs, 0, 1 plus the
                    // filter, 1, 0, 0, 7, 0, then the callback binder.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    _data.writeLong(startDateInMillis);
                    _data.writeLong(endDateInMillis);
                    _data.writeTypedList(planConfigs);
                    if (null != usageCategory)
                    {
                        _data.writeInt(1);
                        usageCategory.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    if (null != usageFilter)
                    {
                        _data.writeInt(1);
                        usageFilter.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }

                    // Booleans become 1 or 0 ints with no presence marker, since a primitive
                    // cannot be null.
                    _data.writeInt(aggregated ? 1 : 0);
                    _data.writeInt(aggregateRegions ? 1 : 0);

                    if (null != intervalTypeEnum)
                    {
                        _data.writeInt(1);
                        intervalTypeEnum.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }

                    // A plain int, placed between the interval type and the oldest date, exactly
                    // where the stub reads it.
                    _data.writeInt(intervalCount);

                    if (null != oldestDate)
                    {
                        _data.writeInt(1);
                        oldestDate.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }

                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchUsage, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            public void fetchUsageInRegion(String id, long startDateInMillis, long endDateInMillis, GeoRegion geoRegion, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategory,
                UsageFilterEnum usageFilter, boolean enterExit, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    _data.writeLong(startDateInMillis);
                    _data.writeLong(endDateInMillis);
                    // The region goes after the date range and before the plan list, the position
                    // the fetchUsageInRegion case reads it from.
                    if (null != geoRegion)
                    {
                        _data.writeInt(1);
                        geoRegion.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    _data.writeTypedList(planConfigs);
                    if (null != usageCategory)
                    {
                        _data.writeInt(1);
                        usageCategory.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    if (null != usageFilter)
                    {
                        _data.writeInt(1);
                        usageFilter.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    _data.writeInt(enterExit ? 1 : 0);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchUsageInRegion, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            public void fetchTotalUsage(String id, long startDateInMillis, long endDateInMillis, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategory, UsageFilterEnum usageFilter,
                ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    _data.writeLong(startDateInMillis);
                    _data.writeLong(endDateInMillis);
                    _data.writeTypedList(planConfigs);
                    if (null != usageCategory)
                    {
                        _data.writeInt(1);
                        usageCategory.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    if (null != usageFilter)
                    {
                        _data.writeInt(1);
                        usageFilter.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchTotalUsage, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            public void fetchEarliestUsageDate(String id, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategory, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    _data.writeTypedList(planConfigs);
                    if (null != usageCategory)
                    {
                        _data.writeInt(1);
                        usageCategory.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchEarliestUsageDate, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            public void fetchEarliestLocationUsageDate(String id, List<PlanConfig> planConfigs, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    _data.writeTypedList(planConfigs);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchEarliestLocationUsageDate, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            public void fetchDatabaseExtract(long startDateInMillis, long endDateInMillis, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(startDateInMillis);
                    _data.writeLong(endDateInMillis);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchDatabaseExtract, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            public void fetchDebugPackage(long startDateInMillis, long endDateInMillis, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(startDateInMillis);
                    _data.writeLong(endDateInMillis);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchDebugPackage, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void sendGenericSyncRequest(boolean includeSharedPlanData) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The flag is the only argument after the token; no callback binder follows,
                    // so the parcel ends here.
                    _data.writeInt((int) (includeSharedPlanData ? 1 : 0));
                    mRemote.transact(Stub.TRANSACTION_sendGenericSyncRequest, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void sendGroupSyncRequest(String serverId, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serverId);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendGroupSyncRequest, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void sendGroupFetchRequestWithPin(String alias, String pin, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(alias);
                    // pin follows alias immediately, and the stub reads the two strings in this
                    // same order.
                    _data.writeString(pin);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendGroupFetchRequestWithPin, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void sendGroupFetchServerIdOnlyRequestWithPin(String alias, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the alias is written for this code; the stub reads it and then the
                    // callback.
                    _data.writeString(alias);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendGroupFetchServerIdOnlyRequestWithPin, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            public void sendGroupUpdateRequest(String serverId, String pin, SharedPlanPlanConfig planConfig, boolean fetchServerSidePlanConfig, List<SharedPlanDevice> devices,
                ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serverId);
                    _data.writeString(pin);
                    if (null != planConfig)
                    {
                        _data.writeInt(1);
                        planConfig.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }

                    // The flag sits between the plan config and the device list.
                    // sendGroupUpdateRequestWithLocalDevices writes a second flag in the list's
                    // place.
                    _data.writeInt((int) (fetchServerSidePlanConfig ? 1 : 0));

                    // A null devices list is written as length -1 and arrives as null; an empty
                    // list arrives empty.
                    _data.writeTypedList(devices);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendGroupUpdateRequest, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void sendGroupUpdateRequestWithLocalDevices(String serverId, String pin, SharedPlanPlanConfig planConfig, boolean fetchServerSidePlanConfig, boolean fetchServerSideDevices,
                ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serverId);
                    _data.writeString(pin);
                    if (null != planConfig)
                    {
                        _data.writeInt(1);
                        planConfig.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }

                    _data.writeInt((int) (fetchServerSidePlanConfig ? 1 : 0));

                    // Second flag, written in the position where sendGroupUpdateRequest writes its
                    // device list.
                    _data.writeInt((int) (fetchServerSideDevices ? 1 : 0));


                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendGroupUpdateRequestWithLocalDevices, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void sendGroupDeleteRequest(String serverId, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serverId);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendGroupDeleteRequest, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void sendGroupCreateRequest(String alias, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(alias);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendGroupCreateRequest, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void sendGroupPinUpdateRequest(String serverId, SharedPlanPinRequestTypeEnum pinRequestType, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serverId);
                    if (null != pinRequestType)
                    {
                        _data.writeInt(1);
                        // The enum is parcelled like any other marked object: 1 and its own
                        // writeToParcel output, or 0 alone.
                        pinRequestType.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendGroupPinUpdateRequest, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void sendGroupJoinRequest(ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendGroupJoinRequest, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void sendDeviceRegisterRequest(ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendDeviceRegisterRequest, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void sendDeviceDeletionRequest(String serverId, SharedPlanDevice device, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serverId);
                    if (null != device)
                    {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendDeviceDeletionRequest, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void sendCombinedJoinAndRegisterRequest(ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendCombinedJoinAndRegisterRequest, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void sendGroupLeaveRequest(String serverId, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serverId);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendGroupLeaveRequest, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void sendStatsFetchRequest(long startDateInMillis, long endDateInMillis, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(startDateInMillis);
                    _data.writeLong(endDateInMillis);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendStatsFetchRequest, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void sendStatsDetailFetchRequest(SharedPlanDevice device, long startDateInMillis, long endDateInMillis, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Device first, then the date range, matching the read order in the
                    // sendStatsDetailFetchRequest case.
                    if (null != device)
                    {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    _data.writeLong(startDateInMillis);
                    _data.writeLong(endDateInMillis);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendStatsDetailFetchRequest, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void sendStatsReportRequest(ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendStatsReportRequest, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void fetchUsageForSharedPlanUser(String id, SharedPlanUser searchUser, long startDateInMillis, long endDateInMillis, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    // The marked user goes after the id and before the dates. The per-device and
                    // per-group methods below use the same layout with a different object type.
                    if (null != searchUser)
                    {
                        _data.writeInt(1);
                        searchUser.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }

                    _data.writeLong(startDateInMillis);
                    _data.writeLong(endDateInMillis);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchUsageForSharedPlanUser, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void fetchUsageForSharedPlanDevice(String id, SharedPlanDevice searchDevice, long startDateInMillis, long endDateInMillis, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    if (null != searchDevice)
                    {
                        _data.writeInt(1);
                        searchDevice.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }

                    _data.writeLong(startDateInMillis);
                    _data.writeLong(endDateInMillis);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchUsageForSharedPlanDevice, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void fetchUsageForSharedPlanGroup(String id, SharedPlanGroup sharedPlanGroup, long startDateInMillis, long endDateInMillis, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    if (null != sharedPlanGroup)
                    {
                        _data.writeInt(1);
                        sharedPlanGroup.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }

                    _data.writeLong(startDateInMillis);
                    _data.writeLong(endDateInMillis);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchUsageForSharedPlanGroup, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void fetchAllSharedPlanTriggeredAlerts(ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchAllSharedPlanTriggeredAlerts, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            public void debugGenerateData(long startTimeMillis, long durationMillis, int updateIntervalMillis, int maxDataDrawArcIterations,
                String[] networkTypesJsonStrings, int popMinByte, boolean debugGeoRegion, ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // Write order mirrors the debugGenerateData case: two longs, two ints, the
                    // string array, an int, a 0/1 int, then the callback.
                    _data.writeLong(startTimeMillis);
                    _data.writeLong(durationMillis);
                    _data.writeInt(updateIntervalMillis);
                    _data.writeInt(maxDataDrawArcIterations);
                    // writeStringArray writes the length and then each string; a null array
                    // becomes length -1, which createStringArray turns back into null.
                    _data.writeStringArray(networkTypesJsonStrings);
                    _data.writeInt(popMinByte);
                    _data.writeInt((int) (debugGeoRegion ? 1 : 0));

                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_debugGenerateData, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            public void handlePermissionStateChange(String[] permissions, int[] grantResults) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Both arrays are written whole, strings first and then ints, and the stub
                    // reads them back in that order as two separate arrays.
                    _data.writeStringArray(permissions);
                    _data.writeIntArray(grantResults);
                    mRemote.transact(Stub.TRANSACTION_handlePermissionStateChange, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void checkNewVersionNotification(ICallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_checkNewVersionNotification, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * The declarations below are the contract that a Stub subclass implements and that Proxy
     * forwards. Each maps to the transaction code of the same name, and its parameter order is the
     * order its arguments are written to and read from the parcel, with the callback last.
     */
    public void checkDatabaseConnection(ICallback callback) throws RemoteException;

    public void fetchAllTriggeredAlerts(ICallback callback) throws RemoteException;

    public void fetchTriggeredAlertsForPlan(PlanConfig planConfig, ICallback callback) throws RemoteException;

    public void fetchRawUsage(String id, long startDateInMillis, long endDateInMillis, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategory, UsageFilterEnum usageFilter, ICallback callback)
        throws RemoteException;

    /**
     * Through Proxy, the two booleans and intervalCount always arrive as values, while each object
     * parameter and the plan list can arrive as null.
     */
    public void fetchUsage(String id, long startDateInMillis, long endDateInMillis, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategory, UsageFilterEnum usageFilter, boolean aggregated,
        boolean aggregateRegions, IntervalTypeEnum intervalTypeEnum, int intervalCount, MdmDate oldestDate, ICallback callback) throws RemoteException;

    /**
     * geoRegion can arrive null when the caller passed null, because its marker then reads 0.
     */
    public void fetchUsageInRegion(String id, long startDateInMillis, long endDateInMillis, GeoRegion geoRegion, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategory,
        UsageFilterEnum usageFilter, boolean enterExit, ICallback callback) throws RemoteException;

    public void fetchTotalUsage(String id, long startDateInMillis, long endDateInMillis, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategory, UsageFilterEnum usageFilter, ICallback callback)
        throws RemoteException;

    public void fetchEarliestUsageDate(String id, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategory, ICallback callback) throws RemoteException;

    public void fetchEarliestLocationUsageDate(String id, List<PlanConfig> planConfigs, ICallback callback) throws RemoteException;

    public void fetchDatabaseExtract(long startDateInMillis, long endDateInMillis, ICallback callback) throws RemoteException;

    public void fetchDebugPackage(long startDateInMillis, long endDateInMillis, ICallback callback) throws RemoteException;



    /**
     * There is no callback, so over the remote path the caller learns nothing about the outcome.
     */
    public void sendGenericSyncRequest(boolean includeSharedPlanData) throws RemoteException;

    public void sendGroupSyncRequest(String serverId, ICallback callback) throws RemoteException;

    public void sendGroupFetchRequestWithPin(String alias, String pin, ICallback callback) throws RemoteException;

    public void sendGroupFetchServerIdOnlyRequestWithPin(String alias, ICallback callback) throws RemoteException;

    /**
     * The two group update declarations differ only in the fifth parameter: an explicit device
     * list here, a boolean in the WithLocalDevices variant.
     */
    public void sendGroupUpdateRequest(String serverId, String pin, SharedPlanPlanConfig planConfig, boolean fetchServerSidePlanConfig, List<SharedPlanDevice> devices, ICallback callback)
        throws RemoteException;

    public void sendGroupUpdateRequestWithLocalDevices(String serverId, String pin, SharedPlanPlanConfig planConfig, boolean fetchServerSidePlanConfig, boolean fetchServerSideDevices, ICallback callback)
        throws RemoteException;

    public void sendGroupDeleteRequest(String serverId, ICallback callback) throws RemoteException;

    public void sendGroupCreateRequest(String alias, ICallback callback) throws RemoteException;

    public void sendGroupPinUpdateRequest(String serverId, SharedPlanPinRequestTypeEnum pinRequestType, ICallback callback) throws RemoteException;

    public void sendGroupJoinRequest(ICallback callback) throws RemoteException;

    public void sendDeviceRegisterRequest(ICallback callback) throws RemoteException;

    public void sendDeviceDeletionRequest(String serverId, SharedPlanDevice device, ICallback callback) throws RemoteException;

    public void sendCombinedJoinAndRegisterRequest(ICallback callback) throws RemoteException;

    public void sendGroupLeaveRequest(String serverId, ICallback callback) throws RemoteException;

    public void sendStatsFetchRequest(long startDateInMillis, long endDateInMillis, ICallback callback) throws RemoteException;

    public void sendStatsDetailFetchRequest(SharedPlanDevice device, long startDateInMillis, long endDateInMillis, ICallback callback) throws RemoteException;

    public void sendStatsReportRequest(ICallback callback) throws RemoteException;



    public void fetchUsageForSharedPlanUser(String id, SharedPlanUser searchUser, long startDateInMillis, long endDateInMillis, ICallback callback) throws RemoteException;

    public void fetchUsageForSharedPlanDevice(String id, SharedPlanDevice searchDevice, long startDateInMillis, long endDateInMillis, ICallback callback) throws RemoteException;

    public void fetchUsageForSharedPlanGroup(String id, SharedPlanGroup sharedPlanGroup, long startDateInMillis, long endDateInMillis, ICallback callback) throws RemoteException;

    public void fetchAllSharedPlanTriggeredAlerts(ICallback callback) throws RemoteException;


    /**
     * networkTypesJsonStrings may arrive null or with null elements, since the string-array
     * encoding allows both.
     */
    public void debugGenerateData(long startTimeMillis, long durationMillis, int updateIntervalMillis, int maxDataDrawArcIterations, String[] networkTypesJsonStrings, int popMinByte,
        boolean debugGeoRegion, ICallback callback) throws RemoteException;

    /**
     * Apart from sendGenericSyncRequest, the only declaration without a callback. The two arrays
     * arrive as sent, with no length check between them.
     */
    public void handlePermissionStateChange(String[] permissions, int[] grantResults) throws RemoteException;

    public void checkNewVersionNotification(ICallback callback) throws RemoteException;
    
}
