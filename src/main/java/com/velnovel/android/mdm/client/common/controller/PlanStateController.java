package com.velnovel.android.mdm.client.common.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.mdm.client.common.controller.planstate.FinalState;
import com.velnovel.android.mdm.client.common.controller.planstate.PlanState;
import com.velnovel.android.mdm.client.common.controller.planstate.PlanStateMachine;
import com.velnovel.android.mdm.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanQuotaTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.util.BinaryUnit;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.PeriodBoundary;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This class implements the callback interface for SyncClient and sits in between the Activities and the SyncClient.
 * The {@link PlanStateController.PlanStateListener} interface also exists to provide an interface for the Activities to implement.
 */
public class PlanStateController implements PlansDbController.PlanEventListener, Parcelable
{
    public static final Creator<PlanStateController> CREATOR = new Creator<PlanStateController>()
    {
        @Override
        public final PlanStateController createFromParcel(Parcel source)
        {
            return new PlanStateController(source);
        }

        @Override
        public final PlanStateController[] newArray(int size)
        {
            return new PlanStateController[size];
        }
    };

    private PlanStateController.PlanStateListener listener;

    private PlansDbController syncClient;

    private IPlanConfig planConfig;

    private PlanStateMachine sharedPlanStateMachine;

    private long totalCycleUsage;
    private boolean isCycleUsageFetched;
    private String usageAdjustmentText;
    private BinaryUnit adjustmentUnit;
    private boolean usageAdjustmentChanged = false;
    private boolean isStartDateSet = false;
    private boolean isIntervalCountEnabled = false;
    private boolean isExpirationSet = false;
    private boolean isIntervalCountSet = false;

    private boolean isFinalized = false;
    private Date planStartDate;
    private Date referenceDate;
    private boolean isRefreshNeeded = false;
    private boolean isUsageRefreshPending = false;
    private IPlanConfig savedPlanConfig;

    private int sharedPlanRole = 0;

    private String groupName;
    private String groupPin;

    private boolean isRemoteRequestPending = false;
    private boolean isPlanSwapPending = false;

    private boolean isRoamingSuppressed = false;
    private boolean isPlanConfigured = false;

    private boolean isSubscriberValid = false;

    private boolean isRoamingSubscriber = false;

    private SharedPlanDevice sharedPlanDevice;

    private boolean usageLimitPendingChange;

    public PlanStateController()
    {
        // The sync client reports its events back to this controller
        syncClient = new PlansDbController(this);
    }

    public PlanStateController(Parcel source)
    {
        // This path never creates syncClient; it is built lazily by getSyncClient() on first use.
        readFromParcel(source);
    }

    public final void setListener(PlanStateController.PlanStateListener listener)
    {
        this.listener = listener;
    }

    private void clearListener()
    {
        listener = null;
    }

    /**
     * Discards the shared plan.
     */
    public final void discardSharedPlan()
    {
        getSyncClient().syncDiscardSharedPlan(null);
    }

    private PlansDbController getSyncClient()
    {
        if (syncClient == null)
        {
            syncClient = new PlansDbController(this);
        }
        return syncClient;
    }

    public final IPlanConfig getPlanConfig()
    {
        return planConfig;
    }

    public final long getUsageLimitWithAdjustment()
    {
        long adjustment;
        // Once the configured plan has moved past the period in which the adjustment was set, the
        // value is taken from getPlanAdjustmentValueAtTime instead of the stored adjustment.
        if (planConfig.getIsConfigured() && !DateUtils.isInCurrentPeriod(planConfig, planConfig.getUsageLimitAdjustmentDate()))
        {
            adjustment = planConfig.getPlanAdjustmentValueAtTime(null);
        }
        else
        {
            adjustment = planConfig.getUsageLimitAdjustment();
        }
        // The result adds cycle usage, matching how setUsageLimitAdjustment subtracts it.
        return adjustment + totalCycleUsage;
    }

    public final Date getStartDate()
    {
        return computeStartDate(false);
    }

    public final Date computeStartDate(boolean isDisplay)
    {
        // Once the plan is configured or the user picked a date, the stored start date is used;
        // otherwise a default is computed from today.
        if (planConfig.getIsConfigured() || isStartDateSet)
        {
            return planConfig.getStartDate();
        }
        else
        {
            Calendar calendar = Calendar.getInstance();
            switch (planConfig.getIntervalType())
            {
                case Weekly:
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    break;
                case Daily:
                    // A Daily default stays at today, and is moved to the first of the month only
                    // for display.
                    if (isDisplay)
                    {
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                    }
                    break;
                case Monthly:
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    break;
                default:
                    break;
            }
            return DateUtils.getDayStart(calendar.getTime());
        }
    }

    public final Date getEndDate()
    {
        // Recurring plans have no end date.
        if (planConfig.getIsRecurring())
        {
            return null;
        }
        // Before an expiration is chosen on an unconfigured plan, the end is the end of the start
        // day, or of today when no start date was set.
        if (!planConfig.getIsConfigured() && !isExpirationSet)
        {
            if (isStartDateSet)
            {
                return DateUtils.getDayEnd(getStartDate());
            }
            else
            {
                return DateUtils.getDayEnd(new Date());
            }
        }
        else
        {
            return DateUtils.clampToIntervalBoundary(getStartDate(), planConfig.getIntervalType(), planConfig.getIntervalCount(),
                    getStartDate(), PeriodBoundary.EndBoundary);
        }
    }

    public final String getIntervalCountText()
    {
        int intervalCount = planConfig.getIntervalCount();
        // The count is shown only when the custom count is enabled and a valid number was entered;
        // otherwise the field is empty.
        if (isIntervalCountEnabled && isIntervalCountSet)
        {
            return String.valueOf(intervalCount);
        }
        return "";
    }


    /**
     * @return True if the saved plan config matches the plan config and the subscriber check matches the roaming
     * subscriber setting
     */
    public final boolean isPlanUnchanged()
    {
        // This requires savedPlanConfig to be set, which happens on the first plan load.
        return savedPlanConfig.isStateEqual(planConfig) && isSubscriberValid == isRoamingSubscriber;
    }

    public final String getSharedPlanDeviceName()
    {
        SharedPlanDevice device = getSharedPlanDevice();
        return device != null ? device.getDisplayName() : "";
    }

    /**
     * Determines the SharedPlanActive setting, based on whether there is a shared plan or not.
     *
     * @return True if there is a shared plan config, false otherwise.
     */
    public final boolean isSharedPlanActive()
    {
        return getSyncClient().syncGetIsSharedPlanActive();
    }

    public final int getSharedPlanRole()
    {
        return sharedPlanRole;
    }

    public final String getGroupName()
    {
        return groupName;
    }

    public final String getGroupPin()
    {
        return groupPin;
    }

    /** The data used this cycle as the set-up screens show it: cycle usage plus the adjustment, in its unit. */
    public final String getUsedThisCycle()
    {
        return usageAdjustmentText;
    }

    public final boolean isFetchPending()
    {
        return isRemoteRequestPending;
    }

    public final boolean isRoamingOnly()
    {
        return !isRoamingSuppressed && getSyncClient().syncIsPhoneInRoamingOnly();
    }

    public final boolean isConfigured()
    {
        return isPlanConfigured;
    }

    public final List<SharedPlanDevice> getSharedPlanDevices()
    {
        return getSyncClient().syncFetchAllSharedPlanDevices();
    }

    public final boolean isFinalizedState()
    {
        return isFinalized;
    }

    public final boolean isHomeNetwork()
    {
        return PlansDbController.checkIsEuRoamingNetwork(getPlanConfig().getSubscriber().getHomeNetwork());
    }

    public final boolean checkSubscriberMatch()
    {
        isSubscriberValid = PlansDbController.fetchEuRoamingEnabled(getPlanConfig().getSubscriber());
        return isSubscriberValid;
    }

    public final void setRoamingSubscriber(boolean isRoamingSubscriber)
    {
        this.isRoamingSubscriber = isRoamingSubscriber;
    }

    public final MobileSubscriber getActiveSubscriber()
    {
        // The client is taken through getSyncClient(), so a parcel-restored controller creates it here if needed.
        return getSyncClient().syncFetchActiveSubscriber();
    }

    public final void markFinalized()
    {
        isFinalized = true;
    }

    // ================================ SETTERS ================================

    /**
     * Set the plan recurrence mode to recurring or one-time.
     *
     * @param isRecurring True if the plan should be recurring, false otherwise.
     */
    public final void setRecurring(boolean isRecurring)
    {
        planConfig.setIsRecurring(isRecurring);
        // Realignment runs before the interval type is set, so it uses the previous type;
        // setIntervalType then realigns again for Monthly.
        if (isRecurring)
        {
            realignStartDate();
            setIntervalType(IntervalTypeEnum.Monthly);
        }
        else
        {
            setIntervalType(IntervalTypeEnum.Daily);
            // One-time plans carry no usage adjustment, and a new expiration date must be chosen
            // again.
            planConfig.setUsageLimitAdjustment(0);
            isExpirationSet = false;
        }
        notifyListener();
    }

    /**
     * Sets the plan billing interval type. If the interval type is Weekly, it snaps the start date to the Monday in the
     * week containing the start date.
     *
     * @param intervalType The billing interval type to set for the plan.
     */
    public final void setIntervalType(IntervalTypeEnum intervalType)
    {
        // A negative interval count makes the interval count default to 1
        applyIntervalType(intervalType, -1);
    }

    /**
     * Sets the plan billing interval type with a custom interval count. If the interval type is Weekly, it snaps the
     * start date to the Monday in the week containing the start date.
     *
     * @param intervalType  The billing interval type to set for the plan.
     * @param intervalCount The number of intervals in the billing period.
     */
    public final void setIntervalTypeWithCount(IntervalTypeEnum intervalType, String intervalCount)
    {
        applyIntervalType(intervalType, parseIntervalCount(intervalCount));
    }

    /**
     * Helper to {@link #setIntervalType(com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum)} and
     * {@link #setIntervalTypeWithCount(com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum, String)}, which
     * the public may call.
     *
     * @param intervalType  The billing interval type to set for the plan.
     * @param intervalCount The number of intervals in the billing period.
     */
    private void applyIntervalType(IntervalTypeEnum intervalType, int intervalCount)
    {
        planConfig.setIntervalType(intervalType);
        // Any negative count, including -1 from unparsable text, becomes 1.
        planConfig.setIntervalCount(intervalCount < 0 ? 1 : intervalCount);

        // Realigning calls setStartDate, which sets isStartDateSet and starts a usage refresh.
        realignStartDate();
        isIntervalCountSet = intervalCount >= 0;
        notifyListener();
    }

    /**
     * Set the plan usage limit to the input usage count and multiplier, if needed.
     *
     * @param usageText  User-entered plan usage limit.
     * @param multiplier Units for the usage limit.
     * @param isValidLimit True if the limit is valid, false otherwise.
     */
    public final void setUsageLimit(String usageText, BinaryUnit multiplier, boolean isValidLimit)
    {
        if (isValidLimit)
        {
            planConfig.setUsageLimit(BinaryUnit.parseBytes(usageText, multiplier));
            notifyListener();
        }
    }

    /**
     * Clears the usage limit. A usage limit of -1 indicates an unlimited data allocation.
     */
    public final void clearUsageLimit()
    {
        planConfig.setUsageLimit(-1);
        notifyListener();
    }

    /**
     * Sets the plan start date to the input date.
     *
     * @param startDate The input plan start date.
     */
    public final void setStartDate(Date startDate)
    {
        planConfig.setStartDate(startDate);
        isStartDateSet = true;
        notifyListener();
        // The pending flag is set before the refresh so the resulting usage callback is reported
        // through onCycleUsageReady.
        isUsageRefreshPending = true;
        getSyncClient().refreshUsage(planConfig);
    }

    /**
     * Set the one-time plan expiration date, and convert date to get the number of days between start and end boundary.
     *
     * @param referenceDate The one time date at which the plan expires.
     */
    public final void setExpirationDate(Date referenceDate)
    {
        this.referenceDate = referenceDate;
        // An expiration on or before the start date, or with no start date, leaves the plan
        // without a set expiration.
        if (planConfig.getStartDate() != null && referenceDate.after(planConfig.getStartDate()))
        {
            // Whole days between start and expiration, rounded down; 36 hours gives a count of 1.
            // The cast to int assumes the span stays within int range.
            int intervalCount = (int) ((referenceDate.getTime() - planConfig.getStartDate().getTime()) / DateUtils.MILLISECONDS_IN_DAY);
            // A span under one day still counts as a set expiration but keeps the old interval
            // type and count.
            if (intervalCount > 0)
            {
                planConfig.setIntervalType(IntervalTypeEnum.Daily);
                planConfig.setIntervalCount(intervalCount);
            }
            isExpirationSet = true;
        }
        else
        {
            isExpirationSet = false;
        }
        notifyListener();
    }

    /**
     * Sets a valid plan usage limit adjustment, if needed and stores the original adjustment values to reset if needed.
     *
     * @param usageText The pending adjustment text.
     * @param multiplier    Units for the usage limit.
     */
    public final void setUsageLimitAdjustment(String usageText, BinaryUnit multiplier)
    {
        // The formatted string is discarded, so this line has no effect.
        String.format(Locale.ENGLISH, "setDataUsageLimitAdjustment(%s, %s)", usageText, multiplier.name());

        // If the unit or text have changed, update plan
        if ((multiplier.equals(adjustmentUnit)) && (usageText.equals(usageAdjustmentText)))
        {
            usageAdjustmentChanged = false;
        }
        else
        {
            long adjustedLimit = BinaryUnit.parseBytes(usageText, multiplier);
            // The entered value is the total limit including what has already been used this
            // cycle, so cycle usage is subtracted before storing; entering 2 GiB with 500 MiB used
            // stores 1.5 GiB.
            planConfig.setUsageLimitAdjustment(adjustedLimit - totalCycleUsage);
            usageAdjustmentText = usageText;
            adjustmentUnit = multiplier;
            usageAdjustmentChanged = true;
        }
        notifyListener();
    }

    /** Resets the usage limit adjustment to zero. */
    public final void resetUsageLimitAdjustment()
    {
        planConfig.setUsageLimitAdjustment(0);
        // After reset the text shows just cycle usage, because the stored adjustment is now zero.
        usageAdjustmentText =
                BinaryUnit.formatBytesIn(null, planConfig.getUsageLimitAdjustment() + totalCycleUsage,
                        adjustmentUnit = BinaryUnit.unitFor(planConfig.getUsageLimitAdjustment() + totalCycleUsage), false);
        usageAdjustmentChanged = false;
        notifyListener();
    }

    public final void setIntervalCount(String intervalCountText)
    {
        int newIntervalCount = parseIntervalCount(intervalCountText);
        // Negative means the text was not a number; the stored count is then kept and only the set
        // flag is cleared.
        if (newIntervalCount >= 0)
        {
            planConfig.setIntervalCount(newIntervalCount);
            isIntervalCountSet = true;
        }
        else
        {
            isIntervalCountSet = false;
        }
        notifyListener();
    }

    /**
     * Enables or disables the custom interval count. Disabling it resets the interval count to 1.
     *
     * @param enabled True if a custom interval count is used.
     */
    public final void setIntervalCountEnabled(boolean enabled)
    {
        isIntervalCountEnabled = enabled;
        if (!enabled)
        {
            planConfig.setIntervalCount(1);
            isIntervalCountSet = false;
        }
        notifyListener();
    }

    public final void requestRefresh()
    {
        isRefreshNeeded = true;
    }

    public final void setSharedPlanRole(int sharedPlanRole)
    {
        this.sharedPlanRole = sharedPlanRole;
    }

    public final void setGroupName(String groupName)
    {
        this.groupName = groupName.trim();
        notifyListener();
    }

    public final void setGroupPin(String groupPin)
    {
        this.groupPin = groupPin.trim();
        notifyListener();
    }

    public final void setRoamingSuppressed(boolean suppressed)
    {
        isRoamingSuppressed = suppressed;
    }

    public final void setSharedPlanDevice(SharedPlanDevice sharedPlanDevice)
    {
        this.sharedPlanDevice = sharedPlanDevice;
    }

    /**
     * Stores the configured PlanConfig to the local database.
     *
     * @return True if the save is successful.
     */
    public final boolean savePlanConfig()
    {
        // The adjustment date is stamped only when the adjustment changed; for shared plans it is
        // moved back to the start of the current billing period.
        if (usageAdjustmentChanged)
        {
            Date adjustmentDate = new Date();
            if (planConfig.getIsShared())
            {
                adjustmentDate =
                        DateUtils.clampToIntervalBoundary(adjustmentDate, planConfig.getIntervalType(), planConfig.getIntervalCount(),
                                planConfig.getStartDate(), PeriodBoundary.StartBoundary);
            }
            planConfig.setUsageLimitAdjustmentDate(adjustmentDate);
        }

        if (planConfig.getIsShared())
        {
            // Only a change to the shared limit sends new allocations, passing the old and new
            // limits.
            long saveLimitWithRollover = savedPlanConfig.getUsageLimit();
            long configLimitWithRollover = planConfig.getUsageLimit();
            if (saveLimitWithRollover != configLimitWithRollover)
            {
                getSyncClient().updateSharedPlanAllocations(saveLimitWithRollover, configLimitWithRollover);
            }
        }

        // The start date must be moved back before the config is written, or a future start date
        // would be saved.
        adjustStartDate();
        if (getSyncClient().savePlanConfig(planConfig))
        {
            PlansDbController.storeEuRoamingEnabled(getPlanConfig().getSubscriber(), isRoamingSubscriber);
            return true;
        }
        else
        {
            // A failed save leaves the plan marked unconfigured in memory.
            planConfig.setIsConfigured(false);
            return false;
        }
    }

    /**
     * Updates the display name for the current device and user combination.
     *
     * @return True if the display names were successfully updated.
     */
    public final boolean updateDeviceDisplayName()
    {
        return getSyncClient().syncUpdateSharedPlanDeviceAndUserDisplayName(groupName);
    }

    /**
     * Utility function which can invoked when a change has been made to the plan and the UI needs to be notified.
     *
     * @return The validity of the recurring plan.
     */
    public final boolean notifyListener()
    {
        boolean validity = false;
        // Only Mobile and Roaming plans are checked; other modes, or no config, always report
        // invalid to the listener.
        if (planConfig != null && planConfig.getPlanModeType() != null)
        {
            switch (planConfig.getPlanModeType())
            {
                case Mobile:
                case Roaming:
                    validity = isValidRecurringPlan();
                    break;
                default:
                    break;
            }
        }
        if (listener != null)
        {
            listener.onPlanValidityChanged(validity);
        }
        return validity;
    }

    /**
     * Reset any shared plan config changes that were not already saved to the database.
     */
    public final void resetSharedPlanConfig()
    {
        if (usageLimitPendingChange)
        {
            getSyncClient().syncResetSharedPlanConfig();
        }
        // The saved copy becomes the live config object itself, so later edits also change
        // savedPlanConfig until it is copied again.
        planConfig = savedPlanConfig;
        getSyncClient().savePlanConfig(planConfig);
    }

    /**
     * Reset the config changes that were not already saved to the database.
     */
    public final void resetPlan()
    {
        if (usageLimitPendingChange)
        {
            // The cast requires the saved config to be a PlanConfig.
            getSyncClient().syncResetPlan((PlanConfig) savedPlanConfig);
        }
    }

    /**
     * If the plan is configured as a shared plan, issue a request to leave the shared plan group; else reset the
     * non-group plan.
     */
    public final void leaveSharedPlanGroup()
    {
        if (planConfig.getIsShared())
        {
            // The leave outcome arrives through onSharedPlanRequestSucceeded, which then tells the
            // listener the plan was removed.
            getSyncClient().asyncSendGroupLeaveRequest(getSyncClient().syncFetchPreference("guid", ""));
        }
        else
        {
            getSyncClient().syncResetPlan((PlanConfig) planConfig);
            if (listener != null)
            {
                listener.onSharedPlanRemoved();
            }
        }
    }

    /** Clears the shared plan config and takes the resulting plan config. */
    public final void clearSharedPlanConfig()
    {
        planConfig = getSyncClient().syncClearSharedPlanConfig();
    }

    /**
     * Determines the validity of the recurring plan based on the presence of a usage limit and associated parameters.
     *
     * @return True if there is a usage limit, and all associated parameters are supplied to make a valid recurring plan,
     * false otherwise.
     */
    private boolean isValidRecurringPlan()
    {
        boolean isValidPlan = false;
        if (planConfig.getIsShared())
        {
            if (null != listener)
            {
                listener.onStateUpdated(sharedPlanStateMachine.getState(), sharedPlanStateMachine.isActive());
            }
            isValidPlan = isValidSharedPlan();
        }
        else
        {
            boolean isValidBase;
            // A positive limit or -1 for unlimited counts as having a limit; 0 does not.
            if ((planConfig.getUsageLimit() > 0 || planConfig.getUsageLimit() == -1) && isStartDateSet)
            {
                isValidBase = true;
            }
            else
            {
                isValidBase = false;
            }

            if (planConfig.getIsRecurring())
            {
                if (isValidBase && planConfig.getIntervalType() != null && planConfig.getExpirationDate() == null)
                {
                    isValidPlan = true;
                }
                else
                {
                    isValidPlan = false;
                }
                // With a custom count the recurring plan must also be Daily with a positive,
                // entered count.
                if (isIntervalCountEnabled)
                {
                    if (isValidPlan && planConfig.getIntervalType() == IntervalTypeEnum.Daily
                            && isIntervalCountSet && planConfig.getIntervalCount() > 0)
                    {
                        isValidPlan = true;
                    }
                    else
                    {
                        isValidPlan = false;
                    }
                }
            }
            else // Not recurring
            {
                // A one-time plan must be Daily with a positive day count and an expiration after
                // the start date.
                if (isValidBase && (planConfig.getIntervalType() == IntervalTypeEnum.Daily)
                        && (planConfig.getIntervalCount() > 0) && isExpirationSet && isStartDateSet
                        && referenceDate.after(planConfig.getStartDate()))
                {
                    isValidPlan = true;
                }
                else
                {
                    isValidPlan = false;
                }
            }
        }
        return isValidPlan;
    }

    /**
     * Determines the validity of the shared plan.
     *
     * @return True if there is a usage limit assigned to the shared plan group and all state machine tasks have
     * completed successfully, false otherwise.
     */
    private boolean isValidSharedPlan()
    {
        boolean isSharedPlanValid = false;
        if (planConfig.getUsageLimit() > 0 || planConfig.getUsageLimit() == -1)
        {
            isSharedPlanValid = true;
        }
        // A shared plan needs a limit and a state machine whose tasks are all complete.
        if (isSharedPlanValid && sharedPlanStateMachine.isValid())
        {
            isSharedPlanValid = true;
        }
        else
        {
            isSharedPlanValid = false;
        }
        return isSharedPlanValid;


    }

    public final int getSharedPlanStateValue()
    {
        return sharedPlanStateMachine.getStateId();
    }

    public final boolean isSharedPlanStateActive()
    {
        // This is the only shared state accessor that allows the state machine to be absent.
        return sharedPlanStateMachine != null ? sharedPlanStateMachine.isActive() : false;
    }

    /**
     * Initializes the operation tracking in the shared plan state machine.
     */
    public final void initSharedPlanState()
    {
        sharedPlanStateMachine.refresh();
    }

    /**
     * Move to the next shared plan state in the state machine for this session.
     */
    public final void advanceSharedPlanState()
    {
        if (planConfig.getIsShared())
        {
            sharedPlanStateMachine.advance();

            // Only reaching the final state is reported as an advance here.
            if (sharedPlanStateMachine.getState() instanceof FinalState && listener != null)
            {
                listener.onStateAdvanced(sharedPlanStateMachine.getState());
            }
        }
        else
        {
            Logger.logFault("PlanStateController", "Can't advance the shared plan state, mPlanConfig is not a "
                    + "shared plan");
        }
    }

    /**
     * Revert to the previous shared plan state in the state machine for this session.
     *
     * @return true is reverse state successful, false otherwise.
     */
    public final boolean reverseSharedPlanState()
    {
        if (planConfig.getIsShared())
        {
            if (sharedPlanStateMachine.retreat())
            {
                if (listener != null)
                {
                    listener.onStateReversed(sharedPlanStateMachine.getState());
                }
                return true;
            }
        }
        else
        {
            Logger.logFault("PlanStateController", "Can't reverse the shared plan state, mPlanConfig is not a "
                    + "shared plan");
        }
        return false;
    }

    /**
     * Tells the listener that the plan is ready once the plan config and the cycle usage are both available.
     */
    private void notifyPlanReady()
    {
        if (listener != null && planConfig != null && isCycleUsageFetched)
        {
            listener.onPlanReady();
        }
    }

    private void notifyCycleUsageReady()
    {
        if (listener != null && planConfig != null && isCycleUsageFetched)
        {
            listener.onCycleUsageReady();
        }
    }

    public final void deleteSharedPlanDevice()
    {
        if (null != listener && listener.isReadyForRequest() && null != sharedPlanDevice)
        {
            setSyncing(true);
            String deviceGuid = fetchPreference("guid", "");
            getSyncClient().asyncSendDeviceDeletionRequest(deviceGuid, sharedPlanDevice);
        }
    }

    private static int parseIntervalCount(String intervalCountText)
    {
        int intervalCount = -1;
        try
        {
            intervalCount = Integer.parseInt(intervalCountText);
            if (intervalCount > 180)
            {
                intervalCount = 180;
            }
        }
        catch (NumberFormatException e)
        {
            // invalid entry
        }
        return intervalCount;
    }

    /**
     * Corrects the interval start date to match the interval type. If the interval type is Weekly, the interval start
     * date will be snapped to Monday. If the interval type is Daily, the interval start date will be updated with the
     * current day. Otherwise the start date stored when the plan was loaded is restored.
     */
    private void realignStartDate()
    {
        // Weekly snaps planStartDate to the Monday of its week, as the calendar's week fields
        // define it; Daily uses today's start.
        if (planConfig.getIntervalType() == IntervalTypeEnum.Weekly)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(planStartDate);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            setStartDate(calendar.getTime());
        }
        else if (planConfig.getIntervalType() == IntervalTypeEnum.Daily)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateUtils.getDayStart(new Date()));
            setStartDate(calendar.getTime());
        }
        else
        {
            setStartDate(planStartDate);
        }

        notifyListener();
    }

    public final SharedPlanDevice getSharedPlanDevice()
    {
        return getSyncClient().syncFetchSharedPlanDevice();
    }

    /**
     * Moves the start date back by whole interval counts (in days) until it is no longer in the future.
     */
    private void adjustStartDate()
    {
        // Only custom-count plans with a user-set start date and count are moved back.
        if (isIntervalCountEnabled && (isStartDateSet) && (isIntervalCountSet))
        {
            boolean dateUpdated = false;
            Date boundedStartDate = planConfig.getStartDate();
            int intervalCount = planConfig.getIntervalCount();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(boundedStartDate);
            Date now = new Date();
            // Each step subtracts intervalCount days; a start 10 days ahead with a count of 7
            // moves back twice, to 4 days ago. A count of 0 would never move the date.
            while (intervalCount > 0 && boundedStartDate.after(now))
            {
                calendar.add(Calendar.DATE, -intervalCount);
                boundedStartDate = calendar.getTime();
                dateUpdated = true;
            }
            if (dateUpdated)
            {
                planConfig.setStartDate(boundedStartDate);
            }
        }
    }

    private String fetchPreference(String preference, String contentIfNotFound)
    {
        return getSyncClient().syncFetchPreference(preference, contentIfNotFound);
    }

    /**
     * Marks whether a remote request is pending and tells the listener to lock or unlock accordingly.
     *
     * @param val True while a remote request is pending.
     */
    private void setSyncing(boolean val)
    {
        // The flag is set before the listener is told, so listener code sees the new pending
        // state.
        this.isRemoteRequestPending = val;
        if (listener != null)
        {
            if (val)
            {
                listener.onSyncStarted();
            }
            else
            {
                listener.onSyncFinished();
            }
        }
    }

    public final void setPlanModeType(PlanModeTypeEnum planModeType)
    {
        getSyncClient().setPlanModeType(planModeType);
    }

    /**
     * Detaches the listener and notifies the sync client.
     */
    public final void resetAndSync()
    {
        clearListener();
        getSyncClient().pauseAsyncHandler();
    }

    public final void flushSync()
    {
        getSyncClient().resumeAsyncHandler();
    }

    /**
     * Send the create SharedPlanGroup request to the backend, only if a listener is registered.
     */
    public final void createSharedGroup()
    {
        if (listener != null && listener.isReadyForRequest())
        {
            setSyncing(true);
            String deviceGuid = getSyncClient().syncFetchPreference("guid", "");
            getSyncClient().asyncSendGroupCreateRequest(deviceGuid);
        }
    }

    public final void fetchGroupWithPin()
    {
        if (listener != null && listener.isReadyForRequest())
        {
            setSyncing(true);
            getSyncClient().asyncSendGroupFetchRequestWithPin(groupPin);
        }
    }

    public final void joinAndRegister()
    {
        if (null != listener && listener.isReadyForRequest())
        {
            setSyncing(true);
            getSyncClient().asyncSendCombinedJoinAndRegisterRequest();
        }
    }

    public final void sendStatsReport()
    {
        if (null != listener && listener.isReadyForRequest())
        {
            setSyncing(true);
            getSyncClient().asyncSendStatsReportRequest();
        }
    }

    /**
     * Initiates an update of the Shared Plan group definition modified by the user.
     */
    public final void updateSharedGroup()
    {
        if (null != listener && listener.isReadyForRequest())
        {
            setSyncing(true);
            SharedPlanPlanConfig sharedConfig = (SharedPlanPlanConfig) planConfig;
            String guid = getSyncClient().syncFetchPreference("guid", "");
            boolean isGroupRelative = sharedConfig.getSharedPlanGroup().getQuotaType().equals(SharedPlanQuotaTypeEnum.Relative);
            getSyncClient().asyncSendGroupUpdateRequest(guid, null, sharedConfig, isGroupRelative, true);
        }
    }

    public final String getPreference(String preference, String contentIfNotFound)
    {
        return getSyncClient().syncFetchPreference(preference, contentIfNotFound);
    }

    public final boolean updatePreference(String preference, String content)
    {
        return getSyncClient().syncUpdatePreference(preference, content);
    }

    /**
     * ##########################################################################################################
     * <p/>
     * BEGIN - PlanEventListener interface implementation
     * ##########################################################################################################
     */
    @Override
    public final void onEngineReady()
    {
        if (listener != null)
        {
            listener.onConnected();
        }

        // When the remote request has finished, the next loaded config replaces the in-memory one
        // through the swap flag.
        if (isRemoteRequestPending)
        {
            if (getSyncClient().syncGetRemoteRequestComplete())
            {
                isRemoteRequestPending = false;
                isPlanSwapPending = true;
                getSyncClient().loadPlan(isRefreshNeeded);

            }
            else
            {
                // A request still running keeps the lock on and replays the current config to the
                // newly connected listener.
                setSyncing(true);
                onPlanConfigLoaded(planConfig);
            }
        }
        else
        {
            // The plan is loaded from the sync client only when none is held; otherwise the
            // existing config is replayed.
            if (planConfig == null)
            {
                getSyncClient().loadPlan(isRefreshNeeded);
            }
            else
            {
                onPlanConfigLoaded(planConfig);
            }
        }
    }

    @Override
    public final void onPlanConfigLoaded(IPlanConfig planConfig)
    {
        String.format(Locale.ENGLISH, "onFetchedPlanConfig: %s", planConfig.toString());

        // Role 3 takes the config just loaded as the saved copy, marks a pending limit change,
        // resets the role to 0 and reloads; the second load then runs the normal path below with
        // usageLimitPendingChange set.
        if (sharedPlanRole == 3)
        {
            // Role 3: keep this config as the saved config and reload the plan
            usageLimitPendingChange = true;
            sharedPlanRole = 0;
            savedPlanConfig = planConfig;
            isRefreshNeeded = true;
            getSyncClient().loadPlan(isRefreshNeeded);
            return;
        }

        getSyncClient().refreshUsage(planConfig);
        // While a remote request is pending the configured flag keeps its earlier value, so an
        // interim load does not change the configured state shown.
        if (!isRemoteRequestPending)
        {
            isPlanConfigured = planConfig.getIsConfigured();
        }

        // Next determine role based on whether the IPlanConfig isConfigured and isShared
        if (isPlanConfigured && planConfig.getIsShared())
        {
            if (((SharedPlanPlanConfig) planConfig).getSharedPlanGroup().getAmGroupOwner())
            {
                sharedPlanRole = 1;
            }
            else
            {
                sharedPlanRole = 2;
            }
        }

        // A completed remote request swaps in the freshly loaded config
        if (isPlanSwapPending)
        {
            isPlanSwapPending = false;
            this.planConfig = planConfig;
        }

        // Only the first load, or a swap set up by onEngineReady, adopts the incoming config;
        // later loads leave the in-memory config and its unsaved edits in place.
        if (this.planConfig == null)
        {
            // Try to save what's in the db to be the reset config
            this.planConfig = planConfig;
            if (planConfig.getIsShared())
            {
                // With a pending limit change the saved config is the one captured under role 3
                // and must not be overwritten by a copy of the current config.
                if (!usageLimitPendingChange)
                {
                    savedPlanConfig = new SharedPlanPlanConfig((SharedPlanPlanConfig) this.planConfig);
                }
                if (!planConfig.getIsConfigured())
                {
                    ((SharedPlanPlanConfig) this.planConfig).getSharedPlanGroup().setQuotaType(
                            SharedPlanQuotaTypeEnum.Absolute);

                }
            }
            else
            {
                // The saved copy is a separate object, so edits to planConfig do not change
                // savedPlanConfig and isPlanUnchanged can compare the two.
                savedPlanConfig = new PlanConfig((PlanConfig) this.planConfig);
            }
        }

        if (this.planConfig.getIsShared())
        {
            // A new state machine is built on every load of a shared config, so shared plan
            // progress restarts from its initial state each time.
            sharedPlanStateMachine = new PlanStateMachine(this);
            sharedPlanStateMachine.refresh();
        }

        // With a pending change the config is forced to a recurring Monthly plan carrying the
        // saved limit and adjustment; the start date is copied only when the saved plan was
        // Monthly too.
        if (usageLimitPendingChange)
        {
            if (this.savedPlanConfig.getIntervalType() == IntervalTypeEnum.Monthly)
            {
                setStartDate(this.savedPlanConfig.getStartDate());
            }

            this.planConfig.setUsageLimit(this.savedPlanConfig.getUsageLimit());
            this.planConfig.setUsageLimitAdjustment(this.savedPlanConfig.getUsageLimitAdjustment());
            this.planConfig.setIsRecurring(true);
            this.planConfig.setIntervalType(IntervalTypeEnum.Monthly);
        }

        // Stash away this start date
        planStartDate = this.planConfig.getStartDate();
        // Both flags are derived from the loaded config: a Daily plan with a positive count is
        // treated as having a custom count already entered.
        isIntervalCountSet = isIntervalCountEnabled = this.planConfig.getIntervalType() == IntervalTypeEnum.Daily
                && this.planConfig.getIntervalCount() > 0;
        referenceDate = this.planConfig.getExpirationDate();
        isExpirationSet = referenceDate != null;
        if (listener != null)
        {
            listener.onPlanConfigFetched(this.planConfig);
            // notifyPlanReady fires only once cycle usage has also arrived; if usage arrives later
            // onUsageUpdated sends it instead.
            notifyPlanReady();
        }
    }

    @Override
    public final void onUsageUpdated(long updatedCycleUsage)
    {
        String.format(Locale.ENGLISH, "onFetchedTotalCycleUsage: %d", updatedCycleUsage);
        totalCycleUsage = updatedCycleUsage;
        isCycleUsageFetched = true;
        // The adjustment is stored relative to cycle usage, so the shown value is adjustment plus
        // usage; with usage 300 MiB and adjustment 200 MiB the text shows 500 MiB.
        adjustmentUnit = BinaryUnit.unitFor(planConfig.getUsageLimitAdjustment() + totalCycleUsage);
        usageAdjustmentText =
                BinaryUnit.formatBytesIn(null, planConfig.getUsageLimitAdjustment() + totalCycleUsage, adjustmentUnit, false);
        // A refresh started by setStartDate is reported as onCycleUsageReady instead of
        // onPlanReady, and the pending flag is cleared so later updates report plan readiness
        // again.
        if (!isUsageRefreshPending)
        {
            notifyPlanReady();
        }
        else
        {
            isUsageRefreshPending = false;
            notifyCycleUsageReady();
        }
    }

    @Override
    public final void onSharedPlanRequestFailed(SharedPlanRequestTypeEnum requestType)
    {
        setSyncing(false);
        // A failed stats report is still reported as an advance, so that step does not stop the
        // flow.
        sharedPlanStateMachine.cancel();
        if (listener != null)
        {
            if (requestType.equals(SharedPlanRequestTypeEnum.SendStatsReportRequest))
            {
                listener.onStateAdvanced(sharedPlanStateMachine.getState());
            }
            else
            {
                listener.onSharedPlanRequestError(requestType);
            }
        }
    }

    @Override
    public final void onSharedPlanRequestSucceeded(SharedPlanRequestTypeEnum requestType)
    {
        setSyncing(false);
        // Device deletion does not move the state machine.
        if (requestType.equals(SharedPlanRequestTypeEnum.SendDeviceDeletionRequest))
        {
            if (listener != null)
            {
                listener.onSharedPlanDeviceDeleted(sharedPlanDevice);
            }
            return;
        }

        sharedPlanStateMachine.enter();
        switch (requestType)
        {
            case SendGroupLeaveRequest:
                if (listener != null)
                {
                    listener.onSharedPlanRemoved();
                }
                break;

            case SendGroupCreateRequest:
            case SendGroupFetchRequestWithPin:
            case SendCombinedJoinAndRegisterRequest:
                // After create, fetch or join, the config is reloaded from the sync client so it
                // reflects the group.
                planConfig = getSyncClient().syncFetchSharedPlanConfigForPlanModeType(planConfig.getPlanModeType());
                notifyListener();
                break;

            default:
                break;
        }

        if (listener != null)
        {
            listener.onStateAdvanced(sharedPlanStateMachine.getState());
        }
    }

    @Override
    public final void onAutomationTask(AutomationTaskEnum automationTask)
    {
        if (listener != null)
        {
            switch (automationTask)
            {
                case SetPlanStartHour:
                    listener.onPlanStartHourSet(automationTask.getDebugIntArgument());
                    break;

                default:
                    String.format(Locale.US, "Not interested in AutomationTask: %s", automationTask.name());
                    break;
            }
        }
    }

    /**
     * ##########################################################################################################
     * <p/>
     * END - PlanEventListener interface implementation
     * ##########################################################################################################
     */
    @SuppressWarnings("javadoc")
    public interface PlanStateListener
    {
        /**
         * The SyncClient has connected
         */
        public void onConnected();

        /**
         * Passes the plan config to host Activities which are ready to load values and UI
         *
         * @param pc The plan config fetched from the sync client.
         */
        public void onPlanConfigFetched(IPlanConfig pc);

        /**
         * The plan config and its cycle usage are available
         */
        public void onPlanReady();

        /**
         * The cycle usage was refreshed after the start date changed
         */
        public void onCycleUsageReady();

        /**
         * An asynchronous shared plan request has started
         */
        public void onSyncStarted();

        /**
         * The asynchronous shared plan request has finished
         */
        public void onSyncFinished();

        /**
         * @return true if a new asynchronous request may be sent
         */
        public boolean isReadyForRequest();

        /**
         * Indicates to the host Activity that the plan has been removed or the device left the group.
         */
        public void onSharedPlanRemoved();

        /**
         * Passes the shared plan state the state machine is now in.
         *
         * @param state the current shared plan state
         */
        public void onStateAdvanced(PlanState state);

        void onPlanValidityChanged(boolean validRecurringPlan);

        void onSharedPlanRequestError(SharedPlanRequestTypeEnum requestType);

        /**
         * Passes the shared plan state the state machine went back to.
         *
         * @param state the current shared plan state
         */
        public void onStateReversed(PlanState state);

        /**
         * Notify the host activity that a shared plan device was deleted.
         */
        public void onSharedPlanDeviceDeleted(SharedPlanDevice device);

        public void onStateUpdated(PlanState state, boolean isActive);

        public void onPlanStartHourSet(int hourOfDay);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * @param dest  the Parcel in which the data should be saved
     * @param flags optional flags: arbitrary flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order below must match readFromParcel byte for byte; adding, removing or
        // reordering a field on one side only shifts every later read.
        dest.writeByte((byte) (isRefreshNeeded ? 1 : 0));
        boolean isShared = planConfig.getIsShared();
        dest.writeByte((byte) (isShared ? 1 : 0));
        if (isShared)
        {
            // Always be sure to write shared plan config
            dest.writeInt(sharedPlanRole);
            dest.writeParcelable((SharedPlanPlanConfig) planConfig, flags);
            // The reading side chooses the saved config's class loader from
            // usageLimitPendingChange before that flag has been read back, so the two branches are
            // not symmetric on restore.
            if (usageLimitPendingChange)
            {
                dest.writeParcelable((PlanConfig) savedPlanConfig, flags);
            }
            else
            {
                dest.writeParcelable((SharedPlanPlanConfig) savedPlanConfig, flags);
            }
        }
        else
        {
            dest.writeParcelable((PlanConfig) planConfig, flags);
            dest.writeParcelable((PlanConfig) savedPlanConfig, flags);
        }
        dest.writeLong(totalCycleUsage);
        dest.writeString(usageAdjustmentText);
        // A null unit is written as Mebibyte so readFromParcel can always index
        // BinaryUnit.values() with the stored ordinal; a restored controller therefore never has a
        // null adjustment unit.
        dest.writeInt(((adjustmentUnit == null) ? BinaryUnit.Mebibyte : adjustmentUnit).ordinal());
        dest.writeByte((byte) (usageAdjustmentChanged ? 1 : 0));
        dest.writeByte((byte) (isIntervalCountEnabled ? 1 : 0));
        // Long.MIN_VALUE marks a null reference date, since a Date cannot be written as null;
        // readFromParcel maps it back to null.
        dest.writeLong((referenceDate == null) ? Long.MIN_VALUE : referenceDate.getTime());
        dest.writeString(groupName);
        dest.writeByte((byte) (isFinalized ? 1 : 0));
        dest.writeString(groupPin);
        dest.writeByte((byte) (isRoamingSuppressed ? 1 : 0));
        dest.writeByte((byte) (isPlanConfigured ? 1 : 0));
        dest.writeByte((byte) (usageLimitPendingChange ? 1 : 0));
        dest.writeByte((byte) (isRemoteRequestPending ? 1 : 0));
    }

    /** @param source the Parcel to read the data from */
    private void readFromParcel(Parcel source)
    {
        // Retrieve all values from parcel
        isRefreshNeeded = ((source.readByte() == 1));
        // The next byte tells whether a shared plan config follows
        if (source.readByte() == 1)
        {
            sharedPlanRole = source.readInt();
            planConfig = source.readParcelable(SharedPlanPlanConfig.class.getClassLoader());
            // usageLimitPendingChange is still false here because its byte is read near the end,
            // so this branch only runs when the field already held true before reading. The
            // freshly parcel-built instance always takes the SharedPlanPlanConfig branch.
            if (usageLimitPendingChange)
            {
                savedPlanConfig = source.readParcelable(PlanConfig.class.getClassLoader());
            }
            else
            {
                savedPlanConfig = source.readParcelable(SharedPlanPlanConfig.class.getClassLoader());
            }
        }
        else
        {
            planConfig = source.readParcelable(PlanConfig.class.getClassLoader());
            savedPlanConfig = source.readParcelable(PlanConfig.class.getClassLoader());
        }

        totalCycleUsage = source.readLong();
        usageAdjustmentText = source.readString();
        // The ordinal indexes the current enum order, so reordering BinaryUnit constants changes
        // which unit a parcel restores to.
        adjustmentUnit = BinaryUnit.values()[source.readInt()];
        usageAdjustmentChanged = (source.readByte() == 1);
        isIntervalCountEnabled = (source.readByte() == 1);
        final long readLong = source.readLong();
        this.referenceDate = (readLong == Long.MIN_VALUE) ? null : new Date(readLong);
        groupName = source.readString();
        isFinalized = (source.readByte() == 1);
        groupPin = source.readString();
        isRoamingSuppressed = (source.readByte() == 1);
        isPlanConfigured = (source.readByte() == 1);
        usageLimitPendingChange = (source.readByte() == 1);
        isRemoteRequestPending = (source.readByte() == 1);
    }
}
