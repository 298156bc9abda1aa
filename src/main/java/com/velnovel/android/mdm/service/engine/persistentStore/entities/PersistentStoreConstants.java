/*
 * Nests an UpgradeMapping holder whose Column class declares no members.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.entities;

public class PersistentStoreConstants {

    public static class UpgradeMapping {

        public static class Column {
        }
    }
}
