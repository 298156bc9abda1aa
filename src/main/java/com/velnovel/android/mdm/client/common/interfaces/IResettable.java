/*
 * Single-method contract for objects that can be asked to reset.
 */
package com.velnovel.android.mdm.client.common.interfaces;

public interface IResettable
{
    public void reset();
}
