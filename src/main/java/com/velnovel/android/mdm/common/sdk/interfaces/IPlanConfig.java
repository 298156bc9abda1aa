/*
 * Describes a usage plan: its start date, a length given as an interval type and count,
 * recurrence, limits for usage, text and voice, cost, category, mode, and rollover, roaming and
 * shared flags, along with the subscriber and group it belongs to. Date queries check whether the
 * plan is active and clamp a timestamp to a period boundary. The expiration date, shared flag,
 * group and period duration have getters but no setters here. The copy, isStateEqual and
 * isBillingPeriodEquivalentTo methods let callers duplicate plans and compare them.
 */
package com.velnovel.android.mdm.common.sdk.interfaces;

import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;

import java.util.Date;

public interface IPlanConfig {

	public Date clampToPeriodBoundary(Date pOriginalTimestamp, PeriodBoundary pPeriodBoundarySelector);
	/**
	 * This overload adds the pIsEnvelopeEndpoint flag to the two-argument form, and the caller
	 * must choose its value.
	 */
	public Date clampToPeriodBoundary(Date pOriginalTimestamp, PeriodBoundary pPeriodBoundarySelector, boolean pIsEnvelopeEndpoint);
	public boolean isActiveAtTime(Date pTimeWhenActive);
	/**
	 * Unlike isActiveAtTime, this takes no time argument.
	 */
	public boolean isActive();
	public int getId();
	public boolean getIsConfigured();
	public Date getStartDate();
	public Date getExpirationDate();
	public boolean getIsRecurring();
	public int getIntervalCount();
	public IntervalTypeEnum getIntervalType();
	public long getUsageLimit();
	public float getCost();
	public UsageCategoryEnum getUsageCategory();
	public PlanModeTypeEnum getPlanModeType();
	public boolean getIsRollover();
	public boolean getIsRoaming();
	public boolean getIsShared();
	public int getTextLimit();
	public int getVoiceLimit();
	public MobileSubscriber getSubscriber();
	public IGroup getGroup();
	public long getPlanPeriodDuration();
	
	// An adjustment to the plan usage limit
	public long getUsageLimitAdjustment();
	public Date getUsageLimitAdjustmentDate();
	public long getPlanAdjustmentValueAtTime(Date pAtTime);
	
	public void setId(int pValue);
	public void setIsConfigured(boolean pValue);
	public void setStartDate(Date pValue);
	public void setIsRecurring(boolean pValue);
	public void setIntervalCount(int pValue);
	public void setIntervalType(IntervalTypeEnum pValue);
	public void setUsageLimit(long pValue);
	public void setCost(float pValue);
	public void setUsageCategory(UsageCategoryEnum pValue);
	public void setPlanModeType(PlanModeTypeEnum pValue);
	public void setIsRollover(boolean pValue);
	public void setIsRoaming(boolean pValue);
	public void setTextLimit(int pValue);
	public void setVoiceLimit(int pValue);
	public void setSubscriber(MobileSubscriber pValue);
	
	public void setUsageLimitAdjustment(long pValue);
	public void setUsageLimitAdjustmentDate(Date pValue);
	
	public boolean isBillingPeriodEquivalentTo(IPlanConfig pPlan);
	public boolean isStateEqual(IPlanConfig pPlan);
	public IPlanConfig copy();
}
