/*
 * Keeps a list of listeners without duplicates, where two listeners count as the same if equals
 * says so, not by identity. addListener and removeListener reject null with
 * IllegalArgumentException before locking, then search and change the list while holding the
 * collection's own lock.
 */
package com.lorsatia.tbird.core.engine;

import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import java.util.ArrayList;

/**
 * Only the two listener methods lock the collection; inherited ArrayList methods such as clear or
 * iteration do not.
 */
public final class EventListenerCollection<T> extends ArrayList<T> {

    private static final long serialVersionUID = -1539107243943761213L;

    /**
     * Adding an equal listener a second time leaves a single entry and reports an error for the
     * second call.
     */
    public final void addListener(final T listener) {
        checkListener(listener);

        synchronized (this) {
            boolean found = false;
            for (final T l : this) {
                if (isSameListener(l, listener)) {
                    found = true;
                    DebugLog.reportError("EventListenerCollection", "Same listener has already been registered.");
                    break;
                }
            }

            if (!found) {
                this.add(listener);
                DebugLog.debug("EventListenerCollection", "Added listener: " + listener);
            }
        }
    }

    /**
     * Only the first equal entry is removed. An absent listener is reported as an error rather
     * than thrown.
     */
    public final void removeListener(final T listener) {
        checkListener(listener);

        synchronized (this) {
            int index = -1;

            for (int i = 0; i < this.size(); i++) {
                if (isSameListener(this.get(i), listener)) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                this.remove(index);
                DebugLog.debug("EventListenerCollection", "Removed listener: " + listener);
            } else {
                DebugLog.reportError("EventListenerCollection", "Could not find the registered listener: " + listener);
            }
        }
    }

    /**
     * Uses the stored element's equals, so a listener type that overrides equals matches distinct
     * but equal instances.
     */
    private static boolean isSameListener(final Object a, final Object b) {
        return a.equals(b);
    }

    private static void checkListener(final Object listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Invalid listener: " + listener);
        }
    }
}
