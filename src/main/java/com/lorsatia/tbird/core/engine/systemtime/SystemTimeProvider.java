package com.lorsatia.tbird.core.engine.systemtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.lorsatia.tbird.core.common.entities.ConfigurationException;
import com.lorsatia.tbird.core.engine.EngineContext;
import com.lorsatia.tbird.core.engine.ReceiverMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Engine component 3: passes TIME_SET, TIMEZONE_CHANGED and DATE_CHANGED on to its callbacks.
 */
public final class SystemTimeProvider extends ReceiverMonitor {
    /**
     * Copy-on-write lets callbacks be added or removed during a notification loop.
     */
    private final List<SystemTimeCallback> callbacks = new CopyOnWriteArrayList<>();
    private BroadcastReceiver receiver;

    @Override
    public synchronized void start(EngineContext context) throws ConfigurationException {
        super.start(context);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                handleIntent(intent);
            }
        };
        // All three actions lead to the same callback.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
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
        // Only messages with what 1001 that the base class left unhandled are taken.
        if (!super.handleMessage(msg) && msg.what == 1001) {
            // The intent's content is ignored; its presence alone triggers the callbacks. The
            // message counts as handled even when no intent was waiting.
            if (takeReceiverIntent() != null) {
                for (SystemTimeCallback callback : callbacks) {
                    callback.onTimeChanged();
                }
            }
            return true;
        }
        return false;
    }

    public void addCallback(SystemTimeCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(SystemTimeCallback callback) {
        callbacks.remove(callback);
    }
}
