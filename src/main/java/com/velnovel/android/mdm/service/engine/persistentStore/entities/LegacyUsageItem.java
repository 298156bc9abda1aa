/*
 * Holds one usage row, filled through setters, and renders it through toString as an INSERT
 * statement for the usage table. Nullable Integer ids are written as the bare literal null when
 * unset. Primitive fields are written with %d and default to 0, and nothing in this class assigns
 * flags, so it stays 0.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.entities;

import com.velnovel.android.mdm.common.util.StringFormatUtil;

public class LegacyUsageItem {


    /**
     * These five ids and radioAccessTechnology are nullable; an unset one becomes SQL NULL rather
     * than 0.
     */
    private Integer planConfigId;
    private Integer appVersionId;
    private Integer locationId;
    private Integer mobileNetworkId;
    private Integer wifiNetworkId;

    /**
     * Primitive, so an unset category is written as 0.
     */
    private int usageCategory;

    private long timestamp;
    private int timeZoneOffset;

    private long ingressUsage;
    private long egressUsage;

    private Integer radioAccessTechnology;

    private int flags;



    public final void setPlanConfigId(Integer planConfigId) {
        this.planConfigId = planConfigId;
    }

    public final void setAppVersionId(Integer appVersionId) {
        this.appVersionId = appVersionId;
    }

    public final void setLocationId(Integer locationId) {
        this.locationId = locationId;
    }

    public final void setMobileNetworkId(Integer mobileNetworkId) {
        this.mobileNetworkId = mobileNetworkId;
    }

    public final void setWifiNetworkId(Integer wifiNetworkId) {
        this.wifiNetworkId = wifiNetworkId;
    }

    public final void setUsageCategory(int usageCategory) {
        this.usageCategory = usageCategory;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public final void setIngressUsage(long ingressUsage) {
        this.ingressUsage = ingressUsage;
    }

    public final void setEgressUsage(long egressUsage) {
        this.egressUsage = egressUsage;
    }

    public final void setRadioAccessTechnology(Integer radioAccessTechnology) {
        this.radioAccessTechnology = radioAccessTechnology;
    }


    // Builds an SQL insert statement for this usage row.
    @Override
    public String toString() {
        // Arguments must follow the column list, not field order: wifi_network_id precedes
        // mobile_network_id and location_id, and timestamp precedes usage_category. For
        // planConfigId 5 with every other id unset, the values begin
        // (5,null,null,null,null,null,...).
        return StringFormatUtil.format("INSERT INTO usage (plan_config_id,app_version_id,wifi_network_id,mobile_network_id,location_id,radio_access_technology,timestamp," +
                "usage_category,ingress_usage,egress_usage,time_zone_offset,flags) VALUES (%s,%s,%s,%s,%s,%s,%s,%d,%d,%d,%d,%d)",
                this.planConfigId == null ? "null" : this.planConfigId.toString(),
                this.appVersionId == null ? "null" : this.appVersionId.toString(),
                this.wifiNetworkId == null ? "null" : this.wifiNetworkId.toString(),
                this.mobileNetworkId == null ? "null" : this.mobileNetworkId.toString(),
                this.locationId == null ? "null" : this.locationId.toString(),
                this.radioAccessTechnology == null ? "null" : this.radioAccessTechnology.toString(),
                this.timestamp,this.usageCategory, this.ingressUsage, this.egressUsage,this.timeZoneOffset,this.flags);
    }
}
