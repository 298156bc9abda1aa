/*
 * Stores one usage period's start, end and reset dates, category, repeat flag and interval type,
 * with value equality over all of these plus version.
 */
package com.velnovel.android.mdm.client.common.data;

import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;

import java.util.Date;

/**
 * Data object for storing the plan period usage information.
 */
public final class UsagePeriod extends BasePeriod
{
	private Date startDate;
	private Date endDate;
	private UsageCategoryEnum category;
	
	private boolean repeating;
	private IntervalTypeEnum intervalType;
	/**
	 * This is 1 after every construction and has no setter here, yet it still takes part in
	 * equals.
	 */
	private int version;  
    
    private Date resetDate;
    
    public UsagePeriod(Date startDate, 
                 Date endDate, 
                 UsageCategoryEnum category, 
                 boolean repeating,
                 IntervalTypeEnum interval,
                 Date resetDate)
	{
    	this.startDate = startDate;
    	this.endDate = endDate;
    	this.category = category;
    	this.repeating = repeating;
    	this.intervalType = interval;
		this.version = 1; // default version
    	this.resetDate = resetDate;
	}
		    
    @Override 
    public final boolean equals(final Object obj)
    {
    	boolean equals = false;
    	
    	// The dates are compared so that two nulls match, but category and intervalType are called
    	// directly, so they must be non-null on the period whose equals runs.
    	if (obj != null && obj instanceof UsagePeriod)
    	{
    		UsagePeriod plan = (UsagePeriod)obj;
    		
    		// Null-safe comparison of the dates:
    		boolean startDateEquals = (startDate == null) ? (plan.startDate == null) : (startDate.equals(plan.startDate));
    		boolean endDateEquals = (endDate == null) ? (plan.endDate == null) : (endDate.equals(plan.endDate));
    		boolean resetDateEquals = (resetDate == null) ? (plan.resetDate == null) : (resetDate.equals(plan.resetDate));
    		
    		equals = startDateEquals && endDateEquals && category.equals(plan.category)
    				&& repeating == plan.repeating && intervalType.equals(plan.intervalType)
    				&& version == plan.version && resetDateEquals;

    	}
    	
    	return equals;
    }
    
    /**
     * A constant stays consistent with equals whatever the fields hold, so all periods land in the
     * same hash bucket.
     */
    @Override
    public final int hashCode()
    {
    	// Constant hash code.
    	return 0;
    }
}
