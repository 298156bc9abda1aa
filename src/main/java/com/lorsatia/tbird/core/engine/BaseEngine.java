/*
 * Runs an engine's message processing on its own background thread. start binds an EngineContext
 * and creates a HandlerThread whose Handler forwards each Message to the overridable
 * handleMessage. stop quits that looper, waits for the thread and clears all state. The context is
 * the shared source of the Android context, timers, persistent store and components, so accessors
 * that go through it work only between start and stop. Subclasses queue work with postMessage or
 * postEmptyMessage and register listeners on other components by type.
 */
package com.lorsatia.tbird.core.engine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.lorsatia.tbird.core.common.entities.ConfigurationException;
import com.lorsatia.tbird.core.engine.contract.Interruptible;
import com.lorsatia.tbird.core.engine.contract.Listener;
import com.lorsatia.tbird.core.engine.contract.ListenerHost;
import com.lorsatia.tbird.core.engine.persistentStore.DataStore;
import com.velnovel.android.mdm.service.engine.manager.timer.TimerManager;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

public abstract class BaseEngine implements Interruptible{

    private Handler handler;
    private Looper looper;
    private HandlerThread handlerThread;
    private EngineContext context;

    protected BaseEngine() {}

    /**
     * The context is stored before the interruption check, so a start that throws still leaves it
     * set, and isInterrupted keeps reporting through it.
     */
    public synchronized void start(final EngineContext context) throws ConfigurationException {
        this.context = context;

        if (context.isInterrupted()) {
            throw new ConfigurationException("Engine cancelled - starting procedure stopped");
        }

        // Create a HandlerThread for processing messages on a background thread.
        handlerThread = new HandlerThread(BaseEngine.this.getClass().getSimpleName());
        handlerThread.start();

        // getLooper blocks until the started thread has prepared its looper, so the Handler below
        // always binds to a live queue.
        this.looper = handlerThread.getLooper();
        // The Handler only forwards, so subclasses handle messages, and they run on the worker
        // thread rather than the poster's.
        this.handler = new Handler(this.looper) {
            @Override
            public final void handleMessage(final Message msg) {
                BaseEngine.this.handleMessage(msg);
            }
        };
    }

    @Override
    public final boolean isInterrupted() {
        // Without a context, before start or after stop, this returns false and logs nothing.
        final boolean result = this.context != null && this.context.isInterrupted();

        if (result) {
            DebugLog.info("BaseEngineComponent", "Cancelling out of " + getClass().getSimpleName());
        }

        return result;
    }

    public void stop() {
        final HandlerThread handlerThreadToQuit;

        // The thread is captured and its looper told to quit under the lock, but the join happens
        // outside it. Joining while holding the monitor would block a worker that is still
        // handling a message and calls a synchronized method such as getMessageHandler.
        synchronized (this) {
            handlerThreadToQuit = this.handlerThread;

            if (looper != null) {
                looper.quitSafely();
            }
        }

        // Calling stop from inside handleMessage would otherwise make the worker join itself and
        // never return.
        if (handlerThreadToQuit != null &&
                Thread.currentThread().getId() != handlerThreadToQuit.getThreadId()) {

            // Wait for worker thread to clean up and exit.
            // Only wait if we are not on the worker thread itself.
            try {
                handlerThreadToQuit.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A null handler makes isRunning false and turns later postMessage calls into silent
        // no-ops.
        synchronized (this) {
            this.context = null;
            this.handlerThread = null;
            this.looper = null;
            this.handler = null;
        }
    }

    /**
     * The forwarding Handler ignores the result, so it matters only to overriding subclasses that
     * call super.
     */
    protected boolean handleMessage(final Message msg) {
        return false;
    }

    /**
     * Like the other context accessors here, this dereferences the stored context, so it needs
     * start to have run and stop not to have run yet.
     */
    public final Context getContext() {
        return this.getEngineContext().getContext();
    }

    public final synchronized boolean isRunning() {
        return this.handler != null;
    }

    protected final TimerManager getTimerManager() {
        return this.getEngineContext().getTimerManager();
    }

    protected final synchronized Handler getMessageHandler() {
        return this.handler;
    }

    protected EngineContext getEngineContext() {
        return this.context;
    }

    protected final DataStore getPersistentStore() {
        return this.getEngineContext().getPersistentStore();
    }

    protected final ListenerHost getComponent(final int processorType) {
        return this.getEngineContext().getComponent(processorType);
    }

    /**
     * Called by subclasses to pass messages to the component handler queue.
     * This is threadsafe.
     */
    public final void postEmptyMessage(final int messageId) {
        postMessage(messageId, null);
    }

    protected final void postMessage(final int messageId, final Object obj) {
        // The handler is read once under the lock. If the engine is not running, the message is
        // dropped without any error.
        final Handler handler = this.getMessageHandler();
        if (handler != null) {
            final Message msg = handler.obtainMessage(messageId);

            msg.obj = obj;
            handler.sendMessage(msg);
        }
    }

    /**
     * Adds or removes a listener at the component of the specified type
     */
    private void dispatchEvent(final int processorType, final Listener listener, boolean addIfTrue) {

        // When no host is registered for the type, a null result makes the add or remove do
        // nothing.
        final ListenerHost component = getComponent(processorType);
        if (component != null) {
            if(addIfTrue) component.addListener(listener); else component.removeListener(listener);

        }

    }

    /**
     * Register a listener with the specified component type
     */
    protected final void registerListener(final int processorType, final Listener listener) {
        // Once a stop is requested, registration and unregistration requests never reach the
        // component.
        if (!isStopRequested()) {
            dispatchEvent(processorType, listener, true);
        }
    }

    /**
     * Unregister a listener with the specified component type
     */
    protected final void unregisterListener(final int processorType, final Listener listener) {
        if (!isStopRequested()) {
            dispatchEvent(processorType, listener, false);
        }
    }

    protected final boolean isStopRequested() {
        return this.getEngineContext().isStopRequested();
    }

    protected final boolean isPaused() {
        return this.getEngineContext().isPaused();
    }
}
