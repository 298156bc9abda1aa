/*
 * One PageScrollState is replaced through setValue and read back through getValue.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.client.common.utils.PageScrollState;

/**
 * Holds a single PageScrollState.
 */
public interface IKeyedValueHolder
{
    public void setValue(PageScrollState value);

    public PageScrollState getValue();
}
