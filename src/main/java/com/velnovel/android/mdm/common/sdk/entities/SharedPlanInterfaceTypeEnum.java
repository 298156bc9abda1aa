/*
 * Names the three interface types of a shared plan and converts them both ways to
 * PlanModeTypeEnum, each constant keeping the plan mode given to its constructor.
 */
package com.velnovel.android.mdm.common.sdk.entities;

/**
 * Interface types of a shared plan, each mapped to a plan mode type.
 */
public enum SharedPlanInterfaceTypeEnum
{
    mobile(PlanModeTypeEnum.Mobile),
    roaming(PlanModeTypeEnum.Roaming),
    wifi(PlanModeTypeEnum.Wifi);

    private PlanModeTypeEnum mPlanModeType;

    private SharedPlanInterfaceTypeEnum(PlanModeTypeEnum planModeType)
    {
        mPlanModeType = planModeType;
    }

    public final PlanModeTypeEnum toPlanModeType()
    {
        return mPlanModeType;
    }

    public static SharedPlanInterfaceTypeEnum fromPlanModeType(PlanModeTypeEnum planModeType)
    {
        SharedPlanInterfaceTypeEnum result = null;
        // Switching on a null plan mode throws NullPointerException. Any plan mode other than the
        // three listed maps to mobile, so toPlanModeType then returns Mobile rather than the value
        // passed in.
        switch (planModeType)
        {
            case Mobile:
                result = SharedPlanInterfaceTypeEnum.mobile;
                break;

            case Roaming:
                result = SharedPlanInterfaceTypeEnum.roaming;
                break;

            case Wifi:
                result = SharedPlanInterfaceTypeEnum.wifi;
                break;

            //  Default to mobile.
            default:
                result = SharedPlanInterfaceTypeEnum.mobile;
                break;
        }

        return result;
    }
}
