/*
 * Adds to BaseEngine a list of Tag listeners. The list is filled only while the engine has a
 * context and no stop is requested, and it is emptied after the engine thread has been quit and
 * joined.
 */
package com.lorsatia.tbird.core.engine;

import com.lorsatia.tbird.core.common.entities.ConfigurationException;
import com.lorsatia.tbird.core.engine.contract.CancellableTask;
import com.lorsatia.tbird.core.engine.contract.Tag;

public abstract class ListeningEngine extends BaseEngine implements CancellableTask {
    protected final EventListenerCollection<Tag> listeners = new EventListenerCollection<>();

    @Override
    public synchronized void start(final EngineContext context) throws ConfigurationException {
        super.start(context);
    }

    @Override
    public void stop() {
        super.stop();

        synchronized (this) {
            listeners.clear();
        }
    }

    /**
     * Calls before start or after stop are ignored because the context is null then; the
     * collection filters out duplicates.
     */
    public final void addListener(final Tag listener) {
        if (getEngineContext() != null && !this.isStopRequested()) {
            this.listeners.addListener(listener);
        }
    }
}
