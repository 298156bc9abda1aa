/*
 * Declares the shared context every engine is started with. It exposes interruption, stop and
 * pause state; Android contexts; listener hosts by component type; the persistent store; the timer
 * manager; plan and subscriber data; and configuration. BaseEngine reads these through its own
 * accessors instead of holding them itself.
 */
package com.lorsatia.tbird.core.engine;

import android.content.Context;
import android.content.Intent;

import com.lorsatia.tbird.core.common.entities.Configuration;
import com.lorsatia.tbird.core.engine.contract.CancellableTask;
import com.lorsatia.tbird.core.engine.contract.Interruptible;
import com.lorsatia.tbird.core.engine.contract.ListenerHost;
import com.lorsatia.tbird.core.engine.persistentStore.DataStore;
import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileSubscriber;
import com.lorsatia.tbird.core.engine.persistentStore.entities.PlanConfig;
import com.velnovel.android.mdm.service.engine.manager.timer.TimerManager;

public interface EngineContext extends Interruptible {
    PlanConfig getPlanConfig(String planName, boolean roaming);

    void setState(byte state);

    void setMode(int mode);

    void startService(Intent intent);

    /**
     * BaseEngine looks up listener hosts here by type and accepts a null result, which skips the
     * add or remove.
     */
    ListenerHost getComponent(int componentType);

    Context getContext();

    Context getApplicationContext();

    boolean isActive();

    CancellableTask getCollector();

    DataStore getPersistentStore();

    TimerManager getTimerManager();

    PlanConfig getMobilePlanConfig();

    MobileSubscriber getMobileSubscriber();

    long getElapsedTime();

    void refresh();

    Configuration getConfiguration();

    /**
     * Engines check this before changing listeners, and ReceiverMonitor checks it before handling
     * each message.
     */
    boolean isStopRequested();

    boolean isPaused();

    boolean isOnline();

    boolean isEnabled();
}
