/*
 * Holds a selected interval index, gives a label for an index, checks IntervalTypeEnum support,
 * and can clear the selection.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;

public interface IIntervalSelector
{
    void clearSelection();

    boolean isIntervalSupported(IntervalTypeEnum interval);

    String getIntervalLabel(int mIntervalIndex);

    int getSelectedIndex();
}
