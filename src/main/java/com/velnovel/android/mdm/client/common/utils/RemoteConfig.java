package com.velnovel.android.mdm.client.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds remotely supplied settings and can be passed between components as a Parcelable.
 * Parcelling writes and reads every field in one fixed order.
 */
public class RemoteConfig implements Parcelable {

    /**
     * A value of -1 is the unset default for the poll interval.
     */
    private int pollInterval = -1;

    /**
     * A value of -1 means there is no limit. hasSessionLimit treats anything at or below 0 as no
     * limit.
     */
    private int sessionLimit = -1;

    private boolean enabled = false;

    /**
     * The default allows two attempts when no value is supplied.
     */
    private int maxAttempts = 2;

    private int batchSize;

    private boolean debugMode;

    private int connectTimeout;

    private int readTimeout;

    private int priority;

    private int sampleRate;

    private String endpointUrl;

    private int versionCode;

    private boolean optedIn;
    private int retentionDays;
    private int quotaMb;
    private int cooldownSeconds;
    private boolean wifiOnly;

    private boolean alertsEnabled;
    private boolean remindersEnabled;

    public RemoteConfig() {
    }

    public RemoteConfig(int pollInterval, int sessionLimit, boolean enabled, int maxAttempts,
                        int batchSize, boolean debugMode, int connectTimeout, int readTimeout,
                        int priority, int sampleRate, String endpointUrl, int versionCode,
                        boolean optedIn, int retentionDays, int quotaMb, int cooldownSeconds,
                        boolean wifiOnly, boolean alertsEnabled, boolean remindersEnabled) {
        this.pollInterval = pollInterval;
        this.sessionLimit = sessionLimit;
        this.enabled = enabled;
        this.maxAttempts = maxAttempts;
        this.batchSize = batchSize;
        this.debugMode = debugMode;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.priority = priority;
        this.sampleRate = sampleRate;
        this.endpointUrl = endpointUrl;
        this.versionCode = versionCode;
        this.optedIn = optedIn;
        this.retentionDays = retentionDays;
        this.quotaMb = quotaMb;
        this.cooldownSeconds = cooldownSeconds;
        this.wifiOnly = wifiOnly;
        this.alertsEnabled = alertsEnabled;
        this.remindersEnabled = remindersEnabled;
    }

    /**
     * This constructor rebuilds an instance from a parcel written by writeToParcel. Field
     * initializers run first, and then every field is overwritten from the parcel.
     */
    public RemoteConfig(Parcel in) {
        this.readFromParcel(in);
    }

    public final boolean getDebugMode() {
        return debugMode;
    }

    public final void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public final int getMaxAttempts() {
        return maxAttempts;
    }

    public final void setMaxAttempts(int attemps) {
        this.maxAttempts = attemps;
    }

    public final boolean getEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final int getPollInterval() {
        return pollInterval;
    }

    public final void setPollInterval(int interval) {
        this.pollInterval = interval;
    }

    public final int getSessionLimit() {
        return sessionLimit;
    }

    public final void setSessionLimit(int limit) {
        this.sessionLimit = limit;
    }

    /**
     * Both 0 and the -1 default count as no limit. For example, 5 returns true while 0 and -1
     * return false.
     */
    public final boolean hasSessionLimit() {
        return sessionLimit > 0;
    }

    public final int getBatchSize() {
        return batchSize;
    }

    public final void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public final int getPriority() {
        return priority;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final int getReadTimeout() {
        return readTimeout;
    }

    public final void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public final int getConnectTimeout() {
        return connectTimeout;
    }

    public final void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public final int getSampleRate() {
        return sampleRate;
    }

    public final void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public final String getEndpointUrl() {
        return endpointUrl;
    }

    public final void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    public final int getVersionCode() {
        return versionCode;
    }

    public final void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public final boolean getOptedIn() {
        return optedIn;
    }

    public final void setOptedIn(boolean optedIn) {
        this.optedIn = optedIn;
    }

    public final int getQuotaMb() {
        return quotaMb;
    }

    public final void setQuotaMb(int quotaMb) {
        this.quotaMb = quotaMb;
    }

    public final int getCooldownSeconds() {
        return cooldownSeconds;
    }

    public final void setCooldownSeconds(int cooldownSeconds) {
        this.cooldownSeconds = cooldownSeconds;
    }

    public final boolean getWifiOnly() {
        return wifiOnly;
    }

    public final void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public final int getRetentionDays() {
        return retentionDays;
    }

    public final void setRetentionDays(int retentionDays) {
        this.retentionDays = retentionDays;
    }

    public final boolean getAlertsEnabled() {
        return alertsEnabled;
    }

    public final void setAlertsEnabled(boolean alertsEnabled) {
        this.alertsEnabled = alertsEnabled;
    }

    public final boolean getRemindersEnabled() {
        return remindersEnabled;
    }

    public final void setRemindersEnabled(boolean remindersEnabled) {
        this.remindersEnabled = remindersEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match readFromParcel exactly. A field added, removed or moved
        // in only one of the two methods shifts every later value. For example, a boolean would be
        // read back from an int slot.
        dest.writeInt(pollInterval);
        dest.writeInt(sessionLimit);
        // Booleans are written as the ints 1 and 0. The reader treats only 1 as true.
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(maxAttempts);
        dest.writeInt(batchSize);
        dest.writeInt(debugMode ? 1 : 0);
        dest.writeInt(connectTimeout);
        dest.writeInt(readTimeout);
        dest.writeInt(priority);
        dest.writeInt(sampleRate);
        // writeString accepts a null endpointUrl, and readString returns it as null.
        dest.writeString(endpointUrl);
        dest.writeInt(versionCode);
        dest.writeInt(optedIn ? 1 : 0);
        dest.writeInt(retentionDays);
        dest.writeInt(quotaMb);
        dest.writeInt(cooldownSeconds);
        dest.writeInt(wifiOnly ? 1 : 0);
        dest.writeInt(alertsEnabled ? 1 : 0);
        dest.writeInt(remindersEnabled ? 1 : 0);
    }

    private void readFromParcel(Parcel in) {
        this.pollInterval = in.readInt();
        this.sessionLimit = in.readInt();
        // Any value other than 1 reads as false.
        this.enabled = in.readInt() == 1;
        this.maxAttempts = in.readInt();
        this.batchSize = in.readInt();
        this.debugMode = in.readInt() == 1;
        this.connectTimeout = in.readInt();
        this.readTimeout = in.readInt();
        this.priority = in.readInt();
        this.sampleRate = in.readInt();
        this.endpointUrl = in.readString();
        this.versionCode = in.readInt();
        this.optedIn = in.readInt() == 1;
        this.retentionDays = in.readInt();
        this.quotaMb = in.readInt();
        this.cooldownSeconds = in.readInt();
        this.wifiOnly = in.readInt() == 1;
        this.alertsEnabled = in.readInt() == 1;
        this.remindersEnabled = in.readInt() == 1;
    }

    public static final Parcelable.Creator<RemoteConfig> CREATOR = new Creator<RemoteConfig>() {
        @Override
        public RemoteConfig createFromParcel(Parcel source) {
            return readConfig(source);
        }

        @Override
        public RemoteConfig[] newArray(int size) {
            return newConfigArray(size);
        }

        private RemoteConfig readConfig(Parcel in) {
            return new RemoteConfig(in);
        }

        private RemoteConfig[] newConfigArray(int size) {
            return new RemoteConfig[size];
        }
    };
}
