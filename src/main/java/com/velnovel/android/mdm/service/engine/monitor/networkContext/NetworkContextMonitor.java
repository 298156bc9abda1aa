/*
 * Tracks the device's SIM, cellular, Wi-Fi and tethering context, keeping it in a
 * NetworkContextState and mirroring selected values and entities into the persistent store. The
 * monitor is a singleton: execute resets the cached entities, loads tethering regexes and hotspot
 * state, then refreshes SIM, telephony and Wi-Fi state before registering a receiver, and perform
 * tears this down and clears the singleton. Receiver intents and posted handler messages drive
 * updateSimState, updateTelephonyState and updateWifiState; each returns whether something
 * observable changed, which updateNetworkContext uses to decide whether to notify listeners.
 * Network MCC, MNC, country ISO and roaming fall back to last-known stored values when the
 * in-memory state is empty. Public Wi-Fi detection runs as an enqueued HTTP request whose
 * callbacks save the result.
 */
package com.velnovel.android.mdm.service.engine.monitor.networkContext;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velnovel.android.mdm.common.util.AppPermissionUtil;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.IntParseUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.MccTable;
import com.velnovel.android.mdm.common.util.ReflectionInvoker;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.common.sdk.entities.AppPermission;
import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.RatEnum;
import com.velnovel.android.mdm.common.sdk.entities.WifiNetwork;
import com.velnovel.android.mdm.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.mdm.service.engine.common.exception.ImportException;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;
import com.velnovel.android.mdm.service.engine.common.event.ListenerEvents;
import com.velnovel.android.mdm.service.engine.common.debug.EuRoamingRules;
import com.velnovel.android.mdm.service.engine.common.rest.ApiClientFactory;
import com.velnovel.android.mdm.service.engine.common.rest.NetworkApi;
import com.velnovel.android.mdm.service.engine.datausage.DataUsageCollector;
import com.velnovel.android.mdm.service.engine.monitor.BaseMonitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Monitor exposing the current network context to other engine parts and to registered
 * NetworkContextListener instances.
 */
public class NetworkContextMonitor extends BaseMonitor {

	/**
	 * Created lazily by getInstance and reset to null by perform, so a later getInstance call
	 * builds a fresh monitor.
	 */
	private static NetworkContextMonitor instance = null;
	/**
	 * Rebuilt every time getInstance creates a new instance; used only by testPublicWifi.
	 */
	private static NetworkApi networkApi;

	/**
	 * Replaced with a fresh state in execute and set to null in perform, so the accessors below
	 * depend on execute having run.
	 */
	private NetworkContextState state = new NetworkContextState();
	private ConnectivityManager connectivityManager;
	private TelephonyManager telephonyManager;
	private WifiManager wifiManager;
	private NetworkContextReceiver networkContextReceiver;

	/**
	 * Filled by loadTetherRegexes; an empty array when reflection fails, in which case no
	 * interface is ever treated as tethered.
	 */
	private String[] tetherableUsbRegexs;
	private String[] tetherableWifiRegexs;

	/**
	 * Cached entities are compared with equals against newly fetched ones to decide whether a
	 * change is reported.
	 */
	private MobileNetwork mobileNetwork;
	private MobileNetwork homeNetwork;
	private MobileSubscriber mobileSubscriber;
	private WifiNetwork wifiNetwork;

	private NetworkContextMonitor()
    {
    }

	/**
	 * Class-level lock guards creation, so concurrent callers share one instance and the network
	 * API is created once per instance.
	 */
	public synchronized static NetworkContextMonitor getInstance() {
		if (NetworkContextMonitor.instance == null) {
			NetworkContextMonitor.instance = new NetworkContextMonitor();
			new ApiClientFactory();
			networkApi = ApiClientFactory.createNetworkApi();
		}
        return NetworkContextMonitor.instance;
    }

	@Override
	public synchronized final void execute( final EngineContext engineContext )
			throws ImportException 
	{
		super.execute(engineContext);		
		telephonyManager = (TelephonyManager) engineContext.getContext().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		connectivityManager = (ConnectivityManager) engineContext.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiManager = (WifiManager) engineContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// Clearing the cached entities means the first round of updates compares against null and
		// reports every present entity as changed.
		state = new NetworkContextState();
		mobileNetwork = null;
		homeNetwork = null;
		mobileSubscriber = null;
		wifiNetwork = null;

		// init tethering detection
		loadTetherRegexes();
		// Must follow loadTetherRegexes, because hotspot detection matches interface names against
		// tetherableWifiRegexs.
		detectWifiHotspot();

		// init network status
		updateSimState();
		// SIM state is read first: telephony roaming compares against the SIM MCC and country ISO
		// in state, and isCountryAllowed reads the subscriber set by updateSubscriber.
		updateTelephonyState();
		updateWifiState();

		// after the state is initialized, register receivers to get updates
		updateReceiver(true);
	}	 
	
	@Override
	public final void perform() 
	{
		// Fields are cleared and the receiver unregistered under the instance lock, which the
		// synchronized update methods also hold, so no update runs against half-cleared fields.
		synchronized (this) {
			wifiNetwork = null;
			mobileSubscriber = null;
			mobileNetwork = null;
			homeNetwork = null;

			state = null;
			wifiManager = null;
			connectivityManager = null;
			telephonyManager = null;
			updateReceiver(false);
		}
		super.perform();
		// The singleton is cleared under the class lock that getInstance uses, after super.perform
		// has finished.
		synchronized (NetworkContextMonitor.class) {
			instance = null;
		}
	}
	
	/**
	 * Any existing receiver is unregistered first, so at most one receiver is registered; passing
	 * false leaves none.
	 */
	private void updateReceiver(boolean isOn) {
		if (networkContextReceiver != null) {
			networkContextReceiver.unregister();
			networkContextReceiver = null;
		}
		if (isOn) {
			networkContextReceiver = new NetworkContextReceiver(getHost());
		}
	}
	
	@Override
	protected final void onMessage(Message msg) {
		super.onMessage(msg);

		// Codes 1 to 4 are posted by this class; 1001 signals that a receiver intent is queued for
		// pollReceiverIntent.
		switch(msg.what) {
			case 1: // update network state
				updateNetworkContext(true);
				break;
			case 2: // update SIM state
				updateSimState();
				break;
			case 3: // start public Wi-Fi test, then continue with the telephony update
				// No break here on purpose: after the Wi-Fi test starts, control falls through
				// into the telephony update of case 4.
				testPublicWifi((WifiNetwork)msg.obj);
			case 4: // update telephony state
				updateTelephonyState();
				break;
			case 1001: // receiver intent
				Intent i = pollReceiverIntent();
				processReceiverIntent(i);
				break;
			default:
                break;
		}
	}

	@Override
	public final void processReceiverIntent(Intent intent)
    {
		Logger.logDebug("NetworkContextMonitor", "processReceiverIntent. intent: " + intent);
		// Connectivity and RAT changes both go through updateNetworkContext(false), which notifies
		// listeners even when nothing changed.
		IntentTypeEnum ite = IntentTypeEnum.fromAction(intent.getAction());
		switch (ite) {
			case ConnectivityChanged:
			case RatStateChanged:
				onConnectivityChanged();
				break;
			case TetherStateChanged:
				handleTetherStateChanged(intent);
				break;
			case SimStateChanged:
				onSimStateChanged();
				break;
			default:
				Logger.logWarning("NetworkContextMonitor", Logger.format("Unexpected intent type: %s", ite.name()));
				break;
		}
    }

	/**
	 * Posts code 1, which runs updateNetworkContext(true) on the handler; listeners then hear only
	 * about real changes.
	 */
	public final void requestUpdate() {
		postEmptyMessage(1);
	}

	private boolean isCdmaPhone() {
		return this.telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
	}
	
	private void onConnectivityChanged() {
		updateNetworkContext(false);
	}

	/**
	 * With stateUpdateRequested true, listeners are notified only if one of the three updates
	 * reported a change; with false they are always notified. All three updates run, since |= does
	 * not short-circuit.
	 */
	private void updateNetworkContext(boolean stateUpdateRequested) {
		boolean stateUpdated = updateSimState();
		stateUpdated |= updateTelephonyState();
		stateUpdated |= updateWifiState();

		if (stateUpdated || !stateUpdateRequested) {
			notifyConnectionChanged();
		}

		EngineContext engineContext = getHost();
		MccTable.getCountryCode(state.getSimMcc());
		// The host receives the country code for the resolved network MCC, which may be the
		// last-known stored value when none is in state.
		engineContext.postMessage(MccTable.getCountryCode(resolveMcc()));

		Logger.logDebug("NetworkContextMonitor", "Current ActiveNetworkContextState - " + state);
	}

	private void onSimStateChanged() {
		updateSimState();
		Logger.logDebug("NetworkContextMonitor", "Current ActiveNetworkContextState - " + state);
	}

	/**
	 * Overwrites all four tethering fields each time, so an intent without the extra clears both
	 * flags and interface names; listeners are always notified.
	 */
	private void handleTetherStateChanged(Intent intent) {
		ArrayList<String> activeArray = intent.getStringArrayListExtra("activeArray");
		if (activeArray == null) {
			activeArray = new ArrayList<String>();
		}
		Logger.logDebug("NetworkContextMonitor", "activeArray: " + activeArray);

		boolean isUsbTetheringOn = false;
		String usbInterfaceName = null;
		// Only the first active interface matching any USB regex is recorded; scanning stops at
		// that match.
		for (String iface : activeArray) {
			for (String tethered : this.tetherableUsbRegexs) {
				if (iface.matches(tethered)) {
					isUsbTetheringOn = true;
					usbInterfaceName = iface;
					break;
				}
			}
			if (isUsbTetheringOn) {
				break;
			}
		}

		boolean isWiFiTetheringOn = false;
		String wiFiInterfaceName = null;
		// Same scan as above, using the Wi-Fi tethering regexes.
		for (String iface : activeArray) {
			for (String tethered : tetherableWifiRegexs) {
				if (iface.matches(tethered)) {
					isWiFiTetheringOn = true;
					wiFiInterfaceName = iface;
					break;
				}
			}
			if (isWiFiTetheringOn) {
				break;
			}
		}

		state.setTetheringUsb(isUsbTetheringOn);
		state.setUsbInterface(usbInterfaceName);
		state.setTetheringWifi(isWiFiTetheringOn);
		state.setWifiInterface(wiFiInterfaceName);
		notifyNetworkContextChanged();
	}

	/**
	 * Uses reflection to call the hotspot query on WifiManager; any reflection failure or a null
	 * result returns without touching state.
	 */
	private void detectWifiHotspot() {
		Method method = null;

		try {
			method = this.wifiManager.getClass().getMethod("isWifiApEnabled");
		} catch (NoSuchMethodException e) {
			Logger.logFault("NetworkContextMonitor", "isWifiApEnabled NoSuchMethodException: " + e.getMessage());
			return;
		}

		Boolean isWifiApEnabled = null;

		try {
			isWifiApEnabled = (Boolean) method.invoke(this.wifiManager);
		} catch (IllegalArgumentException e) {
			Logger.logFault("NetworkContextMonitor", "isWifiApEnabled IllegalArgumentException: " + e.getMessage());
			return;
		} catch (IllegalAccessException e) {
			Logger.logFault("NetworkContextMonitor", "isWifiApEnabled IllegalAccessException: " + e.getMessage());
			return;
		} catch (InvocationTargetException e) {
			Logger.logFault("NetworkContextMonitor", "isWifiApEnabled InvocationTargetException: " + e.getMessage());
			return;
		}

		if (isWifiApEnabled == null) {
			return;
		}

		if (isWifiApEnabled) {
			// When the hotspot is on, the first local interface name matching a Wi-Fi tethering
			// regex becomes the Wi-Fi interface; if none matches, the tethering flag is left
			// unset.
			List<String> ifaceNames = DataUsageCollector.getInterfaceNames(getHost());

			String wifiInterface = null;
			for (String iface : ifaceNames) {
				for (String tetheredRegex : this.tetherableWifiRegexs) {
					if (iface.matches(tetheredRegex)) {
						wifiInterface = iface;
						break;
					}
				}
				if (wifiInterface != null) {
					state.setTetheringWifi(true);
					state.setWifiInterface(wifiInterface);
					break;
				}
			}
		}
	}

	private void loadTetherRegexes() {
		this.tetherableUsbRegexs = getConnectivityRegexes("getTetherableUsbRegexs");
		this.tetherableWifiRegexs = getConnectivityRegexes("getTetherableWifiRegexs");
	}

	/**
	 * Calls the named no-argument getter on ConnectivityManager by reflection; every failure is
	 * logged and yields the empty array initialised here.
	 */
	private String[] getConnectivityRegexes(String regexGetterMethodName) {
		String[] regexes = new String[0];

		Method method = null;

		try {
			method = this.connectivityManager.getClass().getMethod(regexGetterMethodName);
		} catch (NoSuchMethodException e) {
			Logger.logFault("NetworkContextMonitor", regexGetterMethodName + " NoSuchMethodException: " + e.getMessage());
		}

		if (method != null) {
			try {
				regexes = (String[]) method.invoke(this.connectivityManager);
			} catch (IllegalArgumentException e) {
				Logger.logFault("NetworkContextMonitor", regexGetterMethodName + " IllegalArgumentException: " + e.getMessage());
			} catch (IllegalAccessException e) {
				Logger.logFault("NetworkContextMonitor", regexGetterMethodName + " IllegalAccessException: " + e.getMessage());
			} catch (InvocationTargetException e) {
				Logger.logFault("NetworkContextMonitor", regexGetterMethodName + " InvocationTargetException: " + e.getMessage());
			} catch (Exception e) {
				Logger.logFault("NetworkContextMonitor", regexGetterMethodName + " Exception: " + e.getMessage());
			}
		}

		return regexes;
	}

	/**
	 * Builds RAT, operator, mobile connection and roaming state, writes it to state and the store,
	 * and returns true when the mobile network record, RAT, mobile connection or roaming flag
	 * changed.
	 */
	private synchronized boolean updateTelephonyState() {
		RatEnum activeRatType = RatEnum.fromTelephonyManagerType(telephonyManager.getNetworkType());
		String operatorName = telephonyManager.getNetworkOperatorName();
		String networkCountryIso = this.telephonyManager.getNetworkCountryIso();
		String networkOperator = telephonyManager.getNetworkOperator().trim();
		// Defaults come from the state or, failing that, from the last-known stored values.
		String mcc = resolveMcc();
		String mnc = resolveMnc();
		boolean isMobileRoaming = isRoaming();
		// Computed before any setter runs, so it compares against the previous RAT.
		boolean ratChanged = activeRatType != state.getRatType();

		// Concatenated SIM MCC and MNC, used only for the isUnknownMcc test in the CDMA branch
		// below.
		String prevHomeCountryCode = state.getSimMcc() + state.getSimMnc();

		// Only a numeric operator code of 4 to 6 digits overrides the defaults; for example
		// "310260" gives MCC "310" and MNC "260".
		if (!TextUtils.isEmpty(networkOperator) && TextUtils.isDigitsOnly(networkOperator)
				&& networkOperator.length() > 3 && networkOperator.length() < 7) {
			mcc = networkOperator.substring(0, 3);
			mnc = networkOperator.substring(3, networkOperator.length());
		}

		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// A missing or placeholder MCC such as the "-1" default is not greater than zero and
		// counts as invalid.
		boolean isMccValid = IntParseUtils.parseOrZero(mcc) > 0;
		boolean isMobileConnected = false;

		if (activeNetworkInfo != null)
		{
			int infoType = activeNetworkInfo.getType();
			// Mobile, DUN and WiMAX active networks all count as a mobile connection.
			isMobileConnected = infoType == ConnectivityManager.TYPE_MOBILE ||
					infoType == ConnectivityManager.TYPE_MOBILE_DUN ||
					infoType == ConnectivityManager.TYPE_WIMAX;

			Logger.logDebug("NetworkContextMonitor", Logger.format("isMobileRoaming = %s, isMobileConnected = %s",
					String.valueOf(isMobileRoaming), String.valueOf(isMobileConnected)));
			Logger.logDebug("NetworkContextMonitor", Logger.format("activeNetworkInfo.getType() = %s, activeNetworkInfo = %s",
					activeNetworkInfo.getTypeName(), activeNetworkInfo.toString()));
		}
		/*
		 * On CDMA phones whose home MCC is unknown, only the roaming flag of the active network is used.
		 * Otherwise roaming is derived from the network country ISO or, failing that, from the MCC.
		 */
		if (activeNetworkInfo != null && activeNetworkInfo.isRoaming()) {
			isMobileRoaming = true;
		} else if (isCdmaPhone() && isUnknownMcc(prevHomeCountryCode)) {
			isMobileRoaming = activeNetworkInfo != null && activeNetworkInfo.isRoaming();
		} else {
			// Country ISO falls back from TelephonyManager, to the last-known value, to a lookup
			// of the MCC; for example a network ISO "fr" with SIM ISO "de" means roaming. With
			// neither ISO nor valid MCC the prior roaming value is kept.
			if (TextUtils.isEmpty(networkCountryIso)) {
				networkCountryIso = this.getNetworkCountryIso();
			}
			if (TextUtils.isEmpty(networkCountryIso) && isMccValid) {
				networkCountryIso = MccTable.getCountryCode(IntParseUtils.parseOrZero(mcc));
			}
			if (!TextUtils.isEmpty(networkCountryIso)) {
				isMobileRoaming = !networkCountryIso.equalsIgnoreCase(state.getSimCountryIso());
			} else if (isMccValid) {
				isMobileRoaming = (IntParseUtils.parseOrZero(mcc) != IntParseUtils.parseOrZero(state.getSimMcc()));
			}
		}

		/*
		 * If user is a EU Roaming user and in a country that falls under EU Roaming rules,
		 * set the value to false.
		 */
		if (isMobileRoaming && isCountryAllowed(IntParseUtils.parseOrZero(mcc))) {
			isMobileRoaming = false;
		}

		// Both change flags are computed before the setters, because setRoaming alters what
		// isRoaming returns.
		boolean connectionStateChanged = state.isMobileConnected() != isMobileConnected;
		boolean roamingStateChanged = isRoaming() != isMobileRoaming;

		state.setRatType(activeRatType);
		state.setNetworkOperatorName(operatorName);
		state.setMobileConnected(isMobileConnected);
		// These setters write to state and the store only when the value differs from the current
		// or last-known one.
		setRoaming(isMobileRoaming);
		setMcc(mcc);
		setMnc(mnc);
		setNetworkCountryIso(networkCountryIso);

		Logger.logDebug("NetworkContextMonitor", Logger.format("ratChanged: %s, connectionStateChanged: %s, roamingStateChanged: %s",
				String.valueOf(ratChanged), String.valueOf(connectionStateChanged), String.valueOf(roamingStateChanged)));
		// updateMobileNetwork is evaluated first and always runs; it reads MCC and MNC after
		// setMcc and setMnc, so it sees the new values.
		return updateMobileNetwork() || ratChanged || connectionStateChanged || roamingStateChanged;
	}

	/**
	 * It gets the current wifi connection info
	 *
	 * @return boolean whether the wifi state was changed
	 */
	@SuppressLint("MissingPermission")
	private synchronized boolean updateWifiState()
	{
		String bssid;
		String ssid;
		boolean isWifiConnected = false;

		WifiInfo info = null;
		// A SecurityException leaves info null, which is handled as no Wi-Fi: BSSID and SSID
		// become null and the connection flag stays false.
		try {
			info = this.wifiManager.getConnectionInfo();
		} catch (SecurityException e) {
			Logger.logError("NetworkContextMonitor", "Can't access wifi state: " + e.getMessage());
		}

		if (info != null) {
			bssid = info.getBSSID();
			ssid = info.getSSID();

			// Look for a connected Wi-Fi network; fall back to the active network if a lookup threw.
			Network[] connectivityManagerNetworks = this.connectivityManager.getAllNetworks();
			boolean isNPtrExceptionFound = false;
			for (Network network : connectivityManagerNetworks) {
				try {
					if (isWifiInfoConnected(this.connectivityManager.getNetworkInfo(network))) {
						isWifiConnected = true;
						break;
					}
				} catch (NullPointerException nPtrExx) {
					// A network whose lookup throws is skipped; the loop goes on with the
					// remaining networks.
					isNPtrExceptionFound = true;
				}
			}
			if (!isWifiConnected && isNPtrExceptionFound) {
				isWifiConnected = isWifiInfoConnected(this.connectivityManager.getActiveNetworkInfo());
			}
		} else {
			bssid = null;
			ssid = null;
		}

		state.setWifiBssid(bssid);
		state.setWifiSsid(ssid);
		// The public flag in state is cleared on every update.
		state.clearWifiPublic();

		state.setWifiConnected(isWifiConnected);
		// The result reflects only whether the Wi-Fi network record differs from the cached one.
		return updateWifiNetwork();
	}

	/**
	 * Connected only for a non-null info of type Wi-Fi whose isConnected is true.
	 */
	private static boolean isWifiInfoConnected(NetworkInfo networkInfo) {
		return networkInfo != null
				&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI
				&& networkInfo.isConnected();
	}

	@SuppressLint({"MissingPermission", "HardwareIds"})
	private synchronized boolean updateSimState() {
		String subscriberId = null;
		String phoneNumber = null;
		String mcc = null;
		String mnc = null;
		String operatorName = null;
		String countryIso = null;

		boolean isSimValid = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;

		if (isSimValid) {
			String simOperator = getSimOperator();
			if (TextUtils.isEmpty(simOperator) || simOperator.length() < 5) {
				isSimValid = false;
			} else {
				mcc = simOperator.substring(0, 3);
				mnc = simOperator.substring(3, simOperator.length());
				operatorName = telephonyManager.getSimOperatorName();
				if (isCdmaPhone()) {
					// On CDMA phones the SIM country ISO is derived from the MCC table rather than
					// from TelephonyManager.
					countryIso = MccTable.getCountryCode(mcc);
				} else {
					countryIso = telephonyManager.getSimCountryIso();
				}
				try {
					if (AppPermissionUtil.isPermissionGranted(getContext(), AppPermission.ReadPhoneState)) {
						subscriberId = telephonyManager.getSubscriberId();
					}
				} catch (SecurityException e) {
					Logger.logWarning("NetworkContextMonitor", "No permission. ex: " + e.getMessage());
				}

				if (subscriberId == null || subscriberId.isEmpty()) {
					// Without permission or with an empty result, the combined MCC and MNC stands
					// in as the subscriber id.
					subscriberId = CommonUtils.combineCodes(mcc, mnc);
				}

				try {
					if (AppPermissionUtil.isPermissionGranted(getContext(), AppPermission.ReadPhoneState)) {
						phoneNumber = telephonyManager.getLine1Number();
					}
				}
				catch (SecurityException e) {
					Logger.logWarning("NetworkContextMonitor", "No permission. ex: " + e.getMessage());
					// A denied read stores an empty number, while a missing permission leaves it
					// null; updateSubscriber hashes the empty string but maps null to "-1".
					phoneNumber = "";
				}
			}
		}

		state.setSimReady(isSimValid);
		boolean homeNetworkChanged = false;
		// When the SIM is not valid only the ready flag is cleared; the other SIM fields keep
		// their previous values and the home network is not recomputed.
		if (isSimValid) {
			state.setSubscriberId(subscriberId);
			state.setPhoneNumber(phoneNumber);
			state.setSimMcc(mcc);
			state.setSimMnc(mnc);
			state.setSimOperatorName(operatorName);
			state.setSimCountryIso(countryIso);
			state.setSimReady(true);
			homeNetworkChanged = updateHomeNetwork();
		}

		// Runs whether or not the SIM is valid, so a missing SIM can still resolve to the
		// last-known subscriber.
		boolean subscriberChanged = updateSubscriber();
		return homeNetworkChanged || subscriberChanged;
	}

	/**
	 * On CDMA phones with an unknown MCC, the home operator code is read from a system property
	 * through ReflectionInvoker instead.
	 */
	private String getSimOperator() {
		String simOperator = telephonyManager.getSimOperator();
		if (isUnknownMcc(simOperator) && isCdmaPhone()) {
			simOperator = (String)ReflectionInvoker.invokeSafely("get",
					"android.os.SystemProperties",
					new Class[] { String.class },
					"ro.cdma.home.operator.numeric");
		}
		return simOperator;
	}

	/**
	 * Unknown when empty, shorter than five characters, or when the first three characters map to
	 * no country code.
	 */
	private static boolean isUnknownMcc(String simOperator) {
		return TextUtils.isEmpty(simOperator) || simOperator.length() < 5
				|| TextUtils.isEmpty(MccTable.getCountryCode(simOperator.substring(0, 3)));
	}

	/**
	 * True only when the store marks the current subscriber's id as a EU roaming user and the
	 * given MCC is a EU country id; it reads getMobileSubscriber, which updateSubscriber sets.
	 */
	private boolean isCountryAllowed( int currentCountryId ) {
		boolean isEuRoamingId = EuRoamingRules.isEuRoamingId( this.getHost().getPersistentStore(), this.getMobileSubscriber().getId() );
		return isEuRoamingId && EuRoamingRules.isEuCountryId( currentCountryId );
	}
	
	/**
	 * Looks up or creates a record only when a subscriber id exists and the MCC is a positive
	 * number; a non-numeric MNC is stored as "-1". A null result never replaces the cached
	 * network.
	 */
	private boolean updateMobileNetwork() {
		boolean changed = false;
		String mcc = resolveMcc();
		String mnc = resolveMnc();
		String isoCountryCode = this.getNetworkCountryIso();
		MobileNetwork mobileNetwork = null;

		if (this.state.getSubscriberId() != null && StringUtils.isNumeric(mcc) && Integer.valueOf(mcc).intValue() > 0) {
			mobileNetwork = findOrCreateMobileNetwork(mcc, (!StringUtils.isNumeric(mnc)) ? "-1" : mnc, isoCountryCode);
		}

		// Compare new mobile network with current mobile network
		if (mobileNetwork != null && !mobileNetwork.equals(this.mobileNetwork)) {
			setMobileNetwork(mobileNetwork);
			changed = true;
		}
		return changed;
	}

	/**
	 * Called only for a valid SIM, so the SIM MCC, MNC and country ISO in state are set.
	 */
	private boolean updateHomeNetwork() {
		boolean changed = false;
		MobileNetwork mobileNetwork = findOrCreateMobileNetwork(this.state.getSimMcc(),
				this.state.getSimMnc(),
				this.state.getSimCountryIso());

		// Compare new mobile network with current mobile network
		if (!mobileNetwork.equals(this.getHomeNetwork())) {
			setHomeNetwork(mobileNetwork);
			changed = true;
		}
		return changed;
	}

	/**
	 * Fetches by MCC and MNC, creating the record when absent and updating its country ISO when a
	 * non-null ISO differs. A failed create or update is logged and the unsaved object is still
	 * returned.
	 */
	private MobileNetwork findOrCreateMobileNetwork(String mcc, String mnc, String isoCountryCode) {
		AlertRuleStore usageStore = getHost().getPersistentStore();
		MobileNetwork mobileNetwork = usageStore.fetchMobileNetwork(mcc, mnc);

		if (mobileNetwork == null) {
			mobileNetwork = new MobileNetwork();
			mobileNetwork.setMcc(mcc);
			mobileNetwork.setMnc(mnc);
			mobileNetwork.setIsoCountryCode(isoCountryCode);

			if (!usageStore.createMobileNetwork(mobileNetwork)) {
				Logger.logFault("NetworkContextMonitor", "Failed to create mobile network: " + mobileNetwork.toString());
			}
		}
		else if ((isoCountryCode != null) && !isoCountryCode.equals(mobileNetwork.getIsoCountryCode())) {
			mobileNetwork.setIsoCountryCode(isoCountryCode);

			if (!usageStore.updateMobileNetwork(mobileNetwork)) {
				Logger.logFault("NetworkContextMonitor", "Failed to update mobile network: " + mobileNetwork.toString());
			}
		}

		return mobileNetwork;
	}

	/**
	 * Resolves the current subscriber from the store by hashed subscriber id, creating it when
	 * absent, and records the current and last-known ids. Returns true when the resolved
	 * subscriber differs from the cached one.
	 */
	private boolean updateSubscriber() {
		boolean subscriberUpdated = false;
		AlertRuleStore usageStore = getHost().getPersistentStore();

		//get IMSI
		String imsi = null;
		String phoneNumber = null;
		if (this.state.getSubscriberId() != null) {
			imsi = this.state.getSubscriberId();
			phoneNumber = this.state.getPhoneNumber();
		}

		String hashedIMSI;

		if (imsi == null) {
			// if sim not present, use last known subscriber id instead
			hashedIMSI = usageStore.getPersistentValue("last_known_subscriber_id", "-1");
		} else {
			hashedIMSI = CommonUtils.sha256Hex(imsi);
		}
		// Missing values map to "-1" here, whereas the second hash below uses an empty string.
		String hashedPhoneNumber = phoneNumber == null ? "-1" : CommonUtils.sha256Hex(phoneNumber);

		String md5HashedIMSI = (imsi == null ? "" : CommonUtils.hashHex(imsi));
		MobileSubscriber mobileSubscriber = usageStore.fetchMobileSubscriber(hashedIMSI);
		boolean saveCurrentSubId = false;
		if (mobileSubscriber == null) {
			mobileSubscriber = new MobileSubscriber();
			mobileSubscriber.setHashedIMSI(hashedIMSI);
			mobileSubscriber.setHashedPhoneNumber(hashedPhoneNumber);
			mobileSubscriber.setHomeNetwork(this.getHomeNetwork());
			mobileSubscriber.setMD5HashedIMSI(md5HashedIMSI);
			if (!usageStore.createMobileSubscriber(mobileSubscriber, true)) {
				Logger.logFault("NetworkContextMonitor", "Failed to create mobile subscriber: " + mobileSubscriber.toString());				
			}
			// A new subscriber is saved as current unless it is the "-1" placeholder.
			saveCurrentSubId = !hashedIMSI.equals("-1");
		} else {
			// An existing subscriber is saved as current only when its hash differs from the
			// stored "subscriber_id".
			String lastSubId = usageStore.getPersistentValue("subscriber_id", null);
			saveCurrentSubId = !hashedIMSI.equals("-1") && !hashedIMSI.equals(lastSubId);
			boolean updateSubscriber = false;
						
			// A known subscriber whose hashHex value changed is updated in the store and forced to
			// be saved as current.
			if (imsi != null && !md5HashedIMSI.equals("-1") && !md5HashedIMSI.equals(mobileSubscriber.getMD5HashedIMSI())) {
				updateSubscriber = true;
				mobileSubscriber.setMD5HashedIMSI(md5HashedIMSI);
			}

			if (updateSubscriber) {				
				if (!usageStore.updateMobileSubscriber(mobileSubscriber)) {
					Logger.logFault("NetworkContextMonitor", "Failed to update mobile subscriber: " + mobileSubscriber.toString());
					
				}
				saveCurrentSubId = true;
			}
		}
		
		if (!mobileSubscriber.equals(this.mobileSubscriber)) {
			setMobileSubscriber(mobileSubscriber);
			subscriberUpdated = true;
		}
		
		// The placeholder "-1" never becomes last_known_subscriber_id and never triggers the
		// listener notification.
		if (saveCurrentSubId) {
			usageStore.updatePersistentContext("subscriber_id", hashedIMSI);
			if (!hashedIMSI.equals("-1")) {
				usageStore.updatePersistentContext("last_known_subscriber_id", hashedIMSI);
				notifySubscriberChanged();
			}
		}
		
		return subscriberUpdated;
	}
	
	/**
	 * Returns true by default; it is false only when no BSSID is present and nothing was cached,
	 * or when the resolved record equals the cached one. With no BSSID but a cached network, the
	 * cache is cleared and a change is reported.
	 */
	private boolean updateWifiNetwork()
	{
		boolean changed = true;

		AlertRuleStore usageStore = getHost().getPersistentStore();

		WifiNetwork newWifiNetwork = null;
		
		String bssid = state.getWifiBssid();
		String ssid = state.getWifiSsid();
		boolean isConnected = state.isWifiConnected();

		if (StringUtils.isEmpty(bssid)) {
			if (getWifiNetwork() == null) {
				// case: change from one non-connected network state to another
				changed = false;
			}
		} else {
			// Find or create a WiFiNetwork matching BSSID and SSID
			if (ssid == null) {
				ssid = "";
			}
			// A network is identified by the BSSID and SSID pair; a new one exists only in memory
			// until saved.
			newWifiNetwork = usageStore.fetchWifiNetworkByBssidAndSsid(bssid, ssid);
			if (newWifiNetwork == null) {
				newWifiNetwork = new WifiNetwork();
				newWifiNetwork.setBssid(bssid);
				newWifiNetwork.setSsid(ssid);
			}

			if (!newWifiNetwork.getIsPublic()) { // a network not yet known as public is checked while connected
				if (isConnected) {
					checkPublicWifi(usageStore, newWifiNetwork);
				} else {
					// While disconnected the record is saved directly, without any public check.
					saveWifiNetwork(usageStore, newWifiNetwork);
				}
			}

			// Compare new WiFi network with current WiFi network
			if (newWifiNetwork.equals(getWifiNetwork())) {
				changed = false;
			}
		}

		setWifiNetwork(newWifiNetwork);
		return changed;
	}

	private static void saveWifiNetwork(AlertRuleStore usageStore, WifiNetwork newWifiNetwork) {
		// An id of 0 marks a record not yet stored, so it is created; otherwise it is updated.
		if (newWifiNetwork.getId() == 0) {
			usageStore.createWifiNetwork(newWifiNetwork);
		} else {
			usageStore.updateWifiNetwork(newWifiNetwork);
		}
	}

	/**
	 * Any stored network with the same SSID already marked public makes this one public too;
	 * otherwise message 3 is posted, and the handler runs testPublicWifi then the telephony
	 * update.
	 */
	private void checkPublicWifi(AlertRuleStore usageStore, WifiNetwork newWifiNetwork) {
		//The local db value related to the SSID of the current Wi-Fi network
		WifiNetwork savedWifi = usageStore.fetchWifiNetworkBySsid(newWifiNetwork.getSsid() == null ? "" : newWifiNetwork.getSsid());
		if (savedWifi != null && savedWifi.getIsPublic()) {
			// The SSID has already been verified to be a public Wi-Fi network.
			newWifiNetwork.setIsPublic(true);
			saveWifiNetwork(usageStore, newWifiNetwork);
		}
		else {
			// The Wi-Fi network requires a web test.
			postMessage(3, newWifiNetwork);
		}
	}

	/**
	 * The record is saved as non-public before the request, so it exists in the store while the
	 * asynchronous test is pending; both callbacks save it again with the outcome.
	 */
	private void testPublicWifi(final WifiNetwork newWifiNetwork) {
		final AlertRuleStore usageStore = getHost().getPersistentStore();

		newWifiNetwork.setIsPublic(false); // default until the test result arrives
		saveWifiNetwork(usageStore, newWifiNetwork);

		Call<ResponseBody> testCall = networkApi.getPublicWifiUrlTestResponse();
		testCall.enqueue(new Callback<ResponseBody>() {
			private boolean isPublicWifiResponse(String body) {
				return body == null || body.isEmpty()
						|| !body.equals("");
			}

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
			{
				String body = null;
				try {
					body = response.body() == null ? null : response.body().string();
				} catch (java.io.IOException e) {
					Logger.logDebug("NetworkContextMonitor", "testPublicWifi body: " + e.getMessage());
				}
				int returnCode = response.code();

				// A status of 300 or more is only logged; the public flag is still decided from
				// the body.
				if ( returnCode >= 300) {
						Logger.logDebug("NetworkContextMonitor", "testPublicWifi onSuccess. statusCode is >= 300");
				}

				newWifiNetwork.setIsPublic( isPublicWifiResponse(body) );
				saveWifiNetwork(usageStore, newWifiNetwork);

				Logger.logDebug("NetworkContextMonitor", "onSuccess. statusCode: " + Integer.toString(response.code()));
				Logger.logDebug("NetworkContextMonitor", "onSuccess. headers: " +  response.headers().toString());
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t)
			{
				// The test failed, so the network is not treated as public.
				newWifiNetwork.setIsPublic(false);
				saveWifiNetwork(usageStore, newWifiNetwork);
			}
		});
	}

	/**
	 * Each notify method walks the listeners under their lock and casts each one to
	 * NetworkContextListener.
	 */
	private void notifyConnectionChanged() {
		synchronized(listeners) {
			int count = listeners.size();
			if ( count > 0 ) {
				for (ListenerEvents listener : listeners) {
					((NetworkContextListener)listener).onMobileStateChanged();
				}
			}
		}
	}

	/**
	 * Called from updateSubscriber only after a real subscriber hash has been stored as last
	 * known.
	 */
	private void notifySubscriberChanged() {
		synchronized(listeners) {
			int count = listeners.size();
			if (count > 0) {
				for (ListenerEvents listener : listeners) {
					((NetworkContextListener) listener).onWifiStateChanged();
				}
			}
		}
	}

	private void notifyNetworkContextChanged() {
		synchronized(listeners) {
			int count = listeners.size();
			if (count > 0) {
				for (ListenerEvents listener : listeners) {
					((NetworkContextListener) listener).onNetworkContextChanged();
				}
			}
		}
	}

	public final MobileNetwork getMobileNetwork() {
		return this.mobileNetwork;
	}

	private void setMobileNetwork(MobileNetwork mobileNetwork) {
		this.mobileNetwork = mobileNetwork;
	}

	public final MobileNetwork getHomeNetwork() {
		return this.homeNetwork;
	}

	private void setHomeNetwork(MobileNetwork homeNetwork) {
		this.homeNetwork = homeNetwork;
	}

	public final MobileSubscriber getMobileSubscriber() {
		return this.mobileSubscriber;
	}

	private void setMobileSubscriber(MobileSubscriber mobileSubscriber) {
		this.mobileSubscriber = mobileSubscriber;
	}

	public final WifiNetwork getWifiNetwork() {
		return this.wifiNetwork;
	}

	private void setWifiNetwork(WifiNetwork wifiNetwork) {
		this.wifiNetwork = wifiNetwork;
	}

	/**
	 * Returns the active RatType
	 *
	 * @return RatEnum
	 */
	public final RatEnum getRatType() {
		return state.getRatType();
	}

	/**
	 * Returns the Subscriber Id
	 *
	 * @return String
	 */
	public final String getSubscriberId() { return state.getSubscriberId(); }


	/**
	 * Returns if Wifi is available/connected
	 *
	 * @return boolean
	 */
	public final boolean isWifiConnected() {
		return state.isWifiConnected();
	}

	public final boolean isMobileConnected() { return state.isMobileConnected(); }

	public final boolean isTetheringUsb() { return state.isTetheringUsb(); }

	public final boolean isTetheringWifi() {
		return state.isTetheringWifi();
	}

	public final String getUsbInterface() {
		return state.getUsbInterface();
	}

	public final String getWifiInterface() {
		return state.getWifiInterface();
	}
	/**
	 * Indicates whether this device is connected to a cellular network and roaming.
	 *
	 * @return boolean
	 */
	public final boolean isCellularRoaming()
	{
		// Roaming is not reported as cellular while Wi-Fi is connected.
		return isRoaming() && !isWifiConnected();
	}

	public final boolean isMobileDataEnabled()  {
		ContentResolver contentResolverService = this.getHost().getContext().getContentResolver();
		// When the setting is absent the default 1 applies, so mobile data is reported as enabled.
		int systemMobileDataState = Settings.Global.getInt(contentResolverService, "mobile_data", 1);

		if (systemMobileDataState == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Indicates whether the last known network connection is in a roaming state or not.
	 *
	 * @return boolean
	 */
	public final boolean isRoaming()
	{
		// With no roaming value in state, the last-known stored flag is used, defaulting to false.
		Boolean isMobileRoaming = state.getMobileRoaming();

		if (isMobileRoaming == null) {
			AlertRuleStore usageStore = getHost().getPersistentStore(); 
			boolean lastKnownRoamingState = usageStore.getBooleanValue("last_known_roaming_state", false);
			isMobileRoaming = lastKnownRoamingState;
		}
		
		return isMobileRoaming;
	}

	/**
	 * Compares against isRoaming, which may itself read the store, and writes state and store only
	 * on a difference.
	 */
	private void setRoaming( boolean roaming ) {
		if (isRoaming() != roaming) {
			state.setMobileRoaming(roaming);
			AlertRuleStore usageStore = getHost().getPersistentStore(); 
			usageStore.updatePersistentContext( "last_known_roaming_state", String.valueOf(roaming));			
		}
	}
	
	/**
	 * Returns the network country ISO for the current registered operator, if available.
	 * Otherwise, the last known network country ISO is returned.
	 *
	 * @return String
	 */
	public final String getNetworkCountryIso() {
		String networkCountryIso = state.getNetworkCountryIso();
		if (TextUtils.isEmpty(networkCountryIso)) {
			AlertRuleStore usageStore = getHost().getPersistentStore(); 
			networkCountryIso = usageStore.getPersistentValue("last_known_network_country_iso", "");
		}
		return networkCountryIso;
	}


	private void setNetworkCountryIso(String networkCountryIso) {
		// Writes only when the new value differs from the in-memory or last-known one.
		if (!TextUtils.equals(networkCountryIso, getNetworkCountryIso())) {
			state.setNetworkCountryIso(networkCountryIso);
			AlertRuleStore usageStore = getHost().getPersistentStore();
			usageStore.updatePersistentContext("last_known_network_country_iso", networkCountryIso);
		}
	}

	/**
	 * Falls back to the last-known stored MCC; the "-1" default fails the greater-than-zero checks
	 * in the callers.
	 */
	private String resolveMcc() {
		String mcc = state.getNetworkMcc();
		if (TextUtils.isEmpty(mcc)) {
			AlertRuleStore usageStore = getHost().getPersistentStore();
			mcc = usageStore.getPersistentValue("last_known_network_mcc", "-1");
		}
		return mcc;
	}

	private void setMcc(String mcc) {
		// Persists only a real change, so repeated updates with the same MCC cause no store
		// writes.
		if (!TextUtils.equals(mcc, resolveMcc())) {
			state.setNetworkMcc(mcc);
			AlertRuleStore usageStore = getHost().getPersistentStore();
			usageStore.updatePersistentContext("last_known_network_mcc", mcc);
		}
	}

	/**
	 * Mirrors resolveMcc for the MNC, with the same "-1" default.
	 */
	private String resolveMnc() {
		String mnc = state.getNetworkMnc();
		if (TextUtils.isEmpty(mnc)) {
			AlertRuleStore usageStore = getHost().getPersistentStore();
			mnc = usageStore.getPersistentValue("last_known_network_mnc", "-1");
		}
		return mnc;
	}

	private void setMnc(String mnc) {
		if (!TextUtils.equals(mnc, resolveMnc())) {
			state.setNetworkMnc(mnc);
			AlertRuleStore usageStore = getHost().getPersistentStore();
			usageStore.updatePersistentContext("last_known_network_mnc", mnc);
		}
	}
}
