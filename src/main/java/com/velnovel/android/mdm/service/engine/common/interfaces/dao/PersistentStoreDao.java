/*
 * Declares lookups in a persistent store. The typed getters for int, long, boolean and String each
 * take a lookup value and a default value. A PersistentContext can also be fetched by lookup value
 * and key, or found and removed by name.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.PersistentContext;

/**
 * interface for persistent store dao
 * 
 * 
 */
public interface PersistentStoreDao
{
  public PersistentContext getContext(String lookupValue, String lookupKey);

  public int getInt(String lookupValue, int defValue);

  public long getLong(String lookupValue, long defValue);

  public boolean getBoolean(String lookupValue, boolean defValue);

  public String getString(String lookupValue, String defValue);

  PersistentContext findContext(String contextName);
  
  void remove(String contextName);
}
