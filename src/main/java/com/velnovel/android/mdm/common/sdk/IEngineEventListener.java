package com.velnovel.android.mdm.common.sdk;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.velnovel.android.mdm.common.sdk.entities.AppPermissionStates;
import com.velnovel.android.mdm.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.mdm.common.sdk.entities.ServerResponseCodeEnum;

/** Engine -> App Event callback Interface. 
 * 
 * <p>applications interested in the usage data that the Engine Service is 
 * collecting will implement this interface and register it as a callback with the 
 * Engine Service. */
public interface IEngineEventListener extends IInterface
{
	/**
	 * Server side of the listener: a Binder that unpacks each incoming transaction code and calls
	 * the matching abstract callback, so the implementer receives events as plain method calls.
	 */
	public abstract class Stub extends android.os.Binder implements com.velnovel.android.mdm.common.sdk.IEngineEventListener
	{
		private static final java.lang.String DESCRIPTOR = "com.velnovel.android.mdm.common.sdk.IEngineEventListener";
		
		/** Convenience method to cast the IBinder to an IEngineEventListener, 
		 * generating a proxy if needed. */
		public static com.velnovel.android.mdm.common.sdk.IEngineEventListener asInterface (IBinder binder)
		{
			if (binder == null)
				{ return null; }
			IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
			// A local interface is returned only when the listener lives in this same process;
			// otherwise calls go through a proxy that writes each one into a Parcel.
			return ((iface != null) && (iface instanceof com.velnovel.android.mdm.common.sdk.IEngineEventListener)) ? 
						(com.velnovel.android.mdm.common.sdk.IEngineEventListener)iface : 
						new EngineEventListenerProxy(binder);
		}
		/**
		 * Registers this object under DESCRIPTOR so that queryLocalInterface finds it and
		 * asInterface skips the proxy for callers in the same process.
		 */
		public Stub() { this.attachInterface(this, DESCRIPTOR); }
		@Override
		public boolean onTransact (int code, Parcel data, Parcel reply, int flags)
				throws android.os.RemoteException
		{
			boolean result = true;
			// Every case must read the Parcel in exactly the order the proxy writes it: first the
			// interface token, then any flag int, then the payload.
			switch (code)
			{
			// Answers the framework's descriptor query; this is the only case that writes to
			// reply, because every other call is one-way and has no reply.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				break;
			
			case TRANSACTION_onEngineStateChanged:
				// Rejects a Parcel whose interface token is not DESCRIPTOR, so a caller bound to
				// some other interface cannot reach these callbacks.
				data.enforceInterface(DESCRIPTOR);
				onEngineStateChanged(0 != data.readInt());
				break;

			case TRANSACTION_onDatabaseAvailable:
				data.enforceInterface(DESCRIPTOR);
				onDatabaseAvailable();
				break;
			
			case TRANSACTION_onDatabaseMigrationProgress:
				data.enforceInterface(DESCRIPTOR);
				onDatabaseMigrationProgress(data.readInt());
				break;
			
			case TRANSACTION_onAlertsTriggered:
				data.enforceInterface(DESCRIPTOR);
				onAlertsTriggered();
				break;
			
			case TRANSACTION_onUsageUpdated:
				data.enforceInterface(DESCRIPTOR);
				onUsageUpdated();
				break;
			
			case TRANSACTION_onConfigurationChanged:
				data.enforceInterface(DESCRIPTOR);
				onConfigurationChanged();
				break;
			
			case TRANSACTION_onSharedPlanUsageUpdated:
				data.enforceInterface(DESCRIPTOR);
				// A leading int of 0 means the proxy sent null and no payload follows; if this
				// flag were skipped, the payload would be read from the wrong position.
				if (0 != data.readInt())
					{ onSharedPlanUsageUpdated(ServerResponseCodeEnum.CREATOR.createFromParcel(data)); }
				else
					{ onSharedPlanUsageUpdated((ServerResponseCodeEnum)null); }
				break;
			
			case TRANSACTION_onSharedPlanGroupDetailsUpdated:
				data.enforceInterface(DESCRIPTOR);
				if (0 != data.readInt())
					{ onSharedPlanGroupDetailsUpdated(ServerResponseCodeEnum.CREATOR.createFromParcel(data)); }
				else
					{ onSharedPlanGroupDetailsUpdated((ServerResponseCodeEnum)null); }
				break;

			case TRANSACTION_onLocationSettingsChanged:
				data.enforceInterface(DESCRIPTOR);
				onLocationSettingsChanged(0 != data.readInt());
				break;

			case TRANSACTION_onAutomationHelper:
				data.enforceInterface(DESCRIPTOR);
				// Same null-flag rule as above: a 1 is followed by the parceled enum, and a 0 is
				// followed by nothing.
				if (0 != data.readInt())
					onAutomationHelper(AutomationTaskEnum.CREATOR.createFromParcel(data));
				else
					onAutomationHelper((AutomationTaskEnum) null);
				break;

			case TRANSACTION_onAppOpsModeChanged:
				data.enforceInterface(DESCRIPTOR);
				if (0 != data.readInt())
					{ onAppOpsModeChanged(AppPermissionStates.CREATOR.createFromParcel(data)); }
				else
					{ onAppOpsModeChanged((AppPermissionStates) null); }
				break;

			case TRANSACTION_onPersistentStoreReady:
				data.enforceInterface(DESCRIPTOR);
				onPersistentStoreReady();
				break;
			
			default:
				// Codes not handled here, such as the framework's own ping and dump codes, go to
				// Binder.
				result = super.onTransact(code, data, reply, flags);
				break;
			}
			return result;
		}
		@Override
		public IBinder asBinder () { return this; }
		/**
		 * Client side of the listener: each call packs its arguments into a Parcel and sends it
		 * one-way, so the engine never waits for the receiving app.
		 */
		private static final class EngineEventListenerProxy implements IEngineEventListener
		{
			public EngineEventListenerProxy (IBinder remote) { mRemote = remote; }
			public final IBinder asBinder() { return mRemote; }
			/** Implementation of the IEngineEventListener.onEngineStateChanged() 
			 * remote procedure call. */
			public final void onEngineStateChanged (boolean is_enabled) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(is_enabled ? 1 : 0);
					// FLAG_ONEWAY with a null reply means the call returns as soon as it is
					// queued, and exceptions thrown by the remote callback never come back to the
					// caller.
					mRemote.transact(Stub.TRANSACTION_onEngineStateChanged, data, null, FLAG_ONEWAY);
				}
				finally { data.recycle(); }
			}
			/** Implementation of the IEngineEventListener.onDatabaseAvailable() remote 
			 * procedure call. */
			public final void onDatabaseAvailable () throws RemoteException
			{
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onDatabaseAvailable, data, null, FLAG_ONEWAY);
				}
				finally { data.recycle(); }
			}

			public final void onAutomationHelper (AutomationTaskEnum which) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A 1 or 0 presence flag comes before the payload so that null can be sent;
					// the Stub reads this flag first.
					if (which != null)
					{
						data.writeInt(1);
						which.writeToParcel(data, 0);
					}
					else
						data.writeInt(0);

					mRemote.transact(Stub.TRANSACTION_onAutomationHelper, data, null, FLAG_ONEWAY);
				}
				finally { data.recycle(); }
			}

			public final void onPersistentStoreReady() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onPersistentStoreReady, data, null, FLAG_ONEWAY);
				}
				finally { data.recycle(); }
			}

			public final void onDatabaseMigrationProgress (int in_percent_complete) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(in_percent_complete);
					mRemote.transact(Stub.TRANSACTION_onDatabaseMigrationProgress, data, null, FLAG_ONEWAY);
				}
				finally { data.recycle(); }
			}
			/** Implementation of the IEngineEventListener.onAlertsTriggered() remote 
			 * procedure call. */
			public final void onAlertsTriggered () throws RemoteException
			{
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onAlertsTriggered, data, null, FLAG_ONEWAY);
				}
				finally { data.recycle(); }
			}
			
			/** Implementation of the IEngineEventListener.onUsageUpdated() remote 
			 * procedure call. */
			public final void onUsageUpdated () throws RemoteException
			{
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onUsageUpdated, data, null, FLAG_ONEWAY);
				}
				finally { data.recycle(); }
			}
			/** Implementation of the IEngineEventListener.onConfigurationChanged() remote 
			 * procedure call. */
			public final void onConfigurationChanged () throws RemoteException
			{
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onConfigurationChanged, data, null, FLAG_ONEWAY);
				}
				finally { data.recycle(); }
			}
			/** Implementation of the IEngineEventListener.onSharedPlanUsageUpdated() remote 
			 * procedure call. */
			public final void onSharedPlanUsageUpdated (ServerResponseCodeEnum in_codeEnum) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (null != in_codeEnum) { data.writeInt(1); in_codeEnum.writeToParcel(data, 0); }
					else { data.writeInt(0); }
					
					mRemote.transact(Stub.TRANSACTION_onSharedPlanUsageUpdated, data, null, FLAG_ONEWAY);
				}
				finally { data.recycle(); }
			}
			
			/** Implementation of the IEngineEventListener.onSharedPlanGroupDetailsUpdated() remote 
			 * procedure call. */
			public final void onSharedPlanGroupDetailsUpdated (ServerResponseCodeEnum in_codeEnum) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (null != in_codeEnum) { data.writeInt(1); in_codeEnum.writeToParcel(data, 0); }
					else { data.writeInt(0); }
					
					mRemote.transact(Stub.TRANSACTION_onSharedPlanGroupDetailsUpdated, data, null, FLAG_ONEWAY);
				}
				finally { data.recycle(); }
			}

			/** Implementation of the IEngineEventListener.onLocationSettingsChanged() remote
			 * procedure call.
			 * @param is_gps_on Boolean value indicating if location settings are enabled on the device
			 * @throws RemoteException
			 */
			public final void onLocationSettingsChanged(boolean is_gps_on)
					throws RemoteException
			{
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(is_gps_on ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_onLocationSettingsChanged, data, null, FLAG_ONEWAY);
				}
				finally { data.recycle(); }
			}
			

			/**
			 * Implementation of the IEngineEventListener.onAppOpsModeChanged() remote
			 * procedure call.
			 * @throws RemoteException 
			 * @param appPermissionStates the changed permission states, may be null
			 */
			@Override
			public final void onAppOpsModeChanged(AppPermissionStates appPermissionStates) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (null != appPermissionStates) 
					{ 
						data.writeInt(1); 
						appPermissionStates.writeToParcel(data, 0); 
					}
					else 
						{ data.writeInt(0); }
					mRemote.transact(Stub.TRANSACTION_onAppOpsModeChanged, data, null, FLAG_ONEWAY);
				}
				finally { data.recycle(); }

			}

			private IBinder mRemote;
		}

		/**
		 * These codes are the wire contract with the other process. Their order differs from the
		 * switch order above, and changing a value breaks peers built against the old numbering.
		 */
		static final int TRANSACTION_onEngineStateChanged = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_onDatabaseAvailable = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_onDatabaseMigrationProgress = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_onAlertsTriggered = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_onUsageUpdated = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_onConfigurationChanged = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_onSharedPlanUsageUpdated = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_onSharedPlanGroupDetailsUpdated = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_onLocationSettingsChanged = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_onAppOpsModeChanged = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_onAutomationHelper = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_onPersistentStoreReady = IBinder.FIRST_CALL_TRANSACTION + 11;
	}

	/** Propagate an alert has been triggered event. */
	void onAlertsTriggered () throws RemoteException;
	
	/** Propagate usage data has been updated event. */
	void onUsageUpdated () throws RemoteException;
	
	/** Propagate Engine configuration has changed event. */
	void onConfigurationChanged () throws RemoteException;
	
	/** Propagate updated shared-plan usage event. 
	 * @param in_codeEnum The server response code, may be null. */
	void onSharedPlanUsageUpdated (ServerResponseCodeEnum in_codeEnum) throws RemoteException;
	
	/** Propagate updated shared-plan group details event. 
	 * @param in_codeEnum The server response code, may be null. */
	void onSharedPlanGroupDetailsUpdated (ServerResponseCodeEnum in_codeEnum) throws RemoteException;
	
	/** Propagate change in engine state 
	 * @param is_installed Boolean value indicating the engine state*/
	void onEngineStateChanged( boolean is_installed ) throws RemoteException;

	/** Propagate the database has become available event. 
	 * @throws RemoteException */
	void onDatabaseAvailable() throws RemoteException;

	/** Propagate a progress update with respect to the database migration.*/
	void onDatabaseMigrationProgress (int in_percent_complete) throws RemoteException;

	/** Propagate change in location settings events
	 * @param is_gps_on Boolean value indicating if location settings are enabled on the device
	 * @throws RemoteException
	 */
	void onLocationSettingsChanged(boolean is_gps_on) throws RemoteException;

	/** Propagate changes in the AppOps permissions on the device
	 * @param appPermissionStates the changed permission states, may be null
	 * @throws RemoteException
	 */
	void onAppOpsModeChanged(AppPermissionStates appPermissionStates) throws RemoteException;

	void onAutomationHelper(AutomationTaskEnum mAutomationTaskEnum) throws RemoteException;

	void onPersistentStoreReady() throws RemoteException;
}
