/*
 * Reports whether an integer install source is one of the four values 1, 2, 3 or 6; any other
 * value gives false.
 */
package com.lorsatia.tbird.core.engine.persistentStore.entities;

public final class InstallSourceChecks {
    public static boolean isKnownInstallSource(int installSource) {
        return installSource == 2 ||
                installSource == 6 ||
                installSource == 1 ||
                installSource == 3;
    }
}
