/*
 * Imports each row of the legacy wifi table as a LegacyImportItem holding a WifiNetwork and an
 * UpgradeMapping keyed by wifi_id from the row's id column. readWifiNetworks owns the cursor and
 * caches column positions once. readWifiNetwork converts a single row and substitutes placeholders
 * for null BSSID and SSID, so neither field is left null. Any exception stops the scan, is logged,
 * and leaves the earlier rows in the result.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.legacy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.sdk.entities.WifiNetwork;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.service.engine.persistentStore.entities.UpgradeMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class LegacyWifiNetworkController extends LegacyController {
    private static final String TAG = StringUtils.left("LegacyWifiNetworkController", 23);

    public static List<LegacyImportItem> readWifiNetworks(SQLiteDatabase database) {
        List<LegacyImportItem> legacyWifiNetworks = new ArrayList<LegacyImportItem>();
        Cursor cursor = null;
        try {
            // All columns are selected because readWifiNetwork looks up bssid, ssid and public by
            // name, and the mapping reads id.
            String sql = "SELECT * FROM wifi";
            cursor = database.rawQuery(sql, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Cache the index for each column
                Map<String, Integer> columns = buildColumnIndex(cursor);

                do {
                    WifiNetwork wifiNetwork = readWifiNetwork(cursor, columns);
                    // Passing null as the third argument matches the single-key mappings used by
                    // the other legacy readers.
                    UpgradeMapping mapping = readUpgradeMapping(cursor, columns, "wifi_id", "id", null);
                    LegacyImportItem item = new LegacyImportItem();
                    item.setWifiNetwork(wifiNetwork);
                    item.setMapping(mapping);
                    legacyWifiNetworks.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Only the message is logged. The caller receives the rows read before the failure,
            // and an empty list if none were read.
            Logger.logFault(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return legacyWifiNetworks;
    }

    ////////////////////
    // Wifi Networks //
    ////////////////////
    private static WifiNetwork readWifiNetwork(Cursor cursor, Map<String, Integer> columns) {
        WifiNetwork wifi = new WifiNetwork();
        int bssidIndex = columns.get("bssid");
        int ssidIndex = columns.get("ssid");

        // A null BSSID becomes an all-zero MAC-style string, so the network always has a BSSID in
        // the usual six-pair format.
        if (cursor.isNull(bssidIndex)) {
            wifi.setBssid("00:00:00:00:00:00");
        } else {
            wifi.setBssid(cursor.getString(bssidIndex));
        }

        // A null SSID becomes an empty string rather than null.
        if (cursor.isNull(ssidIndex)) {
            wifi.setSsid("");
        } else {
            wifi.setSsid(cursor.getString(ssidIndex));
        }

        // The public flag is parsed from text with the shared parseBoolean helper, as the plan and
        // package readers do for their boolean columns.
        wifi.setIsPublic(parseBoolean(cursor.getString(columns.get("public"))));
        return wifi;
    }
}
