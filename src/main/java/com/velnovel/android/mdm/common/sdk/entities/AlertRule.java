/*
 * Persists an alert rule attached to a PlanConfig through ORMLite, and passes it between
 * components as a Parcelable. The stored threshold is either a byte count or a percentage of the
 * plan's usage limit, and getThresholdAsByteCount turns it into bytes. isActiveAtTime uses that
 * byte value to decide whether the rule applies. clampToPeriodBoundary finds the rule's period
 * from either its own interval or the plan's, and always anchors it at the plan's start date.
 * getAssociatedPlanAdjustmentValueAtTime compares that period with the plan's own period.
 * writeToParcel and readFromParcel must handle the fields in the same order.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "alert_rule")
public class AlertRule implements Parcelable, IAlertRule
{ 

	/********************************************************/
	/** Fields                                             **/
	/********************************************************/
	
	@DatabaseField(columnName = "id", generatedId = true)
	private int mId;
	@DatabaseField(columnName = "name")
	private String mRuleName;
	/**
	 * With ORMLite's foreign options, creating this rule also creates the referenced plan config
	 * row if it has no id yet, and querying the rule loads the full plan config instead of only
	 * its id.
	 */
	@DatabaseField(columnName = "plan_config_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	private PlanConfig mPlanConfig;
	@DatabaseField(columnName = "enabled")
	private boolean mEnabled;
	@DatabaseField(columnName = "interval_count")
	private int mIntervalCount;
	@DatabaseField(columnName = "interval_type")
	private IntervalTypeEnum mIntervalType;
	/**
	 * getThresholdAsByteCount reads this according to mRuleType: it is bytes for AbsoluteThreshold
	 * and a percentage of the plan's usage limit for PercentageThreshold.
	 */
	@DatabaseField(columnName = "threshold")
	private long mThreshold;
	@DatabaseField(columnName = "rule_type")
	private RuleTypeEnum mRuleType;
    /**
     * When true, clampToPeriodBoundary takes the interval type and count from the plan config and
     * ignores mIntervalType and mIntervalCount.
     */
    @DatabaseField(columnName = "is_aligned_to_plan")
    private boolean mIsAlignedToPlan;
	
	
	/********************************************************/
	/** Constructor and Related Methods                    **/
	/********************************************************/
	
	public void copyFrom(AlertRule rhs)
	{
		// Every persisted field except mId is copied, so the target keeps its own database
		// identity; the plan config reference is shared, not duplicated.
		mRuleName = rhs.mRuleName;
		mPlanConfig = rhs.mPlanConfig;
		mEnabled = rhs.mEnabled;
		mIntervalCount = rhs.mIntervalCount;
		mIntervalType = rhs.mIntervalType;
		mThreshold = rhs.mThreshold;
		mRuleType = rhs.mRuleType;
		mIsAlignedToPlan = rhs.mIsAlignedToPlan;
	}
	
	/**
	 * Default constructor for ORMLite
	 */
	public AlertRule()
	{
	}
	
	/**
	 * {@link Parcelable} constructor
	 */
	public AlertRule(Parcel in)
	{
		readFromParcel(in);
	}
	
	
	/********************************************************/
	/** Getters/Setters                                    **/
	/********************************************************/
	
	@Override
	public int getId() 
	{
		return mId;
	}
	
	@Override
    public String getKey()
    {
	    // Throws NullPointerException if no plan config is set; the key has the form
	    // hashedIMSI/planModeName/ruleName, and a null rule name is formatted as the text null.
	    IPlanConfig planConfig = getPlanConfig();
	    return String.format("%s/%s/%s", planConfig.getSubscriber().getHashedIMSI(), planConfig.getPlanModeType().name(), getRuleName());
    }
	
	@Override
	public void setId(int value)
	{
		mId = value;
	}
	
	@Override
	public String getRuleName()
	{
		return mRuleName;
	}
	
	@Override
	public void setRuleName(String value)
	{
		mRuleName = value;
	}
	
	@Override
	public IPlanConfig getPlanConfig()
	{
		return mPlanConfig;
	}
	
	@Override
	public void setPlanConfig(IPlanConfig value)
	{
		// A null value passes the cast, but an IPlanConfig that is not a PlanConfig throws
		// ClassCastException.
		mPlanConfig = (PlanConfig)value;
	}
	
	@Override
	public boolean getEnabled()
	{
		return mEnabled;
	}
	
	@Override
	public void setEnabled(boolean value)
	{
		mEnabled = value;
	}
	
	@Override
	public int getInterval()
	{
		return mIntervalCount;
	}
	
	@Override
	public void setInterval(int value)
	{
		mIntervalCount = value;
	}
	
	@Override
	public IntervalTypeEnum getIntervalType()
	{
		return mIntervalType;
	}
	
	@Override
	public void setIntervalType(IntervalTypeEnum value)
	{
		mIntervalType = value;
	}
	
	/**
	 * Note: this is the raw threshold, which may be a percentage value rather than a byte count
	 */
	@Override
	public long getThreshold()
	{
		return mThreshold;
	}
	
	@Override
	public void setThreshold(long value)
	{
		mThreshold = value;
	}
	
	@Override
	public RuleTypeEnum getRuleType()
	{
		return mRuleType;
	}
	
	@Override
	public void setRuleType(RuleTypeEnum value)
	{
		mRuleType = value;
	}
	
	@Override
	public boolean getIsAlignedToPlan()
	{
	    return mIsAlignedToPlan;
	}
	
	@Override
	public void setIsAlignedToPlan(boolean value)
	{
	    mIsAlignedToPlan = value;
	}
	
	
	/********************************************************/
	/** Public Methods                                     **/
	/********************************************************/
	@Override
	public boolean isActiveAtTime(Date time)
	{
	    // && binds tighter than ?:, so the plan's own check runs only for an enabled rule with a
	    // positive byte threshold; a percentage rule on a plan with no usage limit gets a byte
	    // threshold of 0 and is never active.
	    return getEnabled() && getThresholdAsByteCount() > 0 
	            ? getPlanConfig().isActiveAtTime(time) 
	            : false;
	}
	
	@Override
	public Date clampToPeriodBoundary(Date date, PeriodBoundary periodBoundary)
	{
	    // adjust date, if required
	    Date outputDate = date != null ? date : new Date();
	    
	    // clamp date
	    return DateUtils.clampToIntervalBoundary(
	            outputDate, 
	            mIsAlignedToPlan ? mPlanConfig.getIntervalType() : getIntervalType(),
	            mIsAlignedToPlan ? mPlanConfig.getIntervalCount(): getInterval(),
	            mPlanConfig.getStartDate(), 
	            periodBoundary);
	}

	@Override
	public long getAssociatedPlanAdjustmentValueAtTime(Date time)
	{
	    // return the plan adjustment value if applicable
	    return (clampToPeriodBoundary(time, PeriodBoundary.StartBoundary).equals(mPlanConfig.clampToPeriodBoundary(time, PeriodBoundary.StartBoundary)) &&
                clampToPeriodBoundary(time, PeriodBoundary.EndBoundary).equals(mPlanConfig.clampToPeriodBoundary(time, PeriodBoundary.EndBoundary)))
                ? mPlanConfig.getPlanAdjustmentValueAtTime(time)
                : 0;
	}
	
	@Override
	public long getThresholdAsByteCount()
	{
	    // Stays 0 for a rule type without a case and for a percentage rule on a plan with no
	    // limit.
	    long value = 0;
	    
	    // Switching on a null mRuleType throws NullPointerException.
	    switch (mRuleType)
        {
            case AbsoluteThreshold:
                value = mThreshold;
                break;
            case PercentageThreshold:
            	// -1 means the plan has no usage limit
            	if (mPlanConfig.getUsageLimit() != -1L)
            	{
            		// The arithmetic runs in float, so large limits are rounded to float
            		// precision; e.g. threshold 80 and limit 5000000000 give 80f/100f = 0.8f,
            		// times the limit gives 4.0e9, cast to 4000000000. Thresholds above 100 are
            		// not capped.
            		value = (long) (mThreshold / 100.0f * mPlanConfig.getUsageLimit());
            	}
                break;
        }
	    
	    return value;
	}
	
	public boolean isEquivalentForDatabaseMigration(AlertRule rhs)
	{
		// Throws NullPointerException if mRuleName, this rule's plan config or the other rule's
		// plan config is null.
		return (mPlanConfig.getId() == rhs.getPlanConfig().getId() && mRuleName.equals(rhs.getRuleName()));
	}
	
	/********************************************************/
	/** Parcelable Implementation                          **/
	/********************************************************/
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{ 
		// Booleans are written as a single byte, 1 or 0.
		dest.writeInt(mId);
		dest.writeString(mRuleName);
		// writeParcelable records the class name with the object, so a null plan config is written
		// and read back as null.
		dest.writeParcelable(mPlanConfig, flags);
		dest.writeByte((byte) (mEnabled ? 1 : 0));
		dest.writeInt(mIntervalCount);
		dest.writeParcelable(mIntervalType, flags);
		dest.writeLong(mThreshold);
		dest.writeParcelable(mRuleType, flags);
		dest.writeByte((byte) (mIsAlignedToPlan ? 1 : 0));
	}
	
	private void readFromParcel(Parcel in)
	{
		mId = in.readInt();
		mRuleName = in.readString();
		// The class loader is passed so that the parcel can find the PlanConfig class when
		// unmarshalling.
		mPlanConfig = (PlanConfig) in.readParcelable(PlanConfig.class.getClassLoader());
		// Any byte other than 1 reads back as false.
		mEnabled = in.readByte() == 1;
		mIntervalCount = in.readInt();
		mIntervalType = (IntervalTypeEnum) in.readParcelable(IntervalTypeEnum.class.getClassLoader());
		mThreshold = in.readLong();
		mRuleType = (RuleTypeEnum) in.readParcelable(RuleTypeEnum.class.getClassLoader());
		mIsAlignedToPlan = in.readByte() == 1;
	}
	
	private List<String> getFields()
	{
		List<String> fieldList = new ArrayList<String>();
		
		fieldList.add(Logger.format("mId [%d]", mId));
		fieldList.add(Logger.format("mRuleName [%s]", mRuleName));
		// Throws NullPointerException if the plan config, interval type or rule type is null, so
		// toString needs all three to be set.
		fieldList.add(Logger.format("mPlanConfig[%d]", mPlanConfig.getId()));
		fieldList.add(Logger.format("mEnabled [%s]", String.valueOf(mEnabled)));
		fieldList.add(Logger.format("mIntervalCount [%d]", mIntervalCount));
		fieldList.add(Logger.format("mIntervalType [%s]", mIntervalType.name()));
		fieldList.add(Logger.format("mThreshold [%d]", mThreshold));
		fieldList.add(Logger.format("mRuleType [%s]", mRuleType.name()));
		fieldList.add(Logger.format("mIsAlignedToPLan [%s]", String.valueOf(mIsAlignedToPlan)));
		
		return fieldList;
	}
	
	
	/********************************************************/
	/** Interface Implementations                          **/
	/********************************************************/

	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		
		if (o != null && o instanceof AlertRule)
		{
			AlertRule rhs = (AlertRule) o;
			// An id of 0 means the rule has not been saved yet, so the deep comparison is used.
			// That comparison includes threshold and alignment, and throws if the name, plan
			// config, interval type or rule type is null. hashCode is not overridden to match.
			if (mId != 0 && rhs.getId() != 0)
			{
				// Perform equality mID comparison
				result = (mId == rhs.getId());
			}
			else 
			{
				// Perform deep comparison
				result = (mRuleName.equals(rhs.getRuleName()) && mPlanConfig.equals(rhs.getPlanConfig()) && mEnabled == rhs.getEnabled() && mIntervalCount == rhs.getInterval() && mIntervalType.equals(rhs.getIntervalType()) && mRuleType.equals(rhs.getRuleType()) && mThreshold == rhs.getThreshold() && mIsAlignedToPlan == rhs.getIsAlignedToPlan());
			}
		}
		
		return result;
	}

	@Override
	public String toString()
	{
		// Produces the field entries from getFields joined by commas.
		return StringUtils.join(getFields(), ",");
	}

	/********************************************************/
	/** Inner Classes                                      **/
	/********************************************************/
	public static final Parcelable.Creator<AlertRule> CREATOR = new Parcelable.Creator<AlertRule>() 
	{
		public AlertRule createFromParcel(Parcel in) 
		{
			return new AlertRule(in);
		}
	
		public AlertRule[] newArray(int size) 
		{
			return new AlertRule[size];
		}
	};

}
