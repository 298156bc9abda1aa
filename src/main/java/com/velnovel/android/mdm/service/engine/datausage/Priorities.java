/*
 * Holds one shared constant: the priority values 4, 3 and 2, in that order.
 */
package com.velnovel.android.mdm.service.engine.datausage;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public final class Priorities implements Serializable
{
    /**
     * Arrays.asList returns a fixed-size list, so add and remove throw, but set would change this
     * shared constant.
     */
    public static final List<Integer> PRIORITIES = Arrays.asList(4, 3, 2);
}
