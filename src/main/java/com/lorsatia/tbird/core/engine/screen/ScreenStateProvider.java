package com.lorsatia.tbird.core.engine.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.os.PowerManager;

import com.lorsatia.tbird.core.common.entities.ConfigurationException;
import com.lorsatia.tbird.core.engine.EngineContext;
import com.lorsatia.tbird.core.engine.ReceiverMonitor;
import com.lorsatia.tbird.core.engine.persistentStore.entities.ScreenSession;
import com.lorsatia.tbird.core.engine.platform.util.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Engine component 0: follows the screen (on = 1, off = 0) and the current screen session.
 */
public final class ScreenStateProvider extends ReceiverMonitor {
    /**
     * Copy-on-write lets callbacks be added or removed while a notification loop runs, without
     * taking the lock.
     */
    private final List<ScreenStateCallback> callbacks = new CopyOnWriteArrayList<>();
    private BroadcastReceiver receiver;
    private int screenState;
    private ScreenSession session;

    @Override
    public synchronized void start(EngineContext context) throws ConfigurationException {
        super.start(context);
        PowerManager power = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the screen counts as on, so a session is always open after start
        // in that case.
        setState(power == null || power.isInteractive() ? 1 : 0);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                handleIntent(intent);
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The receiver is unregistered in stop through the same application context.
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    @Override
    public void stop() {
        synchronized (this) {
            // Both checks cover a stop without a completed start; clearing the receiver keeps a
            // second stop from unregistering twice.
            if (receiver != null && getEngineContext() != null) {
                getEngineContext().getApplicationContext().unregisterReceiver(receiver);
            }
            receiver = null;
        }
        super.stop();
    }

    @Override
    protected boolean handleMessage(Message msg) {
        // Only messages with what 1001 that the base class left unhandled are taken; every other
        // message falls through.
        if (!super.handleMessage(msg) && msg.what == 1001) {
            Intent intent = takeReceiverIntent();
            if (intent != null) {
                // Any action other than SCREEN_ON counts as off.
                boolean on = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
                // The state is set before the callbacks run, so getScreenState and
                // getCurrentRecord already show the change inside them.
                setState(on ? 1 : 0);
                for (ScreenStateCallback callback : callbacks) {
                    if (on) {
                        callback.onScreenOn();
                    } else {
                        callback.onScreenOff();
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * On always opens a new session with start equal to end. Off only stamps the end, so an off
     * with no session leaves it null. A repeated on drops the open session.
     */
    private synchronized void setState(int state) {
        screenState = state;
        Date now = new Date();
        int offset = DateUtils.currentUtcOffsetSeconds();
        if (state == 1) {
            session = new ScreenSession();
            session.setStartTime(now);
            session.setStartTimeZoneOffset(offset);
            session.setEndTime(now);
            session.setEndTimeZoneOffset(offset);
        } else if (session != null) {
            session.setEndTime(now);
            session.setEndTimeZoneOffset(offset);
        }
    }

    public synchronized int getScreenState() {
        return screenState;
    }

    /** The session of the screen's current (or last) on period, ending now while the screen is on. */
    public synchronized ScreenSession getCurrentRecord() {
        // Only while the screen is on does the end move to now. After off the session keeps its
        // off time. The same object is changed and returned, so callers share it.
        if (session != null && screenState == 1) {
            session.setEndTime(new Date());
            session.setEndTimeZoneOffset(DateUtils.currentUtcOffsetSeconds());
        }
        return session;
    }

    public void addCallback(ScreenStateCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(ScreenStateCallback callback) {
        callbacks.remove(callback);
    }
}
