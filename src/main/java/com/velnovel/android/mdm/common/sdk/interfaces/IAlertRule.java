/*
 * Describes an alert rule bound to an IPlanConfig, with rule and interval types, an interval, a
 * name, an enabled flag, a threshold and a plan-alignment flag. Three date queries ask whether the
 * rule is active at a date, clamp a date to a PeriodBoundary, and give the plan adjustment value
 * at a date.
 */
package com.velnovel.android.mdm.common.sdk.interfaces;

import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.RuleTypeEnum;

import java.util.Date;

public interface IAlertRule {

	public boolean isActiveAtTime(Date pDate);
	public Date clampToPeriodBoundary(Date pDate, PeriodBoundary pPeriodBoundary);
	public long getAssociatedPlanAdjustmentValueAtTime(Date pDate);
	
	public int getId();
	public RuleTypeEnum getRuleType();
	public IntervalTypeEnum getIntervalType();
	public int getInterval();
	public String getRuleName();
	public boolean getEnabled();
	public String getKey();
	public long getThreshold();
	/**
	 * Neither this nor getKey has a matching setter, so only the raw threshold can be set through
	 * this interface.
	 */
	public long getThresholdAsByteCount();
	public boolean getIsAlignedToPlan();
	public IPlanConfig getPlanConfig();
	
	public void setId(int value);
	public void setRuleType(RuleTypeEnum value);
	public void setIntervalType(IntervalTypeEnum value);
	public void setInterval(int value);
	public void setRuleName(String value);
	public void setEnabled(boolean value);
	public void setThreshold(long value);
	public void setIsAlignedToPlan(boolean value);
	public void setPlanConfig(IPlanConfig value);
	
}
