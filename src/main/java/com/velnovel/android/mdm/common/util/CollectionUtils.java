package com.velnovel.android.mdm.common.util;

import java.util.Collection;

/**
 * This class contains collection utility functions
 */
public final class CollectionUtils {

    public static boolean isEmpty(final Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
