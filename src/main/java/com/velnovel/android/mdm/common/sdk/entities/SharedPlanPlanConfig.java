/*
 * Persists, parcels and evaluates a shared plan group's plan settings (limits, cost, interval type
 * and count, start date, and the configured, recurring and roaming flags) through ORMLite
 * annotations, linked to one SharedPlanGroup row. The period logic centres on
 * clampToPeriodBoundary, which delegates to DateUtils.clampToIntervalBoundary and feeds
 * getPlanAdjustmentValueAtTime. isActiveAtTime relies on getExpirationDate for one-off plans.
 * Identity is the database id alone, while isStateEqual compares the settings field by field.
 * writeToParcel and readFromParcel must keep the same field order.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.common.sdk.interfaces.IGroup;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Group-owned plan configuration: the subscriber is looked up through the group, getIsShared is
 * fixed true and rollover is fixed false.
 */
@DatabaseTable(tableName = "shared_plan_plan_config")
public class SharedPlanPlanConfig implements Parcelable, IPlanConfig, Serializable {

    // Database fields
    private static final boolean IS_SHARED = true;
    /**
     * Assigned by the database when the row is created; equals and hashCode use it alone.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;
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
    /**
     * Stored as epoch milliseconds; with the adjustment amount it decides what
     * getPlanAdjustmentValueAtTime returns.
     */
    @DatabaseField(columnName = "usage_limit_adjustment_date", dataType = DataType.DATE_LONG)
    private Date mUsageLimitAdjustmentDate;
    /**
     * ENUM_INTEGER stores the constant's ordinal, so reordering IntervalTypeEnum changes what
     * saved rows mean.
     */
    @DatabaseField(columnName = "interval_type", dataType = DataType.ENUM_INTEGER)
    private IntervalTypeEnum mIntervalType;
    @DatabaseField(columnName = "interval_count")
    private int mIntervalCount;
    @DatabaseField(columnName = "is_recurring")
    private boolean mIsRecurring;
    /**
     * Anchor for every period calculation; it must be non-null whenever mIsConfigured is true,
     * because clampToPeriodBoundary and isActiveAtTime call methods on it in that case.
     */
    @DatabaseField(columnName = "start_date", dataType = DataType.DATE_LONG)
    private Date mStartDate;
    @DatabaseField(columnName = "is_configured")
    private boolean mIsConfigured;
    @DatabaseField(columnName = "is_roaming")
    private boolean mIsRoaming;
    /**
     * Required link to the owning group; ORMLite loads the group along with this row, and inserts
     * the group first if it has no id yet.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true, canBeNull = false, columnName = "shared_plan_group_id")
    private SharedPlanGroup mSharedPlanGroup;
    @DatabaseField(columnName = "cost")
    private float mCost;

    // Required ORMlite empty constructor
    public SharedPlanPlanConfig(){
        
    }

    /**
     * Copies every setting of planConfig through copyFrom; the group is shared by reference rather
     * than cloned.
     */
    public SharedPlanPlanConfig(SharedPlanPlanConfig planConfig) {
        copyFrom(planConfig);
    }

    @Override
    public IPlanConfig copy() {
        return new SharedPlanPlanConfig(this);
    }

    /**
     * PlanConfig.copy fills the plan fields first; the group is then assigned as the same object
     * reference.
     */
    private void copyFrom(SharedPlanPlanConfig planConfig) {
        PlanConfig.copy(planConfig, this);
        setSharedPlanGroup(planConfig.getSharedPlanGroup());
    }

    /**
     * Used by CREATOR; reads the fields in the order writeToParcel wrote them.
     */
    public SharedPlanPlanConfig(Parcel in) {
        readFromParcel(in);
    }
    
    @Override
    public int getId() {
        return mId;
    }

    @Override
    public void setId(int id) {
        mId = id;
    }

    @Override
    public IGroup getGroup() {
        return mSharedPlanGroup;
    }
        
    public SharedPlanGroup getSharedPlanGroup() {
        return mSharedPlanGroup;
    }

    public void setSharedPlanGroup(SharedPlanGroup sharedPlanGroup) {
        mSharedPlanGroup = sharedPlanGroup;
    }

    /**
     * The subscriber is not stored in this class: it comes from the group, and is null when no
     * group is set.
     */
    @Override
    public MobileSubscriber getSubscriber() {
        IGroup group = getGroup();
        if (group == null) {
            return null;
        }
        return group.getMobileSubscriber();
    }

    /**
     * Stores nothing; getSubscriber always derives the subscriber from the group.
     */
    @Override
    public void setSubscriber(MobileSubscriber mMobileSubscriber) {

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
    public int getVoiceLimit() {
        return mVoiceLimit;
    }

    @Override
    public int getTextLimit() {
        return mTextLimit;
    }

    @Override
    public float getCost() {
        return mCost;
    }

    @Override
    public void setTextLimit(int textLimit) {
        mTextLimit = textLimit;
    }
    
    @Override
    public void setVoiceLimit(int voiceLimit) {
        mVoiceLimit = voiceLimit;
    }

    @Override
    public void setCost(float cost) {
        mCost = cost;
    }

    /**
     * Rollover is not kept for this class: the getter returns false and setIsRollover ignores its
     * argument.
     */
    @Override
    public boolean getIsRollover() {
        return false;
    }

    @Override
    public void setIsRollover(boolean mIsRollover) {

    }

    @Override
    public boolean getIsShared() {
        return IS_SHARED;
    }

    /**
     * Two plans share a billing period only when both are configured, agree on recurrence,
     * interval type and interval count, and neither is in Wifi mode. Recurring plans then compare
     * the start boundary of the period containing now; one-off plans compare the values
     * DateUtils.getHourStart gives for their start dates.
     */
    @Override
    public boolean isBillingPeriodEquivalentTo(IPlanConfig thatPlanConfig) {

        if (thatPlanConfig == null
                || !getIsConfigured()
                || !thatPlanConfig.getIsConfigured()
                || getIsRecurring() != thatPlanConfig.getIsRecurring()
                || getIntervalType() != thatPlanConfig.getIntervalType()
                || getIntervalCount() != thatPlanConfig.getIntervalCount()
                || getPlanModeType() == PlanModeTypeEnum.Wifi
                || thatPlanConfig.getPlanModeType() == PlanModeTypeEnum.Wifi) {

            return false;

        } else {

            // Both sides are clamped against the same instant, so their current periods line up
            // for comparison.
            Date now = new Date();
            Date thisStartBoundary;
            Date thatStartBoundary;

            if (getIsRecurring()) {
                thisStartBoundary = DateUtils.clampToIntervalBoundary(now, getIntervalType(), getIntervalCount(), getStartDate(), PeriodBoundary.StartBoundary);
                thatStartBoundary = DateUtils.clampToIntervalBoundary(now, thatPlanConfig.getIntervalType(), thatPlanConfig.getIntervalCount(), thatPlanConfig.getStartDate(),
                        PeriodBoundary.StartBoundary);
            } else {
                thisStartBoundary = DateUtils.getHourStart(getStartDate());
                thatStartBoundary = DateUtils.getHourStart(thatPlanConfig.getStartDate());
            }

            return (thisStartBoundary.getTime() == thatStartBoundary.getTime());       
        }
    }

    /**
     * Default variant: an unconfigured plan falls back to one-month periods.
     */
    @Override
    public Date clampToPeriodBoundary(Date dateResolutionBaseline, PeriodBoundary boundary) {
        return clampToPeriodBoundary(dateResolutionBaseline, boundary, false);
    }

    /**
     * Picks an interval and a baseline, then asks DateUtils for the start or end boundary. A
     * configured (or forced) plan uses its own interval and start date. An unconfigured plan uses
     * one month with no start date. Example: a recurring plan starting next week clamps around its
     * start date, not around the date it is given.
     */
    @Override
    public Date clampToPeriodBoundary(Date dateResolution, PeriodBoundary boundary, boolean evenIfNotConfigured) {
    	
        IntervalTypeEnum vBoundedIntervalType;
        int vBoundedIntervalCount;
        Date vBoundedDateBaseLine;
        Date vStartDate = null;

        if (getIsConfigured() || evenIfNotConfigured) {
            vBoundedIntervalType = getIntervalType();
            vBoundedIntervalCount = getIntervalCount();

            vStartDate = getStartDate();

            // One-off plans always resolve to the period holding their start date, whatever date
            // is passed in.
            if (vStartDate.after(dateResolution) || !getIsRecurring()) {
                vBoundedDateBaseLine = vStartDate;
            } else {
                vBoundedDateBaseLine = dateResolution;
            }
        } else {
            // Fallback of one month; vStartDate stays null, and DateUtils receives it that way.
            vBoundedIntervalType = IntervalTypeEnum.Monthly;
            vBoundedIntervalCount = 1;
            vBoundedDateBaseLine = dateResolution;
        }

        return DateUtils.clampToIntervalBoundary(vBoundedDateBaseLine, vBoundedIntervalType, vBoundedIntervalCount, vStartDate, boundary);
    }

    @Override
    public boolean isActive() {
        return isActiveAtTime(null);
    }

    /**
     * A null argument means now. Recurring plans stay active from the start date on. One-off plans
     * are active in the half-open span from start to expiration, so they are already inactive at
     * the expiration instant itself.
     */
    @Override
    public boolean isActiveAtTime(Date when) {

        if (!getIsConfigured()) {
            return false;
        } else {
            if (when == null) {
                when = new Date();
            }

            if (getIsRecurring()) {
                return when.getTime() >= getStartDate().getTime();
            } else {
                return when.getTime() >= getStartDate().getTime()
                        && when.getTime() < getExpirationDate().getTime();
            }
        }
    }

    /**
     * Returns the adjustment amount only when the given date and the adjustment date clamp to the
     * same period start; otherwise returns 0. Example: an adjustment of 500 dated in the current
     * period gives 500 for any date in that period and 0 for any date in the next one.
     */
    @Override
    public long getPlanAdjustmentValueAtTime(Date date) {

        Date mPlanAdjustmentDate = getUsageLimitAdjustmentDate();
        // Having no adjustment date, or being an unconfigured plan, means no adjustment.
        if ((mPlanAdjustmentDate == null) || !getIsConfigured()) {
            return 0;
        }

        long mPlanAdjustmentAmount = 0;

        if (date == null) {
            date = new Date();
        }

        // The plan is known to be configured here, so the two-argument clamp uses the plan's own
        // interval and start date.
        Date today = clampToPeriodBoundary(date, PeriodBoundary.StartBoundary);

        if (today.getTime() == clampToPeriodBoundary(mPlanAdjustmentDate, PeriodBoundary.StartBoundary).getTime()) {
            mPlanAdjustmentAmount = getUsageLimitAdjustment();
        } else {
            mPlanAdjustmentAmount = 0;
        }

        return mPlanAdjustmentAmount;
    }

    /**
     * Only a configured one-off plan expires: its end is the end boundary of the period that
     * begins at its start date. Recurring or unconfigured plans return null, which isActiveAtTime
     * never reaches because it calls this only for configured one-off plans.
     */
    @Override
    public Date getExpirationDate() {
    
        Date vStart = null;

        if (!getIsRecurring() && getIsConfigured()) {
    
            vStart = getStartDate();

            vStart = DateUtils.clampToIntervalBoundary(vStart, getIntervalType(), getIntervalCount(), getStartDate(), PeriodBoundary.EndBoundary);
        }

        return vStart;
    }

    /**
     * Nominal period length in milliseconds: the interval count times a fixed unit, with months
     * taken as 31 days. Example: Daily with count 2 gives 2 × 86,400,000 = 172,800,000. An
     * interval type outside the four cases returns the bare count.
     */
    @Override
    public long getPlanPeriodDuration() {
    
        long vDuration = getIntervalCount();

        // Multiply out by milliseconds for the appropriate interval type
        switch (getIntervalType()) {
            case Hourly:
                vDuration *= (60 /* minutes */ * 60 /* seconds */ * 1000 /* milliseconds */);
                break;
            case Daily:
                vDuration *= (24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000 /* milliseconds */);
                break;
            case Weekly:
                vDuration *= (7 /* days */ * 24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000 /* milliseconds */);
                break;
            case Monthly:
                // The 31L makes the product long: 31 × 86,400,000 = 2,678,400,000 exceeds the int
                // range, so int arithmetic would overflow.
                vDuration *= (31L /* days */ * 24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000 /* milliseconds */);
                break;
        }

        return vDuration;
        
    }
	
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * The field order here is the contract that readFromParcel reads back; changing one side means
     * changing the other.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(mId);
        dest.writeParcelable(mSharedPlanGroup, flags);
        dest.writeParcelable(mPlanModeType, flags);
        dest.writeParcelable(mUsageCategory, flags);
        dest.writeLong(mUsageLimit);
        dest.writeInt(mTextLimit);
        dest.writeInt(mVoiceLimit);
        dest.writeLong(mUsageLimitAdjustment);
        // A null date travels as 0 and readFromParcel turns 0 back into null, so a date of exactly
        // epoch zero also reads back as null.
        dest.writeLong((mUsageLimitAdjustmentDate == null) ? 0 : mUsageLimitAdjustmentDate.getTime());
        dest.writeParcelable(mIntervalType, flags);
        dest.writeInt(mIntervalCount);
        // Booleans travel as a byte of 1 or 0.
        dest.writeByte((byte) (mIsRecurring ? 1 : 0));
        dest.writeLong((mStartDate == null) ? 0 : mStartDate.getTime());
        dest.writeByte((byte) (mIsConfigured ? 1 : 0));
        dest.writeByte((byte) (mIsRoaming ? 1 : 0));
        dest.writeFloat(mCost);
    }

    private void readFromParcel(Parcel in) {

        mId = in.readInt();
        mSharedPlanGroup = in.readParcelable(SharedPlanGroup.class.getClassLoader());
        mPlanModeType = in.readParcelable(PlanModeTypeEnum.class.getClassLoader());
        mUsageCategory = in.readParcelable(UsageCategoryEnum.class.getClassLoader());
        mUsageLimit = in.readLong();
        mTextLimit = in.readInt();
        mVoiceLimit = in.readInt();
        mUsageLimitAdjustment = in.readLong();
        long usageLimitAdjustmentDate = in.readLong();
        mUsageLimitAdjustmentDate = (usageLimitAdjustmentDate == 0) ? null : new Date(usageLimitAdjustmentDate);
        mIntervalType = in.readParcelable(IntervalTypeEnum.class.getClassLoader());
        mIntervalCount = in.readInt();
        // Any byte other than 1 reads as false.
        mIsRecurring = (in.readByte() == 1);
        long startDate = in.readLong();
        mStartDate = (startDate == 0) ? null : new Date(startDate);
        mIsConfigured = (in.readByte() == 1);
        mIsRoaming = (in.readByte() == 1);
        mCost = in.readFloat();
    }
    
    /**
     * @return A list of fields contained in this object, display name string pair.
     */
    private List<String> getFields() {
        List<String> lines = new ArrayList<String>();
        // Dates print as epoch milliseconds, with 0 for null. The group, mode, category and
        // interval type are dereferenced for their id or name, so they must be set before toString
        // is called.
        lines.add(Logger.format("mId [%d]",                                 mId));
        lines.add(Logger.format("mSharedPlanGroup [%d]",                    mSharedPlanGroup.getId()));
        lines.add(Logger.format("mPlanModeType [%s]",                       mPlanModeType.name()));
        lines.add(Logger.format("mUsageCategory [%s]",                      mUsageCategory.name()));
        lines.add(Logger.format("mUsageLimit [%d]",                         mUsageLimit));
        lines.add(Logger.format("mTextLimit [%d]",                          mTextLimit));
        lines.add(Logger.format("mVoiceLimit [%d]",                         mVoiceLimit));
        lines.add(Logger.format("mUsageLimitAdjustment [%d]",               mUsageLimitAdjustment));
        lines.add(Logger.format("mUsageLimitAdjustmentDate [%d]",           (mUsageLimitAdjustmentDate == null) ? 0 : mUsageLimitAdjustmentDate.getTime()));
        lines.add(Logger.format("mIntervalType [%s]",                       mIntervalType.name()));
        lines.add(Logger.format("mIntervalCount [%d]",                      mIntervalCount));
        lines.add(Logger.format("mIsRecurring [%s]",                        String.valueOf(mIsRecurring)));
        lines.add(Logger.format("mStartDate [%d]",                          (mStartDate == null) ? 0 : mStartDate.getTime()));
        lines.add(Logger.format("mIsConfigured [%s]",                       String.valueOf(mIsConfigured)));
        lines.add(Logger.format("mIsRoaming [%s]",                          String.valueOf(mIsRoaming)));
        lines.add(Logger.format("mCost [%f]",                               mCost));
        return lines;
    }

    /**
     * A single string joining the getFields entries with commas.
     */
    @Override
    public String toString() {
        return StringUtils.join(getFields(), ",");
    }

    /**
     * Parcelable factory the platform uses to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<SharedPlanPlanConfig> CREATOR = new Parcelable.Creator<SharedPlanPlanConfig>() {

        @Override
        public SharedPlanPlanConfig createFromParcel(Parcel in) {
            return new SharedPlanPlanConfig(in);
        }

        @Override
        public SharedPlanPlanConfig[] newArray(int size) {
            return new SharedPlanPlanConfig[size];
        }

    };

    /**
     * Identity is the database id only, checked for SharedPlanPlanConfig instances; two configs
     * that have never been saved both hold id 0 and compare equal.
     */
    @Override
    public boolean equals(Object thatObj) {

        if (this == thatObj) {
            return true;
        } else if (thatObj == null || !(thatObj instanceof SharedPlanPlanConfig)) {
            return false;
        } else {

            boolean result = false;

            SharedPlanPlanConfig that = (SharedPlanPlanConfig) thatObj;
            result = mId == that.mId;

            return result;
        }
    }

    /**
     * Consistent with equals because it returns the same id that equals compares.
     */
    @Override
    public int hashCode() {
        return mId;
    }

    /**
     * Requires equals to hold first, which also guarantees the cast below succeeds; then compares
     * every setting.
     */
    @Override
    public boolean isStateEqual(IPlanConfig that) {

        if (!this.equals(that)) {
            return false;
        }

        SharedPlanPlanConfig thatObj = (SharedPlanPlanConfig) that;

        // Start dates count as equal when both are null, or when both fall on the same day of
        // month in the default time zone, even if the month, year or time differ.
        boolean isSameStartDate = false;
        if (mStartDate != null) {
            if (thatObj.mStartDate != null) {
                Calendar lhsDate = Calendar.getInstance();
                lhsDate.setTime(mStartDate);
                Calendar rhsDate = Calendar.getInstance();
                rhsDate.setTime(thatObj.mStartDate);
                isSameStartDate = (lhsDate.get(Calendar.DAY_OF_MONTH) == rhsDate.get(Calendar.DAY_OF_MONTH));
            }
        } else {
            isSameStartDate = (thatObj.mStartDate == null);
        }
        // The group is compared with its own equals, and the float cost uses exact equality.
        return (Objects.equals(this.mPlanModeType , thatObj.mPlanModeType)                      //mPlanModeType
                &&   Objects.equals(this.mUsageCategory , thatObj.mUsageCategory) 
                &&   (this.mUsageLimit == thatObj.mUsageLimit)                                    //mUsageLimit
                &&   (this.mTextLimit == thatObj.mTextLimit)                                      //mTextLimit
                &&   (this.mVoiceLimit == thatObj.mVoiceLimit)                                    //mVoiceLimit
                &&   (this.mUsageLimitAdjustment == thatObj.mUsageLimitAdjustment)                //mUsageLimitAdjustment
                &&   Objects.equals(this.mUsageLimitAdjustmentDate , thatObj.mUsageLimitAdjustmentDate)    //mUsageLimitAdjustmentDate
                &&   Objects.equals(this.mIntervalType , thatObj.mIntervalType)                            //mIntervalType
                &&   (this.mIntervalCount == thatObj.mIntervalCount)                              //mIntervalCount
                &&   (this.mIsRecurring == thatObj.mIsRecurring)                                  //mIsRecurring
                &&   (isSameStartDate)                                                                    //mStartDate
                &&   (this.mIsConfigured == thatObj.mIsConfigured)                                //mIsConfigured
                &&   (this.mIsRoaming == thatObj.mIsRoaming)                                               //mIsRoaming
                &&   Objects.equals(this.mSharedPlanGroup , thatObj.mSharedPlanGroup)                    //mSharedPlanGroup
                &&   (this.mCost == thatObj.mCost));                                              //mCost
    }

}
