/*
 * Lets threads wait with a timeout until another thread calls signal; because autoReset stays
 * false within this class, the signaled flag stays set until reset is called.
 */
package com.lorsatia.tbird.core.common.util;

public final class SignalLatch {
    private boolean signaled = false;
    private boolean autoReset = false;

    public final synchronized boolean await(long timeoutMillis) {
        long until = System.currentTimeMillis() + timeoutMillis;
        // Loops so spurious wakeups and swallowed interrupts keep waiting against a fixed
        // deadline; a timeout of 0 or less returns the current flag at once.
        while (!signaled) {
            long millisLeft = until - System.currentTimeMillis();
            if (millisLeft <= 0) {
                break;
            }
            try {
                wait(millisLeft);
            } catch (InterruptedException ignore) {
            }
        }
        boolean result = signaled;
        if (autoReset) signaled = false;
        return result;
    }

    public final synchronized void signal() {
        signaled = true;
        notifyAll();
    }

    public final synchronized void reset() {
        signaled = false;
    }
}
