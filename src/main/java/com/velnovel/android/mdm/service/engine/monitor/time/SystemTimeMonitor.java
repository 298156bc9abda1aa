/*
 * Tracks wall-clock changes as a singleton monitor. Broadcast intents arrive as handler messages,
 * are polled from the base-class queue and are routed by action. A time change re-measures the
 * offset between wall time and elapsedRealtime, records how far it moved, then notifies each
 * SystemTimeListener; a date change only notifies, and a time-zone change clears cached rollover
 * data. execute captures the initial offset, so drift is measured against it; perform tears down
 * and drops the singleton, so the next getInstance builds a fresh one.
 */
package com.velnovel.android.mdm.service.engine.monitor.time;

import android.content.Intent;
import android.os.Message;
import android.os.SystemClock;

import com.velnovel.android.mdm.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.mdm.common.util.DataRolloverUtil;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.common.event.ListenerEvents;
import com.velnovel.android.mdm.service.engine.common.exception.ImportException;
import com.velnovel.android.mdm.service.engine.monitor.BaseMonitor;

/**
* Listen for time changes.
*/
public class SystemTimeMonitor extends BaseMonitor
{
    private static final int MESSAGE_RECEIVER_INTENT = 1001;

    private static SystemTimeMonitor instance = null;

    /**
     * elapsedRealtime counts steadily from boot regardless of wall-clock edits, so a change in
     * this value reflects the wall clock being set. Example: wall time 1000000 ms and
     * elapsedRealtime 200000 ms give an offset of 800000.
     */
    private static long elapsedOffset; // time elapsed between (wall time - elapsedRealTime)
    @SuppressWarnings("unused")
    private static long lastDrift; // amount of time difference between last known offset s and newly-captured elapsed offset

    /**
     * Private, so instances come only from getInstance.
     */
    private SystemTimeMonitor()
    {
    }

    public static synchronized SystemTimeMonitor getInstance()
    {
        if(null == instance)
        {
            instance = new SystemTimeMonitor();
        }
        return instance;
    }

    @Override
    public final synchronized void execute(EngineContext in) throws ImportException
    {
        super.execute(in);

        // Capture the current wall time and elapsedRealtime
        elapsedOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        lastDrift = 0;

    }

    @Override
    public final void perform()
    {
        super.perform();
        // The lock is the class object, the same one getInstance's static synchronized method
        // takes, so a concurrent getInstance sees either the old instance or none.
        synchronized(SystemTimeMonitor.class)
        {
            instance = null;
        }
    }

    @Override
    protected final void onMessage(Message msg)
    {
        Logger.format("--> processMessage(%d)", msg.what);
        super.onMessage(msg);

        // Only receiver-intent messages are handled here; the base class has already seen every
        // message.
        if (msg.what != MESSAGE_RECEIVER_INTENT)
        {
            Logger.logWarning("SystemTimeMonitor", Logger.format("[%d] was unexpected", msg.what));
            return;
        }

        Intent intent = pollReceiverIntent();
        processReceiverIntent(intent);
    }

    @Override
    public final void processReceiverIntent(Intent intent)
    {
        super.processReceiverIntent(intent);

        IntentTypeEnum intentTypeEnum = IntentTypeEnum.fromAction(intent.getAction());
        switch(intentTypeEnum)
        {
            case SystemTimeChanged:
            {
                updateTimeOffset();
                notifyTimeListeners();
                break;
            }
            case SystemDateChanged:
            {
                // A date change alone leaves the offset untouched.
                notifyTimeListeners();
                break;
            }
            case SystemTimeZoneChanged:
            {
                handleTimeZoneChanged();
                break;
            }
            default:
            {
                Logger.logFault("SystemTimeMonitor", Logger.format("[%s] was unexpected", intentTypeEnum.name()));
                break;
            }
        }
    }

    /**
    * Dispatch onTimeChanged() to all listeners.
    * Caution: this method will invoke the external callbacks.
    */
    private void notifyTimeListeners()
    {
        synchronized(listeners)
        {
            // Callbacks run while the listeners lock is held, and every element is cast to
            // SystemTimeListener, so any other listener type here would throw ClassCastException.
            for (ListenerEvents listener : listeners)
            {
                ((SystemTimeListener)listener).onTimeChanged();
            }
        }
    }


    /**
    * Reset the rollover data when the time zone changes.
    */
    private void handleTimeZoneChanged()
    {
        // Cached rollover data is dropped on a zone change; listeners receive no callback.
        DataRolloverUtil.clearCache();
        synchronized(listeners)
        {
            for (ListenerEvents listener : listeners)
            {
                // DO-NOTHING
            }
        }
    }

    /**
    * Re-capture the time offset between the SystemClock and the wall time.
    * Need to call this when the device clock/time changes.
    */
    private static void updateTimeOffset()
    {
        // Example: the offset was 800000 ms and the clock is set forward one minute, giving
        // 860000; lastDrift becomes 60000. Math.abs makes a backward change record a positive
        // drift too.
        final long elapsedRealtime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        lastDrift = Math.abs(elapsedRealtime - elapsedOffset);
        // The drift is computed before elapsedOffset is overwritten, since it needs the old value.
        elapsedOffset = elapsedRealtime;
    }
}
