package com.lorsatia.tbird.core.engine.persistentStore.entities;

import com.lorsatia.tbird.core.common.util.StringUtils;
import com.lorsatia.tbird.core.engine.persistentStore.annotations.Column;
import com.lorsatia.tbird.core.engine.persistentStore.annotations.TableName;

/**
 * A mobile subscriber instance.
 */
@TableName(name = "mobile_subscriber")
public class MobileSubscriber {
    /**
     * ID 0 marks a subscriber not yet saved; equals relies on that.
     */
    @Column(name = "id", primaryKey = true)
    private int id;

    /**
     * Nullable link holding the network object; a subscriber may be saved without one.
     */
    @Column(name = "mobile_network_id", nullable = true, foreignKey = true)
    private MobileNetwork mobileNetwork;

    /**
     * Defaults to "-1" so the non-null column always holds a value; the setter keeps that by
     * mapping empty input back to "-1".
     */
    @Column(name = "hashed_imsi")
    private String hashedImsi = "-1";

    /**
     * Nullable with no default, so it stays null until set.
     */
    @Column(name = "md5_hashed_imsi", nullable = true)
    private String md5HashedImsi;

    /**
     * Also defaults to "-1" although the column is nullable, so a new subscriber holds "-1" here,
     * not null; the class has no getter for it.
     */
    @Column(name = "hashed_phone_number", nullable = true)
    private String hashedPhoneNumber = "-1";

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
     * Returns the mobile network.
     *
     * @return the mobile network
     */
    public final MobileNetwork getMobileNetwork() {
        return mobileNetwork;
    }

    /**
     * Sets the mobile network.
     *
     * @param mobileNetwork the mobile network to set
     */
    public final void setMobileNetwork(MobileNetwork mobileNetwork) {
        // Null is allowed and clears the link.
        this.mobileNetwork = mobileNetwork;
    }

    /**
     * Return the hashed IMSI.
     *
     * @return the hashed IMSI
     */
    public final String getHashedImsi() {
        return hashedImsi;
    }

    /**
     * Sets the hashed IMSI.
     *
     * @param hashedImsi the hashed IMSI to set
     */
    public final void setHashedImsi(String hashedImsi) {
        // Empty or null input is stored as "-1", never as an empty string, so equals can compare
        // hashedImsi without a null check.
        if (StringUtils.isEmpty(hashedImsi)) {
            this.hashedImsi = "-1";
        } else {
            this.hashedImsi = hashedImsi;
        }
    }

    /**
     * Sets the hashed phone number.
     *
     * @param hashedPhoneNumber the hashed phone number to set
     */
    public final void setHashedPhoneNumber(String hashedPhoneNumber) {
        // Same rule as the IMSI: empty or null input becomes "-1", matching the field default.
        if (StringUtils.isEmpty(hashedPhoneNumber)) {
            this.hashedPhoneNumber = "-1";
        } else {
            this.hashedPhoneNumber = hashedPhoneNumber;
        }
    }

    public final String getMd5HashedImsi() {
        return md5HashedImsi;
    }

    /**
     * Stored as given, including null, since this column is nullable and gets no "-1" default.
     */
    public final void setMd5HashedImsi(String md5HashedImsi) {
        this.md5HashedImsi = md5HashedImsi;
    }

    /**
     * Equality prefers the database ID; it falls back to the hashed IMSI only while either side is
     * still unsaved (ID 0). hashCode is not overridden, so equal instances may hash differently in
     * hash-based collections.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o != null && o instanceof MobileSubscriber) {
            MobileSubscriber subscriber = (MobileSubscriber) o;
            // Both IDs must be non-zero; one saved and one unsaved subscriber are compared by
            // hashed IMSI instead.
            if (id != 0 && subscriber.getId() != 0) {
                equal = id == subscriber.getId();
            } else {
                // Two unsaved subscribers whose IMSI was never set both hold "-1" and so compare
                // equal.
                equal = hashedImsi.equals(subscriber.getHashedImsi());
            }
        }
        return equal;
    }
}
