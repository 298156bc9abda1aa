package com.lorsatia.tbird.core.engine.persistentStore.entities;

import com.lorsatia.tbird.core.engine.persistentStore.annotations.Column;
import com.lorsatia.tbird.core.engine.persistentStore.annotations.TableName;

/**
 * A wifi network instance.
 */
@TableName(name = "wifi_network")
public class WifiNetwork {
    /**
     * Bssid and ssid are non-nullable; equals relies on bssid and ssid being set for unsaved
     * networks.
     */
    @Column(name = "id", primaryKey = true)
    private int id;

    @Column(name = "bssid", nullable = false)
    private String bssid;

    @Column(name = "ssid", nullable = false)
    private String ssid;

    @Column(name = "is_public")
    private boolean isPublic;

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
     * Returns the bssid.
     *
     * @return the bssid
     */
    public final String getBssid() {
        return bssid;
    }

    /**
     * Sets the bssid.
     *
     * @param bssid the bssid to set
     */
    public final void setBssid(String bssid) {
        this.bssid = bssid;
    }

    /**
     * Returns the ssid.
     *
     * @return the ssid
     */
    public final String getSsid() {
        return ssid;
    }

    /**
     * Sets the ssid.
     *
     * @param ssid the ssid to set
     */
    public final void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * Returns the value of is_public which indicates whether this network can be accessed by the general public.
     *
     * @return true if is_public is set
     */
    public final boolean isPublic() {
        return isPublic;
    }

    /**
     * Sets the value of is_public which indicates whether this network can be accessed by the general public.
     *
     * @param isPublic the value to set
     */
    public final void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    /**
     * Equality uses the ID once both sides are saved, otherwise bssid, ssid and the public flag.
     * hashCode is not overridden.
     */
    @Override()
    public boolean equals(Object o) {
        boolean equal = false;
        if (o != null && o instanceof WifiNetwork) {
            WifiNetwork network = (WifiNetwork) o;
            if (id != 0 && network.getId() != 0) {
                equal = id == network.getId();
            } else {
                // Throws NullPointerException if this network's bssid or ssid is null while an ID
                // is 0.
                equal = bssid.equals(network.getBssid()) && ssid.equals(network.getSsid())
                        && isPublic == network.isPublic();
            }
        }
        return equal;
    }
}
