/*
 * Supplies a list of strings through getStrings.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import java.util.List;

public interface IStringListProvider
{
    public List<String> getStrings();
}
