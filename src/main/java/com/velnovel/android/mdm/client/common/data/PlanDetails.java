/*
 * Holds a plan's id, name, code, activity type, limit and flags, and every public constructor
 * funnels into one private constructor that starts shared and locked as false. Only shared and
 * limit can change after construction, and locked has no setter, so it stays false.
 */
package com.velnovel.android.mdm.client.common.data;

import com.velnovel.android.mdm.client.common.application.ActivityType;

public final class PlanDetails
{
	private int id;
	
	private int limit;
	
	private boolean active;
	
	private boolean locked;
	
	private boolean shared;
	
	private String name;
	
	private String code;
	
	private ActivityType planType = ActivityType.Unknown;
	
    /**
     * Sets every field in one place, and planType replaces the Unknown field default with whatever
     * is passed, including null.
     */
    private PlanDetails(final int id, final String name, final String code, final ActivityType planType, final int limit, final boolean active)
    {
        this.id = id;
        this.name = name;
        this.code = code;
        this.planType = planType;
        this.shared = false;
        this.locked = false;
        this.limit = limit;
        this.active = active;
    }
    
    /**
     * Builds a default plan with id 1, Unknown type, no name or code, limit 0, and active set.
     */
    public PlanDetails()
    {
    	this(1, ActivityType.Unknown);
    }
    
    public PlanDetails (final int id, final ActivityType planType)
    {
    	this(id, null, null, planType, 0, true);
    }
    
    /**
     * Named plans built here get id 0 and limit 0 and start inactive, while the id-based
     * constructor marks them active.
     */
    public PlanDetails (final String name, final String code, final ActivityType planType)
    {
    	this(0, name, code, planType, 0, false);
    }
    
    public PlanDetails (final String name, final String code, final ActivityType planType, final int limit, final boolean active)
    {
    	this(0, name, code, planType, limit, active);
    }
    
    public final String getName()
    {
    	return this.name;
    }
    
    public final String getCode()
    {
    	return this.code;
    }
    
    public final ActivityType getPlanType()
    {
		return this.planType;
    }
    
    public final boolean isShared()
    {
    	return this.shared;
    }
    
    public final void setShared(final boolean shared)
    {
    	this.shared = shared;
    }
    
    public final int getId()
    {
    	return this.id;
    }
    
    public final int getLimit()
    {
    	return this.limit;
    }
    
    public final void setLimit(final int limit)
    {
    	this.limit = limit;
    }
    
    public final boolean isActive()
    {
    	return this.active;
    }
    
    public final boolean isLocked()
    {
    	return this.locked;
    }
}
