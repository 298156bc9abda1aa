/*
 * Declares the engine operations a caller uses: scheduling jobs with or without an id, running
 * them, handling intents, checking whether the engine runs, and flushing.
 */
package com.lorsatia.tbird.core;

import android.content.Intent;

public interface EngineBridge {
    void runJobs();

    void handleIntent(Intent params);

    boolean scheduleJobWithId(JobCallback callback, int jobId);

    boolean scheduleJob(JobCallback callback, boolean force);

    boolean isRunning();

    void flush();
}
