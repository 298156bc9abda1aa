package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

/**
 * mark as component indicating whether it is fully up and running
 * 
 * 
 */
public interface Readiness
{
  /**
   * @return true if the component is ready
   */
  boolean isReady();
}
