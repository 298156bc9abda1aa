package com.lorsatia.tbird.core.engine.contract;

/** Work that can be asked to stop part-way. */
public interface Interruptible {
    /**
     * True once a stop was asked for; check it between steps.
     */
    boolean isInterrupted();
}
