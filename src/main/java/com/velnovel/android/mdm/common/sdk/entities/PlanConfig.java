package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.mdm.common.sdk.interfaces.IGroup;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * All attributes that compose a data plan
 */
@DatabaseTable(tableName = "plan_config")
public class PlanConfig implements IPlanConfig, Parcelable, Serializable {
	/**
	 * Always false for non-Group PlanConfigs
	 */
	private static final boolean IS_SHARED							= false;

	/**
	 * Database primary key, assigned by the table on insert. equals and hashCode rely on it alone,
	 * so two unsaved configs both holding 0 compare equal.
	 */
	@DatabaseField(generatedId = true, columnName = "id")
	private int mId;
	
	/**
	 * Stored as the subscriber's foreign key. It is created on insert if absent and refreshed on
	 * read, so a loaded config always carries a populated subscriber.
	 */
	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, columnName = "mobile_subscriber_id")
	private MobileSubscriber mSubscriber;
	
	@DatabaseField(columnName = "plan_mode_type")
	private PlanModeTypeEnum mPlanModeType;	
	
	@DatabaseField(columnName = "usage_category")
	private UsageCategoryEnum mUsageCategory;
	
	@DatabaseField(columnName = "usage_limit")
	private long mUsageLimit;
	
	@DatabaseField(columnName = "text_limit")
	private int mTextLimit;
	
	@DatabaseField(columnName = "voice_limit")
	private int mVoiceLimit;
	
	@DatabaseField(columnName = "usage_limit_adjustment")
	private long mUsageLimitAdjustment;
	
	@DatabaseField(columnName = "usage_limit_adjustment_date", dataType = DataType.DATE_LONG)
	private Date mUsageLimitAdjustmentDate;
	
	/**
	 * Persisted as the enum's ordinal integer, so reordering IntervalTypeEnum constants changes
	 * what stored rows mean.
	 */
	@DatabaseField(columnName = "interval_type", dataType = DataType.ENUM_INTEGER)
	private IntervalTypeEnum mIntervalType;
	
	@DatabaseField(columnName = "interval_count")
	private int mIntervalCount;
	
	@DatabaseField(columnName = "is_recurring")
	private boolean mIsRecurring;
	
	/**
	 * writeToParcel and the recurring branches here dereference this without a null check. A
	 * configured or parcelled config must have a start date.
	 */
	@DatabaseField(columnName = "start_date", dataType = DataType.DATE_LONG)
	private Date mStartDate;
	
	@DatabaseField(columnName = "is_configured")
	private boolean mIsConfigured;
	
	@DatabaseField(columnName = "is_roaming")
	private boolean mIsRoaming;
	
	@DatabaseField(columnName = "is_rollover")
	private boolean mIsRollover;
	
	@DatabaseField(columnName = "cost")
	private float mCost;
	
	@Override
	public int getId() {
		return mId;
	}
	
	@Override
	public void setId(int id) {
		mId = id;
	}
	
	@Override
	public MobileSubscriber getSubscriber() {
		return mSubscriber;
	}
	
	@Override
	public void setSubscriber(MobileSubscriber subscriber) {
		mSubscriber = subscriber;
	}
	
	@Override
	public PlanModeTypeEnum getPlanModeType() {
		return mPlanModeType;
	}

	@Override
	public void setPlanModeType(PlanModeTypeEnum planModeType) {
		mPlanModeType = planModeType;
	}
	
	@Override
	public UsageCategoryEnum getUsageCategory() {
		return mUsageCategory;
	}
	
	@Override
	public void setUsageCategory(UsageCategoryEnum usageCategory) {
		mUsageCategory = usageCategory;
	}
	
	@Override
	public long getUsageLimit() {
		return mUsageLimit;
	}
	
	@Override
	public void setUsageLimit(long usageLimit) {
		mUsageLimit = usageLimit;
	}
	
	@Override
	public long getUsageLimitAdjustment() {
		return mUsageLimitAdjustment;
	}
	
	@Override
	public void setUsageLimitAdjustment(long usageLimitAdjustment) {
		mUsageLimitAdjustment = usageLimitAdjustment;
	}
	
	@Override
	public Date getUsageLimitAdjustmentDate() {
		return mUsageLimitAdjustmentDate;
	}
	
	@Override
	public void setUsageLimitAdjustmentDate(Date usageLimitAdjustmentDate) {
		mUsageLimitAdjustmentDate = usageLimitAdjustmentDate;
	}
	
	@Override
	public IntervalTypeEnum getIntervalType() {
		return mIntervalType;
	}
	
	@Override
	public void setIntervalType(IntervalTypeEnum intervalType) {
		mIntervalType = intervalType;
	}
	
	@Override
	public int getIntervalCount() {
		return mIntervalCount;
	}
	
	@Override
	public void setIntervalCount(int intervalCount) {
		mIntervalCount = intervalCount;
	}
	
	@Override
	public IGroup getGroup() {
		return null;
	}
	
	@Override
	public boolean getIsRecurring() {
		return mIsRecurring;
	}
	
	@Override
	public void setIsRecurring(boolean isRecurring) {
		mIsRecurring = isRecurring;
	}
	
	@Override
	public Date getStartDate() {
		return mStartDate;
	}
	
	@Override
	public void setStartDate(Date startDate) {
		mStartDate = startDate;
	}
	
	@Override
	public boolean getIsConfigured() {
		return mIsConfigured;
	}
	
	@Override
	public void setIsConfigured(boolean isConfigured) {
		mIsConfigured = isConfigured;
	}
	
	@Override
	public boolean getIsRoaming() {
		return mIsRoaming;
	}
	
	@Override
	public void setIsRoaming(boolean isRoaming) {
		mIsRoaming = isRoaming;
	}
	
	@Override
	public boolean getIsRollover() {
		return mIsRollover;
	}
	
	@Override
	public void setIsRollover(boolean isRollover) {
		mIsRollover = isRollover;
	}
	
	@Override
	public int getVoiceLimit() {
		return mVoiceLimit;
	}
	
	@Override
	public void setVoiceLimit(int voiceLimit) {
		mVoiceLimit = voiceLimit;
	}
	
	@Override
	public int getTextLimit() {
		return mTextLimit;
	}
	
	@Override
	public void setTextLimit(int textLimit) {
		mTextLimit = textLimit;
	}
	
	@Override
	public float getCost() {
		return mCost;
	}
	
	@Override
	public void setCost(float cost) {
		mCost = cost;
	}
	
	@Override
	public boolean getIsShared() {
		return IS_SHARED;
	}

	@Override
	public IPlanConfig copy() {
		return new PlanConfig(this);
	}
	
	/**
	 * C'tor
	 */
	public PlanConfig() {
		super();
	}
	
	/**
	 * C'tor
	 * @param planConfig PlanConfig to copy from
	 */
	public PlanConfig(PlanConfig planConfig) {
		copyFrom(planConfig);
	}
	
	/**
	 * C'tor
	 * @param in Parcel to hydrate from
	 * <p>{@link #readFromParcel(Parcel)}</p>
	 */
	public PlanConfig(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Performs a deep-copy of attributes from {@link PlanConfig} to this {@link PlanConfig}
	 * @param copyFrom PlanConfig to copy from
	 */
	public void copyFrom(PlanConfig copyFrom) {
		// Dates are duplicated, but the subscriber reference is shared with the source, not
		// cloned.
		copy(copyFrom, this);
	}

	// Static CopyFrom Method for usable in Interface Implementations
	/**
	 * Performs a deep-copy of attributes to {@link IPlanConfig} from {@link IPlanConfig}
	 * <p>{@link IPlanConfig} attributes are passed in as a parameters</p>
	 * @param copyFrom {@link IPlanConfig} to copy from
	 * @param copyTo {@link IPlanConfig} to copy to
	 */
	public static void copy(IPlanConfig copyFrom, IPlanConfig copyTo) {
		// The id is copied too, so the copy equals the source under equals and hashCode.
		copyTo.setId(copyFrom.getId());
		copyTo.setSubscriber(copyFrom.getSubscriber());
		copyTo.setPlanModeType(copyFrom.getPlanModeType());
		copyTo.setUsageCategory(copyFrom.getUsageCategory());
		copyTo.setUsageLimit(copyFrom.getUsageLimit());
		copyTo.setUsageLimitAdjustment(copyFrom.getUsageLimitAdjustment());
		copyTo.setTextLimit(copyFrom.getTextLimit());
		copyTo.setVoiceLimit(copyFrom.getVoiceLimit());
		// Deep copy the Date
		if(copyFrom.getUsageLimitAdjustmentDate() == null) {
			copyTo.setUsageLimitAdjustmentDate(null);
		} else {
			copyTo.setUsageLimitAdjustmentDate(new Date(copyFrom.getUsageLimitAdjustmentDate().getTime()));
		}
		copyTo.setIntervalType(copyFrom.getIntervalType());
		copyTo.setIntervalCount(copyFrom.getIntervalCount());
		copyTo.setIsRecurring(copyFrom.getIsRecurring());
		// Deep copy the Date
		if(copyFrom.getStartDate() == null) {
			copyTo.setStartDate(null);
		} else {
			copyTo.setStartDate(new Date(copyFrom.getStartDate().getTime()));
		}
		copyTo.setIsConfigured(copyFrom.getIsConfigured());
		copyTo.setIsRoaming(copyFrom.getIsRoaming());
		copyTo.setIsRollover(copyFrom.getIsRollover());
		copyTo.setCost(copyFrom.getCost());
		
	}
	
	/**
	 * Compares for billing period equivalence. True if the two PlanConfigs are configured, have the same interval type / count / recurrence informaion, no
	 * Wifi PlanConfigs are present, and the clamped startdate is the same.
	 * @param other PlanConfig to compare against
	 * @return <b>TRUE</b> if for billing purposes, this PlanConfig is equivalent to the given PlanConfig, else <b>FALSE</b>
	 */
	@Override
	public boolean isBillingPeriodEquivalentTo(IPlanConfig other) {
		// Return true if monthly plan periods have the same start day, daily plan periods have the same start time, etc.
		if (other == null) {
			// Unconfigured plans never match, even one compared with itself.
			return false;
		}
		else if (!getIsConfigured() || !other.getIsConfigured()) {
			return false;
		} 
		else if (getIsRecurring() != other.getIsRecurring() || getIntervalType() != other.getIntervalType() || getIntervalCount() != other.getIntervalCount()) {
			return false;
		}
		else if (getPlanModeType() == PlanModeTypeEnum.Wifi || other.getPlanModeType() == PlanModeTypeEnum.Wifi) {
			// A Wi-Fi plan on either side never shares a billing period, whatever its intervals.
			return false;
		}
		
		// Plan periods are specified configured identically; make sure they started in the same interval
		Date now = new Date();
		Date periodStart;
		Date otherPeriodStart;

		if (getIsRecurring()) {
			// get the interval in which now lies for each plan
			periodStart = DateUtils.clampToIntervalBoundary(now, getIntervalType(), getIntervalCount(), getStartDate(), PeriodBoundary.StartBoundary);
			otherPeriodStart = DateUtils.clampToIntervalBoundary(now, other.getIntervalType(), other.getIntervalCount(), other.getStartDate(), PeriodBoundary.StartBoundary);

			// the intervals should start at the same time
			return periodStart.getTime() == otherPeriodStart.getTime();
		}
		else {
			// For one-time plan periods, they must start in the same hour (although interval counts and types could differ)
			periodStart = DateUtils.getHourStart(getStartDate());
			// Only the start hour is compared here. For example, 10:05 and 10:55 on the same day
			// match, while 10:55 and 11:05 do not.
			otherPeriodStart = DateUtils.getHourStart(other.getStartDate());

			return periodStart.getTime() == otherPeriodStart.getTime();
		}
	}
	
	
	/**
	 * Adjusts a date to be its start or end interval boundary depending on the value of the given boundary parameter
	 * @param now Date to adjust
	 * @param boundary {@link PeriodBoundary} denoting if the correct result is the beginning boundary or end boundary of the given date
	 * @return Adjusted date
	 */
	@Override
	public Date clampToPeriodBoundary(Date now, PeriodBoundary boundary) {
		return clampToPeriodBoundary(now, boundary, false);
	}
	
	/**
	 * Adjusts a date to be its start or end interval boundary depending on the value of the given boundary parameter
	 * @param now Date to adjust
	 * @param periodBoundary {@link PeriodBoundary} denoting if the correct result is the beginning boundary or end boundary of the given date
	 * @param useStoredStartDate Force the use of this PlanConfig's stored interval and start date even if it is not configured. Specifying 'false'
	 * on an unconfigured PlanConfig means a single monthly interval with no start date is used
	 * @return Adjusted date
	 */
	@Override
	public Date clampToPeriodBoundary(Date now, PeriodBoundary periodBoundary, boolean useStoredStartDate) {
		// These are the fallback values for an unconfigured config: one monthly interval and no
		// start date, clamped around the given time.
		IntervalTypeEnum intervalType = IntervalTypeEnum.Monthly;
		int intervalCount = 1;
		Date startDate = null;
		Date targetStartDate = now;

		if (getIsConfigured() || useStoredStartDate) {
			intervalType = getIntervalType();
			intervalCount= getIntervalCount();
			startDate = getStartDate();
			
			// only use the current time for the calculation if it occurs after this PlanConfig's start date
			if (startDate.after(now) || !getIsRecurring()) {
				targetStartDate = startDate;
			}
		}
		
		return DateUtils.clampToIntervalBoundary(targetStartDate, intervalType, intervalCount, startDate, periodBoundary);
	}

	
	@Override
	public boolean isActive() {
		// A null time makes isActiveAtTime use the current time.
		return isActiveAtTime(null);
	}

	@Override
	public boolean isActiveAtTime(Date time) {
		// Default to the current time if none is given
		Date now = time == null ? new Date() : time;

		// Only configured plan periods can be active
		if(!getIsConfigured()){
			return false;
		}

		// Recurring plans are active if its past (or equal) to its start date
		if (getIsRecurring()) { 
			// Recurring plans have no end. Any time at or after the start date counts as active.
			return now.getTime() >= getStartDate().getTime();
		}
		else {
			// Does now lie in the time spanned by this plan
			return now.getTime() >= getStartDate().getTime() && now.getTime() < getExpirationDate().getTime(); 
		}				
	}

	@Override
	public long getPlanAdjustmentValueAtTime(Date time) {
		Date adjustmentDate = getUsageLimitAdjustmentDate();

		// A usage-limit adjustment applies only when it is scheduled and the plan is configured.
		if (adjustmentDate == null || !getIsConfigured()) {
			// Nothing planned
			return 0;
		}

		// If no time is passed we default to now.
		if (time == null) 
		{
			time = new Date();
		}

		// Generate boundaries for the current time and the date the adjustment will occur
		Date startBoundary = clampToPeriodBoundary(time, PeriodBoundary.StartBoundary);
		Date adjustBoundary = clampToPeriodBoundary(adjustmentDate, PeriodBoundary.StartBoundary);

		if (startBoundary.getTime() == adjustBoundary.getTime()) {
			return getUsageLimitAdjustment();
		}

		return 0;			
	}

	@Override
	public Date getExpirationDate() {
		Date expirationDate = null;

		// Use the billing interval information to determine when this plan period will expire. Recurring plans do not expire.
		if (!getIsRecurring() && getIsConfigured()) {
			// A one-time plan expires at the end of the interval that contains its own start date.
			// Recurring or unconfigured plans return null.
			expirationDate = DateUtils.clampToIntervalBoundary(getStartDate(), getIntervalType(), getIntervalCount(), getStartDate(), PeriodBoundary.EndBoundary);
		}

		return expirationDate;
	}

	@Override
	public long getPlanPeriodDuration() {
		// This is approximate: months are counted as 31 days. For example, 2 Monthly gives 2 ×
		// 2,678,400,000 ms. Interval types not listed leave the bare count unscaled.
		long duration = getIntervalCount();
		
		switch (getIntervalType()) {
			case Hourly: duration *= 60L * 60L * 1000L; break;
			case Daily:  duration *= 24L * 60L * 60L * 1000L; break;
			case Weekly: duration *= 7L * 24L * 60L * 60L * 1000L; break;
			case Monthly: duration *= 31L * 24L * 60L * 60L * 1000L; break;
		}
		
		return duration;
	}

	
	/**
	 * Compares fields that define a unique group of plan configure (subscriber imsi, planMode, and roaming) between {@link PlanConfig}s
	 * <p> Note: This method should only be used for Database Migration Comparison </p>
	 * 
	 * @param other {@link PlanConfig} to compare against
	 * @return  <b>TRUE</b> if equivalent, else <b>FALSE</b>
	 */
	public boolean isEquivalentForDatabaseMigration(PlanConfig other) {
		// This throws if either subscriber or this plan mode type is null. The id is deliberately
		// ignored so rows can be matched across databases.
		if(mSubscriber.getHashedIMSI().equals(other.getSubscriber().getHashedIMSI()) && mPlanModeType.equals(other.getPlanModeType()) &&
				mIsRoaming == other.getIsRoaming()) {
			return true;
		}
		return false;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel destination, int flags) {
		// The read order in readFromParcel must mirror this write order field for field.
		destination.writeInt(mId);
		destination.writeParcelable(mSubscriber, flags);
		destination.writeParcelable(mPlanModeType, flags);
		destination.writeParcelable(mUsageCategory, flags);
		destination.writeLong(mUsageLimit);
		destination.writeInt(mTextLimit);
		destination.writeInt(mVoiceLimit);
		destination.writeLong(mUsageLimitAdjustment);
		// A null adjustment date is written as 0, so a real epoch-zero date reads back as null.
		destination.writeLong(mUsageLimitAdjustmentDate == null ? 0 : mUsageLimitAdjustmentDate.getTime());
		destination.writeParcelable(mIntervalType, flags);
		destination.writeInt(mIntervalCount);
		destination.writeByte((byte) (mIsRecurring ? 1 : 0));
		// This throws if the start date is null.
		destination.writeLong(mStartDate.getTime());
		destination.writeByte((byte) (mIsConfigured ? 1 : 0));
		destination.writeByte((byte) (mIsRoaming ? 1 : 0));
		destination.writeByte((byte) (mIsRollover ? 1 : 0));
		destination.writeFloat(mCost);
	}
	
	private void readFromParcel(Parcel source) {
		mId = source.readInt();
		mSubscriber = source.readParcelable(MobileSubscriber.class.getClassLoader());
		mPlanModeType = source.readParcelable(PlanModeTypeEnum.class.getClassLoader());
		mUsageCategory = source.readParcelable(UsageCategoryEnum.class.getClassLoader());
		mUsageLimit = source.readLong();
		mTextLimit = source.readInt();
		mVoiceLimit = source.readInt();
		mUsageLimitAdjustment = source.readLong();
		long rawDate = source.readLong();
		mUsageLimitAdjustmentDate = rawDate == 0 ? null : new Date(rawDate);
		mIntervalType = source.readParcelable(IntervalTypeEnum.class.getClassLoader());
		mIntervalCount = source.readInt();
		mIsRecurring = source.readByte() == 1;
		// The start date is never restored as null, because writeToParcel always writes a real
		// time.
		mStartDate = new Date(source.readLong());
		mIsConfigured = source.readByte() == 1;
		mIsRoaming = source.readByte() == 1;
		mIsRollover = source.readByte() == 1;
		mCost = source.readFloat();
	}

	public static final Parcelable.Creator<PlanConfig> CREATOR = new Parcelable.Creator<PlanConfig>() {
		@Override
		public PlanConfig createFromParcel(Parcel in) { return new PlanConfig(in); }

		@Override
		public PlanConfig[] newArray(int size) { return new PlanConfig[size]; }
	};
	
	/**
	 * Method used for creating consistent string representation of PlanConfig's attributes
	 * @return {@link List<String>} of all attributes represented as a unique string 
	 */
	private List<String> getFields() {
		final String INTEGER_SPECIFIER = "[%d]";
		final String BOOLEAN_SPECIFIER = "[%s]";
		final String FLOAT_SPECIFIER = "[%f]";
		final String ENUM_SPECIFIER = "[%s]";
		final String MOBILE_SUBSCRIBER_SPECIFIER	= "mSubscriber " + INTEGER_SPECIFIER;
		final String ID_SPECIFIER          			= "mId " + INTEGER_SPECIFIER;
		final String PLAN_MODE_TYPE_ENUM_SPECIFIER  = "mPlanModeType " + ENUM_SPECIFIER;			
		final String USAGE_CATEGORY_ENUM_SPECIFIER  = "mUsageCategory " + ENUM_SPECIFIER;
		final String USAGE_LIMIT_SPECIFIER			= "mUsageLimit " + INTEGER_SPECIFIER;
		final String TEXT_LIMIT_SPECIFIER			= "mTextLimit " + INTEGER_SPECIFIER;
		final String VOICE_LIMIT_SPECIFIER 			= "mVoiceLimit " + INTEGER_SPECIFIER;
		final String USAGE_LIMIT_ADJUSTMENT_SPECIFIER = "mUsageLimitAdjustment " + INTEGER_SPECIFIER;
		final String USAGE_LIMIT_ADJUSTMENT_DATE_SPECIFIER = "mUsageLimitAdjustmentDate " + INTEGER_SPECIFIER;
		final String INTERVAL_TYPE_ENUM_SPECIFIER	= "mIntervalType " + ENUM_SPECIFIER;
		final String INTERVAL_COUNT_SPECIFIER		= "mIntervalCount " + INTEGER_SPECIFIER;
		final String IS_RECURRING_SPECIFIER			= "mIsRecurring " + BOOLEAN_SPECIFIER;
		final String START_DATE_SPECIFIER			= "mStartDate " + INTEGER_SPECIFIER;
		final String IS_CONFIGURED_SPECIFIER		= "mIsConfigured " + BOOLEAN_SPECIFIER;
		final String IS_ROAMING_SPECIFIER			= "mIsRoaming " + BOOLEAN_SPECIFIER;
		final String IS_ROLLOVER_SPECIFIER			= "mIsRollover " + BOOLEAN_SPECIFIER;		
		final String COST_SPECIFIER					= "mCost " + FLOAT_SPECIFIER;

		List<String> fields = new ArrayList<String>();
		
		fields.add(Logger.format(ID_SPECIFIER, mId));
		// The subscriber's id is logged, not the whole object. It must be non-null here, as must
		// both enums below.
		fields.add(Logger.format(MOBILE_SUBSCRIBER_SPECIFIER, mSubscriber.getId()));
		fields.add(Logger.format(PLAN_MODE_TYPE_ENUM_SPECIFIER, mPlanModeType.name()));
		fields.add(Logger.format(USAGE_CATEGORY_ENUM_SPECIFIER, mUsageCategory.name()));
		fields.add(Logger.format(USAGE_LIMIT_SPECIFIER, mUsageLimit));
		fields.add(Logger.format(TEXT_LIMIT_SPECIFIER, mTextLimit));
		fields.add(Logger.format(VOICE_LIMIT_SPECIFIER, mVoiceLimit));
		fields.add(Logger.format(USAGE_LIMIT_ADJUSTMENT_SPECIFIER, mUsageLimitAdjustment));
		fields.add(Logger.format(USAGE_LIMIT_ADJUSTMENT_DATE_SPECIFIER, mUsageLimitAdjustmentDate == null ? 0 : mUsageLimitAdjustmentDate.getTime()));
		fields.add(Logger.format(INTERVAL_TYPE_ENUM_SPECIFIER, mIntervalType.name()));
		fields.add(Logger.format(INTERVAL_COUNT_SPECIFIER, mIntervalCount));
		fields.add(Logger.format(IS_RECURRING_SPECIFIER, String.valueOf(mIsRecurring)));
		fields.add(Logger.format(START_DATE_SPECIFIER, mStartDate != null ? mStartDate.getTime() : 0));
		fields.add(Logger.format(IS_CONFIGURED_SPECIFIER, String.valueOf(mIsConfigured)));
		fields.add(Logger.format(IS_ROAMING_SPECIFIER, String.valueOf(mIsRoaming)));
		fields.add(Logger.format(IS_ROLLOVER_SPECIFIER, String.valueOf(mIsRollover)));
		fields.add(Logger.format(COST_SPECIFIER, mCost));		
	
		return fields;
	}
 
	@Override
	public String toString() {
		return StringUtils.join(getFields(), ",");
	}

	@Override
	public boolean equals(Object other) {	
		// If other is null or isnt of the same type, return false
		if(other == null || !(other instanceof PlanConfig))
		{
			return false;
		}
		
		// Identity is the database id alone, consistent with hashCode.
		return (mId == ((PlanConfig) other).mId);
	}
	
	@Override
    public int hashCode() {
    	return this.mId;
    }
	
	/**
	 * Compares the state attributes of a {@link PlanConfig}
	 * <p> This method should be used when both PlanConfigs have the same ID and you want to compare their State </p>
	 * <p> To determine if 2 PlanConfigs are the same, see {@link #equals(Object)} </p>
	 * @param o {@link IPlanConfig} to compare against
	 * @return  <b>TRUE</b> if all fields are equivalent, else <b>FALSE</b>
	 */
	@Override
	public boolean isStateEqual(IPlanConfig o) {
		// equals guarantees o is a PlanConfig, so the cast below cannot fail. The subscriber is
		// not compared.
		if(!equals(o)){
			return false;
		}
		PlanConfig other = (PlanConfig) o;
		if(
			mPlanModeType.equals(other.mPlanModeType)				&&
			mUsageCategory.equals(other.mUsageCategory)				&&
			mUsageLimit == other.mUsageLimit						&&
			mTextLimit == other.mTextLimit							&&
			mVoiceLimit == other.mVoiceLimit						&&
			mUsageLimitAdjustment == other.mUsageLimitAdjustment	&&
			(mUsageLimitAdjustmentDate == null ? other.mUsageLimitAdjustmentDate == null : mUsageLimitAdjustmentDate.equals(other.mUsageLimitAdjustmentDate)) &&
			mIntervalType.equals(other.mIntervalType)           	&&
			mIntervalCount == other.mIntervalCount					&&
			mIsRecurring == other.mIsRecurring						&&
			(mStartDate == null ? other.mStartDate == null : mStartDate.equals(other.mStartDate)) && 
			mIsConfigured == other.mIsConfigured					&&
			mIsRoaming == other.mIsRoaming							&&
			mIsRollover	== other.mIsRollover						&&		
			mCost == other.mCost
		) {
			return true;
		}
		return false;
	}
}
