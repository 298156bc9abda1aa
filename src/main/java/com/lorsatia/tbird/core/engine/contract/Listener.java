package com.lorsatia.tbird.core.engine.contract;

/** Marker of the engine's listeners. */
public interface Listener {
}
