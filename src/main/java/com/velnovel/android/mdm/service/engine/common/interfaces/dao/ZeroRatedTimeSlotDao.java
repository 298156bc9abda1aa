package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedTimeSlot;

import java.util.List;

/**
 * 
 * interface for zero rated time slot dao
 * 
 *
 */
public interface ZeroRatedTimeSlotDao {

	/**
	 * does this plan have active zero rated time slots
	 * 
	 * @param planConfig
	 * @return
	 */
	public boolean hasTimeSlots(PlanConfig planConfig);

	/**
	 * finds the zero rated time slots of the plan
	 * 
	 * @param planConfig
	 * @return
	 */
	public List<ZeroRatedTimeSlot> findTimeSlots(PlanConfig planConfig);

}
