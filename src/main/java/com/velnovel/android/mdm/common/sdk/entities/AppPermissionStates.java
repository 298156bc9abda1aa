package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Keeps track of the {@link PermissionState} of each {@link AppPermission}
 */
public class AppPermissionStates implements Parcelable
{
	/********************************************************/
	/** Nested Types                                       **/
	/********************************************************/
	
	public enum PermissionState
	{
		/**
		 * These integer codes are what gets parcelled. Any value other than 0 decodes as Denied.
		 */
		Granted(0), Denied(-1);
		
		private final int mPermissionState;

		private PermissionState(int permissionState) 
		{
			this.mPermissionState = permissionState;
		}

		public final int toInt()
		{
			return this.mPermissionState;
		}
		
		public static PermissionState fromInt(int permissionState)
		{
			switch (permissionState)
			{
			case 0:
				return PermissionState.Granted;
			case -1:
			// Unknown codes fall through to Denied, so a missing or corrupt value never grants a
			// permission.
			default:
				return PermissionState.Denied;
			}
		}
	}
	
	/********************************************************/
	/** Fields                                             **/
	/********************************************************/
	
	private PermissionState[] mPermissionStates = new PermissionState[AppPermission.values().length];		
		
	/********************************************************/
	/** Constructor and Related Methods                    **/
	/********************************************************/
	
	/**
	 * Default constructor
	 */
	public AppPermissionStates()
	{
	}
	
	/**
	 * {@link Parcelable} constructor
	 */
	public AppPermissionStates(Parcel in) 
	{
		readFromParcel(in);
	}
	
	
	/********************************************************/
	/** Getters/Setters                                    **/
	/********************************************************/
	
	/**
	 * 
	 * @param appPermission the {@link AppPermission} to filter the request 
	 * @return the applicable {@link PermissionState}
	 */
	public PermissionState getPermissionState(AppPermission appPermission)
	{
		// An unset permission reports Denied.
		return (mPermissionStates[appPermission.ordinal()] == null ? PermissionState.Denied : mPermissionStates[appPermission.ordinal()]);
	}
	
	/**
	 * 
	 * @param appPermission the {@link AppPermission} to filter the request 
	 * @param permissionState the applicable {@link PermissionState}
	 * @throws IllegalArgumentException if permissionState is null
	 */
	public void setPermissionState(AppPermission appPermission, PermissionState permissionState) throws IllegalArgumentException
	{
		if (permissionState == null)
		{
			throw new IllegalArgumentException();
		}
		else
		{
			// Once set, a slot can never be cleared back to null, only changed to a different
			// state.
			mPermissionStates[appPermission.ordinal()] = permissionState;
		}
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
		// one entry per permission, so the reader stays aligned; unset states are written as Denied
		for (PermissionState permissionState : mPermissionStates)
		{
			// This writes exactly AppPermission.values().length ints, in ordinal order.
			dest.writeInt((permissionState != null ? permissionState : PermissionState.Denied).toInt());
		}
	}
	
	private void readFromParcel(Parcel in)
	{
		// This reads the same fixed count. Both sides must agree on the number and order of
		// AppPermission constants, or every later read in the parcel shifts.
		for (int i=0; i<mPermissionStates.length; i++)
		{
			mPermissionStates[i] = PermissionState.fromInt(in.readInt());
		}
	}


	/******************************************************/
	/** Parceable Creators                               **/
	/******************************************************/
	public static final Parcelable.Creator<AppPermissionStates> CREATOR = new Parcelable.Creator<AppPermissionStates>() 
	{
        public AppPermissionStates createFromParcel(Parcel in) 
        {
            return new AppPermissionStates(in);
        }

        public AppPermissionStates[] newArray(int size) 
        {
            return new AppPermissionStates[size];
        }
	};
}
