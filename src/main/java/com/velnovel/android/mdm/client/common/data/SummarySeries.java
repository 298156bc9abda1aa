/*
 * Builds the summary of one plan period for one usage category: the clamped period start, adjusted
 * and extra usage, past periods used for a usage rate, and per-device usage and allocations for
 * shared plans. Callers feed usage, history and per-device figures into it, then read derived
 * totals, rates, allocations and elapsed time. Period boundaries come from the first plan config,
 * clamped around the stored start date. Only part of the state is parceled; usages and earliest
 * come back unset and allocations are recomputed after unparceling.
 */
package com.velnovel.android.mdm.client.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanQuotaTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.velnovel.android.mdm.common.util.SharedPlanUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class used to build aggregate information about a usage summary
 * 
 */
public class SummarySeries extends UsageSeries implements Parcelable {

    private long usage = 0;
    private long extraUsage = 0;

    private long carryOver;

    /**
     * Offset taken from the plan at the clamped period start for the Data category and 0
     * otherwise; getAdjustedUsage adds it to usage.
     */
    private long adjustment;
    private Date startDate;
    /**
     * historyPeriods and historyUsages are read as parallel lists by index in getAverageUsage.
     * Each addHistoryPeriod needs a matching addHistoryUsage in the same order, and historyUsages
     * must be at least as long.
     */
    private List<Long> historyPeriods;
    private List<Long> historyUsages;
    private List<Usage> usages;
    private Date earliest;
    /**
     * Usage per device as given to addDeviceUsage; its key set is the device list all the device
     * methods work from.
     */
    private Map<SharedPlanDevice, Long> deviceUsage;
    /**
     * Filled lazily by getDeviceAllocations and never parceled.
     */
    private Map<SharedPlanDevice, Long> deviceAllocations;
    private UsageCategoryEnum category;

    /**
     * Default constructor, given a planConfig and the requested time period
     * 
     * @param planConfig
     * @param startPeriod
     * @param category
     */
    public SummarySeries(IPlanConfig planConfig, Date startPeriod, UsageCategoryEnum category) {
        super(planConfig);

        // The period cannot start before the plan itself, so the later of the requested start and
        // the plan start is kept. The Data adjustment below is looked up at that clamped date.
        startDate = new Date(Math.max(startPeriod.getTime(), planConfig.getStartDate().getTime()));
        if (category.equals(UsageCategoryEnum.Data)) {
            adjustment = getPlanAdjustment(startDate);
        } else {
            adjustment = 0;
        }
        historyPeriods = new ArrayList<Long>();
        historyUsages = new ArrayList<Long>();
        deviceUsage = new HashMap<SharedPlanDevice, Long>();
        deviceAllocations = new HashMap<SharedPlanDevice, Long>();
        this.category = category;
    }

    public SummarySeries(Parcel dataIn) {
        super(dataIn);
        readFromParcel(dataIn);
    }

    /**
     * Gets the usage including the plan adjustment, never below zero
     */
    public final long getAdjustedUsage() {
        // Example: usage 500 with adjustment -800 gives 0, not -300.
        return Math.max(0, usage + adjustment);
    }

    /**
     * Sums total usage over a period
     */
    @Override
    public final long getTotal(UsageFilterEnum filter) {
        // Ignores the filter and the base class per-filter totals; the summary reports only its
        // adjusted usage.
        return getAdjustedUsage();
    }

    /**
     * Adds usage to the summary
     * 
     * @param usage
     */
    public final void addUsage(long usage) {
        // Accumulates into the field getAdjustedUsage reads; extra usage is kept apart and is not
        // included there.
        this.usage += usage;
    }

    public final long getExtraUsage() {
        return extraUsage;
    }

    /**
     * Adds 'over-usage' beyond the limit of a plan
     * 
     * @param extraUsage
     */
    public final void addExtraUsage(long extraUsage) {
        this.extraUsage += extraUsage;
    }

    public final Date getStartDate() {
        return startDate;
    }

    public final void addHistoryPeriod(long period) {
        historyPeriods.add(period);
    }

    /**
     * @param usage
     */
    public final void addHistoryUsage(long usage) {
        historyUsages.add(usage);
    }

    /**
     * @param usages
     */
    public final void setUsages(List<Usage> usages) {
        this.usages = usages;
    }

    public final List<Usage> getUsages() {
        return usages;
    }

    /**
     * Returns the sum of the usage rates of the history periods, each period counting as at least a day
     * 
     * @return
     */
    public final double getAverageUsage() {
        double result = 0;

        // Each index pairs a period length in ms with the usage in it, and a period of 0 or less
        // is skipped. Example: a 1-hour period (3,600,000 ms) with 1,000 units is raised to
        // 86,400,000 ms and adds about 0.0000116 per ms. The result is a sum of rates, not divided
        // by the number of periods.
        for (int i = 0; i < historyPeriods.size(); i++) {
            long period = historyPeriods.get(i);
            long planUsage = historyUsages.get(i);
            if (period > 0) {
                if (period < 0x5265c00) // A day in ms
                {
                    period = 0x5265c00;
                }

                result += ((double) planUsage) / ((double) period);
            }

            StringBuilder usageDetails = new StringBuilder(100);
            usageDetails.append("Forecast. getAverageUsage historyPeriod: ").append(period).append(". historyUsage : ").append(planUsage);
        }

        return result;
    }

    /**
     * @param device
     * @param usage
     */
    public final void addDeviceUsage(SharedPlanDevice device, long usage) {
        // put replaces any earlier value for the same device, so the last reported usage wins
        // rather than being summed. SharedPlanDevice equality decides what counts as the same
        // device.
        deviceUsage.put(device, usage);
    }

    public final Map<SharedPlanDevice, Long> getDeviceUsage() {
        return deviceUsage;
    }

    public final List<SharedPlanDevice> getDevices() {

        // Returns a new list on each call, in the map's unspecified iteration order.
        return new ArrayList<SharedPlanDevice>(getDeviceUsage().keySet());
    }

    public final Map<SharedPlanDevice, Long> getDeviceAllocations() {
        // Computed once and cached, because the map is only filled while empty. Every device
        // should be added through addDeviceUsage before the first call, or later devices get no
        // allocation. With no devices the map stays empty and this runs again on each call.
        if (deviceAllocations.isEmpty()) {
            long quota = getPlanConfig().getUsageLimit();

            List<SharedPlanDevice> devices = this.getDevices();

            // A negative plan usage limit gives every device -1 instead of a calculated share.
            if (quota < 0) {
                for (SharedPlanDevice device : devices) {
                    deviceAllocations.put(device, -1L);
                }
            } else {
                this.findQuotaType(this.getTotalQuota());
                for (SharedPlanDevice device : devices) {

                    // Each device's limit is worked out from its user's group and the full device
                    // list. The cast requires the first plan config to be a SharedPlanPlanConfig,
                    // otherwise a ClassCastException is thrown.
                    long allocation = SharedPlanUtil.calculateDeviceLimit(device, device.getSharedPlanUser().getSharedPlanGroup(), (SharedPlanPlanConfig) getPlanConfig(), devices);
                    deviceAllocations.put(device, allocation);
                }
            }
        }

        return deviceAllocations;
    }

    /**
     * Sum of each device's own quota over the devices in deviceUsage; 0 when there are none.
     */
    private long getTotalQuota() {
        long totalQuota = 0;

        for (SharedPlanDevice device : this.getDevices()) {
            totalQuota += device.getQuota();
        }
        return totalQuota;
    }

    /**
     * Takes the quota type from the group of the first device the list yields, or Unknown when the
     * total quota is 0 or there are no devices.
     */
    private SharedPlanQuotaTypeEnum findQuotaType(long totalQuota) {
        SharedPlanQuotaTypeEnum result = SharedPlanQuotaTypeEnum.Unknown;

        if (totalQuota != 0) {
            List<SharedPlanDevice> devices = this.getDevices();
            Iterator<SharedPlanDevice> iter = devices.iterator();

            if (iter.hasNext()) {
                result = iter.next().getSharedPlanUser().getSharedPlanGroup().getQuotaType();
            }
        }
        return result;
    }

    /**
     * Gets the largest usage or allocation of any device
     * 
     * @return
     */
    public final long getMaxDeviceUsage() {
        long maxDeviceUsage = 0;

        List<SharedPlanDevice> devices = this.getDevices();
        for (SharedPlanDevice device : devices) {
            Long currentDeviceUsage = deviceUsage.get(device);
            Long currentDeviceAllocation = this.getDeviceAllocations().get(device);
            // Both values are unboxed, so every device needs an allocation entry. The result is
            // the largest usage or allocation across devices, and 0 when there are no devices or
            // all values are 0 or below. Example: usage 300 with allocation 1,000, plus usage
            // 1,200 with allocation -1, gives 1,200.
            long isMax = Math.max(currentDeviceUsage.longValue(), currentDeviceAllocation.longValue());

            if (isMax > maxDeviceUsage) {
                maxDeviceUsage = isMax;
            }
        }

        return maxDeviceUsage;
    }

    public final Date getEarliest() {
        return earliest;
    }

    public final void updateEarliest(long time) {
        // A time of 0 is ignored and so never becomes the earliest; otherwise only strictly
        // earlier times replace the stored one.
        if (time != 0) {
            if ((earliest == null) || (time < earliest.getTime())) {
                earliest = new Date(time);
            }
        }
    }

    public final UsageCategoryEnum getCategory() {
        return category;
    }

    public final void setCategory(UsageCategoryEnum category) {
        this.category = category;
    }

    /**
     * Time from the start date to the end boundary, limited to the plan period duration
     * 
     * @return
     */
    public final long getElapsedDuration() {
        // Clamped into 0 to the plan period duration. Example: with a 30-day period and an end
        // boundary 10 days after startDate, the result is 10 days. A start after the end boundary
        // gives 0.
        return Math.max(0, Math.min(getPlanConfig().getPlanPeriodDuration(), getEndBoundary().getTime() - startDate.getTime()));
    }

    /**
     * 
     * @return - UTC
     */
    public final Date getStartBoundary() {
        return clampToBoundary(PeriodBoundary.StartBoundary);
    }

    /**
     * @return - UTC
     */
    public final Date getEndBoundary() {
        return clampToBoundary(PeriodBoundary.EndBoundary);
    }

    private Date clampToBoundary(PeriodBoundary boundary) {
        // Delegates to the first plan config, so boundaries follow only that config even when the
        // series tracks several.
        return getPlanConfig().clampToPeriodBoundary(startDate, boundary);
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These fields follow the base series data in this exact order, and readFromParcel must
        // read them back the same way. usages, earliest and deviceAllocations are not written.
        super.writeToParcel(dest, flags);
        dest.writeLong(usage);
        dest.writeLong(extraUsage);
        dest.writeLong(carryOver);
        dest.writeLong((startDate != null) ? startDate.getTime() : -1);
        dest.writeLong(adjustment);
        dest.writeList(this.historyPeriods);
        dest.writeList(this.historyUsages);
        dest.writeMap(this.deviceUsage);
        dest.writeParcelable(this.category, flags);
    }

    private void readFromParcel(Parcel dataIn) {
        historyPeriods = new ArrayList<Long>();
        historyUsages = new ArrayList<Long>();
        deviceUsage = new HashMap<SharedPlanDevice, Long>();
        // Fresh empty collections, so allocations recompute lazily after unparceling; usages and
        // earliest stay null.
        deviceAllocations = new HashMap<SharedPlanDevice, Long>();
        usage = dataIn.readLong();
        extraUsage = dataIn.readLong();
        carryOver = dataIn.readLong();

        long startTimeInMillis = dataIn.readLong();
        // The -1 written for a null start date maps back to null here.
        startDate = (startTimeInMillis != -1) ? new Date(startTimeInMillis) : null;
        adjustment = dataIn.readLong();
        dataIn.readList(this.historyPeriods, Long.class.getClassLoader());
        dataIn.readList(this.historyUsages, Long.class.getClassLoader());
        dataIn.readMap(deviceUsage, SharedPlanDevice.class.getClassLoader());
        category = dataIn.readParcelable(UsageCategoryEnum.class.getClassLoader());
    }

    public static final Parcelable.Creator<SummarySeries> CREATOR = new Parcelable.Creator<SummarySeries>() {
        private SummarySeries parseParcel(Parcel data) {
            return new SummarySeries(data);
        }

        private SummarySeries[] allocArray(int size) {
            return new SummarySeries[size];
        }

        @Override
        public SummarySeries createFromParcel(final Parcel source) {
            return parseParcel(source);
        }

        @Override
        public SummarySeries[] newArray(final int size) {
            return allocArray(size);
        }
    };

}
