/*
 * Base lifecycle for engines that process messages on their own HandlerThread. execute records the
 * host and refuses to start if the host is already stopped. It then starts a thread named after
 * the concrete class, with a Handler that forwards every message to onMessage. perform quits that
 * looper safely, waits for the thread unless it is running on it, and then nulls the host, thread,
 * looper and handler. isRunning is simply handler != null, so posting messages works only between
 * execute and perform.
 */
package com.velnovel.android.mdm.service.engine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.service.engine.common.interfaces.Action;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineTask;
import com.velnovel.android.mdm.service.engine.common.interfaces.listener.ListenerProvider;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;
import com.velnovel.android.mdm.service.engine.common.exception.ImportException;
import com.velnovel.android.mdm.service.engine.common.types.MonitorType;

public abstract class BaseEngine implements EngineTask, Action
{
    private HandlerThread handlerThread;
    private Looper looper;
    private Handler handler;
    private EngineContext host;

    protected BaseEngine()
    {
    }

    @Override
    public synchronized void execute(EngineContext engine) throws ImportException
    {
        Logger.format("--> start(%s)", this.getClass().getSimpleName());

        // The host is stored before the stopped check, so it stays set even when execute throws.
        host = engine;

        if (engine.isStopped())
        {
            throw new ImportException("Engine cancelled - starting procedure stopped");
        }

        handlerThread = new HandlerThread(this.getClass().getSimpleName());
        handlerThread.start();

        // HandlerThread.getLooper blocks until the new thread has prepared its looper, so the
        // Handler below is never built on a null looper.
        looper = handlerThread.getLooper();

        handler = new Handler(looper)
        {
            @Override
            public final void handleMessage(Message message)
            {
                onMessage(message);
            }
        };
    }

    @Override
    public void perform()
    {
        HandlerThread thread;
        synchronized (this)
        {
            thread = this.handlerThread;

            if (this.looper != null)
            {
                // quitSafely lets messages that are already due be handled before the loop exits.
                // Messages scheduled for later are dropped.
                this.looper.quitSafely();
            }
        }

        // Joining its own thread would block forever, so this wait is skipped when perform runs
        // from inside onMessage.
        if (thread != null && Thread.currentThread().getId() != thread.getThreadId())
        {
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        synchronized (this)
        {
            // The fields are cleared only after the thread has ended (unless perform ran on that
            // thread), so onMessage still sees a valid host while it drains.
            host = null;

            handlerThread = null;
            looper = null;
            handler = null;
        }
    }

    public Context getContext()
    {
        return getHost().getContext();
    }

    public final synchronized boolean isRunning()
    {
        return handler != null;
    }

    public final Looper getLooper()
    {
        return looper;
    }

    protected Handler getHandler()
    {
        return handler;
    }

    protected final EngineContext getHost()
    {
        return host;
    }

    public final void postEmptyMessage(final int what)
    {
        postMessage(what, null);
    }

    protected final void postMessage(final int what, Object object)
    {
        // This requires a running engine. After perform, or before execute, getHandler returns
        // null and this call fails.
        Message message = getHandler().obtainMessage(what);
        message.obj = object;
        getHandler().sendMessage(message);
    }

    protected final AlertRuleStore getSettings()
    {
        return getHost().getPersistentStore();
    }

    protected final ListenerProvider getComponent(final MonitorType type)
    {
        return getHost().getMonitor(type);
    }

    protected void onMessage(final Message message)
    {
    }
}
