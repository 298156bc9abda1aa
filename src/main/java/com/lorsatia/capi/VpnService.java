/*
 * Runs the device VPN: it starts a tunnel thread, builds the system VPN interface from the current
 * network state, and hands the interface's file descriptor to TunnelProvider. A start command
 * loads the stored configuration and shows a foreground notification. It then either fetches an
 * encrypted tunnel configuration or starts a VpnThread, whose looper becomes the place where
 * network changes are handled. Network changes arrive through a NetworkCallback on API 28 and
 * later, or through broadcasts on older releases. Each change either restarts the tunnel through
 * the main thread or posts an interface rebuild onto the tunnel looper. Tunnel status and its
 * listener are static, guarded by the class lock, and status changes reach the listener on the
 * main thread.
 */
package com.lorsatia.capi;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Objects;

/**
 * The superclass is written fully qualified because this class has the same simple name; Builder
 * and START_STICKY below come from it.
 */
public class VpnService extends android.net.VpnService {
    private static final String TAG = "VpnService";

    /**
     * May be null, in which case status changes are still stored but not delivered.
     */
    private static TunnelStatusListener sTunnelStatusListener;

    static synchronized TunnelStatusListener getTunnelStatusListener() {
        return sTunnelStatusListener;
    }

    static synchronized void setTunnelStatusListener(TunnelStatusListener listener) {
        sTunnelStatusListener = listener;
    }

    /**
     * Starts as Disconnected, and stopInternal treats this value as meaning there is nothing to
     * tear down.
     */
    private static CAPI.TunnelStatus sTunnelStatus = CAPI.TunnelStatus.Disconnected;

    static synchronized CAPI.TunnelStatus getTunnelStatus() {
        return sTunnelStatus;
    }

    static synchronized void setTunnelStatus(CAPI.TunnelStatus status) {
        sTunnelStatus = status;
    }

    /**
     * Replaced on each start; shouldStartTunnel checks whether it is still alive before starting
     * another.
     */
    private VpnThread mPacketTunnelThread = null;

    private ConnectivityManager.NetworkCallback mNetworkCallback;
    private CAPIBroadcastReceiver mCAPIBroadcastReceiver;

    /**
     * Set by VpnThread from inside its run after Looper.prepare, so it stays null for a short time
     * after the thread starts; startOrNotifyTunnel posts work only while it is non-null.
     */
    private Looper mPacketTunnelLooper = null;

    /**
     * Created lazily and dropped on every tunnel start, so each new thread queries network state
     * with a fresh manager.
     */
    private NetworkInterfaceManager mNetworkInterfaceManager = null;

    synchronized Looper getLooper() {
        return mPacketTunnelLooper;
    }

    synchronized void setLooper(Looper looper) {
        mPacketTunnelLooper = looper;
    }

    /**
     * quitSafely lets messages already due run before Looper.loop returns in VpnThread, which then
     * stops TunnelProvider. Clearing the thread reference lets shouldStartTunnel treat the tunnel
     * as not running.
     */
    synchronized void stopPacketTunnelThread() {
        if (mPacketTunnelLooper != null) {
            mPacketTunnelLooper.quitSafely();
            mPacketTunnelLooper = null;
        }
        mPacketTunnelThread = null;
    }

    void startPacketTunnelThread(boolean shouldFetchEncryptedTunnelConfiguration) {
        stopPacketTunnelThread(); //Forcefully stop/clean up any leftovers
        synchronized (this) {
            // Forces the new thread's first interface build to use a newly created manager instead
            // of state recorded by the previous thread.
            mNetworkInterfaceManager = null;
            mPacketTunnelThread = new VpnThread(this, shouldFetchEncryptedTunnelConfiguration);
            mPacketTunnelThread.start();
        }
    }

    /**
     * Runs on the tunnel thread right after its first interface attempt. If that attempt set
     * ConnectionFailed, shutdown nulls the looper, so VpnThread skips Looper.loop and exits.
     * Otherwise the persisted running state lets shouldStartTunnel restart the tunnel later.
     */
    void onPacketTunnelThreadStart() {
        CAPI.TunnelStatus status = getTunnelStatus();
        switch (status) {
            case ConnectionFailed:
                shutdown();
                return;
            default:
                ConfigurationStore.setPersistedRunningState(getApplicationContext(), true);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lorsatia.capi.TUNNEL_STARTED"));
                notifyLifecycleEvent(CAPI.TunnelStatus.Connected);
                break;
        }
    }

    /**
     * Shares the class lock with the status accessors. A repeated status is dropped, so two
     * Connected reports notify only once. The new status is stored at once, but the listener runs
     * later on the main looper.
     */
    static synchronized void notifyLifecycleEvent(CAPI.TunnelStatus status) {
        if (status == getTunnelStatus()) {
            return;
        }

        setTunnelStatus(status);

        if (getTunnelStatusListener() != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String.format(Locale.CANADA, "<-> notifyLifecycleEvent(%s)", status.toString());
                    // The listener may have been cleared since the post (a screen paused or left).
                    TunnelStatusListener listener = getTunnelStatusListener();
                    if (listener != null) {
                        listener.onTunnelStatusChanged(status);
                    }
                }
            });
        } else {
            String.format(Locale.CANADA, "<-> notifyLifecycleEvent(Not delivering - %s, no listener)", status.toString());
        }
    }

    /**
     * Runs on every start request. The register methods check their fields, so a repeated start
     * does not register twice, but startTunnel runs each time and replaces the tunnel thread.
     * START_STICKY asks the system to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startTunnel();
        registerBroadcastReceiver();
        registerNetworkCallbackListener();
        return START_STICKY;
    }

    /**
     * Called when the VPN permission is taken away, so the tunnel is torn down before the platform
     * handles the revoke.
     */
    @Override
    public void onRevoke() {
        stopInternal();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopInternal();
        super.onDestroy();
    }

    /**
     * Configures CAPI from both stores before choosing how to start. When option 4L is set and
     * nothing is stored, the fetch callback starts the thread later. Otherwise the thread starts
     * now, and with the option set it fetches again once it runs.
     */
    void startTunnel() {
        CAPI.Configuration configuration = ConfigurationStore.load(this);
        CAPI.EncryptedTunnelConfiguration encryptedTunnelConfiguration = EncryptedTunnelConfigurationStore.load(this);

        boolean shouldFetchEncryptedTunnelConfiguration = configuration.isOptionEnabled(4L);

        CAPI.configure(this, configuration);
        CAPI.configureEncryptedTunnel(this, encryptedTunnelConfiguration);

        // Returns null when no notification class can be loaded, in which case the service is not
        // promoted to the foreground.
        Notification notification = showVpnNotification(configuration);
        promoteToForegroundIfNecessary(notification);

        if (shouldFetchEncryptedTunnelConfiguration && encryptedTunnelConfiguration == null) {
            fetchEncryptedTunnelConfiguration();
        } else {
            startPacketTunnelThread(shouldFetchEncryptedTunnelConfiguration);
        }
    }

    /**
     * After stopInternal sets Disconnected, the onDestroy that follows stopSelf calls stopInternal
     * again, and that second call returns at its guard.
     */
    private void shutdown() {
        stopInternal();
        stopSelf();
    }

    private void stopInternal() {
        // Makes teardown run once. The first call ends by setting Disconnected, so later calls
        // from onRevoke or onDestroy return here.
        if (getTunnelStatus() == CAPI.TunnelStatus.Disconnected) return;

        // Listeners are removed before the looper is quit, so later network events are not
        // delivered to this service.
        unregisterNetworkCallbackListener();
        unregisterBroadCastReceiver();
        // With the running state false, shouldStartTunnel returns false, and later network events
        // do not restart the tunnel.
        ConfigurationStore.setPersistedRunningState(this, false);
        stopPacketTunnelThread();
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lorsatia.capi.TUNNEL_STOPPED"));
        notifyLifecycleEvent(CAPI.TunnelStatus.Disconnected);
    }

    /**
     * Runs on the tunnel looper. A Wi-Fi state change forces a rebuild. A general connectivity
     * change rebuilds only if queryNetworkState reports a change. A fully removed package clears
     * TunnelProvider's package cache. Other actions are ignored.
     */
    void onBroadcastIntentReceived(Intent intent) {
        String action = intent.getAction();
        if (action == null) return;

        switch (action) {
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                establishVPNInterface();
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                establishVPNInterfaceIfNecessary();
                break;
            case Intent.ACTION_PACKAGE_FULLY_REMOVED:
                TunnelProvider.flushPackageInfoCache();
                break;
        }
    }

    /**
     * Not synchronized itself; both callers shown here already hold the service lock.
     */
    private NetworkInterfaceManager getNetworkInterfaceManager() {
        if (mNetworkInterfaceManager == null) {
            mNetworkInterfaceManager = new NetworkInterfaceManager(this);
        }
        return mNetworkInterfaceManager;
    }

    void establishVPNInterfaceIfNecessary() {
        establishVPNInterface(null, null, false);
    }

    void establishVPNInterface() {
        establishVPNInterface(null, null, true);
    }

    /**
     * Synchronized on the service, the same lock startOrNotifyTunnel uses, so rebuilds do not
     * overlap with start decisions. Null network and link properties leave the manager to query
     * the current state itself.
     */
    private synchronized void establishVPNInterface(Network network, LinkProperties linkProperties, boolean force) {
        String.format(Locale.CANADA, "--- establishVPNInterface(%s, %s, force: %b)", network == null ? "" : network.toString(), linkProperties == null ? "" : linkProperties.toString(), force);

        NetworkInterfaceManager networkInterfaceManager = getNetworkInterfaceManager();

        boolean networkStateChanged = networkInterfaceManager.queryNetworkState(network, linkProperties);
        if (networkStateChanged || force == true) { // only when the state changed or when forced

            Builder builder = new Builder()
                    .setMtu(1500);

            CAPI.Configuration configuration = CAPI.getPersistedConfiguration(this);
            if (configuration != null) {
                //Set the session name shown for the tunnel
                builder.setSession(configuration.tunnelDisplayName);
                try {
                    //Set an optional configuration activity when the user clicks the notification
                    CharSequence tunnelNotificationConfigureClassName = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("tunnelNotificationConfigureClassName");
                    Intent tunnelNotificationConfigureIntent = new Intent(getApplicationContext(), Class.forName(tunnelNotificationConfigureClassName.toString()));
                    // Request code 0 with FLAG_UPDATE_CURRENT makes each rebuild reuse the same
                    // PendingIntent instead of creating a new one.
                    PendingIntent tunnelNotificationPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, tunnelNotificationConfigureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setConfigureIntent(tunnelNotificationPendingIntent);
                } catch (PackageManager.NameNotFoundException | ClassNotFoundException | NullPointerException e) {
                    new StringBuilder("Could not set a PendingIntent for the system VPN notification: ").append(e.getMessage());
                }
            }

            if (networkInterfaceManager.hasIPv4Route()) {
                builder.addAddress("10.10.10.1", 30);
                builder.addRoute("0.0.0.0", 0);
            }

            if (networkInterfaceManager.hasIPv6Route()) {
                // The IPv6 counterpart: a /126 prefix also spans four addresses, and ::/0 captures
                // all IPv6 traffic, added only when the network has an IPv6 route.
                builder.addAddress("AAAA:BBBB:CCCC:DDDD:EEEE:FFFF:0A0A:0A01", 126);
                builder.addRoute("::", 0);
            }

            // Throws NameNotFoundException when that package is not installed; ignoring it lets
            // the interface still be built.
            try {
                // Exclude Google Play from the VPN
                builder.addDisallowedApplication("com.android.vending");
            } catch (PackageManager.NameNotFoundException e) {
                // Ignore
            }

            String.format(Locale.CANADA, "\nNetwork State = \n{\n%s\n}", networkInterfaceManager);

            // Allowing certain DNS servers to be accessed
            for (String dnsServer : networkInterfaceManager.getDNSServers()) {
                try {
                    InetAddress inetAddress = InetAddress.getByName(dnsServer);

                    // A server is added only when its address family is routed through the tunnel,
                    // so an IPv6 resolver is skipped on an IPv4-only network.
                    if ((networkInterfaceManager.hasIPv4Route() && inetAddress instanceof Inet4Address)
                            || (networkInterfaceManager.hasIPv6Route() && inetAddress instanceof Inet6Address)) {
                        // The prefix length is the address byte count times 8: a 4-byte IPv4
                        // address gives /32 and a 16-byte IPv6 address gives /128, so each route
                        // is a host route to that single server.
                        builder.addRoute(dnsServer, inetAddress.getAddress().length * 8);
                        builder.addDnsServer(dnsServer);

                        String.format(Locale.CANADA, "Added DNS server %s", dnsServer);
                    }
                } catch (UnknownHostException e) {
                    // Ignore Exception
                    e.printStackTrace();
                }
            }

            ParcelFileDescriptor vpnFd = null;
            try {
                // Without any route, establish is skipped and vpnFd stays null. establish itself
                // returns null when the app is not prepared for VPN use.
                if (networkInterfaceManager.hasRoute()) {
                    vpnFd = builder.establish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With no interface, the provider is stopped, and the tunnel status is left as it was.
            if (vpnFd == null) {
                TunnelProvider.stop();
                return;
            }

            //Acquire a raw FD from the VPN interface
            int fd = vpnFd.detachFd();

            // detachFd hands over the raw descriptor, which the ParcelFileDescriptor then no
            // longer closes, so TunnelProvider owns it. A running provider switches to the new
            // descriptor without restarting; otherwise it is started with this service.
            if (TunnelProvider.isRunning()) {
                //Soft handover
                TunnelProvider.updateVpnFd(fd);
                String.format(Locale.CANADA, "--- establishVPNInterface(Soft handover to FD %d)", fd);
            } else {
                //Start fresh
                TunnelProvider.start(this, fd);
                String.format(Locale.CANADA, "--- establishVPNInterface(Starting TunnelProvider with FD %d)", fd);
            }

            //Ensure the process started successfully
            if (!TunnelProvider.isRunning()) {
                // onPacketTunnelThreadStart and the runnable posted in startOrNotifyTunnel both
                // read this status and shut the service down.
                notifyLifecycleEvent(CAPI.TunnelStatus.ConnectionFailed);
                return;
            }

            //Update any current connectivity settings
            TunnelProvider.updateNetworkInfo(EncryptedTunnelConfigurationStore.loadExcludedSSIDs(this), networkInterfaceManager);

            CAPI.logIPGeocodedLocation();
        }
    }

    @Keep
    @SuppressWarnings("unused")
    public String lookupPackage(int uid) {
        // 1000 is Android's system uid, reported by its shared-user name. Several packages sharing
        // a uid are joined with spaces, for example "a.b c.d". An unknown uid returns null.
        if (uid == 1000) {
            return "android.uid.system";
        }
        String[] packageNames = getPackageManager().getPackagesForUid(uid);
        return packageNames != null ? TextUtils.join(" ", packageNames) : null;
    }

    /**
     * Loads the class named in manifest metadata and calls its public no-argument constructor. It
     * then invokes the class's declared createAndShowConnectedNotification(Context), which both
     * shows and returns the notification. Any failure in this chain returns null.
     */
    private Notification showVpnNotification(CAPI.Configuration configuration) {
        try {
            //Build and show the foreground notification
            CharSequence tunnelNotificationManagerClassName = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("tunnelNotificationManagerClassName");
            Class<?> notificationManagerClass = Class.forName(tunnelNotificationManagerClassName.toString());
            Object notificationManager = notificationManagerClass.newInstance();
            Method createMethod = notificationManagerClass.getDeclaredMethod("createAndShowConnectedNotification", Context.class);
            return (Notification) createMethod.invoke(notificationManager, getApplicationContext());
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassCastException
                | ClassNotFoundException | InstantiationException | PackageManager.NameNotFoundException
                | NullPointerException e) {
            e.getMessage();
        }
        return null;
    }

    private void promoteToForegroundIfNecessary(Notification notification) {
        if (notification == null) return;
        // startForeground with id 1 is called only on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, notification);
        }
    }

    /**
     * Compares the fetched configuration with the one stored when the fetch began. Both null means
     * none is available, so the tunnel fails and shuts down. Equal non-null values change nothing.
     * A different non-null value is applied, and the thread is restarted with fetching off so it
     * does not fetch again. A null result while one is stored keeps the stored one.
     */
    void fetchEncryptedTunnelConfiguration() {
        CAPI.EncryptedTunnelConfiguration currentConfiguration = EncryptedTunnelConfigurationStore.load(this);
        APIController.fetchEncryptedTunnelConfiguration(this, new APIController.EncryptedTunnelConfigurationFetchCompletion() {
            @Override
            public void onConfigurationFetched(CAPI.EncryptedTunnelConfiguration encryptedTunnelConfiguration) {
                if (Objects.equals(encryptedTunnelConfiguration, currentConfiguration)) {
                    if (encryptedTunnelConfiguration == null) {
                        notifyLifecycleEvent(CAPI.TunnelStatus.ConnectionFailed);
                        shutdown();
                    }
                } else if (encryptedTunnelConfiguration != null) {
                    CAPI.configureEncryptedTunnel(VpnService.this, encryptedTunnelConfiguration);
                    startPacketTunnelThread(false);
                }
            }
        });
    }

    /**
     * Refreshes network state before checking routes, so the start decision uses current state
     * rather than what was recorded by the last rebuild.
     */
    boolean hasViableRoute() {
        NetworkInterfaceManager networkInterfaceManager = getNetworkInterfaceManager();
        networkInterfaceManager.queryNetworkState();
        return networkInterfaceManager.hasRoute();
    }

    /**
     * Package removals are always watched; connectivity broadcasts are watched only below API 28.
     * One receiver is registered with both filters, and the single unregisterReceiver call removes
     * both.
     */
    private void registerBroadcastReceiver() {
        if (mCAPIBroadcastReceiver == null) {
            mCAPIBroadcastReceiver = new CAPIBroadcastReceiver();
            IntentFilter packageIntentFilter = new IntentFilter();
            packageIntentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
            // Package broadcasts carry a package: URI, so the filter needs this scheme to match
            // them.
            packageIntentFilter.addDataScheme("package");
            registerReceiver(mCAPIBroadcastReceiver, packageIntentFilter);

            if (!useNetworkCallbackApi()) {
                IntentFilter networkChangedIntentFilter = new IntentFilter();
                networkChangedIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                networkChangedIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                registerReceiver(mCAPIBroadcastReceiver, networkChangedIntentFilter);
            }
        }
    }

    private void unregisterBroadCastReceiver() {
        if (mCAPIBroadcastReceiver != null) {
            unregisterReceiver(mCAPIBroadcastReceiver);
            mCAPIBroadcastReceiver = null;
        }
    }

    /**
     * Every link-properties change on a matching network goes to startOrNotifyTunnel, which
     * replaces the connectivity broadcasts on API 28 and later.
     */
    private void registerNetworkCallbackListener() {
        if (useNetworkCallbackApi()) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mNetworkCallback == null && connectivityManager != null) {
                mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                        super.onLinkPropertiesChanged(network, linkProperties);
                        startOrNotifyTunnel(network, linkProperties);
                    }
                };
                connectivityManager.requestNetwork(new NetworkRequest.Builder().build(), mNetworkCallback);
            }
        }
    }

    private void unregisterNetworkCallbackListener() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mNetworkCallback != null && connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }
    }

    /**
     * The register methods both use this check, so exactly one of the two network-change sources
     * is active.
     */
    private boolean useNetworkCallbackApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Only Connected or Disconnected allow a restart; Connecting and ConnectionFailed return
     * false, so a start in progress or a failure is not repeated. For example, if the thread has
     * died while the running state is still true and a network with a route appears, this returns
     * true.
     */
    private boolean shouldStartTunnel() {
        CAPI.TunnelStatus status = getTunnelStatus();
        switch (status) {
            case Connected:
            case Disconnected:
                return ConfigurationStore.getPersistedRunningState(getApplicationContext())
                        && (mPacketTunnelThread == null || !mPacketTunnelThread.isAlive())
                        && hasViableRoute();
            default:
                return false;
        }
    }

    /**
     * Setting Connecting first makes shouldStartTunnel return false for events that arrive before
     * the posted start runs.
     */
    private void startTunnelOnMainThread() {
        notifyLifecycleEvent(CAPI.TunnelStatus.Connecting);
        new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startTunnel();
            }
        });
    }

    private void startOrNotifyTunnel(Intent intent) {
        startOrNotifyTunnel(intent, null, null);
    }

    private void startOrNotifyTunnel(Network network, LinkProperties linkProperties) {
        startOrNotifyTunnel(null, network, linkProperties);
    }

    /**
     * Both network-change sources end here. The decision is made under the service lock; the
     * actual rebuild runs later on the tunnel looper. Events that arrive while no looper exists
     * and no start is due are dropped.
     */
    private void startOrNotifyTunnel(final Intent intent, final Network network, final LinkProperties linkProperties) {
        String.format(Locale.CANADA, "--- startOrNotifyTunnel(%s, %s, %s)", intent == null ? "" : intent.getAction(), network == null ? "" : network.toString(), linkProperties == null ? "" : linkProperties.toString());
        synchronized (this) {
            if (shouldStartTunnel()) {
                startTunnelOnMainThread();
            } else if (mPacketTunnelLooper != null) {
                Looper looper = mPacketTunnelLooper;
                new Handler(looper).post(new Runnable() {
                    @Override
                    public void run() {
                        if (intent != null) {
                            onBroadcastIntentReceived(intent);
                        } else {
                            establishVPNInterface(network, linkProperties, false);
                        }

                        // establishVPNInterface sets ConnectionFailed when TunnelProvider did not
                        // start, and that failure then tears the whole service down from the
                        // tunnel thread.
                        if (getTunnelStatus() == CAPI.TunnelStatus.ConnectionFailed) {
                            shutdown();
                        }
                    }
                });
            }
        }
    }

    /**
     * Every broadcast, package removals included, goes first through the restart check in
     * startOrNotifyTunnel, and the intent is acted on only when no restart is due.
     */
    private class CAPIBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startOrNotifyTunnel(intent);
        }
    }
}
