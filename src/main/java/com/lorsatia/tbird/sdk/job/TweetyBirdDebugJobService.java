/*
 * Runs one debug command as a near-immediate job. schedule enqueues the job with caller-supplied
 * extras. onStartJob reads the command id and hands it to a new DefaultEngineBridge, which reports
 * back through onJobDone.
 */
package com.lorsatia.tbird.sdk.job;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import com.lorsatia.tbird.core.DefaultEngineBridge;
import com.lorsatia.tbird.core.common.entities.Configuration;
import com.lorsatia.tbird.sdk.controller.CollectionController;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TweetyBirdDebugJobService extends BaseTweetyBirdJobService {
  /**
   * A fixed id, so scheduling again replaces any pending debug job.
   */
  private static final int JOB_ID = 13371337;
  private static final String TAG = "TBDebugJobService";
  private boolean mJobFinished;

  public static void schedule(Context context, PersistableBundle bundle) {
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (scheduler != null) {
      final JobInfo.Builder builder =
          new JobInfo.Builder(JOB_ID, new ComponentName(context, TweetyBirdDebugJobService.class))
              .setExtras(bundle)
              .setMinimumLatency(1)
              .setOverrideDeadline(1);
      scheduler.schedule(builder.build());
    }
  }

  @Override public boolean onStartJob(JobParameters params) {
    sIsJobRunning = true;
    mJobStartTime = System.currentTimeMillis();
    mParams = params;
    // -1 stays only when params is null. A missing extra yields 0, the bundle's default.
    int cmd = -1;
    if (params != null) {
      cmd = params.getExtras().getInt("debug_cmd_id");
    }
    setJobFinished(false);
    Configuration config = CollectionController.getConfiguration(this);
    // Without a configuration, returning false ends the job at once with no reschedule and clears
    // the shared flag.
    if (config == null) {
      sIsJobRunning = false;
      return false;
    }
    mCore = new DefaultEngineBridge(config);
    mCore.scheduleJobWithId(this, cmd);

    return true;
  }

  @Override protected boolean getJobFinished() {
    return mJobFinished;
  }

  @Override protected void setJobFinished(boolean finished) {
    mJobFinished = finished;
  }

  @Override public boolean isDebugCommand() {
    return true;
  }

  @Override protected String getTag() {
    return TAG;
  }
}
