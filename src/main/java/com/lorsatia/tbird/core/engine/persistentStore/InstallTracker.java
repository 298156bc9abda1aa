package com.lorsatia.tbird.core.engine.persistentStore;

import java.util.UUID;

/**
 * Keeps the install's GUID in the store.
 */
public final class InstallTracker {

    /** Keeps a stored guid; else stores prevGuid when given, else a new random one. */
    public static void ensureGuid(String prevGuid) {
        PersistentStoreManager store = PersistentStoreManager.getInstance();
        String guid = store.getString("guid", null);
        // An empty stored guid counts as missing and is replaced.
        if (guid == null || guid.isEmpty()) {
            guid = prevGuid != null && !prevGuid.isEmpty() ? prevGuid : UUID.randomUUID().toString();
            store.updateSetting("guid", guid);
        }
    }
}
