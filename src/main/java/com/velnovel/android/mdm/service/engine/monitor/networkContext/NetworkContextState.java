/*
 * Mutable holder for the current cellular, SIM, Wi-Fi and tethering details, filled in through
 * setters and read back through getters and toString. Each field starts as unknown: RAT UNKNOWN,
 * network type -1, strings null, flags false, and roaming null so that an unset roaming state is
 * told apart from false. No synchronization or validation is done, so nothing here orders access
 * from different threads or checks the values stored.
 */
package com.velnovel.android.mdm.service.engine.monitor.networkContext;

import com.velnovel.android.mdm.common.sdk.entities.RatEnum;

/**
 * NetworkContextState is a simple wrapper which stores the
 * network context data used across the system.
 * 
 */
final class NetworkContextState
{
	/**
	 * Starting at RatEnum.UNKNOWN rather than null means getRatType returns null only if
	 * setRatType was given null.
	 */
	private RatEnum	 	ratType					= RatEnum.UNKNOWN;
	private int 		networkType				= -1;
	private String 		networkOperatorName		= null;
	/**
	 * dataEnabled and wifiEnabled have no initializer and so start false.
	 */
	private boolean 	dataEnabled;
	private boolean 	wifiEnabled;
    private String 		networkCountryIso 		= null;
    /**
     * MCC and MNC are kept as strings so leading zeros survive; for example an MNC of 01 would
     * become 1 if stored as an int.
     */
    private String 		networkMcc 				= null;
    private String 		networkMnc 				= null;
    private String 		phoneNumber 			= null;
	/**
	 * Boxed so that null means roaming has not been reported; once setMobileRoaming runs it can
	 * never return to null.
	 */
	private Boolean 	mobileRoaming 			= null;
	private boolean 	mobileConnected 		= false;
	private String 		subscriberId 			= null;
    private String 		simMcc 					= null;
    private String 		simMnc 					= null;
    private String 		simCountryIso 			= null;
    private String 		simOperatorName 		= null;
	/**
	 * simReady and networkOperatorName have setters only and are read nowhere but toString, or not
	 * at all.
	 */
	private boolean     simReady				= false;
	private String 		wifiBssid 				= null;
	private String 		wifiSsid 				= null;
	/**
	 * clearWifiPublic is the only writer in this class and only resets it to false.
	 */
	private boolean 	wifiPublic 				= false;
	private boolean 	wifiConnected 			= false;
	private String 		imsi;
	private String 		iccid;
	/**
	 * Tethering flags and interface names are independent fields; setting a flag neither sets nor
	 * clears the matching interface name.
	 */
	private boolean 	tetheringUsb;
	private boolean 	tetheringWifi;
	private String 		usbInterface;
	private String 		wifiInterface;

	public final String getSubscriberId()
	{
	    return subscriberId;
	}
    public final void setSubscriberId(String subscriberId)
    {
        this.subscriberId = subscriberId;
    }
    public final String getPhoneNumber()
    {
        return phoneNumber;
    }
    public final void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }
    public final  RatEnum getRatType()
    {
		return ratType;
	}
	public final void setRatType(RatEnum pRatType)
	{
		ratType = pRatType;
	}
    public final void setNetworkOperatorName(String networkOperatorName)
    {
        this.networkOperatorName = networkOperatorName;
    }
    public final String getNetworkCountryIso()
    {
        return networkCountryIso;
    }
    public final void setNetworkCountryIso(String networkCountryIso)
    {
        this.networkCountryIso = networkCountryIso;
    }
    public final void setSimReady(boolean simReady)
    {
        this.simReady = simReady;
    }
    public final String getSimMcc()
    {
        return simMcc;
    }
    public final void setSimMcc(String simMcc)
    {
        this.simMcc = simMcc;
    }
    public final String getSimMnc()
    {
        return simMnc;
    }
    public final void setSimMnc(String simMnc)
    {
        this.simMnc = simMnc;
    }
    public final void setSimCountryIso(String simCountryIso)
    {
        this.simCountryIso = simCountryIso;
    }
    public final String getSimCountryIso()
    {
        return simCountryIso;
    }
    public final boolean isTetheringUsb() { return tetheringUsb; }
    public final void setTetheringUsb(boolean tetheringUsb) { this.tetheringUsb = tetheringUsb; }
    public final boolean isTetheringWifi() { return tetheringWifi; }
    public final void setTetheringWifi(boolean tetheringWifi) { this.tetheringWifi = tetheringWifi; }
    public final String getUsbInterface() { return usbInterface; }
    public final void setUsbInterface(String usbInterface) { this.usbInterface = usbInterface; }
    public final String getWifiInterface() { return wifiInterface; }
    public final void setWifiInterface(String wifiInterface) { this.wifiInterface = wifiInterface; }
    public final String getSimOperatorName()
    {
        return simOperatorName;
    }
    public final void setSimOperatorName(String simOperatorName)
    {
        this.simOperatorName = simOperatorName;
    }
    public final String getNetworkMcc()
    {
        return networkMcc;
    }
    public final void setNetworkMcc(String networkMcc)
    {
        this.networkMcc = networkMcc;
    }
    public final String getNetworkMnc()
    {
        return networkMnc;
    }
    public final void setNetworkMnc(String networkMnc)
    {
        this.networkMnc = networkMnc;
    }
    
    public final String getWifiBssid()
    {
        return wifiBssid;
    }
    public final String getWifiSsid()
    {
        return wifiSsid;
    }
    
    /**
     * SSID and BSSID are set by separate calls, so between them the pair can describe different
     * networks.
     */
    public final void setWifiSsid(String wifiSsid)
    {
        this.wifiSsid = wifiSsid;
    }
    public final void clearWifiPublic()
    {
        this.wifiPublic = false;
    }
    public final void setWifiBssid(String wifiBssid)
    {
        this.wifiBssid = wifiBssid;
    }

	/**
	 * Returns null until setMobileRoaming has been called, so unboxing the result directly would
	 * throw a NullPointerException.
	 */
	public final Boolean getMobileRoaming()
	{
		return mobileRoaming;
	}
	
	/**
	 * The primitive argument is autoboxed, so this setter cannot store null.
	 */
	public final void setMobileRoaming(boolean pIsMobileRoaming)
	{
		mobileRoaming = pIsMobileRoaming;
	}
	
	public final boolean isMobileConnected()
	{
		return mobileConnected;
	}
	
	public final void setMobileConnected(boolean pIsMobileConnected)
	{
		mobileConnected = pIsMobileConnected;
	}
	
	public final boolean isWifiConnected()
	{
		return wifiConnected;
	}
	
	public final void setWifiConnected(boolean pIsWifiConnected)
	{
		wifiConnected = pIsWifiConnected;
	}
	
	/**
	 * Reports only the stored flag; it is not derived from mobileConnected, which is set on its
	 * own.
	 */
	public final boolean isDataEnabled()
	{
		return dataEnabled;
	}
	
	public final void setDataEnabled(boolean dataEnabled)
	{
		this.dataEnabled = dataEnabled;
	}
	
    /**
     * Likewise independent of wifiConnected: Wi-Fi can be enabled while not connected.
     */
    public final boolean isWifiEnabled()
	{
		return wifiEnabled;
	}
	public final void setWifiEnabled(boolean wifiEnabled)
	{
		this.wifiEnabled = wifiEnabled;
	}
    public final String getImsi()
    {
        return imsi;
    }
    public final void setImsi(String imsi)
    {
        this.imsi = imsi;
    }
    public final String getIccid()
    {
        return iccid;
    }
    public final void setIccid(String iccid)
    {
        this.iccid = iccid;
    }
    @Override
	public final String toString()
	{
		// Omits dataEnabled, wifiEnabled, simCountryIso, simOperatorName, imsi, iccid and the
		// tethering fields, and prints subscriberId twice; null strings and an unset roaming value
		// print as the text null.
		return "ActiveNetworkContextState [mSubscriberId - " + subscriberId 
				+ ", mPhoneNumber - " + phoneNumber 
				+ ", mRatType - " + ratType
				+ ", mNetType - " + networkType 
				+ ", mNetworkOperatorName - " + networkOperatorName 
				+ ", mNetworkCountryIso - " + networkCountryIso 
				+ ", mNetworkMcc - " + networkMcc 
				+ ", mNetworkMnc - " + networkMnc 
				+ ", mIsMobileRoaming - " + mobileRoaming 
				+ ", mIsMobileConnected - " + mobileConnected 
				+ ", mSimMcc - " + simMcc 
				+ ", mSimMnc - " + simMnc 
				+ ", mIsSimReady - " + simReady 
				+ ", mWifiBSSID - " + wifiBssid 
				+ ", mWifiSSID - " + wifiSsid 
				+ ", mSubscriberId - " + subscriberId 
				+ ", mIsWifiPublic - " + wifiPublic 
				+ ", mIsWifiConnected - " + wifiConnected + ", ]";
	}

}
