/*
 * Holds one usage alert rule tied to a shared plan's config, kept as an OrmLite row and passed
 * between components as a Parcel. A rule counts as active only when it is enabled, its threshold
 * converts to a positive byte count, and the linked plan config reports itself active at that
 * time. The threshold is either absolute bytes or a percentage of the plan config's usage limit.
 * The rule's period follows either the plan config's interval or its own, always anchored at the
 * plan's start date when a config exists. Plan adjustments apply only when the rule's period and
 * the plan's period coincide around the queried time.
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

/**
 * Represents an usage rule set for a shared plan.
 * This is cached locally in the database.
 *
 */
@DatabaseTable(tableName = "shared_plan_alert_rule")
public class SharedPlanAlertRule implements IAlertRule, Parcelable
{
    /**
     * Default ctor required by OrmLite
     */
    public SharedPlanAlertRule()
    {
        // Required ctor by OrmLite
    }

    /**
     * Used by CREATOR. Fields are restored in exactly the order writeToParcel writes them.
     */
    public SharedPlanAlertRule(final Parcel in)
    {
        readFromParcel( in );
    }

    /**
     * Ctor to initialize the AlertRule, copying another rule.
     * The ID of this cached rule will be set to zero.
     * @param planconfig SharedPlanPlanConfig for which this alert rule applies
     * @param alertRule  The rule to copy
     */
    public SharedPlanAlertRule(final SharedPlanPlanConfig planconfig,
                               final IAlertRule alertRule)
    {
        // A zero id lets OrmLite's generated id assign a fresh row on create. It also makes equals
        // fall back to comparing fields until the copy is saved.
        mId                 = 0;
        // Only the plan config reference comes from the caller; every other value is read from
        // alertRule through its getters.
        mSharedPlanPlanConfig    = planconfig;
        mEnabled            = alertRule.getEnabled();
        mIntervalCount      = alertRule.getInterval();
        mIntervalType       = alertRule.getIntervalType();
        mRuleName           = alertRule.getRuleName();
        mRuleType           = alertRule.getRuleType();
        mThreshold          = alertRule.getThreshold();
        mIsAlignedToPlan    = alertRule.getIsAlignedToPlan();
    }


    /*******************
     * IAlertRule methods
     *******************/

    @Override
    public int getId()
    {
        return mId;
    }

    @Override
    public void setId(final int   id)
    {
        mId = id;
    }

    @Override
    public String getKey()
    {
        // Yields hashedIMSI/planModeName/ruleName. The rule needs a plan config with a subscriber,
        // otherwise these calls throw NullPointerException.
        IPlanConfig  planconfig = getPlanConfig();
        String       key        =  String.format( "%s/%s/%s",
                                                  planconfig.getSubscriber().getHashedIMSI(),
                                                  planconfig.getPlanModeType().name(),
                                                  getRuleName() );

        return key;
    }

    @Override
    public String getRuleName()
    {
        return mRuleName;
    }

    @Override
    public void setRuleName(final String   ruleName)
    {
        mRuleName = ruleName;
    }

    @Override
    public IPlanConfig getPlanConfig()
    {
        return mSharedPlanPlanConfig;
    }

    @Override
    public void setPlanConfig(final IPlanConfig   PlanConfig)
    {
        // The argument must be a SharedPlanPlanConfig; any other IPlanConfig type throws
        // ClassCastException here.
        mSharedPlanPlanConfig = (SharedPlanPlanConfig)PlanConfig;
    }

    @Override
    public boolean getEnabled()
    {
        return mEnabled;
    }

    @Override
    public void setEnabled(final boolean  bEnabled)
    {
        mEnabled = bEnabled;
    }

    @Override
	public int getInterval()
    {
        return mIntervalCount;
    }

    @Override
	public void setInterval(final int    intervalCount)
    {
        mIntervalCount = intervalCount;
    }

    @Override
    public IntervalTypeEnum getIntervalType()
    {
        return mIntervalType;
    }

    @Override
    public void setIntervalType(final IntervalTypeEnum    intervalType)
    {
        mIntervalType = intervalType;
    }

    @Override
	public long getThreshold()
    {
        return mThreshold;
    }

    @Override
	public void setThreshold(final long  threshold)
    {
        mThreshold = threshold;
    }

    @Override
    public RuleTypeEnum getRuleType()
    {
        return mRuleType;
    }

    @Override
    public void setRuleType(final RuleTypeEnum    ruleType)
    {
        mRuleType = ruleType;
    }

    @Override
    public boolean getIsAlignedToPlan()
    {
        return mIsAlignedToPlan;
    }

    @Override
    public void setIsAlignedToPlan(final boolean  isAlignedToPlan)
    {
        mIsAlignedToPlan = isAlignedToPlan;
    }

    @Override
    public boolean isActiveAtTime(final Date date)
    {
        boolean bIsActive = false;

        // A zero byte threshold leaves the rule inactive whatever the plan says. This includes a
        // percentage rule whose plan has no limit.
        if ( getEnabled() == true &&
             getThresholdAsByteCount() > 0)
        {
            bIsActive = getPlanConfig().isActiveAtTime( date );
        }

        return bIsActive;
    }

    @Override
    public Date clampToPeriodBoundary(Date date, PeriodBoundary periodBoundary )
    {
        // A null date means the current time.
        if ( date == null ) {
            date = new Date();
        }

        IntervalTypeEnum intervalTypeEnum;
        // An aligned rule with a plan config takes both interval type and count from the plan.
        // Without a config, its own values are used even if aligned.
        if ( mIsAlignedToPlan && mSharedPlanPlanConfig != null ) {
            intervalTypeEnum = mSharedPlanPlanConfig.getIntervalType();
        } else {
            intervalTypeEnum = getIntervalType();
        }

        int intervalCount;
        if ( mIsAlignedToPlan && mSharedPlanPlanConfig != null ) {
            intervalCount = mSharedPlanPlanConfig.getIntervalCount();
        } else {
            intervalCount = getInterval();
        }

        // The plan's start date anchors the period. Without a plan config, the date being clamped
        // becomes its own anchor.
        Date alignmentDate = mSharedPlanPlanConfig != null ? mSharedPlanPlanConfig.getStartDate() : date;

        return DateUtils.clampToIntervalBoundary(date, intervalTypeEnum, intervalCount, alignmentDate, periodBoundary);
    }

    @Override
    public long getAssociatedPlanAdjustmentValueAtTime( final Date dateTime)
    {
        // Stays 0 unless a plan config exists and both this rule's start and end boundaries around
        // dateTime equal the plan config's. If either boundary differs, no adjustment is returned.
        long alertPlanAdjustment = 0;

        // Only apply the plan adjustment if they both have a common period boundary that contains dateTime
        if (mSharedPlanPlanConfig != null &&
            clampToPeriodBoundary(dateTime, PeriodBoundary.StartBoundary).equals(mSharedPlanPlanConfig.clampToPeriodBoundary(dateTime, PeriodBoundary.StartBoundary)) &&
            clampToPeriodBoundary(dateTime, PeriodBoundary.EndBoundary).equals(mSharedPlanPlanConfig.clampToPeriodBoundary(dateTime, PeriodBoundary.EndBoundary)))
        {
            alertPlanAdjustment = mSharedPlanPlanConfig.getPlanAdjustmentValueAtTime( dateTime );
        }

        return alertPlanAdjustment;
    }

    @Override
    public long getThresholdAsByteCount()
    {
        long rval = 0;

        // Any rule type other than the two handled cases returns 0.
        switch (mRuleType)
        {
            case AbsoluteThreshold:
                rval = mThreshold;
                break;
            case PercentageThreshold:
                // A usage limit of -1 is treated as no limit, so a percentage rule then converts
                // to 0 bytes.
                if ((mSharedPlanPlanConfig != null) && (mSharedPlanPlanConfig.getUsageLimit() != -1))
                {
                    // The percentage is applied to the usage limit in float and truncated to long.
                    // For example, threshold 50 with limit 1000 gives 50/100 = 0.5, and 0.5 × 1000
                    // = 500 bytes.
                    rval = (long) (mThreshold / (float)100 * mSharedPlanPlanConfig.getUsageLimit());
                }
                break;
        }

        return rval;
    }

    /*******************
     * Parcelable methods
     *******************/

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest,
                              final int    flags)
    {
        // The write order must match readFromParcel field for field. Booleans travel as a single
        // byte, 1 or 0.
        dest.writeInt( mId );
        dest.writeString( mRuleName );
        // The plan config is written as a nested parcelable, so the full config travels with the
        // rule.
        dest.writeParcelable( mSharedPlanPlanConfig, flags );
        dest.writeByte( (byte)(mEnabled ? 1 : 0) );
        dest.writeInt( mIntervalCount );
        dest.writeParcelable( mIntervalType, flags );
        dest.writeLong( mThreshold );
        dest.writeParcelable( mRuleType, flags );
        dest.writeByte( (byte)(mIsAlignedToPlan ? 1 : 0) );
    }

    private void readFromParcel(Parcel in)
    {
        mId                 = in.readInt();
        mRuleName           = in.readString();
        // The class loaders let the Parcel locate each nested type's CREATOR when rebuilding it.
        mSharedPlanPlanConfig    = (SharedPlanPlanConfig)in.readParcelable( SharedPlanPlanConfig.class.getClassLoader() );
        // Any byte other than 1 reads back as false.
        mEnabled            = in.readByte() == 1;
        mIntervalCount      = in.readInt();
        mIntervalType       = in.readParcelable( IntervalTypeEnum.class.getClassLoader() );
        mThreshold          = in.readLong();
        mRuleType           = in.readParcelable( RuleTypeEnum.class.getClassLoader() );
        mIsAlignedToPlan    = in.readByte() == 1;
    }

    /*******************
     * Object overrides
     *******************/

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();

        fields.add( Logger.format( "mId [%d]", mId ) );
        fields.add( Logger.format( "mRuleName [%s]", mRuleName ) );
        // The plan config is shown by id only, or -1 when there is none.
        fields.add( Logger.format( "mSharedPlanPlanConfig[%d]", mSharedPlanPlanConfig == null ? -1 : mSharedPlanPlanConfig.getId() ) );
        fields.add( Logger.format( "mEnabled [%s]", String.valueOf( mEnabled ) ) );
        fields.add( Logger.format( "mIntervalCount [%d]", mIntervalCount ) );
        fields.add( Logger.format( "mIntervalType [%s]", mIntervalType.name() ) );
        fields.add( Logger.format( "mThreshold [%d]", mThreshold ) );
        fields.add( Logger.format( "mRuleType [%s]", mRuleType.name() ) );
        fields.add( Logger.format( "mIsAlignedToPLan [%s]", String.valueOf( mIsAlignedToPlan ) ) );

        return fields;
    }

    @Override
    public boolean equals( final Object  object )
    {
        boolean bEqual = false;

        // If we're comparing against a SharedPlanAlertRule instance ...
        if (object != null && object instanceof SharedPlanAlertRule)
        {
            // Ids decide only when both rules are saved (both nonzero). Two saved rules with
            // different ids are unequal even if every other field matches.
            SharedPlanAlertRule otherRule = (SharedPlanAlertRule)object;

            // If we have valid IDs, compare IDs
            if(this.mId != 0 && otherRule.getId() != 0)
            {
                // if we share an id. we're equal. Any other values are irrelevant
                bEqual = this.mId == otherRule.getId();
            }
            else // If we can't rely on ids, compare other fields
            {
                // We can only be equal if we share a non-null rule name
                if(this.mRuleName.equals(otherRule.getRuleName()))
                {
                    // Plan configs compare through their own equals, and two null configs count as
                    // matching.
                    if(this.mSharedPlanPlanConfig != null
                       ? this.mSharedPlanPlanConfig.equals(otherRule.getPlanConfig())
                       : otherRule.getPlanConfig() == null )   // we share a plan config, which may be null but still equal
                    {
                        if (this.mEnabled == otherRule.getEnabled())
                        {
                            if (this.mIntervalCount == otherRule.getInterval())
                            {
                                if (this.mIntervalType.equals(otherRule.getIntervalType()))
                                {
                                    // The threshold is compared as a raw number. A 50 percent rule
                                    // and a 50-byte absolute rule differ only through mRuleType.
                                    if (this.mRuleType.equals(otherRule.getRuleType()) && this.mThreshold == otherRule.getThreshold() && this.mIsAlignedToPlan == otherRule.getIsAlignedToPlan())
                                    {
                                        // We have passed all the field checks and are therefore equal
                                        bEqual = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return bEqual;
    }

    @Override
    public String toString()
    {
        // Produces text like mId [3],mRuleName [x],... for logging.
        return StringUtils.join( getFields(), "," );
    }

    /* Private Member Variables */

    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    /**
     * Foreign link to the plan config row. On create, OrmLite also creates the config if it has no
     * id yet, and it loads the config's fields whenever the rule is queried.
     */
    @DatabaseField(columnName = "shared_plan_plan_config_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private SharedPlanPlanConfig mSharedPlanPlanConfig;

    /**
     * When true, clampToPeriodBoundary takes its interval type and count from the plan config
     * instead of this rule.
     */
    @DatabaseField(columnName = "is_aligned_to_plan")
    private boolean             mIsAlignedToPlan;

    @DatabaseField(columnName = "name")
    private String              mRuleName;

    @DatabaseField(columnName = "enabled")
    private boolean             mEnabled;

    @DatabaseField(columnName = "interval_count")
    private int                 mIntervalCount;

    @DatabaseField(columnName = "interval_type")
    private IntervalTypeEnum    mIntervalType;

    /**
     * Bytes for AbsoluteThreshold; percent of the plan's usage limit for PercentageThreshold.
     */
    @DatabaseField(columnName = "threshold")
    private long                mThreshold;

    @DatabaseField(columnName = "rule_type")
    private RuleTypeEnum        mRuleType;

    /*******************
     * Parcelable creator
     *******************/

    public static final Parcelable.Creator<SharedPlanAlertRule> CREATOR =
            new Parcelable.Creator<SharedPlanAlertRule>()
            {
                @Override
                public final SharedPlanAlertRule createFromParcel( final Parcel in)
                {
                    // Delegates to the Parcel constructor, which reads fields in write order.
                    return new SharedPlanAlertRule( in );
                }

                @Override
                public final SharedPlanAlertRule[] newArray(final int size)
                {
                    return new SharedPlanAlertRule[size];
                }
            };
}
