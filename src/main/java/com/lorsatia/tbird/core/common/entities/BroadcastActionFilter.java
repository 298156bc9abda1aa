/*
 * Maps a broadcast action string to itself when it is on a fixed allow-list of system and app
 * actions, and to the empty string otherwise, so callers only ever see a known set of values.
 */
package com.lorsatia.tbird.core.common.entities;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Collections;

public final class BroadcastActionFilter {
    /**
     * Builds a new list on each call; the leading empty string means an action that was already
     * filtered to "" still maps to itself.
     */
    private static ArrayList<String> getAllowedActions() {
        ArrayList<String> result = new ArrayList<>();

        Collections.addAll(result, new String[]{
                "", // empty string allowed by default
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_LOCALE_CHANGED,
                Intent.ACTION_SCREEN_ON,
                Intent.ACTION_SCREEN_OFF,
                Intent.ACTION_PACKAGE_ADDED,
                Intent.ACTION_PACKAGE_REMOVED,
                Intent.ACTION_PACKAGE_REPLACED,
                ConnectivityManager.CONNECTIVITY_ACTION,
                "android.intent.action.SIM_STATE_CHANGED",
                "android.intent.action.ANY_DATA_STATE",
                "com.android.vending.INSTALL_REFERRER",
                "android.net.conn.TETHER_STATE_CHANGED",
                "com.lorsatia.tbird.DEBUG_COMMANDS",
                Intent.ACTION_MY_PACKAGE_REPLACED,
        });

        return result;
    }

    public static String filterAction(String action) {
        // A null action is not in the list, so it also yields the empty string; matching is exact,
        // so a different letter case is rejected.
        return !getAllowedActions().contains(action) ? "" : action;
    }
}
