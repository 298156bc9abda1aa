package com.velnovel.android.mdm.client.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CollectionUtils {

    /**
     * Utility method for converting a Set into a SortedList (which is a List in
     * which the elements are sorted).
     *
     * @param set the set to be sorted
     * @param <T> type of elements in the set (that we want to sort)
     * @return sorted list that contains the elements of the set
     */
    public static <T extends Comparable<? super T>> List<T> toSortedList(HashSet<T> set) {
        List<T> result = new ArrayList<>(set);
        Collections.sort(result);
        return result;
    }

    /**
     * Utility method for converting a Set into a HashSet.
     *
     * @param set the set to be converted to a HashSet
     * @return a HashSet that contains the elements of the set
     */
    public static <T> HashSet toHashSet(Set<T> set) {
        HashSet result = new HashSet<T>();
        if (set != null) {
            result = (set instanceof HashSet) ? (HashSet)set : new HashSet<T>(set);
        }
        return result;
    }
}
