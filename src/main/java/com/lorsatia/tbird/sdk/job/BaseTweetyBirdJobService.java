/*
 * Base for the SDK job services: a subclass starts work in onStartJob and may hold an EngineBridge
 * in mCore, which reports back through onJobDone. Whether the work ends through onJobDone or the
 * system stops it through onStopJob, the bridge is flushed and dropped, and the shared running
 * flag is cleared.
 */
package com.lorsatia.tbird.sdk.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;

import com.lorsatia.tbird.core.EngineBridge;
import com.lorsatia.tbird.core.JobCallback;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class BaseTweetyBirdJobService extends JobService implements JobCallback {
  /**
   * Static in this base class, so every subclass reads and writes the same flag.
   */
  protected static boolean sIsJobRunning;
  protected long mJobStartTime;
  protected JobParameters mParams;
  protected EngineBridge mCore;

  protected abstract String getTag();

  protected abstract boolean getJobFinished();

  protected abstract void setJobFinished(boolean finished);

  @Override public boolean onStopJob(JobParameters params) {
    if (mCore != null) {
      mCore.flush();
      mCore = null;
    }
    sIsJobRunning = false;
    // Per JobService, returning true asks the scheduler to reschedule the stopped job.
    return getJobFinished();
  }

  @Override public void onJobDone(boolean success) {
    setJobFinished(true);
    if (mCore != null) {
      mCore.flush();
      mCore = null;
    }
    // Ask for a reschedule when the job did not succeed.
    jobFinished(mParams, !success);
    sIsJobRunning = false;
  }

  @Override public Context getContext() {
    return this.getApplicationContext();
  }
}
