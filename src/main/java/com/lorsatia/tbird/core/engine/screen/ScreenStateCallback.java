package com.lorsatia.tbird.core.engine.screen;

/** Told when the screen goes on or off. */
public interface ScreenStateCallback {
    /**
     * Called after the provider has recorded the new state.
     */
    void onScreenOn();

    /**
     * Called for every broadcast that is not SCREEN_ON.
     */
    void onScreenOff();
}
