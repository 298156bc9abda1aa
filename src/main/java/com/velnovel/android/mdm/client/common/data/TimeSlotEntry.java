/*
 * Pairs a zero-rated time slot with a mutable enabled flag that defaults to false.
 */
package com.velnovel.android.mdm.client.common.data;

import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedTimeSlot;

/**
 * Represents an entry object containing a ZeroRatedTimeSlot and 
 * some extra client-specific data.
 */
public final class TimeSlotEntry 
{
	private ZeroRatedTimeSlot timeSlot;
	private boolean enabled = false;
	
	
	/**
	 * There is no setter for the slot, so an entry made here keeps a null slot.
	 */
	public TimeSlotEntry()
	{
		
	}
	
	public TimeSlotEntry(ZeroRatedTimeSlot timeSlot)
	{
		this.timeSlot = timeSlot;
	}
	
	/**
	 * The byte argument's value is ignored, and choosing this overload is what makes the entry
	 * start enabled.
	 */
	public TimeSlotEntry(ZeroRatedTimeSlot timeSlot, byte other)
	{
		this.timeSlot = timeSlot;
		this.enabled = true;
	}
	
	public ZeroRatedTimeSlot getTimeSlot()
	{
		return this.timeSlot;
	}
	
	public boolean isEnabled()
	{
		return this.enabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
