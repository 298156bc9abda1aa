/*
 * Single-method contract for anything whose enabled state can be set from a boolean.
 */
package com.velnovel.android.mdm.client.common.interfaces;

public interface IEnabledSetter
{
    public void setEnabled(boolean enabled);
}
