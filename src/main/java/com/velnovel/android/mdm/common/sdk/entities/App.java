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

/**
 * A persisted app record. Equality follows the same rule as the other entities: compare ids once
 * both are saved, otherwise compare the package name, UID and launcher flag.
 */
@DatabaseTable(tableName = "app")
public class App implements Parcelable, Serializable
{

	/********************************************************/
	/** Fields                                             **/
	/********************************************************/
	
	@DatabaseField(columnName = "id", generatedId = true)
	private int mId;
	
	/**
	 * This is the same field that the deprecated bundle path accessors read and write.
	 */
	@DatabaseField(columnName = "package_name")
	private String mPackageName;
	
	/**
	 * This is the same field that the deprecated bundle identifier accessors read and write.
	 */
	@DatabaseField(columnName = "uid")
	private int mUid;
	
	@DatabaseField(columnName = "display_name")
	private String mDisplayName;
	
	@DatabaseField(columnName = "is_launcher")
	private boolean mIsLauncher;
	
	/********************************************************/
	/** Constructor and Related Methods                    **/
	/********************************************************/
	
	/**
	 * Default constructor for ORMLite
	 */
	public App()
	{
	}
	
	/**
	 * {@link Parcelable} constructor
	 */
	public App(Parcel in)
	{
		readFromParcel(in);
	}
	
	/********************************************************/
	/** Getters/Setters                                    **/
	/********************************************************/
	
	/**
	 * @param id the id to set
	 */
	public void setId(int id)
	{
		mId = id;
	}

	/**
	 * @return the id
	 */
	public int getId()
	{
		return mId;
	}
	
	/**
	 * 
	 * @return the package name
	 * 
	 * @deprecated use {@link #getPackageName()} instead
	 */
	@Deprecated
	public String getBundlePath()
	{
		return mPackageName;
	}
	
	/**
	 * 
	 * @param bundlePath the package name to set
	 * 
	 * @deprecated use {@link #setPackageName(String)} instead
	 */
	@Deprecated
	public void setBundlePath(String bundlePath)
	{
		mPackageName = bundlePath;
	}
	
	/**
	 * 
	 * @return the UID
	 * 
	 * @deprecated use {@link #getUid()} instead
	 */
	@Deprecated
	public int getBundleIdentifier()
	{
		return mUid;
	}
	
	/**
	 * 
	 * @param bundleIdentifier the UID to set
	 * 
	 * @deprecated use {@link #setUid(int)} instead
	 */
	@Deprecated
	public void setBundleIdentifier(int bundleIdentifier)
	{
		mUid = bundleIdentifier;
	}
	
	/**
	 * 
	 * @return package name, e.g. com.google.example.foo
	 */
	public String getPackageName()
	{
		return mPackageName;
	}
	
	/**
	 * 
	 * @param packageName e.g. com.google.example.foo
	 */
	public void setPackageName(String packageName)
	{
		this.mPackageName = packageName;
	}

	/**
	 * 
	 * @return UID
	 */
	public int getUid()
	{
		return mUid;
	}
	
	/**
	 * 
	 * @param uid the UID to set
	 */
	public void setUid(int uid)
	{
		this.mUid = uid;
	}

	/**
	 * 
	 * @return display name of the app
	 */
	public String getDisplayName()
	{
		return mDisplayName;
	}
	
	/**
	 * 
	 * @param displayName the display name to set
	 */
	public void setDisplayName(String displayName)
	{
		this.mDisplayName = displayName;
	}
	
	/**
	 * 
	 * @return true means the app has a launcher activity, false otherwise
	 */
	private boolean getIsLauncher()
	{
		// This getter is private, but equals can still call it on another App because access is
		// checked per class.
		return mIsLauncher;
	}
	
	/**
	 * 
	 * @param isLauncher true means the app has a launcher activity, false otherwise
	 */
	public void setIsLauncher(boolean isLauncher)
	{
		this.mIsLauncher = isLauncher;
	}

	
	/********************************************************/
	/** Parcelable Implementation                          **/
	/********************************************************/
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{            
		// The write order must match readFromParcel field for field.
		dest.writeInt(mId);
		dest.writeString(mPackageName);
		dest.writeInt(mUid);
		dest.writeString(mDisplayName);
		dest.writeByte((byte) (mIsLauncher ? 1 : 0));
	}
					
	private void readFromParcel(Parcel in)
	{
		mId = in.readInt();
		
		mPackageName = in.readString();
		mUid = in.readInt();
		
		mDisplayName = in.readString();
		// Only the byte 1 reads back as true.
		mIsLauncher = in.readByte() == 1;
	}
	
	private List<String> getFields()
	{
		List<String> fieldList = new ArrayList<String>();
		
		fieldList.add(Logger.format("mId [%d]", mId));
		fieldList.add(Logger.format("mPackageName [%s]", mPackageName));
		fieldList.add(Logger.format("mUid [%d]", mUid));
		fieldList.add(Logger.format("mDisplayName [%s]", mDisplayName));
		fieldList.add(Logger.format("mIsLauncher [%s]", mIsLauncher));
		
		return fieldList;
	}

	
	/********************************************************/
	/** Public Methods                                     **/
	/********************************************************/
	
	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		
		if (o != null && o instanceof App)
		{
			App rhs = (App) o;
			
			// An id of 0 means the app is unsaved. The deep comparison excludes the display name
			// and throws if mPackageName is null.
			if (mId != 0 && rhs.getId() != 0)
			{
				// Perform equality mId comparison
				result = (mId == rhs.getId());
			}
			else
			{
				// Perform deep comparison
				result = (mPackageName.equals(rhs.getPackageName()) && mUid == rhs.getUid() && mIsLauncher == rhs.getIsLauncher());
			}
		}
		
		return result;
	}
	
	@Override
	public int hashCode()
	{
		// Apps with equal ids may differ in every other field, and apps equal by the deep
		// comparison may differ in id, so no field can be hashed without breaking equals.
		return 0;
	}
	
	public boolean isEquivalentForDatabaseMigration(App rhs)
	{
		// Unlike equals, this tolerates null package names and ignores the UID.
		return (StringUtils.equalsNullSafe(mPackageName, rhs.getPackageName()));
	}
	
	@Override
	public String toString()
	{
		return StringUtils.join(getFields(), ",");
	}
	
	/********************************************************/
	/** Public Static Fields                               **/
	/********************************************************/
	
	public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() 
	{
        public App createFromParcel(Parcel in) 
        {
            return new App(in);
        }

        public App[] newArray(int size) 
        {
            return new App[size];
        }
	};
	

}
