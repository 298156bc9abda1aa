/*
 * Forwards each EngineBridge call to the instance returned by Engine.getInstance(), which is
 * fetched again on every call, and adds the Configuration given at construction to scheduling
 * requests; scheduleJob passes -1 as the job id, while scheduleJobWithId passes the caller's id
 * with the manual-trigger flag false.
 */
package com.lorsatia.tbird.core;

import android.content.Intent;

import com.lorsatia.tbird.core.common.entities.Configuration;
import com.lorsatia.tbird.core.engine.Engine;

public final class DefaultEngineBridge implements EngineBridge {
    /**
     * Passed unchanged to Engine.scheduleJob on every scheduling call; only the constructor
     * assigns it.
     */
    private Configuration clientInfo;

    public DefaultEngineBridge(Configuration client) {
        clientInfo = client;
    }

    @Override
    public final void handleIntent(Intent params) {
        engine().handleIntent(params);
    }

    @Override
    public final boolean scheduleJob(JobCallback job, boolean isManualTrigger) {
        return engine().scheduleJob(job, clientInfo, isManualTrigger, -1);
    }

    @Override
    public final boolean scheduleJobWithId(JobCallback job, int id) {
        return engine().scheduleJob(job, clientInfo, false, id);
    }

    @Override
    public final void runJobs() {
        engine().runJobs();
    }

    @Override
    public final boolean isRunning() {
        return engine().isRunning();
    }

    @Override
    public final void flush() {
        engine().flush();
    }

    private static Engine engine() {
        return Engine.getInstance();
    }
}
