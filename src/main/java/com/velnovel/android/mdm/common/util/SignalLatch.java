package com.velnovel.android.mdm.common.util;

/**
 * Thread barrier utility
 */
public final class SignalLatch {
    
    private boolean signaled;
    private boolean autoReset;
    
    public SignalLatch() {
        signaled = false;
        autoReset = false;
    }
    
    /**
     * Waits up to timeoutMSec for a signal on this object to occur.<br/>
     * <br/>
     * Returns true if the signal occurred<br/>
     * Returns false if the operation timed out
     */
    public synchronized boolean await(long timeoutMSec) {
        long timeWaitUntilMSec = System.currentTimeMillis() + timeoutMSec;
        while (!signaled) {
            long timeWaitRemaining = timeWaitUntilMSec - System.currentTimeMillis();
            if (timeWaitRemaining <= 0) {
                break;
            }
            try {
                wait(timeWaitRemaining);
            }
            catch (InterruptedException e) {
                // skip
            }
        }
        boolean result = signaled;
        if (autoReset) {
            signaled = false;
        }
        return result;
    }
    
    /**
     * Signals this thread barrier. All threads waiting on this object will resume execution.
     */
    public synchronized void signal() {
        signaled = true;
        notifyAll();
    }

    public synchronized void reset(){ signaled = false; }
}
