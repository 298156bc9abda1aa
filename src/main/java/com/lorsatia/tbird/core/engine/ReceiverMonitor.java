/*
 * Queues incoming Intents and wakes the engine thread with message 1001 for each one, so intents
 * are handled on that thread rather than the caller's. takeReceiverIntent hands them back oldest
 * first. The class also hosts a list of Listener objects that other engines add and remove by
 * component type. Once a stop is requested, listener changes are ignored and every message is
 * reported as handled.
 */
package com.lorsatia.tbird.core.engine;

import android.content.Intent;
import android.os.Message;

import com.lorsatia.tbird.core.engine.contract.IntentHandler;
import com.lorsatia.tbird.core.engine.contract.Listener;
import com.lorsatia.tbird.core.engine.contract.ListenerHost;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

import java.util.ArrayList;

public abstract class ReceiverMonitor extends BaseEngine implements ListenerHost, IntentHandler {
    protected final EventListenerCollection<Listener> listeners = new EventListenerCollection<>();
    protected final ArrayList<Intent> pendingIntents = new ArrayList<>();

    @Override
    public void stop() {
        super.stop();

        synchronized (this) {
            this.listeners.clear();
            this.pendingIntents.clear();
        }
    }

    @Override
    public final void handleIntent(final Intent intent) {
        if (intent != null) {
            synchronized (this.pendingIntents) {
                // If the engine is not running, the wake-up message is dropped, but the intent
                // stays queued until it is taken or stop clears it.
                this.pendingIntents.add(intent);
            }

            // message id for a queued receiver intent
            this.postEmptyMessage(1001);
        } else {
            DebugLog.reportError("BaseMonitor", "Failed to add receiver intent. intent is null");
        }
    }

    public final Intent takeReceiverIntent() {
        synchronized (this.pendingIntents) {
            // Returns null when the queue is empty; for example, after two intents are queued, the
            // third call gets null.
            return this.pendingIntents.size() > 0 ? this.pendingIntents.remove(0) : null;
        }
    }

    public void processReceiverIntent(final Intent intent) {
        DebugLog.debug("BaseMonitor", "processReceiverIntent. intent: " + intent);
    }

    @Override
    public final void addListener(final Listener listener) {
        if (this.getEngineContext() != null && !this.isStopRequested()) {
            listeners.addListener(listener);
        }
    }

    @Override
    public final void removeListener(final Listener listener) {
        if (this.getEngineContext() != null && !this.isStopRequested()) {
            listeners.removeListener(listener);
        }
    }

    @Override
    protected boolean handleMessage(final Message msg) {
        // While a stop is requested, returning true marks the message as consumed. Otherwise it
        // falls through to the base, which returns false.
        return this.isStopRequested() || super.handleMessage(msg);
    }

    @Override
    public final IntentHandler getHandler() {
        return this;
    }
}
