package com.velnovel.android.mdm.service.engine.common.interfaces;

/**
 * Implemented by components that can report whether they are in a usable state; EngineContext
 * extends it.
 */
public interface Validatable
{
  /**
   * @return true if valid
   */
  public boolean isValid();
}
