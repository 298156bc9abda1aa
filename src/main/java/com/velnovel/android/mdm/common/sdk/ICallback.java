/*
 * Declares a callback contract of fifteen one-way methods and the Binder plumbing that carries
 * their calls from one process to another. On the sending side, Proxy writes each call's arguments
 * into a Parcel and sends it with a fixed transaction code. On the receiving side, Stub.onTransact
 * reads the arguments back in the same order and calls the matching abstract method, which a
 * concrete subclass implements. asInterface chooses between using a same-process Stub directly and
 * wrapping a remote binder in a Proxy. Both sides must agree on DESCRIPTOR, on every TRANSACTION_
 * code and on the field order of every argument.
 */
package com.velnovel.android.mdm.common.sdk;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.velnovel.android.mdm.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.mdm.common.sdk.entities.TimestampResponse;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;

/**
 * Remote callback interface
 *
 */
public interface ICallback extends IInterface {

    /**
     * Every method here is sent as a one-way transaction by Proxy, so a caller gets no return
     * value and no sign that the receiver handled the call. A RemoteException can still come from
     * the transport itself, for example when the remote process has died.
     */
    public void onCheckedDatabaseConnection(boolean dbAlive) throws android.os.RemoteException;

    /**
     * Proxy sends the list with Parcel.writeTypedList, and Stub rebuilds it with
     * createTypedArrayList, so the receiver gets a new ArrayList of unparcelled copies rather than
     * the sender's objects. A null list arrives as null.
     */
    public void onFetchedAllTriggeredAlerts(java.util.List<TriggeredAlert> triggeredAlert) throws android.os.RemoteException;

    public void onFetchedAllTriggeredAlertsForPlan(java.util.List<TriggeredAlert> triggeredAlert) throws android.os.RemoteException;

    /**
     * The four usage callbacks share one wire shape: an int presence flag, then the UsageResponse
     * body only when the flag is nonzero. A null argument therefore arrives as null, not as an
     * empty response.
     */
    public void onFetchedRawUsage(UsageResponse usageResponse) throws android.os.RemoteException;

    public void onFetchedUsage(UsageResponse usageResponse) throws android.os.RemoteException;

    public void onFetchedUsageInRegion(UsageResponse usageResponse) throws android.os.RemoteException;

    public void onFetchedTotalUsage(UsageResponse usageResponse) throws android.os.RemoteException;

    public void onFetchedEarliestUsageDate(TimestampResponse timestampResponse) throws android.os.RemoteException;

    /**
     * String arguments go through writeString and readString, which keep null as null across the
     * transaction.
     */
    public void onFetchedDatabaseExtract(String databaseExtractTitle) throws android.os.RemoteException;

    public void onFetchedDebugPackage(String debugPackageFileName) throws android.os.RemoteException;

    public void onExportedDatabase(ImportExportResponse importExportResponse) throws android.os.RemoteException;

    public void onImportedDatabase(ImportExportResponse importExportResponse) throws android.os.RemoteException;

    public void onSharedPlanResponse(SharedPlanResponse sharedPlanResponse) throws android.os.RemoteException;

    /**
     * AutomationTaskEnum travels like the other Parcelable arguments, so it must provide
     * writeToParcel and a static CREATOR for both sides of this method to work.
     */
    public void onDebugGenerateDataComplete( AutomationTaskEnum automationTaskEnum ) throws android.os.RemoteException;

    public void onCheckedNewVersionNotification(boolean newVersionIsAvailable) throws android.os.RemoteException;

    /**
     * Support class for ICallback.
     *
     */
    public abstract static class Stub extends android.os.Binder implements ICallback {

        /**
         * The interface token written at the start of every Proxy parcel and checked by
         * enforceInterface in onTransact. Changing it on only one side makes every call fail that
         * check.
         */
        private static final String DESCRIPTOR = "com.velnovel.android.mdm.common.sdk.ICallback";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it in
            // asInterface, so callers in the same process reach it directly without going through
            // a Parcel.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ICallback interface, generating
         * a proxy if needed.
         */
        public static ICallback asInterface(android.os.IBinder obj) {
            // A null binder yields a null callback, so callers must handle null before invoking
            // any method.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns non-null only when the binder is a local object
            // registered under the same DESCRIPTOR, meaning it lives in this process.
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check keeps a local object registered under this descriptor but of
            // another type from being cast, and such an object falls through to a Proxy instead.
            if (((iin != null) && (iin instanceof ICallback))) {
                return ((ICallback) iin);
            }
            // A remote binder gets a fresh Proxy on each call, so two calls with the same binder
            // give distinct wrappers that share one mRemote.
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // On the Stub side the binder is the object itself, whereas Proxy.asBinder returns the
            // wrapped remote binder.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {

            // Each case reads the fields in exactly the order the matching Proxy method wrote
            // them. If a read is reordered or skipped, later fields are read from the wrong
            // offsets.
            switch (code) {
                // This case answers the framework's descriptor query; it writes to reply, which
                // exists for that query even though the callback methods below never use one.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onCheckedDatabaseConnection: {
                    // enforceInterface reads the token written by writeInterfaceToken and throws
                    // if it does not match DESCRIPTOR. Because of this, a parcel built for another
                    // interface never reaches the callback.
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans are carried as ints, and any nonzero value counts as true. Proxy
                    // only ever writes 1 or 0.
                    boolean aliveFlag = data.readInt() != 0;
                    this.onCheckedDatabaseConnection(aliveFlag);
                    return true;
                }
                case TRANSACTION_onFetchedAllTriggeredAlerts: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<TriggeredAlert> _arg0;
                    // createTypedArrayList returns null when the sender wrote a null list, and
                    // otherwise a list rebuilt through TriggeredAlert.CREATOR.
                    _arg0 = data.createTypedArrayList(TriggeredAlert.CREATOR);
                    this.onFetchedAllTriggeredAlerts(_arg0);
                    return true;
                }
                case TRANSACTION_onFetchedAllTriggeredAlertsForPlan: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<TriggeredAlert> _arg0;
                    _arg0 = data.createTypedArrayList(TriggeredAlert.CREATOR);
                    this.onFetchedAllTriggeredAlertsForPlan(_arg0);
                    return true;
                }
                case TRANSACTION_onFetchedRawUsage: {
                    data.enforceInterface(DESCRIPTOR);
                    UsageResponse _arg0;
                    // The presence flag is read before the body. When it is 0 nothing more is read
                    // and the callback receives null; for example, a Proxy call with a null
                    // UsageResponse writes only the int 0 after the token.
                    if ((0 != data.readInt())) {
                        // CREATOR must consume exactly the bytes that UsageResponse.writeToParcel
                        // produced, because the parcel carries no length prefix for the body.
                        _arg0 = UsageResponse.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onFetchedRawUsage(_arg0);
                    return true;
                }
                case TRANSACTION_onFetchedUsage: {
                    data.enforceInterface(DESCRIPTOR);
                    UsageResponse _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = UsageResponse.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onFetchedUsage(_arg0);
                    return true;
                }
                case TRANSACTION_onFetchedUsageInRegion: {
                    data.enforceInterface(DESCRIPTOR);
                    UsageResponse _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = UsageResponse.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onFetchedUsageInRegion(_arg0);
                    return true;
                }
                case TRANSACTION_onFetchedTotalUsage: {
                    data.enforceInterface(DESCRIPTOR);
                    UsageResponse _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = UsageResponse.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onFetchedTotalUsage(_arg0);
                    return true;
                }
                case TRANSACTION_onFetchedEarliestUsageDate: {
                    data.enforceInterface(DESCRIPTOR);
                    TimestampResponse _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = TimestampResponse.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onFetchedEarliestUsageDate(_arg0);
                    return true;
                }
                case TRANSACTION_onFetchedDatabaseExtract: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    // A null title sent by the Proxy comes back as null here.
                    _arg0 = data.readString();
                    this.onFetchedDatabaseExtract(_arg0);
                    return true;
                }
                case TRANSACTION_onFetchedDebugPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.onFetchedDebugPackage(_arg0);
                    return true;
                }
                case TRANSACTION_onExportedDatabase: {
                    data.enforceInterface(DESCRIPTOR);
                    ImportExportResponse _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = ImportExportResponse.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onExportedDatabase(_arg0);
                    return true;
                }
                case TRANSACTION_onImportedDatabase: {
                    data.enforceInterface(DESCRIPTOR);
                    ImportExportResponse _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = ImportExportResponse.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onImportedDatabase(_arg0);
                    return true;
                }
                case TRANSACTION_onSharedPlanResponse: {
                    data.enforceInterface(DESCRIPTOR);
                    SharedPlanResponse _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = SharedPlanResponse.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onSharedPlanResponse(_arg0);
                    return true;
                }
                case TRANSACTION_onDebugGenerateDataComplete: {
                    data.enforceInterface(DESCRIPTOR);
                    // Unlike the other object cases, this one starts as null and has no else
                    // branch, but the outcome is the same: a 0 flag delivers null.
                    AutomationTaskEnum _arg0 = null;
                    if ((0 != data.readInt())) {
                        _arg0 = AutomationTaskEnum.CREATOR.createFromParcel(data);
                    }
                    this.onDebugGenerateDataComplete(_arg0);
                    return true;
                }
                case TRANSACTION_onCheckedNewVersionNotification: {
                    data.enforceInterface(DESCRIPTOR);
                    // A flag value of 2 would also read as true here, but Proxy writes only 1 or
                    // 0.
                    boolean newVersionFlagValue = data.readInt() != 0;
                    this.onCheckedNewVersionNotification(newVersionFlagValue);
                    return true;
                }
            }
            // Codes not matched above, including any code above FIRST_CALL_TRANSACTION + 14, go to
            // Binder.onTransact, which handles framework codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy class for ICallback.
         *
         */
        private static final class Proxy implements ICallback {

            /**
             * The remote binder that receives every transact call. It is set once in the
             * constructor and never replaced.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returning the remote binder lets a Proxy be passed on or unwrapped again with
                // asInterface.
                return mRemote;
            }

            @Override
            public void onCheckedDatabaseConnection(boolean aliveFlag) throws android.os.RemoteException {
                // Parcel.obtain takes a parcel from a shared pool; the finally block hands it back
                // with recycle even when transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    // The token must come first because Stub's enforceInterface reads it before
                    // any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // true becomes 1 and false becomes 0, matching the nonzero test in onTransact.
                    _data.writeInt(((aliveFlag) ? (1) : (0)));
                    // The reply is null because FLAG_ONEWAY makes transact return without waiting
                    // for the receiver, so nothing is read back.
                    mRemote.transact(TRANSACTION_onCheckedDatabaseConnection, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // After recycle the parcel may be reused by other callers, so it must not be
                    // touched again.
                    _data.recycle();
                }
            }

            @Override
            public void onFetchedAllTriggeredAlerts(java.util.List<TriggeredAlert> triggeredAlert) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeTypedList writes the element count followed by each element, or -1 for
                    // a null list. That is the layout createTypedArrayList expects.
                    _data.writeTypedList(triggeredAlert);
                    mRemote.transact(TRANSACTION_onFetchedAllTriggeredAlerts, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onFetchedAllTriggeredAlertsForPlan(java.util.List<TriggeredAlert> triggeredAlert) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(triggeredAlert);
                    mRemote.transact(TRANSACTION_onFetchedAllTriggeredAlertsForPlan, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onFetchedRawUsage(UsageResponse usageResponse) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The 1 or 0 presence flag lets the receiver tell a null argument from a
                    // present one before it tries to read a body.
                    if ((usageResponse != null)) {
                        _data.writeInt(1);
                        // The flags value 0 means the object is written plainly, with no extra
                        // write flags.
                        usageResponse.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onFetchedRawUsage, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onFetchedUsage(UsageResponse usageResponse) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((usageResponse != null)) {
                        _data.writeInt(1);
                        usageResponse.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onFetchedUsage, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onFetchedUsageInRegion(UsageResponse usageResponse) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((usageResponse != null)) {
                        _data.writeInt(1);
                        usageResponse.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onFetchedUsageInRegion, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onFetchedTotalUsage(UsageResponse usageResponse) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((usageResponse != null)) {
                        _data.writeInt(1);
                        usageResponse.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onFetchedTotalUsage, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onFetchedEarliestUsageDate(TimestampResponse timestampResponse) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((timestampResponse != null)) {
                        _data.writeInt(1);
                        timestampResponse.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onFetchedEarliestUsageDate, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onFetchedDatabaseExtract(String databaseExtractTitle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the string is written, with no presence int, because writeString
                    // encodes null by itself.
                    _data.writeString(databaseExtractTitle);
                    mRemote.transact(TRANSACTION_onFetchedDatabaseExtract, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onFetchedDebugPackage(String debugPackageFileName) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(debugPackageFileName);
                    mRemote.transact(TRANSACTION_onFetchedDebugPackage, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onExportedDatabase(ImportExportResponse importExportResponse) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((importExportResponse != null)) {
                        _data.writeInt(1);
                        importExportResponse.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onExportedDatabase, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onImportedDatabase(ImportExportResponse importExportResponse) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((importExportResponse != null)) {
                        _data.writeInt(1);
                        importExportResponse.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onImportedDatabase, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onSharedPlanResponse(SharedPlanResponse sharedPlanResponse) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((sharedPlanResponse != null)) {
                        _data.writeInt(1);
                        sharedPlanResponse.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onSharedPlanResponse, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDebugGenerateDataComplete(AutomationTaskEnum automationTask) throws android.os.RemoteException {
                // This method names Parcel and IBinder through their imports, but they are the
                // same android.os types the other methods spell out in full.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((automationTask != null)) {
                        _data.writeInt(1);
                        automationTask.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY applies here as elsewhere, so the debug completion notice is
                    // queued for the receiver and this call does not wait for it to run.
                    mRemote.transact(TRANSACTION_onDebugGenerateDataComplete, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onCheckedNewVersionNotification(boolean newVersionIsAvailable) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // This version flag is encoded the same way as the database-alive flag, as 1
                    // or 0.
                    _data.writeInt(((newVersionIsAvailable) ? (1) : (0)));
                    mRemote.transact(TRANSACTION_onCheckedNewVersionNotification, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
        /**
         * FIRST_CALL_TRANSACTION is 1, so the codes run from 1 for this method to 15 for
         * onCheckedNewVersionNotification. Each value must stay the same on both sides, and
         * renumbering breaks calls between peers built with the old values.
         */
        static final int TRANSACTION_onCheckedDatabaseConnection = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onFetchedAllTriggeredAlerts = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onFetchedAllTriggeredAlertsForPlan = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onFetchedRawUsage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onFetchedUsage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onFetchedUsageInRegion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onFetchedTotalUsage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_onFetchedEarliestUsageDate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_onFetchedDatabaseExtract = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_onFetchedDebugPackage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_onExportedDatabase = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_onImportedDatabase = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_onSharedPlanResponse = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_onDebugGenerateDataComplete = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        /**
         * The last code is FIRST_CALL_TRANSACTION + 14, which is 15. A new method should take the
         * next value, 16, so that existing codes keep their meaning.
         */
        static final int TRANSACTION_onCheckedNewVersionNotification = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
    }
}
