package com.lorsatia.tbird.core.engine.networkcontext;

import com.lorsatia.tbird.core.engine.persistentStore.entities.RadioAccessTechnology;

/**
 * The network context monitor's current readings. Latitude/Longitude hold the subscriber id and
 * phone number, Accuracy/Altitude/Timestamp the SIM's MCC, MNC and country, Address/Region the
 * Wi-Fi BSSID and SSID, Enabled/Verbose whether Wi-Fi and mobile are up, PendingPoll/SessionToken
 * and NetworkAvailable/DeviceId the USB and Wi-Fi tethering state and interface, Guid/CountryCode/
 * Carrier the network's country, MCC and MNC, ProviderState the radio technology, OptedOut roaming
 * (null = unknown).
 */
final class CollectorState {
    /**
     * The field names do not say what the fields hold; the class comment gives each one's
     * contents.
     */
    private String latitude;
    private String longitude;
    private String accuracy;
    private String altitude;
    private String timestamp;
    private String address;
    private String region;
    private boolean enabled;
    private boolean verbose;
    private boolean pendingPoll;
    private String sessionToken;
    private boolean networkAvailable;
    private String deviceId;
    private String guid;
    private String countryCode;
    private String carrier;
    private RadioAccessTechnology providerState;
    /**
     * Boxed so that null can mean roaming is unknown. Unboxing a null value throws
     * NullPointerException.
     */
    private Boolean optedOut;
    /**
     * Every setter sets this, even when the new value equals the old one or is null. Only
     * clearDirty resets it.
     */
    private boolean dirty;

    String getLatitude() { return latitude; }
    void setLatitude(String v) { latitude = v; dirty = true; }
    String getLongitude() { return longitude; }
    void setLongitude(String v) { longitude = v; dirty = true; }
    String getAccuracy() { return accuracy; }
    void setAccuracy(String v) { accuracy = v; dirty = true; }
    String getAltitude() { return altitude; }
    void setAltitude(String v) { altitude = v; dirty = true; }
    String getTimestamp() { return timestamp; }
    void setTimestamp(String v) { timestamp = v; dirty = true; }
    String getAddress() { return address; }
    void setAddress(String v) { address = v; dirty = true; }
    String getRegion() { return region; }
    void setRegion(String v) { region = v; dirty = true; }
    boolean getEnabled() { return enabled; }
    void setEnabled(boolean v) { enabled = v; dirty = true; }
    boolean getVerbose() { return verbose; }
    void setVerbose(boolean v) { verbose = v; dirty = true; }
    boolean getPendingPoll() { return pendingPoll; }
    void setPendingPoll(boolean v) { pendingPoll = v; dirty = true; }
    String getSessionToken() { return sessionToken; }
    void setSessionToken(String v) { sessionToken = v; dirty = true; }
    boolean getNetworkAvailable() { return networkAvailable; }
    void setNetworkAvailable(boolean v) { networkAvailable = v; dirty = true; }
    String getDeviceId() { return deviceId; }
    void setDeviceId(String v) { deviceId = v; dirty = true; }
    String getGuid() { return guid; }
    void setGuid(String v) { guid = v; dirty = true; }
    String getCountryCode() { return countryCode; }
    void setCountryCode(String v) { countryCode = v; dirty = true; }
    String getCarrier() { return carrier; }
    void setCarrier(String v) { carrier = v; dirty = true; }
    RadioAccessTechnology getProviderState() { return providerState; }
    void setProviderState(RadioAccessTechnology v) { providerState = v; dirty = true; }
    Boolean getOptedOut() { return optedOut; }
    void setOptedOut(Boolean v) { optedOut = v; dirty = true; }

    void clearDirty() {
        dirty = false;
    }
}
