/*
 * Declares saving App entities with a boolean result, and finding one by name or all of them.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.App;

import java.util.List;

public interface AppDao {

	public boolean saveApp(final App app);

	public App findByName(final String name);
	
	public List<App> findAll();
	
}
