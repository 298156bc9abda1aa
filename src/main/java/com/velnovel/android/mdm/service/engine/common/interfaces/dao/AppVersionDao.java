/*
 * Declares saving AppVersion entities with a boolean result, and listing either all versions or
 * only the pending ones.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.AppVersion;

import java.util.List;

public interface AppVersionDao {

	public boolean saveAppVersion(final AppVersion appVersion);

	public List<AppVersion> findAllVersions();
	
  public List<AppVersion> findPendingVersions();
}
