package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.client.common.utils.KeyedValue;

/**
 * Holds a single KeyedValue.
 */
public interface IKeyedValueHolder
{
    public void setValue(KeyedValue value);

    public KeyedValue getValue();
}
