/*
 * Holds usage statistics for one or more plan configs, split into three buckets: all traffic,
 * zero-rated traffic and non-zero-rated traffic. The last bucket is shared by both non-zero-rated
 * filters. Each bucket has a stats map keyed by name, a running total and the largest merged
 * per-name total. addStat updates all three, and getTotal, getStats and the max lookup read them.
 * The first config in the list drives plan mode and adjustments. Subclasses extend the parcel
 * format by calling writeToParcel first and reading through the parcel constructor, so the base
 * fields always come first.
 */
package com.velnovel.android.mdm.client.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class used to capture mulitple IPlanConfig plan's usage information
 * 
 */
public class UsageSeries implements IUsageSeries {
    /**
     * Running totals and largest merged-stat totals for each filter bucket, set through
     * setTotalUsage and setMaxUsage by filter.
     */
    protected long totalUsage = 0;
    protected long maxUsage = 0;
    protected long zeroRatedUsage = 0;
    protected long zeroRatedMaxUsage = 0;
    protected long nonZeroRatedUsage = 0;
    protected long nonZeroRatedMaxUsage = 0;
    /**
     * Stats per bucket, keyed by IUsageStat.getName(); each entry holds the merged byte counts for
     * that name.
     */
    protected Map<String, IUsageStat> allUsageStats;
    protected Map<String, IUsageStat> zeroRatedUsageStats;
    protected Map<String, IUsageStat> nonZeroRatedUsageStats;

    /**
     * Index 0 is the primary config used by getPlanConfig, getPlanMode and getPlanAdjustment.
     */
    protected List<IPlanConfig> configs;
    /**
     * Backs both isPrimary and setVisible; starts true.
     */
    protected boolean active = true;

    @Override
    final public IPlanConfig getPlanConfig() {
        // Throws IndexOutOfBoundsException when the list is empty, for example after unparceling
        // an empty list.
        return getPlanConfigs().get(0);
    }

    @Override
    final public PlanModeTypeEnum getPlanMode() {
        // Returns null for an empty list instead of throwing as getPlanConfig would.
        if (getPlanConfigs().isEmpty()) {
            return null;
        }

        return getPlanConfig().getPlanModeType();
    }

    @Override
    final public List<IPlanConfig> getPlanConfigs() {
        // Created lazily so callers never see null. The returned list is the live one, so adding
        // to it changes the series.
        if (configs == null) {
            configs = new ArrayList<IPlanConfig>();
        }

        return configs;
    }

    @Override
    final public boolean isPrimary() {
        return active;
    }

    @Override
    final public void setVisible(boolean visible){
    	this.active = visible;
    }
    
    /**
     * Constructor for creating a collection of usage series
     * 
     * @param planConfig
     */
    public UsageSeries(IPlanConfig planConfig) {
        allUsageStats = new HashMap<String, IUsageStat>();
        zeroRatedUsageStats = new HashMap<String, IUsageStat>();
        nonZeroRatedUsageStats = new HashMap<String, IUsageStat>();

        active = true;
        // The given config becomes index 0 and thus the primary config.
        getPlanConfigs().add(planConfig);
    }

    /**
     * @param dataIn
     */
    public UsageSeries(Parcel dataIn) {
        readFromParcel(dataIn);
    }

    /**
     * Gets the total usage from a period
     */
    @Override
    public long getTotal(UsageFilterEnum filter) {
        long value = 0;

        // NonZeroRatedWithUsagePermission and NonZeroRatedOnly share one bucket; any other filter
        // logs a warning and yields 0.
        switch (filter) {
        case ZeroRatedOnly:
            value = zeroRatedUsage;
            break;

        case NonZeroRatedWithUsagePermission:
        case NonZeroRatedOnly:
            value = nonZeroRatedUsage;
            break;

        case All:
            value = totalUsage;
            break;

        default:
            Logger.logWarning("UsageSeries", Logger.format("getTotalUsage for unknown usageFilter [%s]", filter.name()));
            break;
        }

        return value;
    }

    /**
     * Get the maximum amount of traffic used in a period from a series of IUsageStat
     * 
     * @param filter
     *            The filter used when accessing stats to determine a maximum from.
     * @return The maximum usage amount, or 0 if none can be determined.
     */
    private long getMaxUsage(UsageFilterEnum filter) {
        long value = 0;

        switch (filter) {
        case All:
            value = maxUsage;
            break;

        case ZeroRatedOnly:
            value = zeroRatedMaxUsage;
            break;

        case NonZeroRatedWithUsagePermission:
        case NonZeroRatedOnly:
            value = nonZeroRatedMaxUsage;
            break;

        default:
            Logger.logWarning("UsageSeries", Logger.format("getMaxUsage for unknown usageFilter [%s]", filter.name()));
            break;
        }

        return value;
    }

    @Override
    public final List<IUsageStat> getStats(UsageFilterEnum usageFilter) {
        // Returns a new list built from the map values, so list changes don't touch the maps,
        // though the IUsageStat objects are shared. An unhandled filter gives an empty list.
        List<IUsageStat> trafficList = new ArrayList<IUsageStat>();
        switch (usageFilter) {
        case All:
            trafficList = new ArrayList<IUsageStat>(allUsageStats.values());
            break;

        case ZeroRatedOnly:
            trafficList = new ArrayList<IUsageStat>(zeroRatedUsageStats.values());
            break;

        case NonZeroRatedWithUsagePermission:
        case NonZeroRatedOnly:
            trafficList = new ArrayList<IUsageStat>(nonZeroRatedUsageStats.values());
            break;

        default:
            Logger.logWarning("UsageSeries", Logger.format("getUsageStats for unknown usageFilter [%s]", usageFilter.name()));
            break;
        }

        return trafficList;
    }

    /**
     * Adds a planConfig to the series if it is not already tracked
     * 
     * @param planConfig
     */
    @Override
    public final void setPlanConfig(IPlanConfig planConfig) {
        // Duplicates are judged by List.contains, that is, equals on IPlanConfig; a new config is
        // appended after the primary one.
        if (!containsConfig(planConfig)) {
            getPlanConfigs().add(planConfig);
        }
    }

    private boolean containsConfig(IPlanConfig planConfig) {
        if (planConfig == null) {
            return false;
        }

        return getPlanConfigs().contains(planConfig);
    }

    /**
     * @param stat
     * @param filter
     */
    @Override
    public final void addStat(IUsageStat stat, UsageFilterEnum filter) {
        Map<String, IUsageStat> masterMap = null;
        IUsageStat current = null;

        switch (filter) {
        case All:
            current = allUsageStats.get(stat.getName());
            masterMap = allUsageStats;
            break;

        case ZeroRatedOnly:
            current = zeroRatedUsageStats.get(stat.getName());
            masterMap = zeroRatedUsageStats;
            break;

        case NonZeroRatedWithUsagePermission:
        case NonZeroRatedOnly:
            current = nonZeroRatedUsageStats.get(stat.getName());
            masterMap = nonZeroRatedUsageStats;
            break;

        default:
            Logger.logWarning("UsageSeries", Logger.format("addUsageStat to unknown usageFilter [%s]", filter.name()));
            // Unknown filters return before any map or total changes.
            return;
        }

        // The first stat under a name is stored as passed and then mutated by later merges, so the
        // caller's object keeps changing. Example: mail already at 300 bytes plus an incoming 200
        // stores 500, the bucket total rises by 200, and the max becomes at least 500.
        if (current == null) {
            masterMap.put(stat.getName(), stat);
            current = stat;
        } else {
            current.setBytesReceived(current.getBytesReceived() + stat.getBytesReceived());
            current.setBytesSent(current.getBytesSent() + stat.getBytesSent());
        }

        // The total grows by the incoming stat alone, while the max compares the merged stat. The
        // max therefore tracks the largest per-name total, not the largest single report.
        setTotalUsage(filter, getTotal(filter) + stat.getBytesTotal());

        setMaxUsage(filter, Math.max(getMaxUsage(filter), current.getBytesTotal()));
    }

    /**
     * Gets the plan adjustment value at the given time
     */
    public final long getPlanAdjustment(Date planPeriodStartTime) {
        return getPlanConfig().getPlanAdjustmentValueAtTime(planPeriodStartTime);
    }

    /*
     * Compare based on plan mode type; a null series compares as greater.
     */
    @Override
    public int compareTo(IUsageSeries another) {
        return compareMode(another);
    }

    private int compareMode(IUsageSeries another) {
        // Compares plan mode ordinals: greater gives 1, equal gives 0, and smaller keeps the
        // initial -1. getPlanMode is called on both sides, so each series needs at least one
        // config.
        int comparison = -1;

        if (another != null) {
            if (this.getPlanMode().ordinal() > another.getPlanMode().ordinal()) {
                comparison = 1;
            } else if (this.getPlanMode().ordinal() == another.getPlanMode().ordinal()) {
                comparison = 0;
            }
        }

        return comparison;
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
        // The order here is the parcel format. readFromParcel reads the same fields in the same
        // order, and subclasses append after it.
        dest.writeList(configs);
        dest.writeInt(active ? 1 : 0);
        dest.writeMap(allUsageStats);
        dest.writeMap(zeroRatedUsageStats);
        dest.writeMap(nonZeroRatedUsageStats);
        dest.writeLong(totalUsage);
        dest.writeLong(maxUsage);
        dest.writeLong(zeroRatedUsage);
        dest.writeLong(zeroRatedMaxUsage);
        dest.writeLong(nonZeroRatedUsage);
        dest.writeLong(nonZeroRatedMaxUsage);
    }

    /**
     * Protected so subclasses such as OnBoardingSeries can set a bucket total; both non-zero-rated
     * filters write the same field.
     */
    protected final void setTotalUsage(final UsageFilterEnum filter, final long totalUsage) {
        switch (filter) {
        case All:
            this.totalUsage = totalUsage;
            break;

        case ZeroRatedOnly:
            this.zeroRatedUsage = totalUsage;
            break;

        case NonZeroRatedWithUsagePermission:
        case NonZeroRatedOnly:
            this.nonZeroRatedUsage = totalUsage;
            break;

        default:
            Logger.logWarning("UsageSeries", Logger.format("setTotalUsage for unknown usageFilter [%s]", filter.name()));
            break;
        }
    }

    private void setMaxUsage(final UsageFilterEnum filter, final long maxUsage) {
        switch (filter) {
        case All:
            this.maxUsage = maxUsage;
            break;

        case ZeroRatedOnly:
            this.zeroRatedMaxUsage = maxUsage;
            break;

        case NonZeroRatedWithUsagePermission:
        case NonZeroRatedOnly:
            this.nonZeroRatedMaxUsage = maxUsage;
            break;

        default:
            Logger.logWarning("UsageSeries", Logger.format("setMaxUsage for unknown usageFilter [%s]", filter.name()));
            break;
        }
    }

    private void readFromParcel(final Parcel dataIn) {
        allUsageStats = new HashMap<String, IUsageStat>();
        zeroRatedUsageStats = new HashMap<String, IUsageStat>();
        nonZeroRatedUsageStats = new HashMap<String, IUsageStat>();
        // Reset before readList so getPlanConfigs returns this new list rather than creating
        // another.
        configs = new ArrayList<IPlanConfig>();

        dataIn.readList(getPlanConfigs(), IPlanConfig.class.getClassLoader());
        // Any nonzero int restores true, matching the 1 or 0 written.
        active = (dataIn.readInt() == 0) ? false : true;
        dataIn.readMap(allUsageStats, IUsageStat.class.getClassLoader());
        dataIn.readMap(zeroRatedUsageStats, IUsageStat.class.getClassLoader());
        dataIn.readMap(nonZeroRatedUsageStats, IUsageStat.class.getClassLoader());
        totalUsage = dataIn.readLong();
        maxUsage = dataIn.readLong();
        zeroRatedUsage = dataIn.readLong();
        zeroRatedMaxUsage = dataIn.readLong();
        nonZeroRatedUsage = dataIn.readLong();
        nonZeroRatedMaxUsage = dataIn.readLong();
    }

    public static final Parcelable.Creator<UsageSeries> CREATOR = new Parcelable.Creator<UsageSeries>() {
        private UsageSeries parseParcel(Parcel data) {
            return new UsageSeries(data);
        }

        private UsageSeries[] allocArray(int size) {
            return new UsageSeries[size];
        }

        @Override
        public UsageSeries createFromParcel(final Parcel source) {
            return parseParcel(source);
        }

        @Override
        public UsageSeries[] newArray(final int size) {
            return allocArray(size);
        }
    };
}
