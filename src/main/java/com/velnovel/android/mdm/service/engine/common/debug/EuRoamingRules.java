/*
 * Keeps a persisted set of positive subscriber ids in the AlertRuleStore value "eu_roaming_state",
 * stored as one colon-separated string such as "12:40". Each public check or update reloads and
 * parses the string, and an update writes the whole list back, so no copy is held between calls. A
 * separate fixed list of numeric codes answers isEuCountryId without touching the store.
 */
package com.velnovel.android.mdm.service.engine.common.debug;

import com.velnovel.android.mdm.common.util.IntParseUtils;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class EuRoamingRules {
    // Mobile country codes checked by isEuCountryId
    private static final List<Integer> euRoamingIds = new ArrayList<>(Arrays.asList(
            232, 206, 284, 219, 280, 230, 238, 248,
            244, 208, 262, 202, 216, 274, 272, 222,
            247, 295, 246, 270, 278, 204, 242, 260,
            268, 226, 231, 293, 214, 240, 234, 235
    ));

    public static void setSubscriberEuRoaming(AlertRuleStore appStore, MobileSubscriber mobileSubscriber, boolean roaming) {
        Integer id = mobileSubscriber.getId();
        // The local name shadows the static code list and holds the stored subscriber ids. Since
        // id is an Integer, the remove below deletes that value, not the entry at that index.
        List<Integer> euRoamingIds = loadEuRoamingIds(appStore);
        if (roaming && !euRoamingIds.contains(id)) {
            euRoamingIds.add(id);
        } else if (!roaming && euRoamingIds.contains(id)) {
            euRoamingIds.remove(id);
        }
        // Saves even when nothing changed. An id of zero or less is written, but parseIds drops it
        // again on the next load.
        saveEuRoamingIds(appStore, euRoamingIds);
    }

    public static boolean isSubscriberEuRoaming(AlertRuleStore appStore, MobileSubscriber mobileSubscriber) {
        return mobileSubscriber != null && isEuRoamingId(appStore, mobileSubscriber.getId());
    }


    public static boolean isEuRoamingId(AlertRuleStore appStore, int i) {
        // Ids of zero or less are rejected without reading the store.
        return i > 0 && loadEuRoamingIds(appStore).contains(i);
    }

    public static boolean isEuCountryId(int i) {
        return euRoamingIds.contains(i);
    }

    private static void saveEuRoamingIds(AlertRuleStore appStore, List<Integer> list) {
        appStore.updatePersistentContext("eu_roaming_state", join(":", list));
    }

    private static List<Integer> loadEuRoamingIds(AlertRuleStore appStore) {
        return parseIds(appStore.getPersistentValue("eu_roaming_state", ""));
    }

    private static List<Integer> parseIds(String str) {

        final ArrayList<Integer> arrayList = new ArrayList<>();
        // Null or empty input yields an empty, modifiable list.
        if (str != null) {
            if (!str.equals("")) {


                for (final String s : str.split(":")) {
                    // Tokens that parse to zero or less are skipped, so "5:-2:7" gives [5, 7].
                    final int value = IntParseUtils.parseOrZero(s);
                    if (value > 0) {
                        arrayList.add(value);
                    }
                }

                return arrayList;
            }
        }
        return arrayList;
    }

    /**
     * Puts the separator only between elements, so [5, 7, 9] with ":" gives "5:7:9", and an empty
     * list gives an empty string.
     */
    private static String join(CharSequence charSequence, Iterable<?> iterable) {

        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        final Iterator<?> iterator = iterable.iterator();
        while (iterator.hasNext()) {


            if (first) {
                first = false;
            } else {
                sb.append(charSequence);
            }

            sb.append(iterator.next());
        }

        return sb.toString();
    }

}
