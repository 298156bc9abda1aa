/*
 * Describes a mobile_network row by mcc and mnc strings, a CDMA flag and an optional ISO country
 * code. matches compares those four values. equals compares ids when both are non-zero and
 * otherwise delegates to matches.
 */
package com.lorsatia.tbird.core.engine.persistentStore.entities;

import com.lorsatia.tbird.core.engine.persistentStore.annotations.Column;
import com.lorsatia.tbird.core.engine.persistentStore.annotations.TableName;

@TableName(name = "mobile_network")
public class MobileNetwork {

    @Column(name = "id", primaryKey = true)
    private int id;

    @Column(name = "iso_country_code", nullable = true)
    private String isoCountryCode;

    @Column(name = "mcc", nullable = false)
    private String mcc;

    @Column(name = "mnc", nullable = false)
    private String mnc;

    @Column(name = "is_cdma", nullable = false)
    private boolean isCdma;

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final String getIsoCountryCode() {
        return this.isoCountryCode;
    }

    public final void setIsoCountryCode(String isoCountryCode) {
        this.isoCountryCode = isoCountryCode;
    }

    public final String getMcc() {
        return this.mcc;
    }

    public final void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public final String getMnc() {
        return this.mnc;
    }

    public final void setMnc(String mnc) {
        this.mnc = mnc;
    }

    /**
     * This getter is private; matches reads the other network's flag through it.
     */
    private boolean isCdma() {
        return this.isCdma;
    }

    /**
     * The mcc and mnc of this instance must be non-null. The country code check is null-safe on
     * both sides: null matches only null, so null against null is true and "us" against null is
     * false.
     */
    public final boolean matches(MobileNetwork mobileNetwork2) {
        return this.mcc.equals(mobileNetwork2.getMcc()) &&
                this.mnc.equals(mobileNetwork2.getMnc()) &&
                this.isCdma == mobileNetwork2.isCdma() &&
                (
                        (this.isoCountryCode == null) ? mobileNetwork2.getIsoCountryCode() == null :
                                this.isoCountryCode.equals(mobileNetwork2.getIsoCountryCode())
                );
    }

    @Override
    public boolean equals(Object other) {
        boolean ret = false;
        if (other != null && other instanceof MobileNetwork) {
            MobileNetwork that = (MobileNetwork) other;
            // With both ids non-zero, the id alone decides, even when mcc, mnc or the other fields
            // differ.
            if (this.id != 0 && that.getId() != 0) {
                ret = (this.id == that.getId());
            } else {
                ret = matches(that);
            }
        }

        return ret;
    }
}
