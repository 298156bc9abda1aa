package com.lorsatia.tbird.core.engine.contract;

/** A component that listeners can join and leave, and that takes intents. */
public interface ListenerHost {
    void addListener(Listener listener);

    void removeListener(Listener listener);

    /**
     * Takes the broadcasts routed to this component by the engine.
     */
    IntentHandler getHandler();
}
