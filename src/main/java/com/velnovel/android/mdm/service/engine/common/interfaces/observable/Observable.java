package com.velnovel.android.mdm.service.engine.common.interfaces.observable;

/**
 * Type returned by EngineContext.getCollector; it declares no methods.
 */
public interface Observable
{

}
