package com.velnovel.android.mdm.client.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnovel.android.mdm.client.common.application.MyDataManagerApplication;

import java.util.HashSet;
import java.util.List;

/**
 * Stores the times the user opens our app, up to a max number of 10 entries.
 * Provides methods for adding to the stored list, and reading values from it.
 */
public final class AppOpenTracker {
    private static AppOpenTracker instance;

    public static AppOpenTracker getInstance() {
        if (instance == null) {
            instance = new AppOpenTracker();
        }
        return instance;
    }

    private static SharedPreferences getPreferences() {
        return MyDataManagerApplication.getInstance().getSharedPreferences(
                "mdm_preferences", Context.MODE_PRIVATE);
    }

    private static String getStorageKey() {
        return "app.open.timestamps";
    }

    synchronized public void recordOpen() {
        // Note: the synchronized block might be redundant with presence of "synchronized" on method
        synchronized(getInstance()) {
            // The set from getStringSet must not be modified, so this works on a copy only when
            // the stored value is not a HashSet.
            HashSet<String> timestamps = CollectionUtils.toHashSet(
                    getPreferences().getStringSet(getStorageKey(), null));
            timestamps.add(String.valueOf(System.currentTimeMillis()));
            // Millisecond timestamps of the same digit count sort lexicographically in time order,
            // so the last 10 are the newest.
            if (timestamps.size() > 10) {
                List<String> sortedList = CollectionUtils.toSortedList(timestamps);
                int count = sortedList.size();
                timestamps = new HashSet<>(sortedList.subList(
                        count - 10, count));
            }

            // Writing null first forces a replace. Writing back the same set instance might
            // otherwise not be persisted.
            getPreferences().
                    edit().
                    putStringSet(getStorageKey(), null).
                    apply();
            getPreferences().
                    edit().
                    putStringSet(getStorageKey(), timestamps).
                    apply();
        }
    }

    /**
     * Count how many times the user opened our app between two provided dates.
     *
     * @param start (inclusive)
     * @param end (exclusive)
     * @return number of times the user opened our app between the two dates
     */
    static public int countOpensBetween(long start, long end) {
        int result = 0;
        // Locks on the singleton, the same monitor recordOpen uses, so counting does not overlap a
        // write.
        synchronized(getInstance()) {
            List<String> sortedList = CollectionUtils.toSortedList(
                    CollectionUtils.toHashSet(
                            getPreferences().getStringSet(getStorageKey(), null)));
            for (String timestampText: sortedList) {
                // Throws NumberFormatException if a non-numeric entry was stored under this key.
                long timestamp = Long.parseLong(timestampText);
                if (start <= timestamp && timestamp < end) {
                    result++;
                }
            }
        }
        return result;
    }
}
