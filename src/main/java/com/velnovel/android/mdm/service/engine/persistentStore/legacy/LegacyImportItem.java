package com.velnovel.android.mdm.service.engine.persistentStore.legacy;

import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.WifiNetwork;
import com.velnovel.android.mdm.service.engine.persistentStore.entities.UpgradeMapping;

/**
 * One entity read from the legacy database, with the mapping from its legacy id to its new id
 * and, for operators, a second mapping to the legacy plan.
 */
public class LegacyImportItem {
    /**
     * Held as Object; the typed setters below only narrow what callers can pass in.
     */
    private Object entity;
    private UpgradeMapping mapping;
    private UpgradeMapping secondaryMapping;

    public final Object getEntity() {
        return entity;
    }

    public final void setEntity(Object entity) {
        this.entity = entity;
    }

    public final void setMobileNetwork(MobileNetwork mobileNetwork) {
        setEntity(mobileNetwork);
    }

    public final void setPlanConfig(PlanConfig planConfig) {
        setEntity(planConfig);
    }

    public final void setAppVersion(AppVersion appVersion) {
        setEntity(appVersion);
    }

    public final void setWifiNetwork(WifiNetwork wifiNetwork) {
        setEntity(wifiNetwork);
    }

    public final UpgradeMapping getMapping() {
        return mapping;
    }

    public final void setMapping(UpgradeMapping mapping) {
        this.mapping = mapping;
    }

    public final UpgradeMapping getSecondaryMapping() {
        return secondaryMapping;
    }

    /**
     * Stores the secondary mapping, which is read back through getSecondaryMapping.
     */
    public final void setPlanMapping(UpgradeMapping planMapping) {
        this.secondaryMapping = planMapping;
    }
}
