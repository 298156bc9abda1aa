package com.velnovel.android.mdm.service.engine.manager.timer;

import android.os.Handler;

import java.util.concurrent.ScheduledFuture;

/**
 * Represents a timer task.
 */
public final class TimerTask implements Runnable {

    /**
     * The handler to dispatch the message to
     */
    private Handler handler;

    /**
     * The message to dispatch
     */
    private int message;

    /**
     * The task's future (used for cancellation purposes)
     */
    private ScheduledFuture<?> future;

    /**
     * Indicates whether the timer is running
     */
    private boolean scheduled;

    /**
     * Indicates whether the timer is a one-shot timer
     */
    private boolean oneShot;

    /**
     * Ctor
     * @param rcvr The message's receiver
     * @param messageId The id of the message to dispatch whenever timer fires
     * @throws NullPointerException If the specified receiver is null
     */
    public TimerTask(final Handler rcvr, final int messageId) throws NullPointerException {
        // Failing here keeps run from hitting a null handler later on an executor thread.
        if (null == rcvr) { throw new NullPointerException("Task Handler can not be null."); }
        this.handler = rcvr;
        this.message = messageId;
        this.future = null;
        this.scheduled = false;
        this.oneShot = false;
    }

    /**
     * Gets whether the task is scheduled
     * @return True if the task is scheduled
     */
    public boolean isScheduled() {
        return scheduled;
    }

    /**
     * Sets whether the task is scheduled
     * @param scheduled True if the task is scheduled
     */
    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    /**
     * Gets the future associated with this task
     * @return the future associated with this task
     */
    public ScheduledFuture<?> getFuture() {
        return future;
    }

    /**
     * Sets the future associated with this task
     */
    public void setFuture(ScheduledFuture<?> future) {
        this.future = future;
    }

    /**
     * @return the oneShot
     */
    private boolean isOneShot() {
        return oneShot;
    }

    /**
     * @param oneShot the oneShot to set
     */
    public void setOneShot(boolean oneShot) {
        this.oneShot = oneShot;
    }

    /**
     * Executes the action of sending the message to the receiver.
     */
    @Override
    public void run() {
        // The built string is discarded, so this line has no effect.
        new StringBuilder().append("Sending message for ").append(this).append(".");
        // send the message
        handler.sendMessage(handler.obtainMessage(message));

        // A one-shot task clears its own flag after firing, so it can be started again and
        // stopTimer skips it. Periodic tasks stay scheduled until cancelled.
        if (this.isOneShot()) {
            this.setScheduled(false);
        }
    }

    /**
     * Returns a string representation of the current instance of task (for debugging purposes)
     * @return A string representation of the current instance of task
     */
    @Override
    public String toString() {
        return "Task[handler: " + handler + ", message: " + message + "]";
    }
}
