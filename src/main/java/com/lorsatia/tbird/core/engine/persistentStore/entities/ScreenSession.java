package com.lorsatia.tbird.core.engine.persistentStore.entities;

import com.lorsatia.tbird.core.engine.persistentStore.annotations.Column;
import com.lorsatia.tbird.core.engine.persistentStore.annotations.TableName;
import java.util.Date;

/**
 * A screen session instance.
 */
@TableName(name = "screen_session")
public class ScreenSession {
    /**
     * Both times and both offsets are non-nullable, so a session is stored only once it has an
     * end.
     */
    @Column(name = "id", primaryKey = true)
    private int id;

    @Column(name = "start_time", type = 4, nullable = false)
    private Date startTime;

    /**
     * Start and end keep separate offsets because the time zone may change during a session.
     */
    @Column(name = "start_time_zone_offset", nullable = false)
    private int startTimeZoneOffset;

    @Column(name = "end_time", type = 4, nullable = false)
    private Date endTime;

    @Column(name = "end_time_zone_offset", nullable = false)
    private int endTimeZoneOffset;

    /**
     * Returns the ID.
     *
     * @return the ID
     */
    public final int getId() {
        return id;
    }

    /**
     * Sets the ID.
     *
     * @param id the ID to set
     */
    public final void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the session start time.
     *
     * @return startTime
     */
    public final Date getStartTime() {
        return startTime;
    }

    /**
     * Sets the session start time.
     *
     * @param startTime session start time
     */
    public final void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * Returns the session end time.
     *
     * @return session end time
     */
    public final Date getEndTime() {
        return endTime;
    }

    /**
     * Sets the session end time.
     *
     * @param endTime session end time
     */
    public final void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * sets the time zone offset for the start time
     *
     * @param startTimeZoneOffset offset
     */
    public final void setStartTimeZoneOffset(int startTimeZoneOffset) {
        this.startTimeZoneOffset = startTimeZoneOffset;
    }

    /**
     * sets the time zone offset for the end time
     *
     * @param endTimeZoneOffset offset
     */
    public final void setEndTimeZoneOffset(int endTimeZoneOffset) {
        this.endTimeZoneOffset = endTimeZoneOffset;
    }

    /**
     * Returns whether the given time lies within this session.
     *
     * @param time the time to check
     * @return true if the given time is between start and end time, inclusive
     */
    public final boolean isActiveAt(long time) {
        // Both ends are inclusive: with start 1000 and end 2000, times 1000 and 2000 are active
        // and 2001 is not. A null start or end time makes this throw.
        return getStartTime().getTime() <= time && getEndTime().getTime() >= time;
    }
}
