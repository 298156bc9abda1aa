/*
 * Edits ZeroRatedTimeSlot entries by adding, updating, removing and selecting a slot. It also sets
 * whether slots are enabled and returns the ZeroRatedTimeFormatter given by getSlotSource.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.client.common.utils.ZeroRatedTimeFormatter;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedTimeSlot;

public interface IZeroRatedSlotEditor
{
    void addSlot(ZeroRatedTimeSlot slot);

    void setSlotsEnabled(boolean enabled);

    void updateSlot(ZeroRatedTimeSlot slot);

    void removeSlot(ZeroRatedTimeSlot slot);

    ZeroRatedTimeFormatter getSlotSource();

    void selectSlot(ZeroRatedTimeSlot slot);
}
