package com.velnovel.android.mdm.service.engine.common.interfaces;

/**
 * marker interface
 */
public interface Marker 
{
  
}
