/*
 * Hands out the sync and async service handles, each with a boolean availability check a caller
 * can make before fetching it.
 */
package com.velnovel.android.mdm.common.sdk.interfaces;

import com.velnovel.android.mdm.common.sdk.IAsyncService;
import com.velnovel.android.mdm.common.sdk.ISyncService;

public interface IServiceConnectionProvider
{
	boolean getIsSyncServiceAvailable();
	boolean getIsAsyncServiceAvailable();
	
	ISyncService getSyncService();
	IAsyncService getAsyncService();
	
}
