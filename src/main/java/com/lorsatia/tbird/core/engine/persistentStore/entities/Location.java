/*
 * Maps one location table row: a coordinate string, a start time and a time zone offset. Equality
 * compares ids when both are non-zero. Otherwise it compares all three content fields, and then
 * coordinate and start time must be non-null on this instance.
 */
package com.lorsatia.tbird.core.engine.persistentStore.entities;

import com.lorsatia.tbird.core.engine.persistentStore.annotations.Column;
import com.lorsatia.tbird.core.engine.persistentStore.annotations.TableName;

import java.util.Date;

@TableName(name = "location")
public class Location {

    @Column(name = "id", primaryKey = true)
    private int id;

    @Column(name = "coordinate", nullable = false)
    private String coordinate;

    @Column(name = "start_time", type = 4, nullable = false)
    private Date startTime;

    @Column(name = "time_zone_offset", nullable = false)
    private int timeZoneOffset;

    /**
     * This getter is private, unlike the other accessors; equals uses it to read the other
     * instance's id.
     */
    private int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final Date getStartTime() {
        return startTime;
    }

    public final void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public final int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public final void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public final String getCoordinate() {
        return coordinate;
    }

    public final void setCoordinate(String coordinate) {
        this.coordinate = coordinate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The check uses getClass rather than instanceof, so a subclass instance is never equal to
        // a plain Location.
        if (o == null || getClass() != o.getClass()) return false;

        Location location = (Location) o;

        // For example, ids 4 and 4 are equal whatever the content, while ids 4 and 0 fall through
        // to the field comparison.
        if (this.id != 0 && location.getId() != 0)
            return (this.id == location.getId());
        else
            return this.coordinate.equals(location.getCoordinate()) &&
                    this.startTime.equals(location.getStartTime()) &&
                    this.timeZoneOffset == location.getTimeZoneOffset();
    }
}
