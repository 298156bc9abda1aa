/*
 * One row of usage data. The identity fields (name, day number, uid, set and tag) make up the
 * string key from buildKey. It also holds received and transmitted byte counts, baseline,
 * last-snapshot and previous values for each direction, and an interface type and app type. The
 * interface type and app type are not in the key, so two records that differ only in those share a
 * key. Byte counts can be set outright or accumulated with the package-private add methods, and
 * getTotalBytes sums them.
 */
package com.velnovel.android.mdm.service.engine.datausage;

import com.lorsatia.tbird.core.common.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A single row of usage data.
 */
public final class StatsRecord implements Serializable
{
    /**
     * A null name is formatted as the text "null" by buildKey.
     */
    public static final String DEFAULT_NAME = null;
    public static final String OTHER_INTERFACE = "Other";

    /**
     * number of days since epoch
     */
    private int daysSinceEpoch;

    /**
     * item name
     */
    private String name;

    /**
     * tag value
     */
    private int tag;
    /**
     * Linux UID for an application
     */
    private int uid;
    /**
     * set value
     */
    private int set;

    /**
     * number of bytes received
     */
    private long rxBytes;
    /**
     * number of bytes transmitted
     */
    private long txBytes;

    /**
     * tx baseline
     */
    private long txBaseline;
    /**
     * rx baseline
     */
    private long rxBaseline;

    /**
     * last tx value collected
     */
    private long txLastSnapshot;
    /**
     * last rx value collected
     */
    private long rxLastSnapshot;

    /**
     * previous tx value
     */
    private long txPrevious;
    /**
     * previous rx value
     */
    private long rxPrevious;

    /**
     * interface type the usage is from
     */
    private String interfaceType;
    private int appType;

    /**
     * Every field starts at zero or null. The day number stays 0 unless the int constructor or the
     * copy constructor is used.
     */
    public StatsRecord()
    {
    }

    /**
     * This constructor and the copy constructor are the only ways to set the day number, because
     * its setter is private.
     */
    public StatsRecord(int daysSinceEpoch)
    {
        this();
        setDaysSinceEpoch(daysSinceEpoch);
    }

    /**
     * Copies every field, including the ones that have only private getters. All fields are
     * primitives or Strings, so the copy shares no mutable state with the source.
     */
    public StatsRecord(StatsRecord statsRecord)
    {
        this();

        setDaysSinceEpoch(statsRecord.getDaysSinceEpoch());
        setName(statsRecord.getName());
        setTag(statsRecord.getTag());
        setUid(statsRecord.getUid());
        setSet(statsRecord.getSet());

        setRxBytes(statsRecord.getRxBytes());
        setTxBytes(statsRecord.getTxBytes());

        setRxBaseline(statsRecord.getRxBaseline());
        setTxBaseline(statsRecord.getTxBaseline());

        setRxLastSnapshot(statsRecord.getRxLastSnapshot());
        setTxLastSnapshot(statsRecord.getTxLastSnapshot());

        setRxPrevious(statsRecord.getRxPrevious());
        setTxPrevious(statsRecord.getTxPrevious());

        setInterfaceType(statsRecord.getInterfaceType());
        setAppType(statsRecord.getAppType());
    }

    public final int getDaysSinceEpoch()
    {
        return daysSinceEpoch;
    }

    /**
     * Private, so the day number part of the key cannot change after construction.
     */
    private void setDaysSinceEpoch(final int daysSinceEpoch)
    {
        this.daysSinceEpoch = daysSinceEpoch;
    }

    public final String getName()
    {
        return name;
    }

    public final void setName(final String name)
    {
        this.name = name;
    }

    public final int getTag()
    {
        return tag;
    }

    public final void setTag(final int tag)
    {
        this.tag = tag;
    }

    public final int getUid()
    {
        return uid;
    }

    public final void setUid(final int uid)
    {
        this.uid = uid;
    }

    public final int getSet()
    {
        return set;
    }

    public final void setSet(final int set)
    {
        this.set = set;
    }

    public final long getRxBytes()
    {
        return rxBytes;
    }

    public final void setRxBytes(final long rxBytes)
    {
        this.rxBytes = rxBytes;
    }

    /**
     * StatsSnapshot.addIfNewer compares records by this sum. The addition wraps on overflow, like
     * any long.
     */
    public final long getTotalBytes()
    {
        return rxBytes + txBytes;
    }

    public final long getTxBytes()
    {
        return txBytes;
    }

    public final void setTxBytes(final long txBytes)
    {
        this.txBytes = txBytes;
    }

    /**
     * These private getters are read only by the copy constructor.
     */
    private long getRxBaseline()
    {
        return rxBaseline;
    }

    final void setRxBaseline(final long rxBaseline)
    {
        this.rxBaseline = rxBaseline;
    }

    private long getTxBaseline()
    {
        return txBaseline;
    }

    final void setTxBaseline(final long txBaseline)
    {
        this.txBaseline = txBaseline;
    }

    private long getRxLastSnapshot()
    {
        return rxLastSnapshot;
    }

    final void setRxLastSnapshot(final long rxLastSnapshot)
    {
        this.rxLastSnapshot = rxLastSnapshot;
    }

    private long getTxLastSnapshot()
    {
        return txLastSnapshot;
    }

    final void setTxLastSnapshot(final long txLastSnapshot)
    {
        this.txLastSnapshot = txLastSnapshot;
    }

    private long getRxPrevious()
    {
        return rxPrevious;
    }

    final void setRxPrevious(final long rxPrevious)
    {
        this.rxPrevious = rxPrevious;
    }

    private long getTxPrevious()
    {
        return txPrevious;
    }

    final void setTxPrevious(final long txPrevious)
    {
        this.txPrevious = txPrevious;
    }

    public final String getInterfaceType()
    {
        return interfaceType;
    }

    /**
     * The parameter is named interfaceName, but it is stored as the interface type.
     */
    public final void setInterfaceType(final String interfaceName)
    {
        this.interfaceType = interfaceName;
    }

    public final int getAppType()
    {
        return appType;
    }

    public final void setAppType(final int appType)
    {
        this.appType = appType;
    }

    /** The receive baseline the record's count started from. */
    public final long getRxOffset()
    {
        // Returns the received-bytes baseline under a second name.
        return rxBaseline;
    }

    public final String buildKey()
    {
        // Fields are joined with a trailing bar. For example, name wlan0, day 20, uid 10123, set 0
        // and tag 0 give "wlan0|20|10123|0|0|". The fixed Locale.CANADA keeps the digit formatting
        // independent of the device locale.
        return String.format(Locale.CANADA, "%s|%d|%d|%d|%d|", name, daysSinceEpoch, uid, set, tag);
    }

    /**
     * Used by StatsSnapshot.merge to fold another record's counts into this one. It does not touch
     * the baselines.
     */
    final void addRxBytes(final long bytes)
    {
        rxBytes += bytes;
    }

    final void addTxBytes(final long bytes)
    {
        txBytes += bytes;
    }

    @Override
    public final String toString()
    {
        // The description leaves out name, the baselines, the snapshot and previous values, and
        // app type.
        return StringUtils.join(buildDescription(), ",");
    }

    private List<String> buildDescription()
    {
        final List<String> d = new ArrayList<>();
        d.add(String.format(Locale.CANADA, "mInterfaceType [%s]", interfaceType));
        d.add(String.format(Locale.CANADA, "mDaysSinceEpoch [%d]", daysSinceEpoch));
        d.add(String.format(Locale.CANADA, "mTag [%d]", tag));
        d.add(String.format(Locale.CANADA, "mUid[%d]", uid));
        d.add(String.format(Locale.CANADA, "mSet [%d]", set));
        d.add(String.format(Locale.CANADA, "mRxBytes [%d]", rxBytes));
        d.add(String.format(Locale.CANADA, "mTxBytes [%d]", txBytes));
        return d;
    }
}
