/*
 * Single-method contract for objects that can be asked to refresh.
 */
package com.velnovel.android.mdm.client.common.interfaces;

public interface IRefreshable
{
    public void refresh();
}
