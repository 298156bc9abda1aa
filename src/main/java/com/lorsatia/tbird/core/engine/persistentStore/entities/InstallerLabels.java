/*
 * Maps an integer install source to a display label. 1 gives "System", 2 gives "System OEM" and 4
 * gives "Sideload"; 0, 3, 5 and every other value give an empty string.
 */
package com.lorsatia.tbird.core.engine.persistentStore.entities;

public final class InstallerLabels {
    public static String labelForSource(int installSource) {
        String label = "";

        switch (installSource) {
            case 0:
            case 3:
            case 5:
                label = "";
                break;
            case 1:
                label = "System";
                break;
            case 2:
                label = "System OEM";
                break;
            case 4:
                label = "Sideload";
                break;
            default:
                break;
        }

        return label;
    }
}
