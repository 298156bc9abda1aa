/*
 * Keeps the hourly collection job scheduled and runs each run through the engine.
 * schedulePeriodicJob ensures a job under JOB_ID exists and cancels other pending jobs of this
 * class. cancelJobs removes them all, and refresh cancels and then reschedules depending on
 * platform and consent. On start, a provider observer callback builds a DefaultEngineBridge from
 * the current configuration and starts it. The base class's onJobDone then flushes the bridge and
 * finishes. The static sIsJobRunning guard refuses a start while another job of this family runs.
 */
package com.lorsatia.tbird.sdk.job;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.lorsatia.tbird.core.DefaultEngineBridge;
import com.lorsatia.tbird.core.common.entities.Configuration;
import com.lorsatia.tbird.core.common.entities.DataConsentState;
import com.lorsatia.tbird.core.common.util.DataConsentHelper;
import com.lorsatia.tbird.core.common.util.CrashReporter;
import com.lorsatia.tbird.core.common.util.PermissionsUtil;
import com.lorsatia.tbird.core.engine.persistentStore.provider.ProviderUtil;
import com.lorsatia.tbird.core.engine.persistentStore.provider.UriChangeObserver;
import com.lorsatia.tbird.sdk.TweetyBird;
import com.lorsatia.tbird.sdk.constants.JobConstants;
import com.lorsatia.tbird.sdk.controller.CollectionController;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TweetyBirdJobService extends BaseTweetyBirdJobService {
  private static final int JOB_ID = JobConstants.COLLECTION_JOB_ID;
  private boolean mJobFinished;

  @SuppressLint("MissingPermission") public static void schedulePeriodicJob(Context context) {
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (scheduler != null) {
      List<JobInfo> jobs = scheduler.getAllPendingJobs();

      // Don't attempt to start another job if we already own one.
      for (JobInfo job : jobs) {
        if (job.getId() == JOB_ID) {
          return;
        } else {
          // Cancel all jobs that are ours that are different from the id as a clean up strategy.
          cancelIfOwned(scheduler, job);
        }
      }

      // Backoff starts at 300000 ms (5 minutes) and grows exponentially. The job is persisted
      // across reboot only when the boot permission check returns 1.
      final JobInfo.Builder builder =
              new JobInfo.Builder(JOB_ID, new ComponentName(context, TweetyBirdJobService.class))
                      .setBackoffCriteria(300000L,
                              JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                      .setPeriodic(3600000)  // Setting the job period to 1 hour.
                      .setPersisted(PermissionsUtil.getPermissionStatus(context,
                              "android.permission.RECEIVE_BOOT_COMPLETED")
                              == 1);
      scheduler.schedule(builder.build());
    }
  }

  public static void cancelJobs(Context context) {
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (scheduler != null) {
      // JOB_ID is cancelled first, then any other pending job whose component belongs to this
      // class.
      scheduler.cancel(JOB_ID);
      List<JobInfo> jobs = scheduler.getAllPendingJobs();
      for (JobInfo job : jobs) {
        cancelIfOwned(scheduler, job);
      }
    }
  }

  /** Cancels the collection job and starts it again when job mode runs and the app's consent allows it. */
  public static void refresh(Context context) {
    cancelJobs(context);
    DataConsentState localState = TweetyBird.getDataConsent(context);
    // Rescheduling happens only when Configuration.isPreOreo() is false, and a consent state
    // exists and allows intelligence. Otherwise the job stays cancelled.
    if (!Configuration.isPreOreo() && localState != null && DataConsentHelper.isIntelligenceAllowed(localState)) {
      schedulePeriodicJob(context);
    }
  }

  private static void cancelIfOwned(JobScheduler scheduler, JobInfo job) {
    ComponentName service = job.getService();
    // Ownership is judged by a substring match on the flattened component name, not by job id.
    if (service.flattenToString().contains("com.lorsatia.tbird.sdk.job.TweetyBirdJobService")) {
      scheduler.cancel(job.getId());
    }
  }

  public boolean onStartJob(JobParameters params) {
    mParams = params;
    // The flag is static in the base class, so a running debug job also blocks this start.
    // Returning false ends this job without a reschedule.
    if (sIsJobRunning) {
      return false;
    }
    Handler handler = new Handler(getMainLooper());
    // The flag becomes the registration result. Actual work waits for the observer callback.
    sIsJobRunning = ProviderUtil.registerObserver(this, handler,
        new UriChangeObserver.UriChangeListener() {
      public void onUriChanged(Uri uri) {
        Configuration config =
            CollectionController.getConfiguration(TweetyBirdJobService.this.getApplicationContext());
        boolean ret = false;
        if (config == null) {
          CrashReporter.logException(
              new Throwable("Configuration is null while starting TweetyBirdService"));
        } else {
          // Each callback builds a fresh bridge from the configuration read at that moment.
          mCore = new DefaultEngineBridge(config);
          TweetyBirdJobService.this.setJobFinished(false);
          mJobStartTime = System.currentTimeMillis();
          ret = mCore.scheduleJob(TweetyBirdJobService.this, true);
        }
        // A missing configuration or a refused scheduleJob ends the job as failed. onJobDone then
        // clears the flag and requests a reschedule.
        if (!ret) {
          onJobDone(false);
        }
      }
    });

    return sIsJobRunning;
  }

  @Override protected String getTag() {
    return "TweetyBirdJobService";
  }

  @Override public boolean isDebugCommand() {
    return false;
  }

  @Override protected boolean getJobFinished() {
    return mJobFinished;
  }

  @Override
  protected void setJobFinished(boolean finished) {
    mJobFinished = finished;
  }
}
