/*
 * Callback carrying the index of a toggled item together with its boolean state.
 */
package com.velnovel.android.mdm.client.common.interfaces;

public interface IItemToggleListener
{
    public void onItemToggled(int index, boolean state);
}
