package com.lorsatia.tbird;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for the SDK's asynchronous steps (provider start, jobs, HTTP) while running the main looper. */
final class TbTestSupport {
    /** Forgets the SDK's process-wide state, as a new process would (tests share one class loader). */
    static void resetSdk() throws Exception {
        // Each static is put back to its start value, so the next initWithGuid runs in full.
        setStatic(com.lorsatia.tbird.sdk.TweetyBirdBase.class, "initialised", false);
        setStatic(com.lorsatia.tbird.sdk.controller.CollectionController.class, "configuration", null);
        setStatic(com.lorsatia.tbird.core.engine.Engine.class, "instance", null);
    }

    /**
     * The fields are private statics: made accessible, then set with a null target.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the SDK as the app does and waits for its ready callback. */
    static void startSdk(android.app.Application app, String guid) throws InterruptedException {
        java.util.concurrent.atomic.AtomicBoolean ready = new java.util.concurrent.atomic.AtomicBoolean();
        com.lorsatia.tbird.sdk.TweetyBird.initWithGuid(app, guid);
        com.lorsatia.tbird.sdk.TweetyBird.addReadyCallback(() -> ready.set(true));
        if (!await(ready::get)) {
            throw new AssertionError("SDK not ready");
        }
    }

    /**
     * At most 400 rounds of 25 ms, about ten seconds plus looper time; returns false on timeout
     * instead of throwing.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            // Work posted to the main looper runs here; background threads go on during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }
}
