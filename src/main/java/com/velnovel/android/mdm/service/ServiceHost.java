/*
 * Host services shared by the classes in this package: the Android context, the engine, the
 * subscriber id, database and store checks, request lookup and cancellation, settings and Wifi
 * schedule realignment. SyncService, DefaultPlanProvider and UsageServiceImpl each take one in
 * their constructors.
 */
package com.velnovel.android.mdm.service;

import android.content.Context;

import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;

public interface ServiceHost {

    public Context getContext();
    
    public boolean checkDatabaseConnection(long ms);

    public boolean isSettingSet(String persistentName);

    public EngineContext getEngine();

    public boolean hasRequest(String requestId);

    public String getDatabaseConfig();

    public void setUserId(String userId);

    public String getSubscriberId();

    public boolean cancelRequest(String requestId);

    public boolean isDataEnabled();

    public boolean isPersistentStoreAvailable();
    
    public ISyncService getSyncService();

    void realignWifiSchedule();
}
