package com.lorsatia.tbird.core.engine.contract;

import android.content.Intent;

/** Takes the broadcasts a component registered for. */
public interface IntentHandler {
    /**
     * Gets intents from receivers and from Engine.handleIntent.
     */
    void handleIntent(Intent intent);
}
