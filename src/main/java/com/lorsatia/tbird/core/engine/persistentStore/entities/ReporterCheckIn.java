package com.lorsatia.tbird.core.engine.persistentStore.entities;

import com.lorsatia.tbird.core.engine.persistentStore.annotations.Column;
import com.lorsatia.tbird.core.engine.persistentStore.annotations.TableName;
import java.util.Date;

/**
 * Reason, OS version and status are declared non-nullable, so they must be set before the row is
 * saved.
 */
@TableName(name = "reporter_check_in")
public class ReporterCheckIn {

    @Column(name = "id", primaryKey = true)
    private int id;

    /**
     * Set to the creation time when the object is built, so a new check-in needs no explicit
     * timestamp.
     */
    @Column(name = "timestamp", nullable = false, type = 4)
    private Date timestamp = new Date(System.currentTimeMillis());

    @Column(name = "reason", nullable = false)
    private String reason;

    /**
     * Required link; the check-in row cannot be saved without a subscriber.
     */
    @Column(name = "mobile_subscriber_id", nullable = false, foreignKey = true)
    private MobileSubscriber mobileSubscriber;

    @Column(name = "os_version", nullable = false)
    private String osVersion;

    /**
     * New check-ins start as "Pending" until a response updates the status.
     */
    @Column(name = "status", nullable = false)
    private String status = "Pending";

    /**
     * Stays null until a response arrives; it is the only nullable date here.
     */
    @Column(name = "response_timestamp", type = 4, nullable = true)
    private Date responseTimestamp = null;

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
     * Returns the timestamp.
     *
     * @return the timestamp
     */
    public final Date getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the timestamp.
     *
     * @param timestamp the timestamp to set
     */
    public final void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the reason code for check-in
     *
     * @return the reason
     */
    public final String getReason() {
        return reason;
    }

    /**
     * Sets the reason
     *
     * @param reason the reason to set
     */
    public final void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Returns the mobile subscriber.
     *
     * @return the mobile subscriber
     */
    public final MobileSubscriber getMobileSubscriber() {
        return mobileSubscriber;
    }

    /**
     * Sets the mobile subscriber.
     *
     * @param mobileSubscriber the mobile subscriber to set
     */
    public final void setMobileSubscriber(MobileSubscriber mobileSubscriber) {
        this.mobileSubscriber = mobileSubscriber;
    }

    /**
     * Returns the running OS version.
     *
     * @return the OS version
     */
    public final String getOsVersion() {
        return osVersion;
    }

    /**
     * Sets the OS version.
     *
     * @param osVersion the OS version to set.
     */
    public final void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * Returns the status.
     *
     * @return the status
     */
    public final String getStatus() {
        return status;
    }

    /**
     * Sets the status.
     *
     * @param status the status to set
     */
    public final void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the responseTimestamp.
     *
     * @return the responseTimestamp
     */
    public final Date getResponseTimestamp() {
        return responseTimestamp;
    }

    /**
     * Sets the response timestamp.
     *
     * @param responseTimestamp the response timestamp
     */
    public final void setResponseTimestamp(Date responseTimestamp) {
        this.responseTimestamp = responseTimestamp;
    }

}
