package com.velnovel.android.mdm.service.engine.common.event;

/**
 * Marker type with no methods.
 */
public interface ListenerAware
{
    // No common methods.
}
