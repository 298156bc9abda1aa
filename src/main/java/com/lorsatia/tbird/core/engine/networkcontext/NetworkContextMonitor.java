/*
 * Keeps a singleton CollectorState in step with the telephony, connectivity and Wi-Fi system
 * services, mirrors selected values into DataStore settings and rows, and reports changes to
 * registered CollectorListener objects. start gets the three system managers and builds a fresh
 * state. It then reads the tether regexes, which the initial tether check needs, runs the SIM,
 * mobile and Wi-Fi updates once, and registers a NetworkContextReceiver. After that, broadcasts
 * reach processReceiverIntent through handleMessage code 1001, and reset posts code 1 for a full
 * refresh. Each update method locks the state object, derives new values, stores networks and
 * subscribers, and returns whether anything changed.
 */
package com.lorsatia.tbird.core.engine.networkcontext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorsatia.tbird.core.common.entities.BroadcastActionFilter;
import com.lorsatia.tbird.core.common.entities.ConfigurationException;
import com.lorsatia.tbird.core.common.util.CarrierUtil;
import com.lorsatia.tbird.core.common.util.PermissionsUtil;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.lorsatia.tbird.core.engine.EngineContext;
import com.lorsatia.tbird.core.engine.ReceiverMonitor;
import com.lorsatia.tbird.core.engine.broadcastReceivers.NetworkContextReceiver;
import com.lorsatia.tbird.core.engine.contract.Listener;
import com.lorsatia.tbird.core.engine.datausage.network.DataUsageCollector;
import com.lorsatia.tbird.core.engine.persistentStore.DataStore;
import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileNetwork;
import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileSubscriber;
import com.lorsatia.tbird.core.engine.persistentStore.entities.RadioAccessTechnology;
import com.lorsatia.tbird.core.engine.persistentStore.entities.WifiNetwork;
import com.lorsatia.tbird.core.engine.constants.EngineConstants;
import com.lorsatia.tbird.core.engine.http.ResponseHandler;
import com.lorsatia.tbird.core.engine.http.UrlRequests;
import com.lorsatia.tbird.core.engine.platform.util.AndroidUtil;
import com.lorsatia.tbird.core.engine.platform.util.ApiKeyUtil;
import com.lorsatia.tbird.core.engine.platform.util.CryptUtil;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Tracks the SIM, mobile network, Wi-Fi and tethering state
 * and notifies the registered listeners about changes.
 *
 * Implements Singleton
 */
public final class NetworkContextMonitor extends ReceiverMonitor implements CollectorStore {
  private static final String TAG = "NetworkContextMonitor";
  /**
   * Created lazily by getInstance and set back to null by stop, so a stopped monitor is never
   * returned again; both accesses lock on the class object.
   */
  private static NetworkContextMonitor instance = null;

  /**
   * Non-null only between updateReceiver(true) and the next updateReceiver call, which unregisters
   * the old receiver before doing anything else.
   */
  private NetworkContextReceiver receiver;
  private WifiManager wifiManager;
  private TelephonyManager telephonyManager;
  private ConnectivityManager connectivityManager;
  /**
   * Wi-Fi network chosen by storeWifiNetwork, or null when no BSSID is known; exposed through
   * getConfig and used as the baseline for change detection.
   */
  private WifiNetwork wifiNetwork;
  /**
   * Subscriber record last selected by storeMobileSubscriber and exposed through
   * getMobileSubscriber.
   */
  private MobileSubscriber subscriber;
  /**
   * Network built from the SIM's own MCC, MNC and country by updateLastNetwork; it is linked to
   * newly created subscriber records.
   */
  private MobileNetwork lastNetwork;
  /**
   * Network of the operator currently serving the device, set by storeMobileNetwork;
   * storeMobileNetwork compares against it by equals.
   */
  private MobileNetwork storedNetwork;
  /**
   * Holds every current reading; created in start and nulled in stop, and used as the lock by the
   * SIM, mobile and Wi-Fi update methods.
   */
  private CollectorState state;
  /**
   * Network whose public-access probe is in flight; guarded by pendingLock and cleared by either
   * response callback.
   */
  private WifiNetwork pendingWifiNetwork;

  /**
   * Static, so the lock is shared by all instances even though the field it guards belongs to one.
   */
  private static final Object pendingLock = new Object();
  /**
   * Interface-name patterns read by reflection in initTetherableRegexes; empty when the lookup
   * fails.
   */
  private String[] usbRegexes;
  private String[] wifiRegexes;

  private NetworkContextMonitor() {
  }

  /**
   * Synchronized on the class, so two threads cannot both create an instance.
   */
  public static synchronized NetworkContextMonitor getInstance() {
    if (instance == null) {
      DebugLog.debug(TAG, "<--> getInstance(++ CREATED ++)");
      instance = new NetworkContextMonitor();
    }
    return instance;
  }

  /**
   * Setup order matters, because each step below depends on fields that the steps before it fill
   * in.
   */
  @Override
  public synchronized void start(EngineContext engine) throws ConfigurationException {
    DebugLog.debug(TAG, "--> start()");
    super.start(engine);

    telephonyManager = (TelephonyManager) engine.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    DebugLog.debug(TAG, "getSystemService() -> TELEPHONY_SERVICE");
    connectivityManager = (ConnectivityManager) engine.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    DebugLog.debug(TAG, "getSystemService() -> CONNECTIVITY_SERVICE");
    wifiManager = (WifiManager) engine.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    DebugLog.debug(TAG, "getSystemService() -> WIFI_SERVICE");

    // The update methods below synchronize on state, so it must exist before any of them runs.
    state = new CollectorState();
    // Cleared so the first store calls compare against null rather than against objects from an
    // earlier run.
    storedNetwork = null;
    lastNetwork = null;
    subscriber = null;
    wifiNetwork = null;

    // Loads the regexes before initTetherState, which matches interface names against wifiRegexes.
    initTetherableRegexes();
    initTetherState();

    // The SIM update runs first so the subscriber id, SIM MCC and SIM country are in state before
    // the mobile update uses them for roaming and storeMobileNetwork.
    updateSimState();
    updateMobileState();
    updateWifiState();

    // Registers only when the engine has no stop pending; otherwise any old receiver is simply
    // dropped.
    updateReceiver(!engine.isStopRequested());
    DebugLog.debug(TAG, "<-- start()");
  }

  @Override
  public void stop() {
    DebugLog.debug(TAG, "--> stop()");
    synchronized (this) {
      if (isRunning()) {
        wifiNetwork = null;
        subscriber = null;
        storedNetwork = null;
        lastNetwork = null;
        state = null;

        wifiManager = null;
        connectivityManager = null;
        telephonyManager = null;

        // Unregisters the receiver so no further broadcasts are handled while the managers are
        // null.
        updateReceiver(false);
      }
    }

    super.stop();
    synchronized (NetworkContextMonitor.class) {
      // The next getInstance call builds a new monitor, which has to be started again before use.
      instance = null;
    }
    DebugLog.debug(TAG, "<-- stop()");
  }

  /**
   * Always tears down the current receiver first, so at most one exists; passing false only
   * removes it.
   */
  private void updateReceiver(boolean active) {
    if (receiver != null) {
      receiver.unregister();
      receiver = null;
    }
    if (active) {
      receiver = new NetworkContextReceiver(getEngineContext());
    }
  }

  /**
   * The base class gets the first chance to handle each message. Code 1 refreshes everything and
   * notifies only when something changed, and code 1001 processes the intent taken from the
   * receiver queue. The method always returns true, so unknown codes also count as handled.
   */
  @Override
  protected boolean handleMessage(Message msg) {
    if (!super.handleMessage(msg)) {
      switch (msg.what) {
        case 1:
          updateAllNetworkStates(true);
          break;
        case 1001:
          processReceiverIntent(takeReceiverIntent());
          break;
      }
    }
    return true;
  }

  @SuppressLint("MissingPermission")
  @Override
  public void processReceiverIntent(Intent intent) {
    DebugLog.debug(TAG, "processReceiverIntent. intent: " + intent);
    // The action goes through BroadcastActionFilter before the switch; an unmatched action is only
    // logged.
    String action = BroadcastActionFilter.filterAction(intent.getAction());
    switch (action) {
      case "android.intent.action.ANY_DATA_STATE":
      case "android.net.conn.CONNECTIVITY_CHANGE": {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Connectivity and data-state broadcasts always notify listeners, even when no state
        // changed.
        onConnectivityChanged();
        break;
      }
      case "android.intent.action.SIM_STATE_CHANGED":
        onSimStateChanged();
        break;
      case "android.net.conn.TETHER_STATE_CHANGED":
        // Tether changes carry their active interface list in the intent itself, so no manager is
        // queried.
        handleTetherState(intent);
        break;
      default:
        DebugLog.warn(TAG, DebugLog.format("Unexpected intent type: %s", action));
        break;
    }
  }


  @Override
  public void reset() {
    // Posted rather than run directly, so the refresh goes through handleMessage code 1 and
    // notifies listeners only when a state changed.
    postEmptyMessage(1);
  }

  /**
   * Refreshes all network states after a connectivity change.
   */
  private void onConnectivityChanged() {
    // Determine connected state, mobile provider, etc. and update database accordingly
    updateAllNetworkStates(false);
  }

  /**
   * Updates the SIM, mobile and Wi-Fi states and notifies the listeners.
   * @param isForced if true, listeners are only notified when a state has changed
   */
  private void updateAllNetworkStates(boolean isForced) {
    DebugLog.debug(TAG, "updateAllNetworkStates. onlyNotifyListenersWhenStateChanged: " + isForced);
    // Update the SIM states
    boolean sthHasBeenUpdated = updateSimState();
    DebugLog.debug(TAG, "After updateSimState, sthHasBeenUpdated is now: " + sthHasBeenUpdated);

    // Update all the mobile states
    sthHasBeenUpdated |= updateMobileState();
    // Uses |= rather than || so every update still runs and persists its values even after an
    // earlier one has already reported a change.
    DebugLog.debug(TAG, "After updateMobileState, sthHasBeenUpdated is now: " + sthHasBeenUpdated);

    // Update all the Wifi states
    sthHasBeenUpdated |= updateWifiState();
    DebugLog.debug(TAG, "After updateWifiState, sthHasBeenUpdated is now: " + sthHasBeenUpdated);

    // Notify if something has changed or notification is not limited to changes
    if (sthHasBeenUpdated || !isForced) {
      // Connectivity changes reach each listener as a pause call.
      notifyConnectivityChanged();
    }
    DebugLog.debug(TAG, "Current ActiveNetworkContextState - " + state);
  }

  /**
   * Refreshes the SIM state after a SIM state change.
   */
  private void onSimStateChanged() {
    // Only the SIM update runs and its result is discarded, so a SIM broadcast never calls
    // notifyConnectivityChanged; storeMobileSubscriber may still notify listeners about a new or
    // changed subscriber.
    updateSimState();
    DebugLog.debug(TAG, "Current ActiveNetworkContextState - " + state);
  }

  private void handleTetherState(Intent intent) {
    String wifiTetheringInterface = null;
    String usbTetheringInterface = null;
    // A missing extra counts as no active interfaces, which clears both tether flags and names
    // below.
    ArrayList<String> active = intent.getStringArrayListExtra("activeArray");

    if (active == null) {
      active = new ArrayList<>();
    }
    DebugLog.debug(TAG, "activeArray: " + active);
    boolean usbFound = false;
    // The first active interface that matches any USB pattern wins, and the flag then breaks the
    // outer loop. E.g. with active [a, b] where both match, only a is recorded.
    for (String s : active) {
      for (String usbRegex : usbRegexes) {
        if (s.matches(usbRegex)) {
          usbTetheringInterface = s;
          usbFound = true;
          break;
        }
      }
      if (usbFound) {
        break;
      }
    }
    boolean wifiFound = false;
    // Same scan for Wi-Fi patterns; one interface that matches both lists is recorded for both.
    for (String s : active) {
      for (String wifiRegex : wifiRegexes) {
        if (s.matches(wifiRegex)) {
          wifiTetheringInterface = s;
          wifiFound = true;
          break;
        }
      }
      if (wifiFound) {
        break;
      }
    }

    // All four fields are overwritten on every broadcast, so a tether type that is no longer
    // active goes back to false and null.
    state.setPendingPoll(usbFound);
    state.setSessionToken(usbTetheringInterface);
    state.setNetworkAvailable(wifiFound);
    state.setDeviceId(wifiTetheringInterface);
    // Listeners get resume on every tether broadcast, whether or not anything changed.
    notifyTetherStateChanged();
  }

  /**
   * If WIFI tethering is enabled when the app starts up, record the tethered interface
   */
  private void initTetherState() {
    DebugLog.debug(TAG, "initTetherState");
    boolean wifiApIsOn = false;
    final Boolean result;
    int wifiState = PermissionsUtil.getPermissionStatus(getContext(), android.Manifest.permission.ACCESS_WIFI_STATE);

    if (wifiState != 1) {
      return;
    }
    Method method2;
    try {
      // isWifiApEnabled is looked up by reflection; if it is missing or throws, the method logs
      // and returns without touching state.
      method2 = wifiManager.getClass().getMethod("isWifiApEnabled");
    } catch (NoSuchMethodException e) {
      DebugLog.reportError(TAG, "isWifiApEnabled NoSuchMethodException: " + e.getMessage());
      return;
    }

    try {
      result = (Boolean) method2.invoke(wifiManager);
    } catch (IllegalArgumentException e) {
      DebugLog.reportError(TAG, "isWifiApEnabled IllegalArgumentException: " + e.getMessage());
      return;
    } catch (IllegalAccessException e) {
      DebugLog.reportError(TAG, "isWifiApEnabled IllegalAccessException: " + e.getMessage());
      return;
    } catch (InvocationTargetException e) {
      DebugLog.reportError(TAG, "isWifiApEnabled InvocationTargetException: " + e.getMessage());
      return;
    }
    // A null result is handled like true, so the interface scan still runs when the call yields
    // nothing.
    if (result == null || result) {        // avoid unboxing operator on a null Boolean variable
      // Candidate names come from DataUsageCollector because no tether broadcast exists yet at
      // start; the first name matching a Wi-Fi pattern is kept.
      java.util.List<String> wifiTetherableIfaces = DataUsageCollector.getInterfaceNames(getEngineContext());
      String ifaceWifiTethered = null;
      for (String s : wifiTetherableIfaces) {
        for (String wifiRegex : wifiRegexes) {
          if (s.matches(wifiRegex)) {
            wifiApIsOn = true;
            ifaceWifiTethered = s;
            break;
          }
        }
        if (ifaceWifiTethered != null) {
          DebugLog.debug(TAG, "Found wifiTetheringInterface: " + ifaceWifiTethered);
          break;
        }
      }
      // State is written only when a match was found; otherwise it is left as the new
      // CollectorState had it.
      if (wifiApIsOn) {
        state.setNetworkAvailable(wifiApIsOn);
        state.setDeviceId(ifaceWifiTethered);
      }
    }
  }

  private void initTetherableRegexes() {
    usbRegexes = getTetherableRegexes("getTetherableUsbRegexs");
    wifiRegexes = getTetherableRegexes("getTetherableWifiRegexs");

    // Null checks are needed because the reflective call can return null, which
    // getTetherableRegexes passes through.
    if (usbRegexes != null) {
      for (String usbRegex : usbRegexes) {
        DebugLog.debug(TAG, "mUsbTetherableInterfaces: " + usbRegex);
      }
    }
    if (wifiRegexes != null) {
      for (String wifiRegex : wifiRegexes) {
        DebugLog.debug(TAG, "mWifiTetherableInterfaces: " + wifiRegex);
      }
    }
  }

  /**
   * Looks up a no-argument ConnectivityManager method by name and returns its String[] result. A
   * missing method or any failure leaves the initial empty array, so callers loop over nothing.
   */
  private String[] getTetherableRegexes(String apiName) {
    Method method = null;
    String[] ifaceRegexes = new String[]{};

    try {
      Class<?> class1 = connectivityManager.getClass();
      method = class1.getMethod(apiName);
    } catch (NoSuchMethodException e) {
      DebugLog.reportError(TAG, apiName + " NoSuchMethodException: " + e.getMessage());
    }

    if (method != null) {
      try {
        ifaceRegexes = (String[]) method.invoke(connectivityManager);
      } catch (IllegalArgumentException e) {
        DebugLog.reportError(TAG, apiName + " IllegalArgumentException: " + e.getMessage());
      } catch (IllegalAccessException e) {
        DebugLog.reportError(TAG, apiName + " IllegalAccessException: " + e.getMessage());
      } catch (InvocationTargetException e) {
        DebugLog.reportError(TAG, apiName + " InvocationTargetException: " + e.getMessage());
      } catch (Exception e) {
        DebugLog.reportError(TAG, apiName + " Exception: " + e.getMessage());
      }
    }
    return ifaceRegexes;
  }

  /**
   * Update the network info
   */
  @SuppressLint("MissingPermission")
  private boolean updateMobileState() {
    // Locks state so this read-compare-write sequence cannot interleave with the SIM and Wi-Fi
    // updates, which take the same lock.
    synchronized (state) {
      boolean statusChanged = false;
      boolean didRatTypeChange = false;
      boolean isConnected = false;
      boolean isRoamingStateChanged = false;
      // getVerbose holds the previous mobile-connected flag, which is written back with the new
      // value further down.
      final boolean wasConnected = state.getVerbose();
      final RadioAccessTechnology newRatType = RadioAccessTechnology.fromIndex(telephonyManager.getNetworkType());
      final String networkOperatorName = telephonyManager.getNetworkOperatorName();
      String newNetworkCountryIso = telephonyManager.getNetworkCountryIso();
      final String networkOperator = telephonyManager.getNetworkOperator().trim();
      // MCC and MNC start from the last known values, taken from state or settings with "-1" when
      // none is stored, and are replaced only by a usable operator string.
      String newNetworkOperatorMcc = getNetworkMcc();
      String newNetworkOperatorMnc = getNetworkMnc();
      boolean isRoaming = isRoaming();

      didRatTypeChange = newRatType != state.getProviderState();
      // Split a numeric network operator into its MCC and MNC parts
      if (!TextUtils.isEmpty(networkOperator) && TextUtils.isDigitsOnly(networkOperator)) {
        final int len = networkOperator.length();
        // Only 4 to 6 digit operator strings are split, with the first 3 digits as the MCC. E.g.
        // "310260" gives MCC "310" and MNC "260", while "12" or "1234567" keeps the previous
        // values.
        if (len > 3 && len < 7) {
          newNetworkOperatorMcc = networkOperator.substring(0, 3);
          newNetworkOperatorMnc = networkOperator.substring(3, len);
        }
      }

      NetworkInfo activeNetworkInfo = null;
      activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      // With the "-1" fallback this is false, so the MCC-based roaming comparison below is
      // skipped.
      boolean isNetworkOperatorValid = Integer.parseInt(newNetworkOperatorMcc) > 0;

      if (activeNetworkInfo == null) {
        isConnected = false;
        DebugLog.debug(TAG, "activeNetworkInfo was null");
      } else {
        // The listed mobile types and WiMAX count as a mobile connection; Wi-Fi or any other
        // active type means not mobile-connected.
        switch (activeNetworkInfo.getType()) {
          case ConnectivityManager.TYPE_MOBILE:
          case ConnectivityManager.TYPE_MOBILE_DUN:
          case ConnectivityManager.TYPE_MOBILE_HIPRI:
          case ConnectivityManager.TYPE_MOBILE_MMS:
          case ConnectivityManager.TYPE_MOBILE_SUPL:
          case ConnectivityManager.TYPE_WIMAX:
            //noinspection deprecation
            isConnected = true;
            break;
          default:
            isConnected = false;
            break;
        }
        // Connected state has been resolved, but now let's address the roaming state
        DebugLog.debug(TAG, DebugLog.format("isMobileRoaming = %s, isMobileConnected = %s",
            String.valueOf(isRoaming), String.valueOf(isConnected)));

        DebugLog.debug(TAG, DebugLog.format("activeNetworkInfo.getType() = %s, activeNetworkInfo = %s", activeNetworkInfo.getTypeName(), activeNetworkInfo.toString()));
      }

      // Roaming is decided in order. The platform's roaming flag comes first. Next, a network
      // country that differs from the SIM country in state, ignoring case. Last, with a valid MCC,
      // a network MCC that differs from the SIM MCC. E.g. network "fr" against SIM "de" gives
      // true. If none of these applies, the previous value stays.
      if (activeNetworkInfo != null && activeNetworkInfo.isRoaming()) {
        isRoaming = true;
      } else {
        if (TextUtils.isEmpty(newNetworkCountryIso)) {
          // An empty current country falls back to the last known one, which may come from
          // settings.
          newNetworkCountryIso = getNetworkCountryIso();
        }
        if (!TextUtils.isEmpty(newNetworkCountryIso)) {
          isRoaming = !newNetworkCountryIso.equalsIgnoreCase(state.getTimestamp());
        } else if (isNetworkOperatorValid) {
          isRoaming = Integer.parseInt(newNetworkOperatorMcc) != Integer.parseInt(state.getAccuracy());
        }
      }
      statusChanged = wasConnected != isConnected;
      // Must run before updateRoaming, because isRoaming() still returns the old value only until
      // updateRoaming writes the new one.
      isRoamingStateChanged = isRoaming() != isRoaming;
      state.setProviderState(newRatType);
      state.setVerbose(isConnected);
      // These setters write state and settings only when the value differs, and the matching
      // getters fall back to settings when state is empty.
      updateRoaming(isRoaming);
      setNetworkMcc(newNetworkOperatorMcc);
      setNetworkMnc(newNetworkOperatorMnc);
      setNetworkCountryIso(newNetworkCountryIso);

      DebugLog.debug(TAG, DebugLog.format("ratChanged: %s, connectionStateChanged: %s, roamingStateChanged: %s",
          String.valueOf(didRatTypeChange), String.valueOf(statusChanged), String.valueOf(isRoamingStateChanged)));
      // Runs after the setters so storeMobileNetwork reads the new MCC, MNC and country through
      // the getters.
      boolean newMobileNetworkStored = storeMobileNetwork();

      // This is the ultimate test of whether anything has changed.
      boolean changed = newMobileNetworkStored || didRatTypeChange
              || statusChanged || isRoamingStateChanged;
      return changed;
    }
  }

  /**
   * Update the Wi-Fi info from the accessed SSID and BSSID's
   */
  @SuppressLint("MissingPermission")
  private boolean updateWifiState() {
    synchronized (state) {
      boolean enabled = false;
      String ssid = null;

      String bssid = null;
      // Without permission status 1 the BSSID and SSID stay null, so storeWifiNetwork clears the
      // current network.
      int wifiState = PermissionsUtil.getPermissionStatus(getContext(), android.Manifest.permission.ACCESS_WIFI_STATE);
      if (wifiState == 1) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
          bssid = wifiInfo.getBSSID();
          ssid = wifiInfo.getSSID();
        }
      }

      // The connected flag comes from the Wi-Fi NetworkInfo, independent of whether the BSSID
      // could be read.
      NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if (networkInfo != null) {
        enabled = networkInfo.isConnected();
      } else {
        DebugLog.debug(TAG, "Wifi connection is not active.");
      }
      state.setAddress(bssid);
      state.setRegion(ssid);
      state.clearDirty();
      state.setEnabled(enabled);
      // The result reports only whether the selected network differs from the previous one; a
      // change in the enabled flag alone never counts.
      return storeWifiNetwork();
    }
  }

  /**
   * Get the mobile info.
   * @return whether the mobile info is updated
   */
  @SuppressLint("MissingPermission")
  private boolean updateSimState() {
    // Locks state like the other update methods, so SIM values and the change result are computed
    // as one step.
    synchronized (state) {
      boolean hadSimChanged = false;
      final int simState = telephonyManager.getSimState();
      String operatorAlpha = null;
      String simSerialNumber = null;
      String operator = null;
      String newNetworkOperatorMcc = null;
      String newNetworkOperatorMnc = null;
      String simCountryIso = null;
      String line1Number = null;

      // SIM details are read only when the SIM is ready and its operator string has at least 5
      // characters. Otherwise the previous state values stay and only storeMobileSubscriber runs.
      if (simState == TelephonyManager.SIM_STATE_READY) {
        operator = telephonyManager.getSimOperator();
        if (!TextUtils.isEmpty(operator) && operator.length() >= 5) {
          // At this point the flag means only that the SIM could be read; updateLastNetwork's
          // result replaces it below.
          hadSimChanged = true;

          // MCC and MNC come from CarrierUtil, not from the operator string just checked.
          newNetworkOperatorMcc = CarrierUtil.getMobileCountryCode(getContext());
          newNetworkOperatorMnc = CarrierUtil.getMobileNetworkCode(getContext());

          operatorAlpha = telephonyManager.getSimOperatorName();

          simCountryIso = telephonyManager.getSimCountryIso();

          try {
            int permission = PermissionsUtil.getPermissionStatus(getContext(), android.Manifest.permission.READ_PHONE_STATE);
            if (permission == 1) {
              simSerialNumber = telephonyManager.getSubscriberId();
            }
          } catch (SecurityException ex) {
            DebugLog.warn(TAG, "No permission. ex: " + ex.getMessage());
          }
          // Without a subscriber id, fall back to one built from the SIM's MCC and MNC
          if (simSerialNumber == null || simSerialNumber.isEmpty()) {
            // The id built here is what storeMobileSubscriber hashes, so the same MCC and MNC pair
            // always leads to the same subscriber record.
            simSerialNumber = AndroidUtil.formatVersionPair(newNetworkOperatorMcc, newNetworkOperatorMnc);
          }
          try {
            int permission = PermissionsUtil.getPermissionStatus(getContext(), android.Manifest.permission.READ_PHONE_STATE);
            if (permission == 1) {
              line1Number = telephonyManager.getLine1Number();
            }
          } catch (SecurityException ex) {
            DebugLog.warn(TAG, "No permission. ex: " + ex.getMessage());
            // Only the exception path sets an empty number; a status other than 1 leaves it null,
            // which storeMobileSubscriber turns into "-1".
            line1Number = "";
          }
        }
      }

      // Keep the SIM details in the current state
      if (hadSimChanged) {
        state.setLatitude(simSerialNumber);
        state.setLongitude(line1Number);
        state.setAccuracy(newNetworkOperatorMcc);
        state.setAltitude(newNetworkOperatorMnc);
        state.setTimestamp(simCountryIso);
        // From here the flag means that the SIM's network differs from lastNetwork, not merely
        // that the SIM was read.
        hadSimChanged = updateLastNetwork();
      }
      // The subscriber check runs even when no SIM is readable, using whatever subscriber id state
      // already holds.
      hadSimChanged |= storeMobileSubscriber();
      return hadSimChanged;
    }
  }

  /**
   * Returns true only when a network was resolved and differs from storedNetwork by equals. It
   * needs a subscriber id in state and a numeric MCC above zero; a non-numeric MNC is stored as
   * "-1". E.g. an MCC of "-1" (nothing known) returns false without touching the store.
   */
  private boolean storeMobileNetwork() {
    boolean isStored = false;
    MobileNetwork mobileNetwork = null;

    String networkOperatorMcc = getNetworkMcc();
    String networkOperatorMnc = getNetworkMnc();
    final String newNetworkCountryIso = getNetworkCountryIso();

    if (state.getLatitude() != null
            && StringUtils.isNumeric(networkOperatorMcc)
            && Integer.valueOf(networkOperatorMcc) > 0) {
      if (!StringUtils.isNumeric(networkOperatorMnc)) {
        networkOperatorMnc = "-1";
      }

      // Create or update the referenced mobile network while we're at it
      mobileNetwork = findOrCreateMobileNetwork(
              networkOperatorMcc, networkOperatorMnc,
              newNetworkCountryIso);
    }

    if (mobileNetwork != null && !mobileNetwork.equals(storedNetwork)) {
      setStoredNetwork(mobileNetwork);
      isStored = true;
    }
    return isStored;
  }

  /**
   * Builds the SIM's home network from the SIM MCC, MNC and country in state. It counts as
   * unchanged only when the result both equals and matches the current lastNetwork; otherwise it
   * replaces lastNetwork and returns true.
   */
  private boolean updateLastNetwork() {
    MobileNetwork simNetwork = findOrCreateMobileNetwork(state.getAccuracy(),
        state.getAltitude(), state.getTimestamp());
    boolean isUpdated = simNetwork.equals(getSecondaryStore())
          && simNetwork.matches(getSecondaryStore());
    if (!isUpdated) {
      setLastNetwork(simNetwork);
      isUpdated = true;
    } else {
      isUpdated = false;
    }
    return isUpdated;
  }

  /**
   * Looks up by MCC and MNC only. A missing row is inserted with the given country, and an
   * existing row's country is overwritten only by a different non-null value, so null never clears
   * a stored country.
   */
  private MobileNetwork findOrCreateMobileNetwork(String mcc, String mnc,
                                                  String isoCountryCode) {
    MobileNetwork mobileNetwork2;

    DataStore persistentStore = getPersistentStore();
    mobileNetwork2 = persistentStore.findMobileNetwork(mcc, mnc);

    if (mobileNetwork2 == null) {
      mobileNetwork2 = new MobileNetwork();
      mobileNetwork2.setMcc(mcc);
      mobileNetwork2.setMnc(mnc);
      mobileNetwork2.setIsoCountryCode(isoCountryCode);
      persistentStore.insertMobileNetwork(mobileNetwork2);
    } else if (isoCountryCode != null
            && !isoCountryCode.equals(mobileNetwork2.getIsoCountryCode())) {
      mobileNetwork2.setIsoCountryCode(isoCountryCode);
      persistentStore.updateMobileNetwork(mobileNetwork2);
    }
    return mobileNetwork2;
  }

  /**
   * Resolves the subscriber record for the hashed id in state, updates the subscriber_id settings,
   * and returns whether the in-memory subscriber object changed.
   */
  private boolean storeMobileSubscriber() {
    DebugLog.debug(TAG, "storeMobileSubscriber");
    boolean isStored = false;
    boolean newSubscriber = false;
    boolean hasIdChanged = false;
    String imsi = null;
    String phone = null;
    String hashedSubscriberId = null;
    String md5HashedSubscriberId = null;
    String hashedPhone = null;

    DataStore persistentStore = getPersistentStore();
    // With no subscriber id in state, imsi and phone stay null and the last known hashed id from
    // settings is reused, or "-1" when none was stored.
    if (state.getLatitude() != null) {
      imsi = state.getLatitude();
      phone = state.getLongitude();
    }
    if (imsi == null) {
      hashedSubscriberId = persistentStore.getString(
              "last_known_subscriber_id", "-1");
    } else {
      // The same id is digested twice: sha256Hex gives the lookup key, and digestHex gives the
      // second hash kept on the record.
      hashedSubscriberId = CryptUtil.sha256Hex(imsi);

    }
    if (phone == null) {
      hashedPhone = "-1";
    } else {
      hashedPhone = CryptUtil.sha256Hex(phone);
    }

    if (imsi == null) {
      md5HashedSubscriberId = "-1";
    } else {
      md5HashedSubscriberId = CryptUtil.digestHex(imsi);
    }

    MobileSubscriber mobileSubscriber2 =
            persistentStore.findMobileSubscriber(hashedSubscriberId);

    String lastId;
    // A new record counts as a new subscriber only for a real id; a record keyed "-1" is saved
    // without triggering the notification below.
    if (mobileSubscriber2 == null) {
      newSubscriber = !hashedSubscriberId.equals("-1");
      mobileSubscriber2 = new MobileSubscriber();
      mobileSubscriber2.setHashedImsi(hashedSubscriberId);
      mobileSubscriber2.setHashedPhoneNumber(hashedPhone);
      mobileSubscriber2.setMobileNetwork(getSecondaryStore());
      mobileSubscriber2.setMd5HashedImsi(md5HashedSubscriberId);
      persistentStore.saveMobileSubscriber(mobileSubscriber2, true);
    } else {
      lastId = persistentStore.getString("subscriber_id", null);
      // For an existing record, the id counts as changed when it differs from the subscriber_id
      // setting; a differing digestHex value, other than "-1", also counts and is written back to
      // the row.
      hasIdChanged = !(hashedSubscriberId.equals("-1") || hashedSubscriberId.equals(lastId));
      if (!(md5HashedSubscriberId.equals("-1")
              || md5HashedSubscriberId.equals(mobileSubscriber2
              .getMd5HashedImsi()))) {
        mobileSubscriber2.setMd5HashedImsi(md5HashedSubscriberId);
        hasIdChanged = true;
        persistentStore.updateMobileSubscriber(mobileSubscriber2);
      }
    }

    // isStored only tracks whether the in-memory subscriber object changed, separately from the
    // id-change logic below.
    if (!mobileSubscriber2.equals(subscriber)) {
      setSubscriber(mobileSubscriber2);
      isStored = true;
    }

    // subscriber_id is written even for "-1", but last_known_subscriber_id and the notification
    // happen only for a real id. E.g. after a swap to a SIM whose record already exists, lastId
    // differs, both settings update and listeners get setActive(false).
    if (newSubscriber || hasIdChanged) {
      persistentStore.updateSetting("subscriber_id",
              hashedSubscriberId);
      if (!hashedSubscriberId.equals("-1")) {
        persistentStore.updateSetting(
                "last_known_subscriber_id", hashedSubscriberId);
        notifyMobileSubscriberChanged(newSubscriber);
      }
    }
    return isStored;
  }

  /**
   * Resolves the network for the current BSSID and SSID, creating an unsaved record when the store
   * has none. A non-public network is probed when connected and only persisted when not. With no
   * BSSID the selection is cleared, and a change is reported only if a network had been selected.
   */
  private boolean storeWifiNetwork() {
    DebugLog.debug(TAG, "storeWifiNetwork");
    boolean isStored = true;
    WifiNetwork config;
    DataStore persistentStore = getPersistentStore();
    String bssid = state.getAddress();
    String ssid = state.getRegion();
    boolean enabled = state.getEnabled();
    if (StringUtils.isEmpty(bssid)) {
      config = null;
      if (getConfig() == null) {
        isStored = false;
      }
    } else {
      if (ssid == null) {
        // A null SSID becomes "" so both the lookup and a new record use "" rather than null.
        ssid = "";
      }
      config = persistentStore.findWifiNetwork(bssid, ssid);
      if (config == null) {
        config = new WifiNetwork();
        config.setBssid(bssid);
        config.setSsid(ssid);
      }
      if (!config.isPublic()) {
        if (enabled) {
          probeWifiNetwork(persistentStore, config);
        } else {
          persistWifiNetwork(persistentStore, config);
        }
      }
      // Compared before setWifiNetwork replaces the selection, so getConfig still returns the
      // previous network here.
      isStored = !config.equals(getConfig());
    }
    setWifiNetwork(config);
    return isStored;
  }


  private static void persistWifiNetwork(DataStore persistentStore,
                                         WifiNetwork config) {
    // An id of 0 marks a record that was never saved. Any other id takes the update path.
    if (config.getId() == 0) {
      persistentStore.insertWifiNetwork(config);
    } else {
      persistentStore.updateWifiNetwork(config);
    }
  }

  /**
   * If the store already has a public network with the same SSID, this one is marked public
   * without any request. Otherwise it is marked private, persisted, and one HTTP request is sent
   * whose response sets the public flag; both callbacks persist again and clear
   * pendingWifiNetwork.
   */
  private void probeWifiNetwork(final DataStore persistentStore,
                                final WifiNetwork config) {
    String ssid = config.getSsid() == null ? "" : config.getSsid();
    WifiNetwork matchedConfig =
            persistentStore.findPublicWifiNetwork(ssid);
    if (matchedConfig != null && matchedConfig.isPublic()) {
      config.setPublic(true);
      persistWifiNetwork(persistentStore, config);
      return;
    }
    // Only one probe per BSSID at a time
    synchronized (pendingLock) {
      // A call for the BSSID that is already being probed returns here without sending a request.
      if (pendingWifiNetwork == null
              || !StringUtils.equalsNullSafe(pendingWifiNetwork.getBssid(),
              config.getBssid())) {
        pendingWifiNetwork = config;
      } else {
        return;
      }
    }
    // Persisted as private before the request, so the network has a stored row before any response
    // arrives.
    config.setPublic(false);
    persistWifiNetwork(persistentStore, config);
    String apiKey = ApiKeyUtil.getApiKey(getContext());
    UrlRequests.get(EngineConstants.httpScheme, "wifi-test.example",
        "invalid_url_for_testing_public_wifi_access_points", apiKey,
        new ResponseHandler() {
          private boolean isPublicWifi(byte[] responseBody) {
            try {
              String responseString = responseBody == null ? null : new String(
                  responseBody, "UTF-8");
              // Any body other than the engine's empty value counts as public, including a null or
              // empty body; only an exact match means private.
              if (responseString == null || responseString.isEmpty()
                  || !responseString.equals(EngineConstants.emptyValue)) {
                // Public wifi
                DebugLog.debug(TAG, "Public wifi.");
                return true;
              } else {
                // Private wifi
                DebugLog.debug(TAG, "Private wifi.");
                return false;
              }
            } catch (UnsupportedEncodingException ex) {
              DebugLog.reportError(TAG, "Caught an exception. ex: " + ex.getMessage());
            }
            // A decoding failure is treated as private.
            return false;
          }

          @Override
          public void onSuccess(int statusCode, byte[] responseBody) {
            config.setPublic(isPublicWifi(responseBody));
            persistWifiNetwork(persistentStore, config);
            DebugLog.debug(TAG, "onSuccess. statusCode: " + statusCode);
            DebugLog.debug(TAG, "onSuccess. responseString: " + Arrays.toString(responseBody));

            // Clearing lets the next probe for this BSSID go ahead.
            clearPendingWifiNetwork();
          }

          @Override
          public void onFailure(int statusCode, byte[] responseBody) {
            // Only 3xx failures have their body inspected; every other failure status marks the
            // network private.
            if (statusCode < 300
                || statusCode >= 400) {
              config.setPublic(false);
              persistWifiNetwork(persistentStore, config);
            } else {
              config.setPublic(isPublicWifi(responseBody));
              persistWifiNetwork(persistentStore, config);
            }
            DebugLog.debug(TAG, "onFailure. statusCode: " + statusCode);
            DebugLog.debug(TAG, "onFailure. responseString: " + Arrays.toString(responseBody));

            clearPendingWifiNetwork();
          }
        });
  }

  private void clearPendingWifiNetwork() {
    synchronized (pendingLock) {
      pendingWifiNetwork = null;
    }
  }


  /**
   * Each listener is cast to CollectorListener, so every registered listener must implement it.
   */
  private void notifyConnectivityChanged() {
    DebugLog.debug(TAG, "notifyConnectivityChanged");
    synchronized(listeners) {
      if (listeners.size() > 0) {
        for (Listener obj : listeners) {
          CollectorListener listener = (CollectorListener) obj;
          listener.pause();
        }
      }
    }
  }

  private void notifyMobileSubscriberChanged(boolean isNew) {

    // When the engine is not enabled, a check-in for the current subscriber is queued with the
    // NewSim or SimChange flag before listeners are told.
    if (!getEngineContext().isEnabled()) {
      String subscriptionFlag = isNew ? "NewSim" : "SimChange";

      DataStore persistentStore = getPersistentStore();
      // storeMobileSubscriber updates the subscriber before it calls this method, so this is the
      // new record.
      MobileSubscriber settings = getMobileSubscriber();
      persistentStore.queueCheckIn(settings, subscriptionFlag);
    }
    DebugLog.debug(TAG, "notifyMobileSubscriberChanged");

    synchronized(listeners) {
      if (listeners.size() > 0) {
        for (Listener obj : listeners) {
          CollectorListener listener = (CollectorListener) obj;
          // Listeners receive whether the subscriber is new rather than a changed id.
          listener.setActive(isNew);
        }
      }
    }
  }


  /**
   * Tether changes reach each listener as a resume call.
   */
  private void notifyTetherStateChanged() {
    DebugLog.debug(TAG, "notifyTetherStateChanged");
    synchronized(listeners) {
      if (listeners.size() > 0) {
        for (Listener obj : listeners) {
          CollectorListener listener = (CollectorListener) obj;
          listener.resume();
        }
      }
    }
  }

  @Override
  public MobileNetwork getPrimaryStore() {
    // Network of the operator currently serving the device.
    return storedNetwork;
  }

  private void setStoredNetwork(MobileNetwork value) {
    storedNetwork = value;
  }

  @Override
  public MobileNetwork getSecondaryStore() {
    // Home network of the SIM.
    return lastNetwork;
  }

  private void setLastNetwork(MobileNetwork value) {
    lastNetwork = value;
  }

  @Override
  public MobileSubscriber getMobileSubscriber() {
    return subscriber;
  }

  private void setSubscriber(MobileSubscriber value) {
    subscriber = value;
  }

  @Override
  public WifiNetwork getConfig() {
    return wifiNetwork;
  }

  private void setWifiNetwork(WifiNetwork value) {
    wifiNetwork = value;
  }

  @Override
  public RadioAccessTechnology getProviderStateRecord() {
    return state.getProviderState();
  }

  public String getSubscriberId() {
    // Raw subscriber id, or the MCC and MNC based id, as read by updateSimState before any
    // hashing.
    return state.getLatitude();
  }

  @Override
  public boolean isTracking() {
    // Wi-Fi connected flag from updateWifiState.
    return state.getEnabled();
  }

  @Override
  public boolean isUploading() {
    // Mobile-connected flag from updateMobileState.
    return state.getVerbose();
  }

  @Override
  public boolean isRetrying() {
    // True when either the mobile or the Wi-Fi connection is up.
    return isUploading() ||
        isTracking();
  }

  @Override
  public boolean isConnected() {
    // USB tether active flag from handleTetherState.
    return state.getPendingPoll();
  }

  @Override
  public boolean isSyncing() {
    // Wi-Fi tether active flag from handleTetherState or initTetherState.
    return state.getNetworkAvailable();
  }

  @Override
  public String getUserId() {
    // Name of the active USB tether interface, or null.
    return state.getSessionToken();
  }

  @Override
  public String getApiKey() {
    // Name of the active Wi-Fi tether interface, or null.
    return state.getDeviceId();
  }

  @Override
  public boolean isReady() {
    // True while roaming without a Wi-Fi connection.
    return isRoaming() && !isTracking();
  }

  @Override
  public boolean isRoaming() {
    // An in-memory value of null falls back to the stored roaming state, with false when none is
    // stored.
    Boolean isRoaming = state.getOptedOut();
    return isRoaming == null ? Boolean.parseBoolean(getPersistentStore().getString("last_known_roaming_state", "false")) : isRoaming;
  }

  /**
   * Writes state and the setting only when the value flips, so the stored roaming state is
   * refreshed just on real changes.
   */
  private void updateRoaming(boolean isPaused) {
    if (isRoaming() != isPaused) {
      state.setOptedOut(isPaused);
      getPersistentStore().updateSetting("last_known_roaming_state", String.valueOf(isPaused));
    }
  }

  public String getNetworkCountryIso() {
    // An empty value in state falls back to the stored country, then to "".
    String ret = state.getGuid();
    return TextUtils.isEmpty(ret) ? getPersistentStore().getString("last_known_network_country_iso", "") : ret;
  }

  private void setNetworkCountryIso(String value) {
    // Writes only on a change; an empty value is written to both state and settings, so the getter
    // then returns "".
    if (!TextUtils.equals(value, getNetworkCountryIso())) {
      state.setGuid(value);
      getPersistentStore().updateSetting("last_known_network_country_iso", value);
    }
  }

  private String getNetworkMcc() {
    // An empty value in state falls back to the stored MCC, then to "-1".
    String ret = state.getCountryCode();
    return TextUtils.isEmpty(ret) ? getPersistentStore().getString("last_known_network_mcc", "-1") : ret;
  }

  private void setNetworkMcc(String value) {
    // Compared through the getter, so a value equal to the stored setting is not written again.
    if (!TextUtils.equals(value, getNetworkMcc())) {
      state.setCountryCode(value);
      getPersistentStore().updateSetting("last_known_network_mcc", value);
    }
  }

  private String getNetworkMnc() {
    // An empty value in state falls back to the stored MNC, then to "-1".
    String ret = state.getCarrier();
    return TextUtils.isEmpty(ret) ? getPersistentStore().getString("last_known_network_mnc", "-1") : ret;
  }

  private void setNetworkMnc(String value) {
    // Compared through the getter, so a value equal to the stored setting is not written again.
    if (!TextUtils.equals(value, getNetworkMnc())) {
      state.setCarrier(value);
      getPersistentStore().updateSetting("last_known_network_mnc", value);
    }
  }
}
