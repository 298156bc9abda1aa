package com.velnovel.android.mdm.service.engine.common.interfaces;

/**
 * Implemented by components that can report whether they were stopped; EngineContext extends it.
 */
public interface Validatable
{
  /**
   * @return true once stopped
   */
  public boolean isStopped();
}
