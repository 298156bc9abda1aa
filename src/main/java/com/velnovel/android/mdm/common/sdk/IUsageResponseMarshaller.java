package com.velnovel.android.mdm.common.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUsageResponseMarshaller extends IInterface
{
	/**
	 * Same protocol as IPlanDetailsMarshaller under a different descriptor: the buffer is sent,
	 * filled remotely, and copied back with an int result code.
	 */
	public abstract class Stub extends Binder implements IUsageResponseMarshaller
	{
		private static final String DESCRIPTOR = "com.velnovel.android.mdm.common.sdk.IUsageResponseMarshaller";

		/** Cast an IBinder object into an IUsageResponseMarshaller interface, generating a
		 * proxy if needed.
		 * @param obj The IBinder to be evaluated and translated into an interface.
		 * @return An IUsageResponseMarshaller interface as evaluated from the given
		 * IBinder*/
		public static IUsageResponseMarshaller asInterface (IBinder obj)
		{
			if (obj == null)
			{ return null; }
			IInterface iface = (IInterface)obj.queryLocalInterface(DESCRIPTOR);

			return ((iface != null) && (iface instanceof IUsageResponseMarshaller)) ?
					(IUsageResponseMarshaller)iface :
					new UsageResponseMarshallerProxy(obj);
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
				byte[] param = data.createByteArray();
				// The buffer is a per-call copy. Only the contents written back with
				// writeByteArray reach the caller.
				int result = this.read(param);
				reply.writeNoException();
				reply.writeInt(result);
				reply.writeByteArray(param);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() { return this; }


		/** Proxy object for remote calls to an IUsageResponseMarshaller.
		 * <p>Used when the marshaller is not available in the caller's process.*/
		private static final class UsageResponseMarshallerProxy implements IUsageResponseMarshaller
		{
			public UsageResponseMarshallerProxy (IBinder remote) { mRemote = remote; }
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
					// Blocks until the remote read returns; a flag of 0 is needed to get a reply.
					mRemote.transact(Stub.TRANSACTION_read, data, result, 0);
					result.readException();
					toReturn = result.readInt();
					// The returned array must have the same length as obj so it can be copied into
					// obj.
					result.readByteArray(obj);
				}
				finally {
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
