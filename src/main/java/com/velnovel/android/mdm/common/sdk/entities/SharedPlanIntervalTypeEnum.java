/*
 * Names the four interval lengths of a shared plan and converts them both ways to
 * IntervalTypeEnum, each constant keeping the interval type given to its constructor.
 */
package com.velnovel.android.mdm.common.sdk.entities;

/**
 * Interval types of a shared plan, each mapped to an interval type.
 */
public enum SharedPlanIntervalTypeEnum
{
    hour(IntervalTypeEnum.Hourly),
    day(IntervalTypeEnum.Daily),
    week(IntervalTypeEnum.Weekly),
    month(IntervalTypeEnum.Monthly);

    private IntervalTypeEnum mIntervalType;

    private SharedPlanIntervalTypeEnum(IntervalTypeEnum intervalType)
    {
        mIntervalType = intervalType;
    }

    public final IntervalTypeEnum toIntervalType()
    {
        return mIntervalType;
    }

    public static SharedPlanIntervalTypeEnum fromIntervalType(IntervalTypeEnum intervalType)
    {
        SharedPlanIntervalTypeEnum result = null;
        // A null interval type throws NullPointerException at the switch. Any interval type
        // outside the four listed becomes month, so for such a value toIntervalType returns
        // Monthly rather than the value passed in.
        switch (intervalType)
        {
            case Hourly:
                result = SharedPlanIntervalTypeEnum.hour;
                break;

            case Daily:
                result = SharedPlanIntervalTypeEnum.day;
                break;

            case Weekly:
                result = SharedPlanIntervalTypeEnum.week;
                break;

            case Monthly:
                result = SharedPlanIntervalTypeEnum.month;
                break;

            //  Default to month.
            default:
                result = SharedPlanIntervalTypeEnum.month;
                break;
        }

        return result;
    }
}
