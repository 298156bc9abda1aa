package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.velnovel.android.mdm.common.sdk.IUsageResponseMarshaller;
import com.velnovel.android.mdm.common.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The UsageResponse object is used to return usage data to the application. 
 */
public class UsageResponse implements Parcelable {
	/**
	 * Name for debug logging.
	 */
	private static final String TAG = "UsageResponse";
	/**
	 * Size of the buffer used for marshalling data through IPC.
	 */
	private static final int BUFFER_SIZE = 65536;
	
	/**
	 * The GUID that identifies the UsageRequest that generated this response.
	 */
	private String mGuid;
	/**
	 * The type of data being returned by the service.
	 */
	private UsageResponseTypeEnum mContentType;
	/**
	 * The type of filter applied to this usage response.
	 */
	private UsageFilterEnum mFilterType;
	/**
	 * The total number of bytes represented in the usage.
	 */
	private long mTotalUsage;
	// Data...
	/**
	 * Unbucketed usage data.
	 */
	private List<Usage> mRawUsage;
	/**
	 * Bucketed usage data.
	 */
	private BucketedUsage mUsage;
	/**
	 * Bucketed application usage.
	 */
	private BucketedAppUsage mAppUsage;
	/**
	 * Unbucketed location data.
	 */
	private List<Usage> mLocationUsage;
	/**
	 * The device that the usage is for.
	 */
	private SharedPlanDevice mDevice;
	/**
	 * The usage category that the usage falls within.
	 */
	private UsageCategoryEnum mUsageCategory;

	/**
	 * Gets the GUID that identifies the UsageRequest that generated this response.
	 */
	public String getGuid() {
		return mGuid;
	}
	/**
	 * Sets the GUID that identifies the UsageRequest that generated this response.
	 */
	public void setGuid(String guid) {
		mGuid = guid;
	}
	/**
	 * Gets the type of data being returned by the service.
	 */
	public UsageResponseTypeEnum getContentType() {
		return mContentType;
	}
	/**
	 * Sets the type of data being returned by the service.
	 */
	public void setContentType(UsageResponseTypeEnum contentType) {
		mContentType = contentType;
	}
	/**
	 * Gets the type of filter applied to this usage response.
	 */
	public UsageFilterEnum getFilterType() {
		return mFilterType;
	}
	/**
	 * Sets the type of filter applied to this usage response.
	 */
	public void setFilterType(UsageFilterEnum filterType) {
		mFilterType = filterType;
	}
	/**
	 * Gets the total number of bytes represented in the usage.
	 */
	public long getTotalUsage() {
		return mTotalUsage;
	}
	/**
	 * Sets the total number of bytes represented in the usage.
	 */
	public void setTotalUsage(long totalUsage) {
		mTotalUsage = totalUsage;
	}
	/**
	 * Gets bucketed usage data.
	 */
	public BucketedUsage getUsage() {
		return mUsage;
	}
	/**
	 * Sets bucketed usage data.
	 */
	public void setUsage(BucketedUsage usage) {
		mUsage = usage;
	}
	/**
	 * Gets bucketed application usage.
	 */
	public BucketedAppUsage getAppUsage() {
		return mAppUsage;
	}
	/**
	 * Sets bucketed application usage.
	 */
	public void setAppUsage(BucketedAppUsage appUsage) {
		mAppUsage = appUsage;
	}
	/**
	 * Gets unbucketed location data.
	 */
	public List<Usage> getLocationUsage() {
		return mLocationUsage;
	}
	/**
	 * Sets unbucketed location data.
	 */
	public void setLocationUsage(List<Usage> locationUsage) {
		mLocationUsage = locationUsage;
	}
	/**
	 * Gets the device that the usage is for.
	 */
	public SharedPlanDevice getDevice() {
		return mDevice;
	}
	/**
	 * Sets the device that the usage is for.
	 */
	public void setDevice(SharedPlanDevice device) {
		mDevice = device;
	}
	
	/**
	 * Returns the {@link UsageCategoryEnum} that the usage falls within.
	 */
	public UsageCategoryEnum getUsageCategory() {
		return mUsageCategory;
	}
	/**
	 * Sets the {@link UsageCategoryEnum} that the usage falls within.
	 */
	public void setUsageCategory(UsageCategoryEnum usageCategory) {
		mUsageCategory = usageCategory;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mGuid);
		dest.writeParcelable(mContentType, flags);
		dest.writeParcelable(mFilterType, flags);
		dest.writeLong(mTotalUsage);
		dest.writeParcelable(mDevice, 0);
		dest.writeParcelable(mUsageCategory, flags);
		
		byte[] data = toByteArray();		
		int dataLength = data != null ? data.length : 0;
		dest.writeInt(dataLength);
		// If data is being returned...
		if (dataLength > 0) {
			// Marshal the data into a IUsageResponseMarshaller object and attach it to the parcel...
			dest.writeStrongBinder(new IUsageResponseMarshaller.Stub() {
				private final ByteArrayInputStream dataInputStream = new ByteArrayInputStream(toByteArray());
								
				@Override
				public int read(byte[] buffer) throws RemoteException {
					try {
						return dataInputStream.read(buffer);
					}
					catch (IOException ioException) {
						throw new RemoteException();
					}				            
				}
			});
		}
	}
	
	public UsageResponse() {
		super();
	}
	
	public UsageResponse(Parcel in) {
		super();
		readFromParcel(in);
	}
	public static final Parcelable.Creator<UsageResponse> CREATOR = new Parcelable.Creator<UsageResponse>() {			
		@Override
		public UsageResponse[] newArray(int size) {
			return new UsageResponse[size];
		}
		@Override
		public UsageResponse createFromParcel(Parcel source) {
			return new UsageResponse(source);
		}
	};	
	
	/**
	 * Populates fields in this item using the supplied Parcel.
	 */
	private void readFromParcel(Parcel in) {
		// Read the parameters...
		mGuid = in.readString();
		mContentType = in.readParcelable(UsageResponseTypeEnum.class.getClassLoader());
		mFilterType = in.readParcelable(UsageFilterEnum.class.getClassLoader());
		mTotalUsage = in.readLong();
		mDevice = in.readParcelable(SharedPlanDevice.class.getClassLoader());
		mUsageCategory = in.readParcelable(UsageCategoryEnum.class.getClassLoader());
		
		// Pick up any data passed as well...
		int dataLength = in.readInt();
		if (dataLength > 0) {
			byte[] data = new byte[BUFFER_SIZE];
			int bytesRead;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// Get the binder that represents the data .. and cast it to IUsageResponseMarshaller...
			IUsageResponseMarshaller usageResponseMarshaller = IUsageResponseMarshaller.Stub.asInterface(in.readStrongBinder());
			
			// Grab all the data...
			try {
				while ((bytesRead = usageResponseMarshaller.read(data)) != -1) {
					byteArrayOutputStream.write(data, 0, bytesRead);
				}
			}
			catch (RemoteException e) {
				Logger.logFault(TAG, e.getMessage());
			}
			
			// Get the data out of the array stream...
			byte[] serializedData = byteArrayOutputStream.toByteArray();
			fromByteArray(serializedData);
		}
	}
	
	/**
	 * Serializes the data represented by this item.
	 */
	private byte[] toByteArray() {
		byte[] serializedData = null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream;
		try {
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			switch (mContentType) {
				case RawUsage :
					objectOutputStream.writeObject(mRawUsage);
					break;
				case ApplicationUsage :
					objectOutputStream.writeObject(mAppUsage);
					break;				
				case CombinedUsage :
					objectOutputStream.writeObject(mUsage);
					break;
				case LocationUsage :
					objectOutputStream.writeObject(mLocationUsage);					
					break;
			}			
		} 
		catch (IOException e) {
			Logger.logFault(TAG, Logger.format("UsageResponse write serialization error [%s]", e.getMessage()));
		}
		serializedData = byteArrayOutputStream.toByteArray();
		
		return serializedData;
	}
	
	@SuppressWarnings("unchecked")
	private static List<Usage> readUsageList(ObjectInputStream objectInputStream) {
		List<Usage> usageList = new ArrayList<Usage>();
		try {
			List<Object> objectList = (List<Object>)objectInputStream.readObject();
			Iterator<Object> iter = objectList.iterator();
			while (iter.hasNext()) {
				Object item = iter.next();
				if (item instanceof Usage) {
					usageList.add((Usage)item);	
				}
			}
		} catch (IOException e) {
			usageList.clear();
		} catch (ClassNotFoundException e) {
			usageList.clear();
		}
		
		return usageList;
	}
	
	/**
	 * Deserializes the supplied byte array.
	 */
	private void fromByteArray(byte[] serializedData) {
		try {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(serializedData);
			// Only the usage entities, the java.lang/java.util types they hold and arrays of them are resolved.
			ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.startsWith("[") && !name.startsWith("java.lang.") && !name.startsWith("java.util.") && !name.startsWith(Usage.class.getPackage().getName() + ".")) {
						throw new InvalidClassException(name, "not a usage type");
					}
					return super.resolveClass(desc);
				}
			};
			switch (mContentType) {
				case RawUsage :
					mRawUsage = readUsageList(objectInputStream);
					break;
				case CombinedUsage :
					mUsage = (BucketedUsage)objectInputStream.readObject();
					break;
				case ApplicationUsage :
					mAppUsage = (BucketedAppUsage)objectInputStream.readObject();
					break;
				case LocationUsage :
					mLocationUsage = readUsageList(objectInputStream);
					break;
			}
		}
		catch (Exception e) {
			Logger.logFault(TAG, Logger.format("UsageResponse read serialization error [%s]", e.getMessage()));
		}	
	}
}
