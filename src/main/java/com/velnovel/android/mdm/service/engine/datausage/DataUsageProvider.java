/*
 * Supplies network usage counters from one of five sources: TrafficStats totals, the xt_qtaguid
 * interface file, the xt_qtaguid indexed stats file, per-uid tcp_rcv/tcp_snd files, or daily
 * NetworkStatsManager summaries. determineProviderType goes through Priorities.PRIORITIES and
 * loads a one-day snapshot from each candidate id. It keeps the first id whose records include a
 * uid other than this process's own. loadSnapshotRange repeats that choice at most once a minute
 * while the chosen id is not 4. loadSnapshot sends an id to its reader and turns an
 * IllegalStateException into an empty snapshot. The file readers share a lazily built map from
 * interface name to type, and NetworkStatsManager queries are capped at five counted successes per
 * hourly window.
 */
package com.velnovel.android.mdm.service.engine.datausage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import com.velnovel.android.mdm.common.sdk.SuperApps;
import com.velnovel.android.mdm.common.sdk.entities.AppPermission;
import com.velnovel.android.mdm.common.util.AppPermissionUtil;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.StringFormatUtil;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.common.types.MonitorType;
import com.velnovel.android.mdm.service.engine.monitor.networkContext.NetworkContextMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DataUsageProvider implements StatsSource
{
    /**
     * Log tag used for the logFault and logWarning calls.
     */
    private static final String TAG = "DataUsageProvider";

    /**
     * Used to list the device's networks when the interface type map is built.
     */
    private final ConnectivityManager connectivityManager;
    /**
     * These files are all resolved against the root handed to the private constructor, which is
     * /proc/ in production.
     */
    private final File wirelessFile;
    private final File qtaguidStatsFile;
    private final File ifaceStatsFile;
    private final File uidStatDir;

    /**
     * Wall-clock time of the last determineProviderType run; refreshProviderType measures the
     * one-minute retry interval from it.
     */
    private long providerCheckedAt;
    /**
     * Id handed to loadSnapshot; -1 when no candidate passed validation, which the switch matches
     * to no reader, so an empty snapshot with id -1 results.
     */
    private int providerType;

    /**
     * Null until getNetworkStatsManager first fetches it.
     */
    private NetworkStatsManager networkStatsManager;
    private final EngineContext engine;
    /**
     * Null until the first mapInterfaceType call; afterwards it caches every name resolved,
     * including names classified by fallback.
     */
    private Map<String, String> interfaceTypes;
    /**
     * Start of the current hourly quota window, 0 until canQueryNetworkStats first opens one.
     */
    private long quotaWindowStart;
    /**
     * Successful NetworkStatsManager queries counted in the current window; canQueryNetworkStats
     * refuses once it reaches 5.
     */
    private int queryCountInWindow;
    /**
     * Null means the persistent store has not been read yet; setForceNetworkStatsPolling can set
     * it before that happens.
     */
    private Boolean forcePolling;

    DataUsageProvider(EngineContext engine)
    {
        this(engine.getContext(), new File("/proc/"), engine);
    }

    private DataUsageProvider(Context context,
                             File fileSystemRoot,
                             EngineContext engine)
    {
        // Assigned before anything else because determineProviderType, called at the end of this
        // constructor, reads engine.
        this.engine = engine;
        ConnectivityManager manager =
                (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        connectivityManager = manager;
        wirelessFile = new File(fileSystemRoot, "net/wireless");
        qtaguidStatsFile = new File(fileSystemRoot, "net/xt_qtaguid/stats");
        ifaceStatsFile = new File(fileSystemRoot, "net/xt_qtaguid/iface_stat_all");
        uidStatDir = new File(fileSystemRoot, "uid_stat");

        // providerType still holds its default 0 at this point, so the usage-access shortcut in
        // determineProviderType cannot fire on this first run.
        providerType = determineProviderType();
    }

    private void refreshProviderType()
    {
        // Id 4 is never re-evaluated once chosen; every other id, -1 included, is retried.
        if (providerType != 4)
        {
            new StringBuilder("Not an ideal data usage provider: ").append(providerType);

            // Example: checked at time t, a call at t+59,999 keeps the current id, and a call at
            // t+60,000 probes again.
            if (System.currentTimeMillis() - providerCheckedAt >= 60000L)
            {
                providerType = determineProviderType();
                new StringBuilder("Data usage provider is now changed to ").append(providerType);
            }
        }
    }

    /**
     * Entry point for periodic reads: it may switch providers first, so consecutive snapshots can
     * carry different ids.
     */
    @Override
    public final StatsSnapshot loadSnapshotRange(long startTime,
                                                 long endTime)
    {
        refreshProviderType();
        return loadSnapshot(providerType, startTime, endTime);
    }

    @Override
    public final StatsSnapshot loadSnapshot(int id,
                                            long startTime,
                                            long endTime)
    {
        // Stays null for an id with no case, and for id 3 when queryNetworkStats is refused.
        StatsSnapshot result = null;

        try
        {
            switch (id)
            {
                case 0:
                    result = readTotalTraffic();
                    break;
                case 1:
                    result = readInterfaceCounters();
                    break;
                case 2:
                    result = readUidStats();
                    break;
                case 3:
                    result = queryNetworkStats(startTime, endTime);
                    break;
                case 4:
                    result = readIndexedStats();
                    break;
            }
        }
        catch (IllegalStateException e)
        {
            // Only IllegalStateException is caught here; the file readers wrap their parse and I/O
            // errors in it, so a corrupt file gives an empty snapshot instead of a crash.
            Logger.logFault(TAG, Logger.format("Problem fetching usage counters [%s], error [%s]", id, e.getMessage()));
        }

        // Callers never get null; a failed or unmatched id still gives a snapshot carrying that
        // id.
        return (result != null) ? result : new StatsSnapshot(id);
    }

    /**
     * Takes effect only at the next determineProviderType run; the current provider is not changed
     * here.
     */
    @Override
    public final void setForceNetworkStatsPolling(boolean forcePolling)
    {
        this.forcePolling = forcePolling;
    }

    /**
     * Reads the debug flag from the persistent store once, treating any nonzero value as forced,
     * and then caches it in forcePolling.
     */
    private boolean isPollingForced()
    {
        if (forcePolling == null)
            forcePolling = engine.getPersistentStore().getIntValue("debug_force_network_stats_polling", 0) != 0;

        return forcePolling;
    }

    private int determineProviderType()
    {
        // With polling forced, id 3 is returned without probing or any permission check.
        int result = 3;

        if (!isPollingForced())
        {
            // Each candidate is probed over the last day, in milliseconds.
            long totalUnit = 86400000L;
            long now = System.currentTimeMillis();

            // Stays -1 when no candidate passes validation.
            result = -1;

            for (int providerType : Priorities.PRIORITIES)
            {
                // Candidate 3 is dropped entirely unless READ_PHONE_STATE is granted.
                if (providerType == 3 && ContextCompat.checkSelfPermission(engine.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                    continue;

                // Keep the network stats provider while usage access is still granted
                if (this.providerType == 3 && AppPermissionUtil.isPermissionGranted(engine.getContext(), AppPermission.UsageAccess))
                {
                    // This check sits before the probe, so it fires on the first candidate not
                    // skipped above, and then no source is probed at all.
                    result = 3;
                    break;
                }

                // A failed reader gives an empty snapshot here, which fails validation. Probing
                // candidate 3 can use one unit of the hourly query quota.
                StatsSnapshot counters = loadSnapshot(providerType, now - totalUnit, now);

                if (areCountersValid(counters))
                {
                    result = providerType;
                    break;
                }
            }
        }

        Logger.format("<-- determineAppDataUsageProviderType([%s])", result);

        // Updated even when the result is -1, so a device with no valid source waits a minute
        // before the next probe.
        providerCheckedAt = System.currentTimeMillis();

        return result;
    }

    /**
     * True as soon as any record belongs to a uid other than this process; an empty snapshot gives
     * false. Records with uid -1, as built by readTotalTraffic and readInterfaceCounters, differ
     * from any real uid and pass.
     */
    private static boolean areCountersValid(StatsSnapshot counters)
    {
        boolean result = false;

        Logger.format("--> areDataUsageCountersConsideredValid(%s)", counters.getSnapshotId());

        // Fully qualified because java.lang.Process is the type used in readWifiInterfaceName.
        int myUid = android.os.Process.myUid();

        Logger.format("    myUid [%d]", myUid);

        for (StatsRecord record : counters.getRecords())
        {
            int uid = record.getUid();
            Logger.format("    uid [%d]", uid);

            if (uid != myUid)
            {
                result = true;
                break;
            }
        }

        Logger.format("<-- areDataUsageCountersConsideredValid(%s)", String.valueOf(result));

        return result;
    }

    /**
     * ConnectivityManager entries go in first, and the NetworkInterface pass adds only names still
     * absent, so connectivity-derived types take precedence. An exception in the first step skips
     * the second and returns a partial map.
     */
    private Map<String, String> buildInterfaceTypeMap()
    {
        Map<String, String> result = new HashMap<>();

        try
        {
            appendLollipopInterfaceTypes(result);

            appendKnownInterfaceTypes(result);
        }
        catch (Exception e)
        {
            Logger.logFault(TAG, Logger.format("Problem populating network interface map [%s]", e.getMessage()));
        }

        return result;
    }

    @SuppressLint("MissingPermission")
    private void appendLollipopInterfaceTypes(Map<String, String> result)
    {
        // Logs the map size on entry and on exit, so a missing exit entry points to an exception
        // thrown during the loop.
        Logger.format("--> appendLollipopNetworkInterfaceTypes(%d)", result.size());

        for (Network network : connectivityManager.getAllNetworks())
        {
            LinkProperties lp = connectivityManager.getLinkProperties(network);
            NetworkInfo ni = connectivityManager.getNetworkInfo(network);

            // Interfaces whose legacy network type maps to "Unknown" are left out, so the
            // NetworkInterface pass can classify them.
            String interfaceType = InterfaceTypes.typeNameFromId(ni.getType());

            if (!interfaceType.equals("Unknown"))
                result.put(lp.getInterfaceName(), interfaceType);
        }

        Logger.format("<-- appendLollipopNetworkInterfaceTypes(%d)", result.size());
    }

    /**
     * Merges names from /proc/net/wireless with the wifi.interface system property. Duplicates are
     * not removed, and a failed file read only logs, so the property value alone may be returned.
     */
    private List<String> getKnownWirelessInterfaceNames()
    {
        List<String> result = new ArrayList<>();

        try
        {
            result.addAll(readWirelessInterfaces());
        }
        catch (IllegalStateException e)
        {
            Logger.logWarning(TAG, "Could not read file /proc/net/wireless");
        }

        String wifiInterfaceName = readWifiInterfaceName();

        if (StringUtils.isNotEmpty(wifiInterfaceName))
        {
            result.add(wifiInterfaceName);
        }

        Logger.format("<-- getKnownWirelessInterfaceNames(%d)", result.size());

        return result;
    }

    /**
     * For each interface not already mapped, loopback wins first, then a tun_flags entry (Vpn),
     * then membership in the wireless list (Wifi); otherwise the classifier's answer stands.
     */
    private void appendKnownInterfaceTypes(Map<String, String> result)
    {
        Logger.format("--> appendKnownInterfaceTypes(%d)", result.size());

        List<String> wirelessInterfaceNames = getKnownWirelessInterfaceNames();

        try
        {
            Enumeration<NetworkInterface> interfaceEnum = NetworkInterface.getNetworkInterfaces();

            while (interfaceEnum.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaceEnum.nextElement();
                String displayName = networkInterface.getDisplayName();

                String interfaceType = InterfaceTypes.classifyInterface(displayName);

                // Names already typed by the ConnectivityManager pass keep that type.
                if (!result.containsKey(displayName))
                {
                    if (networkInterface.isLoopback())
                    {
                        interfaceType = "LoopBack";
                    }
                    else if (isVpnInterface(displayName))
                    {
                        interfaceType = "Vpn";
                    }
                    else if (wirelessInterfaceNames.contains(displayName) && !interfaceType.equals("WifiLink"))
                    {
                        interfaceType = "Wifi";
                    }

                    result.put(displayName, interfaceType);

                    Logger.format("Interface [%s] => Type [%s]", displayName, interfaceType);
                }
            }
        }
        catch (Exception e)
        {
            Logger.logFault(TAG, Logger.format("Problem populating known network interfaces map [%s]", e.getMessage()));
        }
        finally
        {
            Logger.format("<-- appendKnownInterfaceTypes(%d)", result.size());
        }
    }

    private static boolean isVpnInterface(String interfaceName)
    {
        boolean result = false;

        // Example: interface tun0 is checked at /sys/class/net/tun0/tun_flags.
        String tunFlagsFilePath = String.format("/sys/class/net/%s/tun_flags", interfaceName);

        try
        {
            // Interfaces that have a tun_flags entry are treated as VPN tunnels
            File tunFlagsFile = new File(tunFlagsFilePath);
            result = tunFlagsFile.exists();
        }
        catch (Exception e)
        {
            // Any failure leaves the result false, so the interface is not treated as a VPN.
            Logger.logWarning(TAG, Logger.format("Unable to determine status of interface [%s] could not be read", tunFlagsFilePath));
        }

        return result;
    }

    // Read the /proc/net/wireless file and return a list of interface names
    private List<String> readWirelessInterfaces()
            throws IllegalStateException
    {
        List<String> result = new ArrayList<>();
        String interfaceName = null;

        StatsFileReader reader = null;

        try
        {
            reader = new StatsFileReader(new FileInputStream(wirelessFile));

            // The file opens with two header lines.
            reader.skipLine();
            reader.skipLine();

            while (reader.hasData())
            {
                interfaceName = reader.readToken();

                if (interfaceName.length() > 0)
                {
                    // Data lines start with the interface name followed by a colon, for example
                    // "wlan0:", which yields "wlan0"; the rest of the line is discarded.
                    String name = interfaceName.substring(0, interfaceName.indexOf(":"));
                    reader.skipLine();
                    result.add(name);
                }
            }
        }
        catch (IOException e)
        {
            // Wrapped as IllegalStateException so that getKnownWirelessInterfaceNames can catch it
            // and go on with the system property alone.
            throw new IllegalStateException(String.format(Locale.CANADA, "Problem parsing interface [%s] [%s]", interfaceName, e.getMessage()));
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }

        return result;
    }

    /**
     * Runs getprop and takes the first output line. It returns null on IOException or when the
     * output is empty; the process is destroyed in every case.
     */
    private static String readWifiInterfaceName()
    {
        String result = null;
        Process process = null;

        try
        {
            String cmd = "getprop wifi.interface";
            process = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            result = reader.readLine();
        }
        catch (IOException e)
        {
            Logger.logFault(TAG, Logger.format("Error [%s]", e));
        }
        finally
        {
            if (process != null)
            {
                process.destroy();
            }
        }

        return result;
    }

    /**
     * Produces a single device-wide record from TrafficStats totals since boot. All of its traffic
     * is assigned to one interface type, chosen from the current connection.
     */
    private static StatsSnapshot readTotalTraffic()
        throws IllegalStateException
    {
        StatsSnapshot result = new StatsSnapshot(0);
        StatsRecord record = new StatsRecord();
        record.setTag(-1);
        record.setUid(-1);
        record.setSet(-1);
        record.setRxBytes(TrafficStats.getTotalRxBytes());
        record.setTxBytes(TrafficStats.getTotalTxBytes());
        record.setInterfaceType(NetworkContextMonitor.getInstance().isMobileConnected() ? "Mobile" : "Wifi");

        // uid -1 in this record is what lets areCountersValid accept this source.
        result.addIfNewer(record);

        return result;
    }

    // Parse the interface stats file
    private StatsSnapshot readInterfaceCounters()
        throws IllegalStateException
    {
        // Each line holds a name, a flag, then a byte count and a skipped token for rx and again
        // for tx. A nonzero flag adds a second rx/tx pair. Example: "wlan0 1 100 2 50 1 30 1 20 1"
        // gives rx 130 and tx 70.
        StatsSnapshot result = new StatsSnapshot(1);
        String interfaceName = null;

        StatsFileReader reader = null;

        try
        {
            reader = new StatsFileReader(new FileInputStream(ifaceStatsFile));

            boolean extendedModes;

            while (reader.hasData())
            {
                StatsRecord record = new StatsRecord();
                interfaceName = reader.readToken();
                record.setName(interfaceName);
                // Each name triggers mapInterfaceType, which may rebuild the shared interface map
                // for names it has not seen.
                record.setInterfaceType(mapInterfaceType(record.getName()));
                record.setTag(-1);
                record.setUid(-1);
                record.setSet(-1);

                extendedModes = reader.readInt() != 0;
                record.setRxBytes(reader.readLong());
                reader.skipToken();

                record.setTxBytes(reader.readLong());
                reader.skipToken();

                if (extendedModes)
                {
                    record.addRxBytes(reader.readLong());
                    reader.skipToken();

                    record.addTxBytes(reader.readLong());
                    reader.skipToken();
                }

                // Drops anything left on the line, so the next loop starts at the next interface
                // name.
                reader.skipLine();

                result.addIfNewer(record);
            }

        }
        catch (NumberFormatException | IOException e)
        {
            // interfaceName holds the last name read, which identifies the failing line.
            throw new IllegalStateException(StringFormatUtil.format("Problem parsing interface [%s] [%s]", interfaceName, e.getMessage()), e);
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }

        return result;
    }

    // Parse the uid stats files
    private StatsSnapshot readUidStats()
        throws IllegalStateException
    {
        // Each entry of uid_stat is named by a uid and holds tcp_rcv and tcp_snd files; only the
        // first number of each is read.
        StatsSnapshot result = new StatsSnapshot(2);
        String[] uids;
        String uidEntry = null;

        StatsFileReader rcvReader = null;
        StatsFileReader sndReader = null;

        try
        {
            // File.list gives null when the directory is missing, and then the snapshot comes back
            // empty.
            uids = uidStatDir.list();

            if (null != uids)
            {
                for (String uid : uids)
                {
                    // Kept outside the loop so the catch blocks can name the entry that failed.
                    uidEntry = uid;

                    File uidStatSubDir = new File(uidStatDir, uid);

                    File tcpRcvFile = new File(uidStatSubDir, "tcp_rcv");
                    File tcpSndFile = new File(uidStatSubDir, "tcp_snd");

                    rcvReader = new StatsFileReader(new FileInputStream(tcpRcvFile));
                    sndReader = new StatsFileReader(new FileInputStream(tcpSndFile));

                    long rxBytes = rcvReader.readLong();
                    long txBytes = sndReader.readLong();

                    rcvReader.close();
                    sndReader.close();

                    // Negative values are logged here and then clamped to 0 below. Example: rx -5
                    // and tx 100 gives one log line and a record with rx 0 and tx 100.
                    if ((rxBytes < 0) || (txBytes < 0))
                    {
                        Logger.logFault(TAG, Logger.format("Unexpected negative values in uid stats: rx [%d], tx [%d]", rxBytes, txBytes));
                    }

                    // Uids with no traffic in either direction produce no record.
                    if ((rxBytes > 0) || (txBytes > 0))
                    {
                        StatsRecord record = new StatsRecord();
                        record.setName(StatsRecord.DEFAULT_NAME);
                        record.setTag(-1);
                        // A directory name that is not a number throws NumberFormatException,
                        // which discards the whole snapshot.
                        record.setUid(Integer.parseInt(uid));
                        record.setSet(-1);
                        record.setTxBytes(Math.max(0, txBytes));
                        record.setRxBytes(Math.max(0, rxBytes));

                        // A false return is reported as a decreased counter, and the stored record
                        // found through buildKey supplies the earlier total for the message.
                        if (!result.addIfNewer(record))
                        {
                            Logger.logWarning(TAG,
                                    Logger.format(
                                            "Unexpected DataUsageCounter adjustment. Decreased value detected for %d: %d < %d",
                                            record.getUid(),
                                            record.getTotalBytes(),
                                            result.getRecord(record.buildKey()).getTotalBytes()));
                        }
                    }

                    if ((rxBytes == 0) || (txBytes == 0))
                    {
                        new StringBuilder()
                            .append("Found a null value. Uid: ")
                            .append(uid)
                            .append("Rx: ")
                            .append(rxBytes)
                            .append(". Tx: ")
                            .append(txBytes);
                    }
                }
            }

        }
        catch (final NumberFormatException e) {
            throw new IllegalStateException(
                StringFormatUtil.format("Problem parsing [/proc/uid_stat/%s], error [%s]",
                        uidEntry,
                        e.getMessage()),
                e);
        }
        catch (final IOException e)
        {
            throw new IllegalStateException(
                StringFormatUtil.format("Problem reading [/proc/uid_stat/%s], error [%s]",
                        uidEntry,
                        e.getMessage()),
                e);
        }
        finally
        {
            // Closes the readers of an entry that was left open when an exception broke the loop.
            if (rcvReader != null)
            {
                rcvReader.close();
            }

            if (sndReader != null)
            {
                sndReader.close();
            }
        }

        return result;
    }

    // Parse the stats file
    private StatsSnapshot readIndexedStats()
        throws IllegalStateException
    {
        // Skips the header line, then each line must start with an index exactly one above the
        // previous one, starting at 2. Example: lines indexed 2, 3, 5 throw at 5, and loadSnapshot
        // then discards everything read.
        StatsSnapshot result = new StatsSnapshot(4);
        int currentIndex = 1;

        StatsFileReader reader = null;

        try
        {
            reader = new StatsFileReader(new FileInputStream(qtaguidStatsFile));
            reader.skipLine();

            while (reader.hasData())
            {
                int nextIndex = reader.readInt();

                int expectedIndex = currentIndex + 1;

                if (nextIndex != expectedIndex)
                {
                    // Thrown outside the catch below, so it reaches loadSnapshot directly, without
                    // the wrapping message.
                    throw new IllegalStateException(StringFormatUtil.format("Bad index expected [%d], actual [%d]", expectedIndex, nextIndex));
                }

                currentIndex = nextIndex;

                StatsRecord record = new StatsRecord();
                String name = reader.readToken();
                record.setName(name);

                String interfaceType = mapInterfaceType(name);

                // Only Wifi and Mobile lines are parsed; other lines fall through to skipLine.
                if (interfaceType.equals("Wifi") || interfaceType.equals("Mobile"))
                {
                    int tagWithSteroid = reader.readDecodedInt();
                    record.setTag(tagWithSteroid);

                    // Only rows with tag 0 are kept; each carries uid, set, and four rx/tx byte
                    // pairs, each value followed by a skipped token.
                    if (record.getTag() == 0)
                    {
                        record.setUid(reader.readInt());
                        record.setSet(reader.readInt());

                        record.setRxBytes(reader.readLong());
                        reader.skipToken();

                        record.setTxBytes(reader.readLong());
                        reader.skipToken();

                        record.setRxBaseline(reader.readLong());
                        reader.skipToken();

                        record.setTxBaseline(reader.readLong());
                        reader.skipToken();

                        record.setRxLastSnapshot(reader.readLong());
                        reader.skipToken();

                        record.setTxLastSnapshot(reader.readLong());
                        reader.skipToken();

                        record.setRxPrevious(reader.readLong());
                        reader.skipToken();

                        record.setTxPrevious(reader.readLong());
                        reader.skipToken();

                        record.setInterfaceType(interfaceType);

                        result.addIfNewer(record);
                    }
                }

                // Reached for every row, kept or not, so the next read starts with the next index.
                reader.skipLine();

            }
        }
        catch (NumberFormatException | IOException e)
        {
            // currentIndex is the last index accepted, which points at the line after it as the
            // failing one.
            throw new IllegalStateException(StringFormatUtil.format("Problem parsing index [%d] [%s]", currentIndex, e.getMessage()), e);
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }

        return result;
    }

    /**
     * Needs API 23 or higher and usage access. The window resets when more than an hour has
     * passed, and queries are allowed while fewer than 5 were counted. Example: five successes
     * within 30 minutes block a sixth until more than 3,600,000 ms after the window opened.
     */
    private boolean canQueryNetworkStats()
    {
        boolean result = false;

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && AppPermissionUtil.isPermissionGranted(engine.getContext(), AppPermission.UsageAccess))
        {
            long now = System.currentTimeMillis();

            if ((quotaWindowStart == 0) || (now - quotaWindowStart > 3600000L))
            {
                quotaWindowStart = now;
                queryCountInWindow = 0;
            }

            result = queryCountInWindow < 5;
        }

        return result;
    }

    private StatsSnapshot queryNetworkStats(long startTime,
                                            long endTime)
            throws IllegalStateException
    {
        // Null when canQueryNetworkStats refuses; loadSnapshot then returns an empty snapshot with
        // id 3.
        StatsSnapshot result =  null;

        if (canQueryNetworkStats())
        {
            result = new StatsSnapshot(3);

            // Integer division gives whole UTC days since the epoch; example: 172,800,000 ms is
            // day 2.
            int firstDay = (int) (startTime / 86400000L);
            int finalDay = (int) (endTime / 86400000L);

            // After a normal pass queryStatsRange returns false, so the mobile pass usually runs
            // too and both merge into the same snapshot.
            boolean success = queryStatsRange(ConnectivityManager.TYPE_WIFI,
                                              firstDay,
                                              finalDay,
                                              result);

            if (!success)
            {
                success = queryStatsRange(ConnectivityManager.TYPE_MOBILE,
                                          firstDay,
                                          finalDay,
                                          result);
            }

            // Quota is used only when a pass returned true.
            if (success)
            {
                queryCountInWindow++;
            }
        }

        return result;
    }

    // Returns true only when the query broke off with a NullPointerException;
    // such results count towards the hourly query limit.
    @TargetApi(23)
    private boolean queryStatsRange(int type,
                                    int firstDay,
                                    int finalDay,
                                    StatsSnapshot result)
    {
        // Used only to supply the subscriber id for mobile queries.
        NetworkContextMonitor ncm = (NetworkContextMonitor) engine.getMonitor(MonitorType.NetworkContextMonitor);

        boolean success = false;

        NetworkStats stats = null;

        String typeName = (type == ConnectivityManager.TYPE_WIFI) ? "Wifi" : "Mobile";
        // Wi-Fi summaries are queried with an empty subscriber id.
        String subscriberId = (type == ConnectivityManager.TYPE_WIFI) ? "" : ncm.getSubscriberId();

        // Query day by day, starting no earlier than seven days before finalDay
        int minDay = Math.min(finalDay, Math.max(finalDay - 7, firstDay));

        // Example: finalDay 110 with firstDay 100 starts at 103; with firstDay 108 at 108; with
        // firstDay 112, at 110, so only one day is read.
        try
        {
            while (minDay <= finalDay)
            {
                // minDay is an int, but multiplying by a long literal promotes it, so day
                // boundaries do not overflow.
                long start = minDay * 86400000L;
                long end = start + 86400000L;

                stats = getNetworkStatsManager().querySummary(type, subscriberId, start, end);

                // When the engine stops, bucket reading ends; the outer loop still queries the
                // remaining days but reads no buckets from them.
                while (stats.hasNextBucket() && !engine.isStopped())
                {
                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                    stats.getNextBucket(bucket);

                    int uid = bucket.getUid();

                    // Buckets for uninstalled apps are dropped and not counted.
                    if (uid == NetworkStats.Bucket.UID_REMOVED)
                    {
                        continue;
                    }

                    long rx = bucket.getRxBytes();
                    long tx = bucket.getTxBytes();

                    if (uid == NetworkStats.Bucket.UID_TETHERING)
                    {
                        // Tethered traffic is filed under a fixed SuperApps uid instead of the
                        // platform's tethering uid.
                        uid = SuperApps.SuperAppEnum.ANY_TETHERING.getUid();
                    }

                    if ((rx > 0) || (tx > 0))
                    {
                        // Each record carries its day number, so every day gives its own records
                        // before merge combines them into the result.
                        StatsRecord record = new StatsRecord(minDay);
                        record.setName(typeName);
                        record.setTag(-1);
                        record.setUid(uid);
                        record.setSet(-1);
                        record.setTxBytes(Math.max(0, tx));
                        record.setRxBytes(Math.max(0, rx));
                        record.setInterfaceType(typeName);

                        result.merge(record);
                    }
                }

                minDay++;
            }
        }
        catch (RemoteException | SecurityException e)
        {
            // Returns false after logging; records merged before the failure stay in the result.
            Logger.logFault(TAG, "Caught a RemoteException. e: " + e.getMessage());
        }
        catch (NullPointerException e)
        {
            Logger.logFault(TAG, "Caught a NullPointerException. e: " + e.getMessage());
            success = true;
        }
        finally
        {
            if (stats != null)
            {
                stats.close();
            }
        }

        return success;
    }

    /**
     * The first call builds the map. A name missing from an existing map triggers a rebuild merged
     * in with putAll, which overwrites entries with fresh types. A name still absent is classified
     * with "Unknown" as default and cached, so later lookups of it skip the rebuild.
     */
    @Override
    public final String mapInterfaceType(String interfaceName)
    {
        if (interfaceTypes == null)
        {
            interfaceTypes = buildInterfaceTypeMap();
        }
        else if (!interfaceTypes.containsKey(interfaceName))
        {
            interfaceTypes.putAll(buildInterfaceTypeMap());
        }

        String result = interfaceTypes.get(interfaceName);

        if (result == null)
        {
            result = InterfaceTypes.classifyInterfaceWithDefault(interfaceName, "Unknown");
            interfaceTypes.put(interfaceName, result);
        }

        return result;
    }

    @TargetApi(23)
    private NetworkStatsManager getNetworkStatsManager()
    {
        // Fetched once and reused; only queryStatsRange calls this, so it is never fetched when
        // usage access or the API level blocks queries.
        if (networkStatsManager == null)
        {
            networkStatsManager = (NetworkStatsManager) engine.getContext().getSystemService(Context.NETWORK_STATS_SERVICE);
        }

        return networkStatsManager;
    }
}
