package com.velnovel.android.mdm.common.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPlanDetailsMarshaller extends IInterface
{
	/**
	 * Server side of the marshaller: a single synchronous read call whose byte buffer is filled by
	 * the implementer and copied back to the caller.
	 */
	public abstract class Stub extends Binder implements IPlanDetailsMarshaller
	{
		private static final String DESCRIPTOR = "com.velnovel.android.mdm.common.sdk.IPlanDetailsMarshaller";
		
		/** Cast an IBinder object into an IPlanDetailsMarshaller interface, generating a 
		 * proxy if needed. 
		 * @param obj The IBinder to be evaluated and translated into an interface. 
		 * @return An IPlanDetailsMarshaller interface as evaluated from the given 
		 * IBinder*/
		public static IPlanDetailsMarshaller asInterface (IBinder obj)
		{
			if (obj == null)
				{ return null; }
			IInterface iface = (IInterface)obj.queryLocalInterface(DESCRIPTOR);

			return ((iface != null) && (iface instanceof IPlanDetailsMarshaller)) ?
						(IPlanDetailsMarshaller)iface :
						new PlanDetailsMarshallerProxy(obj);
		}
		public Stub() { this.attachInterface(this, DESCRIPTOR); }
		@Override
		public boolean onTransact (int code, Parcel data, Parcel reply, int flags)
				throws RemoteException
		{
			// When code==INTERFACE_TRANSACTION, onTransact is used to query the 
			// interface, instead of perform an action
			if (code == INTERFACE_TRANSACTION)
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}

			switch (code)
			{
			case TRANSACTION_read:
				data.enforceInterface(DESCRIPTOR);

				// Receives a copy of the caller's array, so the implementation writes into this
				// local buffer and not into the caller's memory.
				byte [] param = data.createByteArray();
				

				int result = this.read(param);
				reply.writeNoException();
				reply.writeInt(result);
				// Sends the possibly modified buffer back after the result; the proxy reads these
				// two values in the same order.
				reply.writeByteArray(param);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() { return this; }


		/** Proxy object for remote calls to an IPlanDetailsMarshaller. 
		 * <p>Used when the marshaller is not available in the caller's process.*/
		private static final class PlanDetailsMarshallerProxy implements IPlanDetailsMarshaller
		{
			public PlanDetailsMarshallerProxy (IBinder remote) { mRemote = remote; }
			@Override
			public final IBinder asBinder() { return mRemote; }
			@Override
			public final int read (byte [] obj) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel result = Parcel.obtain();
				int toReturn;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeByteArray(obj);
					// The flag is 0, not one-way, because this call blocks until the reply Parcel
					// carries the result code and the buffer.
					mRemote.transact(Stub.TRANSACTION_read, data, result, 0);
					// Rethrows any exception written by the remote side before the reply is read,
					// matching writeNoException in the Stub.
					result.readException();
					toReturn = result.readInt();
					// Copies the returned bytes into the caller's own array. readByteArray expects
					// the returned length to equal the caller's array length.
					result.readByteArray(obj);
				}
				finally {
					// Both Parcels go back to the pool even when transact or readException throws.
					result.recycle();
					data.recycle();
				}
				return toReturn;
			}
				private IBinder mRemote;
		}

		static final int TRANSACTION_read = IBinder.FIRST_CALL_TRANSACTION;

	}

	/** Read into the given buffer; the buffer's contents are passed back to the caller. 
	 * @return The result code of the read*/
	public int read(byte [] obj) throws RemoteException;

}
