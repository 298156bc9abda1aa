package com.velnovel.android.mdm.service.engine.common.event;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;

/**
 * A list of listeners with no duplicates, where duplicates are judged by matches(); add and remove
 * lock on the collection itself, so callers iterate over copy() rather than the live list.
 */
public class ListenerCollection<T> extends ArrayList<T>
{
    private static final long   serialVersionUID = -1539107243943761213L;

    /**
     * Add the specified listener into the active listener list. If the listener has alredy been added it is not added again.
     */
    public final void addListener(T listener)
    {
        checkListener(listener);

        boolean alreadyRegistered = false;
        // The duplicate scan and the add share one lock, so two threads adding the same listener
        // cannot both pass the check.
        synchronized(this)
        {
            for (T registeredListener : this)
            {
                if (matches(registeredListener, listener))
                {
                    alreadyRegistered = true;
                    break;
                }
            }

            if (!alreadyRegistered)
            {
                add(listener);
                // The built string is discarded, so nothing is logged on add.
                new StringBuilder("Added listener: ").append(listener);
            }            
        }
    }

    /**
     * Remove the specified listener from the active listener list. If the listener is not an active listener, a failure is logged.
     */
    public final void removeListener(T listener)
    {
        checkListener(listener);

        int registeredIdx = -1;
        int currentIdx = 0;
        synchronized(this)
        {
            for (T registeredListener : this)
            {
                if (matches(registeredListener, listener))
                {
                    registeredIdx = currentIdx;
                    break;
                }

                currentIdx++;
            }

            if (registeredIdx >= 0)
            {
                // Removes by index so that the entry chosen by matches() goes, not whatever the
                // inherited remove(Object) would pick by equals alone.
                remove(registeredIdx);
                new StringBuilder("Removed listener: ").append(listener);
            } else
            {
                Logger.logFault("EventListenerCollection", "Could not find the registered listener: " + listener);
            }            
        }
    }

    /**
     * Perform object matching on the current listener and the registered listener
     */
    protected boolean matches(T registeredListener, T listener)
    {
        // Subclasses may override this to match on identity or on a key; the default is equals on
        // the stored entry.
        return registeredListener.equals(listener);
    }

    /**
     * @return A complete copy of the current set of registered listeners.
     */
    public final synchronized ListenerCollection<T> copy()
    {
        ListenerCollection<T> copy = new ListenerCollection<T>();
        copy.addAll(this);
        return copy;
    }

    /**
     * Null is rejected before locking, so a null listener is never stored and matches() never sees
     * null as its first argument.
     */
    private static void checkListener(Object listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("Invalid listener: " + listener);
        }
    }
}
