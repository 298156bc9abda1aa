/*
 * Reports two separate counts, getCount and getRealCount, which implementers may return
 * differently.
 */
package com.velnovel.android.mdm.client.common.interfaces;

public interface ICountProvider
{
    public int getCount();

    public int getRealCount();
}
