package com.lorsatia.tbird.core.engine.contract;

/** Marker of the engine's processing component (the data usage collector). */
public interface CancellableTask {
}
