/*
 * Collects network byte counters for the engine's data usage stats from one of five providers:
 * TrafficStats device totals, /proc/net/xt_qtaguid/iface_stat_all, /proc/uid_stat, the
 * NetworkStatsManager service, or /proc/net/xt_qtaguid/stats. determineProviderType tries
 * candidates in priority order against the last 24 hours and keeps the first whose snapshot
 * mentions a uid other than this process. loadSnapshotRange re-runs that choice at most once a
 * minute unless provider 4 is active. Readers label records through mapInterfaceType's cached
 * name-to-type map, and their IllegalStateExceptions become empty snapshots in loadSnapshot.
 */
package com.lorsatia.tbird.core.engine.datausage.network;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.RemoteException;

import com.lorsatia.tbird.core.common.util.LocaleFormat;
import com.lorsatia.tbird.core.common.util.PermissionsUtil;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.lorsatia.tbird.core.engine.EngineContext;
import com.lorsatia.tbird.core.engine.networkcontext.NetworkContextMonitor;
import com.lorsatia.tbird.core.engine.service.ServiceIds;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import com.velnovel.android.mdm.service.engine.datausage.InterfaceTypes;
import com.velnovel.android.mdm.service.engine.datausage.Priorities;
import com.velnovel.android.mdm.service.engine.datausage.StatsFileReader;
import com.velnovel.android.mdm.service.engine.datausage.StatsRecord;
import com.velnovel.android.mdm.service.engine.datausage.StatsSnapshot;
import com.velnovel.android.mdm.service.engine.datausage.StatsSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class AndroidDataUsageProvider implements StatsSource {
    private final ConnectivityManager connectivityManager;
    /**
     * Each /proc path below is resolved against the procDir passed to the private constructor, so
     * that argument decides where all of them are read.
     */
    private final File wirelessFile;
    private final File xtQtaguidStatsFile;
    private final File ifaceStatFmtFile;
    private final File uidStatDir;
    private final File ifaceStatAllFile;
    private final EngineContext engine;
    
    /**
     * Active provider number: 0 TrafficStats totals, 1 iface_stat_all, 2 uid_stat, 3
     * NetworkStatsManager, 4 xt_qtaguid stats; -1 when no candidate produced valid counters, which
     * makes loadSnapshot return an empty snapshot.
     */
    private int providerType;
    /**
     * Lazily built cache from interface name to type label, filled by buildInterfaceTypeMap and by
     * fallback classifications in mapInterfaceType; null until the first lookup.
     */
    private Map<String, String> interfaceTypes;
    private NetworkStatsManager networkStatsManager;
    private static final String TAG = "DataUsageProvider";
    /**
     * Wall-clock time of the last determineProviderType run, which refreshProviderType compares
     * against a 60 second interval.
     */
    private long lastProviderCheckTime;
    /**
     * Start of the current one-hour rate-limit window for NetworkStatsManager queries; 0 means no
     * window has begun yet. queryCount counts queries in that window and is reset together with
     * it.
     */
    private long queryWindowStart;
    private int queryCount;
    /**
     * Tri-state: null means the debug flag has not been read from the persistent store yet;
     * otherwise it holds the cached or explicitly set value.
     */
    private Boolean forceNetworkStatsPolling;

    AndroidDataUsageProvider(EngineContext engine) {
        // Reads all kernel statistics files under the real /proc root.
        this(engine.getContext(), new File("/proc/"), engine);
    }

    private AndroidDataUsageProvider(Context context, File procDir, EngineContext engine) {
        // engine must be assigned first because the provider probe at the end of this constructor
        // reads the debug flag from its persistent store and checks permissions through its
        // context.
        this.engine = engine;

        connectivityManager = (ConnectivityManager) context.getApplicationContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        DebugLog.debug(TAG, "getSystemService() -> CONNECTIVITY_SERVICE");
        wirelessFile = new File(procDir, "net/wireless");
        xtQtaguidStatsFile = new File(procDir, "net/xt_qtaguid/stats");
        ifaceStatFmtFile = new File(procDir, "net/xt_qtaguid/iface_stat_fmt");
        ifaceStatAllFile = new File(procDir, "net/xt_qtaguid/iface_stat_all");
        uidStatDir = new File(procDir, "uid_stat");

        // Runs last because probing loads snapshots from candidate providers, which needs the
        // connectivity manager and every file path set above. The field still holds its default 0
        // here, so the keep-provider-3 shortcut inside the probe cannot fire during construction.
        providerType = determineProviderType();
    }

    private void refreshProviderType() {
        // the xt_qtaguid provider (type 4) is the ideal one and is never re-evaluated
        if (providerType == 4) {
            return;
        }
        DebugLog.debug(TAG, "Not an ideal data usage provider: " + providerType);
        // refresh our idea of the platform provider from time to time
        if ((System.currentTimeMillis() - lastProviderCheckTime) >= 60000L) {
            providerType = determineProviderType();
            DebugLog.debug(TAG, "Data usage provider is now changed to " + providerType);
        }
    }

    @Override
    public final StatsSnapshot loadSnapshotRange(long startTime, long endTime) {
        refreshProviderType();
        // Uses the freshly refreshed field, whereas callers of loadSnapshot can name any provider
        // directly.
        return loadSnapshot(providerType, startTime, endTime);
    }

    @Override
    public final StatsSnapshot loadSnapshot(int providerType, long startTime, long endTime) {
        // Only IllegalStateException is caught, which is the type the readers throw for parse and
        // I/O failures; any other exception propagates to the caller.
        StatsSnapshot usage = null;
        try {
            switch (providerType) {
                case 0:
                    usage = readTrafficStatsTotals();
                    break;
                case 1:
                    usage = readIfaceStatAll();
                    break;
                case 2:
                    usage = readUidStats();
                    break;
                case 3:
                    usage = queryNetworkStatsManager(startTime, endTime);
                    break;
                case 4:
                    usage = readXtQtaguidStats();
                    break;
                // Unknown numbers, including -1, fall through here and yield the empty snapshot
                // below.
                default:
                    break;
            }
        } catch (IllegalStateException ise) {
            DebugLog.reportError(TAG,
                    DebugLog.format("Caught exception while fetching usage counters [%s], error [%s]",
                    providerType, ise.getMessage()));
        }
        // Never returns null: a failed read, a declined NetworkStatsManager query or an unknown
        // type all give an empty snapshot carrying the requested provider number.
        return usage != null ? usage : new StatsSnapshot(providerType);
    }

    private boolean isForceNetworkStatsPolling() {
        // The store is read only once; later changes to the stored value are ignored until
        // setForceNetworkStatsPolling overwrites the cached value.
        if (forceNetworkStatsPolling == null) {
            forceNetworkStatsPolling =
                    engine.getPersistentStore().getInt(
                            "debug_force_network_stats_polling", 0) != 0;
        }

        return forceNetworkStatsPolling;
    }

    @Override
    public final void setForceNetworkStatsPolling(boolean forceNetworkStatsPolling) {
        // Assigned before determineProviderType runs because that method consults this flag.
        // Setting it pins provider 3 without probing, while clearing it forces a fresh probe of
        // all candidates.
        this.forceNetworkStatsPolling = forceNetworkStatsPolling;
        providerType = forceNetworkStatsPolling
                ? 3
                : determineProviderType();
    }

    private int determineProviderType() {
        DebugLog.debug(TAG, "--> determineAppDataUsageProviderType()");

        // Stays -1 if every candidate is skipped or yields invalid counters.
        int providerType = -1;

        if (!isForceNetworkStatsPolling()) {
            long endTime = System.currentTimeMillis();
            // The probe window is the 24 hours ending now. Only provider 3 uses the range; the
            // other providers read current totals.
            long startTime = endTime - (24 * 60 * 60 * 1000L);

            // Candidates are tried in the order of Priorities.PRIORITIES, and the first whose
            // probe snapshot passes areCountersValid wins. Probing provider 3 issues real
            // NetworkStatsManager queries and so goes through its hourly rate limit.
            for (Integer type : Priorities.PRIORITIES) {
                if (type == 3) {
                    if (!hasPermission("android.permission.READ_PHONE_STATE")) {
                        continue;
                    }
                }

                // stay with the NetworkStatsManager provider while usage stats access is granted
                if (this.providerType == 3 &&
                        hasPermission("android.permission.PACKAGE_USAGE_STATS")) {
                    // This check runs on the first candidate that is not skipped, so a current
                    // provider 3 is kept without probing anything while usage stats access remains
                    // granted.
                    providerType = 3;
                    break;
                }

                // Because this goes through loadSnapshot, a reader failure yields an empty
                // snapshot that fails validation, and the loop moves on to the next candidate
                // instead of aborting.
                StatsSnapshot usage = loadSnapshot(type, startTime, endTime);
                if (areCountersValid(usage)) {
                    providerType = type;
                    break;
                }
            }
        } else {
            // forced polling always uses the NetworkStatsManager provider
            providerType = 3;
        }

        DebugLog.debug(TAG, DebugLog.format("<-- determineAppDataUsageProviderType([%s])",
                providerType));

        // record that we have performed a provider check
        lastProviderCheckTime = System.currentTimeMillis();

        return providerType;
    }

    private static boolean areCountersValid(StatsSnapshot usage) {
        DebugLog.debug(TAG, DebugLog.format("--> areDataUsageCountersConsideredValid(%s)",
                usage.getSnapshotId()));
        // A snapshot is valid as soon as one record belongs to a uid other than this process.
        // Example: an empty snapshot, or one whose only records carry myUid, gives false; records
        // with uid -1, as providers 0 and 1 write them, differ from myUid and give true.
        final int myUid = android.os.Process.myUid();
        boolean valid = false;
        DebugLog.debug(TAG, DebugLog.format("    myUid [%d]", myUid));
        Iterator<StatsRecord> iterator = usage.getRecords().iterator();
        int uid;
        while (iterator.hasNext()) {
            uid = iterator.next().getUid();
            DebugLog.debug(TAG, DebugLog.format("    uid [%d]", uid));
            if (uid != myUid) {
                valid = true;
                break;
            }
        }
        DebugLog.debug(TAG, DebugLog.format("<-- areDataUsageCountersConsideredValid(%s)", valid));
        return valid;
    }

    private Map<String, String> buildInterfaceTypeMap() {
        // Any exception from either pass is logged and the map is returned with whatever entries
        // were already put; a failure in the Lollipop pass therefore skips the java.net pass.
        Map<String, String> interfaceMap = new HashMap<>();
        try {
            appendLollipopInterfaceTypes(interfaceMap);
            appendKnownInterfaceTypes(interfaceMap);
        } catch (Exception e) {
            DebugLog.reportError(TAG,
                    DebugLog.format("Problem populating network interface map [%s]", e.getMessage()));
        }
        return interfaceMap;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("MissingPermission")
    private void appendLollipopInterfaceTypes(final Map<String, String> interfaceMap) {
        DebugLog.debug(TAG,
                DebugLog.format("--> appendLollipopNetworkInterfaceTypes(%d)", interfaceMap.size()));
        // Each active network adds its link's interface name with a type name taken from the
        // legacy NetworkInfo type. Networks whose type maps to "Unknown" are left out, so the
        // second pass classifies those interfaces instead.
        Network[] networks = connectivityManager.getAllNetworks();
        LinkProperties linkProperties;
        String interfName;
        NetworkInfo networkInfo;
        String type;
        for (Network network : networks) {
            linkProperties = connectivityManager.getLinkProperties(network);
            networkInfo = connectivityManager.getNetworkInfo(network);
            type = InterfaceTypes.typeNameFromId(networkInfo.getType());
            if (!type.equals("Unknown")) {
                interfName = linkProperties.getInterfaceName();
                interfaceMap.put(interfName, type);
            }
        }
        DebugLog.debug(TAG,
                DebugLog.format("<-- appendLollipopNetworkInterfaceTypes(%d)", interfaceMap.size()));
    }

    private List<String> getKnownWirelessInterfaceNames() {
        List<String> knownWirelessInterfaceNames = new ArrayList<>();
        DebugLog.debug(TAG, "--> getKnownWirelessInterfaceNames()");
        try {
            // A failure reading /proc/net/wireless only drops those names; the wifi.interface
            // property is still consulted.
            knownWirelessInterfaceNames.addAll(readWirelessInterfaceNames());
        } catch (IllegalStateException ise) {
            DebugLog.warn(TAG, "Could not read file /proc/net/wireless");
        }
        String wifiInterfaceName = getWifiInterfaceName();
        if (StringUtils.isNotEmpty(wifiInterfaceName)) {
            // The property value may duplicate a name from the file, which does no harm because
            // the list is only used for contains checks.
            knownWirelessInterfaceNames.add(wifiInterfaceName);
        }
        DebugLog.debug(TAG,
                DebugLog.format("<-- getKnownWirelessInterfaceNames(%d)", knownWirelessInterfaceNames.size()));
        return knownWirelessInterfaceNames;
    }

    /*
     * Classifies the network interfaces that are not yet in the map.
     */
    private void appendKnownInterfaceTypes(final Map<String, String> interfaceMap) {
        DebugLog.debug(TAG,
                DebugLog.format("--> appendKnownInterfaceTypes(%d)", interfaceMap.size()));

        String interfName;

        NetworkInterface networkInterface;
        Enumeration<NetworkInterface> networkInterfaces;
        List<String> knownWirelessInterfaceNames;

        String networkInterfaceType;

        // Read once before iterating, so /proc/net/wireless and getprop are not consulted again
        // for each interface.
        knownWirelessInterfaceNames = getKnownWirelessInterfaceNames();

        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                networkInterface = networkInterfaces.nextElement();

                // The classifier's name-based guess is the default type; the checks below override
                // it only for interfaces not yet in the map.
                interfName = networkInterface.getDisplayName();
                networkInterfaceType = InterfaceTypes.classifyInterface(interfName);

                // interfaces already classified keep their type
                if (!interfaceMap.containsKey(interfName)) {
                    // Precedence is loopback first, then tunnel device, then a name listed as
                    // wireless. Example: a listed wireless name that the classifier already calls
                    // "WifiLink" keeps "WifiLink"; any other listed name becomes "Wifi".
                    if (networkInterface.isLoopback()) {
                        networkInterfaceType = "LoopBack";
                    } else if (isTunnelInterface(interfName)) {
                        networkInterfaceType = "Vpn";
                    } else if (knownWirelessInterfaceNames.contains(interfName) &&
                            !networkInterfaceType.equals("WifiLink")) {
                        networkInterfaceType = "Wifi";
                    }
                    interfaceMap.put(interfName, networkInterfaceType);
                    DebugLog.verbose(TAG,
                            DebugLog.format("Interface [%s] => Type [%s]", interfName, networkInterfaceType));
                }
            }
        } catch (Exception e) {
            DebugLog.reportError(TAG, DebugLog.format("Problem populating known network interfaces map [%s]", e.getMessage()));
        } finally {
            DebugLog.debug(TAG, DebugLog.format("<-- appendKnownInterfaceTypes(%d)", interfaceMap.size()));
        }
    }

    // tunnel interfaces expose a tun_flags entry in sysfs
    private static boolean isTunnelInterface(String interfName) {
        boolean isTunnel = false;
        // Returns false both when the file is absent and when checking for it throws.
        String tunFlagsPath = String.format("/sys/class/net/%s/tun_flags", interfName);
        try {
            isTunnel = new File(tunFlagsPath).exists();
        } catch (Exception e) {
            DebugLog.warn(TAG,
                    DebugLog.format("Unable to determine status of interface [%s] could not be read", tunFlagsPath));
        }
        return isTunnel;
    }

    private List<String> readWirelessInterfaceNames() throws IllegalStateException {
        List<String> ifaces = new ArrayList<>();
        StatsFileReader reader = null;
        String iface = null;
        try {
            reader = new StatsFileReader(new FileInputStream(wirelessFile));

            /*
             * cat /proc/net/wireless
             * Inter-| sta-|   Quality        |   Discarded packets               | Missed | WE
             * face | tus | link level noise |  nwid  crypt   frag  retry   misc | beacon | 22
             * wlan0: 0000   59.  -52.  -256        0      0      0      4      0        0
             */
            reader.skipLine();  // skip the two header lines
            reader.skipLine();
            while (reader.hasData()) {
                iface = reader.readToken();
                if (iface.length() > 0) {
                    // Example from the sample above: the token "wlan0:" gives the name "wlan0",
                    // and the rest of that line is skipped.
                    String name = iface.substring(0, iface.indexOf(":"));
                    reader.skipLine();  // omit the rest
                    ifaces.add(name);
                }
            }
        } catch (IOException e) {
            // IOExceptions are rewrapped as IllegalStateException, which
            // getKnownWirelessInterfaceNames catches; the reader is closed in finally in every
            // case.
            throw new IllegalStateException(
                    LocaleFormat.format("Problem parsing interface [%s] [%s]", iface, e.getMessage()));
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return ifaces;
    }

    private static String getWifiInterfaceName() {
        String interfaceName = null;
        Process process = null;

        try {
            // Runs the getprop command and takes the first line of its output. On IOException, or
            // when the command prints nothing, the result is null, and the caller filters that out
            // with isNotEmpty.
            process = Runtime.getRuntime().exec("getprop wifi.interface");
            BufferedReader properties = new BufferedReader(new InputStreamReader(process.getInputStream()));
            interfaceName = properties.readLine();
        } catch (IOException e) {
            DebugLog.reportError(TAG, DebugLog.format("Error [%s]", e));
        } finally {
            if (process != null) {
                // The child process is destroyed whether or not reading succeeded.
                process.destroy();
            }
        }
        return interfaceName;
    }

    private StatsSnapshot readTrafficStatsTotals() throws IllegalStateException {
        // Builds a single device-wide record from TrafficStats totals across all interfaces since
        // boot, with tag, uid and set all -1.
        StatsSnapshot usage = new StatsSnapshot(0);
        StatsRecord udpusageCounter = new StatsRecord();
        udpusageCounter.setName("Unknown");
        // Looking up the type can trigger building the interface map on first use.
        udpusageCounter.setInterfaceType(mapInterfaceType(udpusageCounter.getName()));
        udpusageCounter.setTag(-1);
        udpusageCounter.setUid(-1);
        udpusageCounter.setSet(-1);
        udpusageCounter.setRxBytes(TrafficStats.getTotalRxBytes());
        udpusageCounter.setTxBytes(TrafficStats.getTotalTxBytes());
        usage.addIfNewer(udpusageCounter);
        return usage;
    }

    private StatsSnapshot readIfaceStatAll() throws IllegalStateException {
        StatsSnapshot usage = new StatsSnapshot(1);
        StatsFileReader reader = null;
        String iface = null;
        try {
            reader = new StatsFileReader(new FileInputStream(ifaceStatAllFile));
            // Each line yields one record per interface with tag, uid and set all -1.
            while (reader.hasData()) {
                StatsRecord counter = new StatsRecord();
                iface = reader.readToken();

                counter.setName(iface);
                counter.setInterfaceType(mapInterfaceType(counter.getName()));
                counter.setTag(-1);
                counter.setUid(-1);
                counter.setSet(-1);

                // Columns read per line: interface name, a flag, rx bytes, one skipped token, tx
                // bytes and one skipped token. When the flag is non-zero, two more long/token
                // pairs follow and are read and discarded. Example: for a line with flag 0, rx
                // comes from the third column and tx from the fifth.
                boolean withComponents = reader.readInt() != 0;
                counter.setRxBytes(reader.readLong());
                reader.skipToken();
                counter.setTxBytes(reader.readLong());
                reader.skipToken();

                if (withComponents) {
                    // a non-zero flag means an additional rx/tx pair follows
                    reader.readLong();
                    reader.skipToken();

                    reader.readLong();
                    reader.skipToken();
                }
                // Skipping the remainder keeps the reader aligned on the next line, whatever
                // trailing columns are left.
                reader.skipLine();

                usage.addIfNewer(counter);
            }
        } catch (NumberFormatException | IOException e) {
            // Any parse or read failure aborts the whole snapshot; the message names the last
            // interface token read.
            throw new IllegalStateException(
                    LocaleFormat.format("Problem parsing interface [%s] [%s]", iface, e.getMessage()), e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return usage;
    }

    private StatsSnapshot readUidStats() throws IllegalStateException {
        StatsSnapshot usage = new StatsSnapshot(2);
        String uid = null;

        // Each entry under uid_stat is read as a numeric uid directory holding tcp_rcv and
        // tcp_snd. If the directory is missing or cannot be listed, list returns null and an empty
        // snapshot is returned.
        String[] uidDirs = uidStatDir.list();
        if (uidDirs == null) {
            return usage;
        }
        for (String uid_ : uidDirs) {
            uid = uid_;
            File uidDir = new File(uidStatDir, uid);
            File tcpRxFile = new File(uidDir, "tcp_rcv");
            File tcpTxFile = new File(uidDir, "tcp_snd");

            StatsFileReader tcpRxReader = null;
            StatsFileReader tcpTxReader = null;
            try {
                tcpRxReader = new StatsFileReader(new FileInputStream(tcpRxFile));
                tcpTxReader = new StatsFileReader(new FileInputStream(tcpTxFile));

                long rxBytes = tcpRxReader.readLong();
                long txBytes = tcpTxReader.readLong();

                // Readers are closed and nulled right after reading, so the finally block closes
                // only readers left open by an exception.
                tcpRxReader.close();
                tcpTxReader.close();
                tcpRxReader = null;
                tcpTxReader = null;

                // validate the information
                long minCount = 0L;
                // Example: rx -5 and tx 100 logs an error here, then stores a record with rx 0 and
                // tx 100 below.
                if (rxBytes < minCount || txBytes < minCount) {
                    DebugLog.reportError(TAG,
                            DebugLog.format("Unexpected negative values in uid stats: rx [%d], tx [%d]",
                            rxBytes, txBytes));
                }

                // A uid whose two counters are both zero or negative gets no record.
                if (rxBytes > 0 || txBytes > 0) {
                    StatsRecord counter = new StatsRecord();
                    counter.setName(StatsRecord.DEFAULT_NAME);
                    counter.setTag(-1);
                    // A directory name that is not an integer throws NumberFormatException, which
                    // is rethrown below and discards the whole snapshot.
                    counter.setUid(Integer.parseInt(uid));
                    counter.setSet(-1);
                    // in case some kind of value is negative
                    counter.setTxBytes(Math.max(minCount, txBytes));
                    counter.setRxBytes(Math.max(minCount, rxBytes));

                    // validate the counter before we attempt to insert it
                    // overall bytes counted shouldn't decrease
                    if (!usage.addIfNewer(counter)) {
                        DebugLog.warn(TAG, DebugLog.format(
                                "Unexpected DataUsageCounter adjustment. " +
                                "Decreased value detected for %d: %d < %d", counter.getUid(), counter.getTotalBytes(),
                                usage.getRecord(counter.buildKey()).getTotalBytes()));
                    }
                }

                if (rxBytes == 0 || txBytes == 0) {
                    DebugLog.debug(TAG, "Found a null value. Uid: " + uid + "Rx: " + rxBytes +
                            ". Tx: " + txBytes);
                }

            } catch (NumberFormatException e) {
                // A failure for any one uid ends the scan, and loadSnapshot then falls back to an
                // empty snapshot.
                throw new IllegalStateException(
                        LocaleFormat.format("Problem parsing [/proc/uid_stat/%s], error [%s]",
                                uid, e.getMessage()), e);
            } catch (IOException e) {
                throw new IllegalStateException(
                        LocaleFormat.format("Problem reading [/proc/uid_stat/%s], error [%s]",
                                uid, e.getMessage()), e);
            } finally {
                if (tcpRxReader != null) {
                    tcpRxReader.close();
                }
                if (tcpTxReader != null) {
                    tcpTxReader.close();
                }
            }
        }
        return usage;
    }

    private StatsSnapshot readXtQtaguidStats() throws IllegalStateException {
        StatsSnapshot usage = new StatsSnapshot(4);
        StatsFileReader reader = null;
        // The header line is skipped, and data rows must be numbered consecutively starting at 2.
        // Example: rows numbered 2, 3, 5 fail at the third row with expected 4, actual 5.
        int index = 1;
        try {
            reader = new StatsFileReader(new FileInputStream(xtQtaguidStatsFile));
            reader.skipLine();
            while (reader.hasData()) {
                int idx = reader.readInt();
                if (idx != index + 1) {
                    throw new IllegalStateException(LocaleFormat.format("Bad index expected [%d], actual [%d]", index + 1, idx));
                }
                index = idx;
                StatsRecord counter = new StatsRecord();
                String iface = reader.readToken();
                counter.setName(iface);
                // Rows for interfaces other than Wifi or Mobile are dropped before their remaining
                // columns are parsed.
                String interfType = mapInterfaceType(counter.getName());
                boolean isWifi = interfType.equals("Wifi");
                boolean isMobile = interfType.equals("Mobile");
                if (!isMobile && !isWifi) {
                    reader.skipLine();
                    continue;
                }

                // only untagged (tag 0) rows are counted
                counter.setTag(reader.readDecodedInt());
                if (counter.getTag() != 0x0) {
                    reader.skipLine();
                    continue;
                }

                // After the tag come uid, counter set, rx bytes, a skipped token, tx bytes and a
                // skipped token. Six more long/token pairs are then read and discarded before the
                // line remainder is skipped.
                counter.setUid(reader.readInt());
                counter.setSet(reader.readInt());
                counter.setRxBytes(reader.readLong());
                reader.skipToken();
                counter.setTxBytes(reader.readLong());
                reader.skipToken();
                reader.readLong();
                reader.skipToken();
                reader.readLong();
                reader.skipToken();
                reader.readLong();
                reader.skipToken();
                reader.readLong();
                reader.skipToken();
                reader.readLong();
                reader.skipToken();
                reader.readLong();
                reader.skipToken();

                counter.setInterfaceType(interfType);
                usage.addIfNewer(counter);
                reader.skipLine();
            }
        } catch (NumberFormatException | IOException e) {
            // The message reports the last index that passed the sequence check.
            throw new IllegalStateException(
                    LocaleFormat.format("Problem parsing index [%d] [%s]", index, e.getMessage()), e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return usage;
    }

    private boolean isNetworkStatsQueryAllowed() {
        // NetworkStatsManager requires API 23 (M). The query is declined on older devices, or
        // without usage stats access, before the rate-limit window is touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        if (!hasPermission("android.permission.PACKAGE_USAGE_STATS")) {
            return false;
        }

        long now = System.currentTimeMillis();
        long oneHour = 60 * 60 * 1000L;
        // Example: the first call opens the window. After five counted queries, calls return false
        // until more than 3600000 ms have passed since the window start, at which point the count
        // resets to 0.
        if (queryWindowStart == 0L || now - queryWindowStart > oneHour) {
            queryWindowStart = now;
            queryCount = 0;
        }

        return queryCount < 5;
    }

    private StatsSnapshot queryNetworkStatsManager(long startTime, long endTime)
            throws IllegalStateException {
        DebugLog.debug(TAG, "queryNetworkStatsManager");

        if (!isNetworkStatsQueryAllowed()) {
            return null;
        }

        StatsSnapshot usage = new StatsSnapshot(3);

        // Times are converted to whole UTC day numbers since the epoch. Example: an endTime of
        // 864000000 ms is day 10.
        int startDay = (int) (startTime / 86400000L);
        int endDay = (int) (endTime / 86400000L);

        // Mobile is queried only when the Wi-Fi pass returns false, and both passes add into the
        // same snapshot.
        boolean counted = querySummaryForType(ConnectivityManager.TYPE_WIFI, startDay, endDay, usage);
        if (!counted) {
            counted = querySummaryForType(ConnectivityManager.TYPE_MOBILE, startDay, endDay, usage);
        }

        if (counted) {
            // Only a true result counts against the hourly limit and records a check-in.
            this.queryCount++;
            engine.getPersistentStore().addCheckIn(engine.getMobileSubscriber(), "NetworkStatsAttributionException");
        }

        return usage;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean querySummaryForType(int networkType, int startDay,
                                        int endDay,
                                        StatsSnapshot usage) {

        NetworkStats stats = null;
        boolean permissionDenied = false;
        NetworkContextMonitor networkMonitor = (NetworkContextMonitor) this.engine
                .getComponent(1);
        // Wi-Fi records are labelled "Wifi" and queried with an empty subscriber id. Any other
        // type is labelled "Mobile" and queried with the subscriber id from engine component 1,
        // the network context monitor.
        String interfaceType = networkType == ConnectivityManager.TYPE_WIFI ? "Wifi"
                : "Mobile";
        String subscriberId = networkType == ConnectivityManager.TYPE_WIFI ? ""
                : networkMonitor.getSubscriberId();

        // query at most the last seven days
        int oneWeekAgoDayCount = endDay - (7);
        // Example: startDay 0 and endDay 10 give oneWeekAgoDayCount 3 and queryStartDay 3, so days
        // 3 through 10 are queried one day at a time. A startDay after endDay is clamped to
        // endDay.
        int queryStartDay = Math.min(endDay, Math.max(oneWeekAgoDayCount, startDay));
        for (int day = queryStartDay; day <= endDay; day++) {
            try {
                long startOfTheDayInMs = (day) * 86400000L;
                stats = getNetworkStatsManager().querySummary(networkType, subscriberId,
                        startOfTheDayInMs, startOfTheDayInMs + 86400000L);

                // A stop request ends bucket reading for the current day, but the loop still
                // issues queries for any remaining days.
                while (stats.hasNextBucket() && !engine.isStopRequested()) {
                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                    stats.getNextBucket(bucket);
                    int uid = bucket.getUid();
                    if (uid == -4) {
                        // skip buckets of removed uids
                        continue;
                    }

                    long rxBytes = bucket.getRxBytes();
                    long txBytes = bucket.getTxBytes();

                    if (uid == -5) {
                        // tethering traffic is attributed to a dedicated uid
                        uid = ServiceIds.ServiceType.anyTethering.getId();
                    }

                    long minCount = 0;

                    // Buckets with neither rx nor tx above zero are skipped. Records carry their
                    // day number and are added with merge rather than addIfNewer.
                    if (rxBytes > 0 || txBytes > 0) {
                        StatsRecord udpusageCounter = new StatsRecord(day);
                        udpusageCounter.setName(interfaceType);
                        udpusageCounter.setTag(-1);
                        udpusageCounter.setUid(uid);
                        udpusageCounter.setSet(-1);
                        udpusageCounter.setTxBytes(Math.max(minCount, txBytes));
                        udpusageCounter.setRxBytes(Math.max(minCount, rxBytes));
                        udpusageCounter.setInterfaceType(interfaceType);

                        // counters are kept per day
                        usage.merge(udpusageCounter);
                    }
                }

            } catch (RemoteException | SecurityException e) {
                DebugLog.reportError(TAG, "Caught a RemoteException. e: " + e.getMessage());
                // Returns false straight away, leaving any records already merged from earlier
                // days in the snapshot.
                return false;
            } catch (NullPointerException e) {
                DebugLog.reportError(TAG, "Caught a NullPointerException. e: " + e.getMessage());
                // Sets the flag this method returns and stops querying later days.
                permissionDenied = true;
                break;
            } finally {
                // Closes each day's NetworkStats result before the next query.
                if (null != stats) {
                    stats.close();
                }
            }
        }

        return permissionDenied;
    }

    @Override
    public final String mapInterfaceType(String interfName) {
        // Example: the first lookup builds the map. A later lookup for a name not in it rebuilds
        // the map and copies the new entries over the cached ones. If the name is still absent, it
        // is classified by name with "Unknown" as the default and cached, so the next lookup of
        // that name skips the rebuild.
        if (interfaceTypes == null) {
            this.interfaceTypes = buildInterfaceTypeMap();
        }else if (!interfaceTypes.containsKey(interfName)) {
            this.interfaceTypes.putAll(buildInterfaceTypeMap());
        }

        String interfType = interfaceTypes.get(interfName);
        if (interfType == null) {
            interfType = InterfaceTypes.classifyInterfaceWithDefault(interfName, "Unknown");
            interfaceTypes.put(interfName, interfType);
        }

        return interfType;
    }

    @TargetApi(23)
    private NetworkStatsManager getNetworkStatsManager() {
        // Obtained lazily from the engine's context and cached for later queries.
        if (networkStatsManager == null) {
            networkStatsManager = (NetworkStatsManager) engine.getContext().getSystemService(Context.NETWORK_STATS_SERVICE);
            DebugLog.debug(TAG, "getSystemService() -> NETWORK_STATS_SERVICE");
        }

        return networkStatsManager;
    }

    // a permission status of 1 means granted
    private boolean hasPermission(String permission) {
        return PermissionsUtil
                .getPermissionStatus(
                        engine.getContext(),
                        permission)
                == 1;
    }

}
