/*
 * Defines a fixed set of radio access technology constants, each with an index, a display name and
 * a rank, and maps an integer back to one of them through fromIndex. Any value outside 0 to 15
 * logs a warning and falls back to UNKNOWN. Rank orders the constants differently from index: LTE
 * has index 13 but rank 15, and IDEN has index 11 but rank 1.
 */
package com.lorsatia.tbird.core.engine.persistentStore.entities;

import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

/**
 *class to represent Radio Access Technology
 */
public final class RadioAccessTechnology {
    /**
     * Each constant's index must match the case in fromIndex that returns it, so a new constant
     * needs both a field and a case.
     */
    public static RadioAccessTechnology UNKNOWN = new RadioAccessTechnology(0, "unknown", 0);
    public static RadioAccessTechnology GPRS = new RadioAccessTechnology(1, "GPRS", 2);
    public static RadioAccessTechnology EDGE = new RadioAccessTechnology(2, "EDGE", 3);
    public static RadioAccessTechnology UMTS = new RadioAccessTechnology(3, "UMTS", 4);
    public static RadioAccessTechnology CDMA = new RadioAccessTechnology(4, "CDMA", 5);
    public static RadioAccessTechnology EVDO_0 = new RadioAccessTechnology(5, "EVDO_0", 7);
    public static RadioAccessTechnology EVDO_A = new RadioAccessTechnology(6, "EVDO_A", 8);
    public static RadioAccessTechnology ONE_X_RTT = new RadioAccessTechnology(7, "1xRTT", 6);
    public static RadioAccessTechnology HSDPA = new RadioAccessTechnology(8, "HSDPA", 10);
    public static RadioAccessTechnology HSUPA = new RadioAccessTechnology(9, "HSUPA", 11);
    public static RadioAccessTechnology HSPA = new RadioAccessTechnology(10, "HSPA", 12);
    public static RadioAccessTechnology IDEN = new RadioAccessTechnology(11, "IDEN", 1);
    public static RadioAccessTechnology EVDO_B = new RadioAccessTechnology(12, "EVDO_B", 9);
    public static RadioAccessTechnology LTE = new RadioAccessTechnology(13, "LTE", 15);
    public static RadioAccessTechnology EHRPD = new RadioAccessTechnology(14, "EHRPD", 14);
    public static RadioAccessTechnology HSPA_PLUS = new RadioAccessTechnology(15, "HSPA+", 13);

    /**
     * Index is the key that fromIndex looks up; the name is kept but has no getter.
     */
    private int index;
    private String name;
    private int rank;


    private RadioAccessTechnology(int index, String name, int rank) {
        this.index = index;
        this.name = name;
        this.rank = rank;
    }

    /**
     * @param index index of RadioAccessTechnology
     * @return RadioAccessTechnology
     */
    public static RadioAccessTechnology fromIndex(int index) {
        // Example: fromIndex(13) returns LTE, whose getRank() is 15; fromIndex(16) or
        // fromIndex(-1) reaches the default branch.
        switch (index) {
        case 0:
            return UNKNOWN;
        case 1:
            return GPRS;
        case 2:
            return EDGE;
        case 3:
            return UMTS;
        case 4:
            return CDMA;
        case 5:
            return EVDO_0;
        case 6:
            return EVDO_A;
        case 7:
            return ONE_X_RTT;
        case 8:
            return HSDPA;
        case 9:
            return HSUPA;
        case 10:
            return HSPA;
        case 11:
            return IDEN;
        case 12:
            return EVDO_B;
        case 13:
            return LTE;
        case 14:
            return EHRPD;
        case 15:
            return HSPA_PLUS;
        default:
            // The unmapped index is logged before UNKNOWN is returned, because UNKNOWN alone would
            // not show what value arrived.
            DebugLog.warn("Rat",
                    DebugLog.format("Unknown netType [%d] reported by TelephonyManager API", index));
            return UNKNOWN;
        }
    }

    public final int getIndex() {
        return index;
    }

    /**
     * Ranks run from 0 to 15 with no repeats, so no two constants share a rank; UNKNOWN has rank
     * 0.
     */
    public final int getRank() {
        return rank;
    }

}
