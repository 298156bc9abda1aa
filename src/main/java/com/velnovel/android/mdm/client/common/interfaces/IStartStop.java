/*
 * Pairs start and stop calls for objects that have a running phase.
 */
package com.velnovel.android.mdm.client.common.interfaces;

public interface IStartStop
{
    public void start();

    public void stop();
}
