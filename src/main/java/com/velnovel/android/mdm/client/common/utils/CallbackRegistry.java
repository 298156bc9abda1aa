package com.velnovel.android.mdm.client.common.utils;

import java.util.ArrayList;
import java.util.List;

//Static registry of listeners that are notified through notifyListeners()
public abstract class CallbackRegistry {

    private static final List<Listener> listeners = new ArrayList<Listener>();
    /**
     * Removals requested during dispatch are queued here and applied once the dispatch loop
     * has finished.
     */
    private static final List<Listener> pendingRemovals = new ArrayList<Listener>();
    private static final Object lock = new Object();
    private static boolean dispatching;

    static boolean enabled;
    static boolean started;
    static RemoteConfig primaryConfig;
    static RemoteConfig secondaryConfig;

    public static void addListener(Listener listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
        // A listener added after start gets an immediate update. This call is made outside the
        // lock.
        if (started) {
            listener.onUpdate();
        }
    }

    public static void removeListener(Listener listener) {
        synchronized (lock) {
            if (dispatching) {
                pendingRemovals.add(listener);
            } else {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Callbacks run while holding the lock. A listener that calls addListener from another thread
     * blocks until dispatch ends. Dispatch iterates over a copy of the list, so a listener added
     * on the same thread during dispatch is not part of the current round.
     */
    static void notifyListeners() {
        synchronized (lock) {
            dispatching = true;
            for (Listener listener : new ArrayList<Listener>(listeners)) {
                listener.onUpdate();
            }
            listeners.removeAll(pendingRemovals);
            pendingRemovals.clear();
            dispatching = false;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isStarted() {
        return started;
    }

    public interface Listener {

        void onUpdate();
    }


}
