/*
 * Keeps one int state per Permission constant, indexed by ordinal; setState reduces any input to 0
 * or 1.
 */
package com.lorsatia.tbird.core.engine.persistentStore.entities;

public final class PermissionStates {
    /**
     * The array is sized from Permission.values(), so every constant has a slot, and each slot
     * starts at 0.
     */
    private int[] states = new int[Permission.values().length];

    public final int getState(Permission permission) {
        // A stored -1 reads back as 0.
        return this.states[permission.ordinal()] == -1 ? 0 : this.states[permission.ordinal()];
    }

    /**
     * Only 0 and 1 pass this check, and setState never passes any other value.
     */
    private void storeState(Permission permission, int state) throws IllegalArgumentException {
        switch (state) {
            case 0:
            case 1:
                this.states[permission.ordinal()] = state;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    // Any non-zero state is stored as 1.
    public final void setState(Permission permission, int state) throws IllegalArgumentException {
        switch (state) {
            case 0:
                storeState(permission, 0);
                break;
            default:
                storeState(permission, 1);
                break;
        }
    }
}
