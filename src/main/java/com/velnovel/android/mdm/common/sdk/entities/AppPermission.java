/*
 * Pairs each permission with its App Ops operation name and its Android manifest permission name.
 * fromAppOpName and fromPermissionName each map a string back to a constant by scanning the values
 * in declaration order. The constants are parcelled by ordinal, so both sides of a parcel must use
 * the same constant order.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

public enum AppPermission implements Parcelable {

	/**
	 * The InlinedApi suppression only silences a lint check and has no effect at runtime.
	 */
	@SuppressLint("InlinedApi")
	UsageAccess("android:get_usage_stats", "android.permission.PACKAGE_USAGE_STATS"),
	@SuppressLint("InlinedApi")
	ReadPhoneState("android:read_phone_state", "android.permission.READ_PHONE_STATE"),
	CoarseLocation("android:coarse_location", "android.permission.ACCESS_COARSE_LOCATION"),
	FineLocation("android:fine_location", "android.permission.ACCESS_FINE_LOCATION"),
	@SuppressLint("InlinedApi")
	ExternalStorage("android:write_external_storage", "android.permission.WRITE_EXTERNAL_STORAGE");
	
	/********************************************************/
	/** Fields                                             **/
	/********************************************************/
	
	private String mAppOpName;
	/**
	 * Manifest permission string; fromPermissionName matches against it.
	 */
	private String mPermissionName;
	
	/********************************************************/
	/** Constructor and Related Methods                    **/
	/********************************************************/
	
	private AppPermission(String appOpName, String permissionName)
	{
		this.mAppOpName = appOpName;
		this.mPermissionName = permissionName;
	}
	
	
	/********************************************************/
	/** Getters/Setters                                    **/
	/********************************************************/
	
	/**
	 * 
	 * @return App Ops name
	 */
	public final String getAppOpName()
	{
		return mAppOpName;
	}
	
	/**
	 * 
	 * @return permission name
	 */
	public final String getPermissionName()
	{
		return mPermissionName;
	}
	
	/********************************************************/
	/** Parcelable Implementation                          **/
	/********************************************************/
	
	@Override
	public final int describeContents() 
	{
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) 
	{ 
		// Only the ordinal is written, so reordering or inserting constants changes what existing
		// parcels decode to. AppPermissionStates also indexes its state array by ordinal and
		// writes one entry per constant.
		out.writeInt(ordinal());
	}
	
	/********************************************************/
	/** Public Static Methods                              **/
	/********************************************************/
	
	/**
	 * 
	 * @param appOpName the App Ops name to look up
	 * @return corresponding {@link AppPermission}, or null if none matches
	 */
	public static AppPermission fromAppOpName(String appOpName)
	{
		for (AppPermission appPermission : AppPermission.values())
		{
			// A null appOpName throws NullPointerException; the match is case-sensitive, and the
			// first constant in declaration order wins.
			if (appOpName.equals(appPermission.getAppOpName()))
			{
				return appPermission;
			}
		}
		
		return null;
	}
	
	/**
	 * 
	 * @param permissionName the permission name to look up
	 * @return corresponding {@link AppPermission}, or null if none matches
	 */
	public static AppPermission fromPermissionName(String permissionName)
	{
		for (AppPermission appPermission : AppPermission.values())
		{
			// A null permissionName throws NullPointerException; the comparison is exact and
			// case-sensitive, and unknown names fall through to null.
			if (permissionName.equals(appPermission.getPermissionName()))
			{
				return appPermission;
			}
		}
		
		return null;
	}
	
	/********************************************************/
	/** Inner Classes                                      **/
	/********************************************************/
	
	public static final Parcelable.Creator<AppPermission> CREATOR = new Parcelable.Creator<AppPermission>() 
	{
	    @Override
	    public final AppPermission createFromParcel(Parcel in) 
	    {
	        // An ordinal outside values() throws ArrayIndexOutOfBoundsException.
	        return AppPermission.values()[in.readInt()];
	    }

	    @Override
	    public final AppPermission[] newArray(int size) {
	        return new AppPermission[size];
	    }
	};
}
