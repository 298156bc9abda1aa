/*
 * Reads ZeroRatedTimeSlot entries: it lists them and tells whether a given slot is active or
 * overlapping.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedTimeSlot;

import java.util.List;

public interface IZeroRatedSlotReader
{
    boolean isSlotActive(ZeroRatedTimeSlot slot);

    boolean isSlotOverlapping(ZeroRatedTimeSlot slot);

    List<ZeroRatedTimeSlot> getSlots();
}
