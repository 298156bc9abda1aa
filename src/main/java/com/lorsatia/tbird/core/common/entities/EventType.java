/*
 * Translates an event name to its numeric id using a fixed table that is built on first use; names
 * not in the table give -1.
 */
package com.lorsatia.tbird.core.common.entities;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public final class EventType {
    private static Map<Integer, String> namesById;

    /**
     * Scans the table's values one by one; each name appears once, so the first match is the only
     * one. A null or unlisted name returns -1.
     */
    public static int idForName(String name) {
        if (namesById == null) {
            populateNames();
        }

        for (int key : namesById.keySet()) {
            if (namesById.get(key).equals(name)) {
                return key;
            }
        }

        return -1;
    }

    @SuppressWarnings("SpellCheckingInspection")
    private static void populateNames() {
        // Ids are sparse (1 to 8, 11, 35, 36, 90, 92), and no two ids share a name.
        namesById = new HashMap<>();

        namesById.put(1, "NewInstall");
        namesById.put(2, "MdmUpdate");
        namesById.put(3, "OsUpdate");
        namesById.put(4, "NewSim");
        namesById.put(5, "SimChange");
        namesById.put(6, "EnableReporting");
        namesById.put(7, "DisableReporting");
        namesById.put(8, "Heartbeat");
        namesById.put(11, "TosAccepted");
        namesById.put(35, "PrePhoenixAppStatsAttribution");
        namesById.put(36, "PhoenixAppStatsAttribution");
        namesById.put(90, "NetworkStatsAttribution");
        namesById.put(92, "NetworkStatsAttributionException");
    }
}
