/*
 * A read-only view of a group: its id, MobileSubscriber, hashed admin password, PIN with its
 * expiry timestamp, and server group id.
 */
package com.velnovel.android.mdm.common.sdk.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;

import java.util.Date;

public interface IGroup {

	public int getId();
	public MobileSubscriber getMobileSubscriber();
	public String getHashedAdminPassword();
	public Date getPinExpiryTimestamp();
	public String getGroupPin();
	public String getServerGroupId();
	
}
