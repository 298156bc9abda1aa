/*
 * Combines engine event listening with the private and public service contracts, and adds a check
 * on the engine connection.
 */
package com.velnovel.android.mdm.common.sdk.interfaces;

import com.velnovel.android.mdm.common.sdk.IEngineEventListener;

public interface IDataManagerServiceActivity extends IEngineEventListener, IPrivateServiceActivity, IPublicServiceActivity
{
	public void checkIsConnectedToEngine();
}
