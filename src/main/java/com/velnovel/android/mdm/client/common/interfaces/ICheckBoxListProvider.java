/*
 * Binds a CheckBox for a given index and exposes a list of AppRuleEntry values through getSlots.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import android.widget.CheckBox;

import com.velnovel.android.mdm.client.common.data.AppRuleEntry;

import java.util.List;

public interface ICheckBoxListProvider
{
    public void bindCheckBox(int index, CheckBox checkBox);

    public List<AppRuleEntry> getSlots();
}
