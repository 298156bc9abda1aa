package com.velnovel.android.mdm.service.engine.common.interfaces.observable;

/**
 * Type returned by EngineContext.getAlertStore; it declares no methods.
 */
public interface Observable
{

}
