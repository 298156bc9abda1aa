/*
 * Serializable holder for one network interface's polling state: its raw name, key and display
 * name, an active flag, a polling priority, a last-update timestamp, and two StatsSnapshot
 * references for the current and previous readings. Every accessor reads or writes one field
 * directly, with no validation or copying. The snapshots are stored by reference, so callers share
 * them with this object. The package-private constructor leaves every field at its default (false,
 * null or 0), so an instance must be filled in through the setters before use.
 */
package com.velnovel.android.mdm.service.engine.datausage;

import java.io.Serializable;

final class InterfaceState implements Serializable
{
    /** Whether this interface is active */
    private boolean active;

    private String interfaceName;

    private String interfaceKey;

    /** Used for displaying interface name */
    private String interfaceDisplay;

    /** The timestamp of the last update */
    private long lastUpdate;

    /** The polling priority of the interface */
    private int priority;

    /** The current set of usage statistics. */
    private StatsSnapshot currentStats;

    /** The previous set of usage statistics. */
    private StatsSnapshot previousStats;

    InterfaceState()
    {

    }

    final boolean isActive()
    {
        return this.active;
    }

    final void setActive(final boolean active)
    {
        this.active = active;
    }

    public final String getInterfaceName()
    {
        return interfaceName;
    }

    public final void setInterfaceName(String interfaceName)
    {
        this.interfaceName = interfaceName;
    }

    public final String getInterfaceKey()
    {
        return interfaceKey;
    }

    public final void setInterfaceKey(final String interfaceKey)
    {
        this.interfaceKey = interfaceKey;
    }

    final String getInterfaceDisplay()
    {
        return interfaceDisplay;
    }

    final void setInterfaceDisplay(final String interfaceDisplay)
    {
        this.interfaceDisplay = interfaceDisplay;
    }

    public final int getPriority()
    {
        return this.priority;
    }

    public final void setPriority(final int priority)
    {
        this.priority = priority;
    }

    final long getLastUpdate()
    {
        return this.lastUpdate;
    }

    final void setLastUpdate(final long lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    final StatsSnapshot getCurrentStats()
    {
        return this.currentStats;
    }

    /**
     * The previous snapshot is not updated here; callers must set current and previous separately,
     * in whatever order they need.
     */
    final void setCurrentStats(final StatsSnapshot currentStats)
    {
        this.currentStats = currentStats;
    }

    final StatsSnapshot getPreviousStats()
    {
        return this.previousStats;
    }

    final void setPreviousStats(final StatsSnapshot previousStats)
    {
        this.previousStats = previousStats;
    }
}
