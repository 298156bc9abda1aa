package com.lorsatia.tbird.core.engine.persistentStore;

/**
 * Schema versions of tb.db that have a migration step, in ascending order (UpgradeHelper relies on
 * the order).
 */
public enum DbVersion {
    /**
     * Keep these in ascending order. A new step goes at the end, which also raises latest(): it is
     * 6031 now.
     */
    V78(78), V580(580), V590(590), V6000(6000), V6010(6010), V6030(6030);

    private final int value;

    DbVersion(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The current store version: above the last step, so that an upgrade runs every step. */
    public static int latest() {
        DbVersion[] versions = values();
        return versions[versions.length - 1].value + 1;
    }
}
