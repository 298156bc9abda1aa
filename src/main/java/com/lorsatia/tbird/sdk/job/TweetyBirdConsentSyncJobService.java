/*
 * Scheduling and running of the consent sync job. The static methods compare consent states and
 * enqueue or cancel one network-gated job under a fixed id. On start the service only registers a
 * provider observer. Each change callback runs syncConsent, which reads guid, local state and
 * configuration and builds one request. The response handler stores the remote state and ends the
 * job through onJobDone. Any missing input ends the job as failed instead. syncTask is shared
 * state: canSync refuses while it is set, and setJobFinished(true) cancels and clears it.
 */
package com.lorsatia.tbird.sdk.job;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.lorsatia.tbird.core.common.entities.Configuration;
import com.lorsatia.tbird.core.common.entities.DataConsentState;
import com.lorsatia.tbird.core.common.util.CrashReporter;
import com.lorsatia.tbird.core.common.util.DataConsentHelper;
import com.lorsatia.tbird.core.common.util.PermissionsUtil;
import com.lorsatia.tbird.core.engine.http.HttpUrlTask;
import com.lorsatia.tbird.core.engine.http.ResponseHandler;
import com.lorsatia.tbird.core.engine.persistentStore.provider.ProviderUtil;
import com.lorsatia.tbird.core.engine.persistentStore.provider.UriChangeObserver;
import com.lorsatia.tbird.sdk.TweetyBird;
import com.lorsatia.tbird.sdk.constants.JobConstants;
import com.lorsatia.tbird.sdk.controller.CollectionController;

/**
 * Syncs the local data collection consent state to the remote server.
 *
 * The job is scheduled when the local and remote consent states differ and runs once a network
 * is available. It reads the stored guid and local consent state and makes one HTTP call; on
 * success the synced state is stored as the remote consent state.
 */
@TargetApi(21)
public class TweetyBirdConsentSyncJobService extends BaseTweetyBirdJobService {
  private static final int CONSENT_JOB_ID = JobConstants.CONSENT_SYNC_JOB_ID;
  private HttpUrlTask syncTask;
  private boolean mJobRunning;

  /**
   * Queries the provider at baseUri/key and returns the "value" column of the first row. It
   * returns null when the query yields no cursor or no rows, and the cursor is closed in both
   * cases.
   */
  private static String readSetting(Context context, String key) {
    String result = null;
    Uri uri = Uri.withAppendedPath(ProviderUtil.baseUri(context), key);
    Cursor cursor = ProviderUtil.queryWithRetry(context, uri);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        int index = cursor.getColumnIndex("value");
        result = cursor.getString(index);
      }
      cursor.close();
    }
    return result;
  }

  /**
   * Returned by onStopJob. It holds the observer registration result until onJobDone sets it to
   * true.
   */
  @Override protected boolean getJobFinished() {
    return mJobRunning;
  }

  @Override protected void setJobFinished(boolean finished) {
    mJobRunning = finished;

    // Finishing cancels any request still in flight and clears syncTask, so canSync can admit a
    // new request later.
    if (finished && syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
  }

  @Override protected String getTag() {
    return "TBConsentSyncJobService";
  }

  @Override public boolean isDebugCommand() {
    return false;
  }

  @SuppressLint("MissingPermission") public static void scheduleConsentSync(Context context,
      DataConsentState localConsent, DataConsentState remoteConsent) {
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // Only a difference between the states schedules the job. Because the id is fixed, a new
    // schedule replaces a pending one rather than adding a second.
    if (scheduler != null && DataConsentHelper.hasChanged(localConsent, remoteConsent)) {
      // Retries back off exponentially from 300000 ms (5 minutes). The job is persisted across
      // reboot only when the boot permission check returns 1.
      final JobInfo.Builder builder =
          new JobInfo.Builder(CONSENT_JOB_ID, new ComponentName(context,
              TweetyBirdConsentSyncJobService.class)).setBackoffCriteria(
              300000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
              .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
              .setPersisted(PermissionsUtil.getPermissionStatus(context,
                  "android.permission.RECEIVE_BOOT_COMPLETED")
                  == 1);
      scheduler.schedule(builder.build());
    }
  }

  /** Reads the local and remote consent and schedules a sync when they differ. */
  public static void schedule(Context context) {
    String remote = readSetting(context, "data_consent_remote");
    // A missing stored remote value is passed as null, and DataConsentHelper.hasChanged then
    // decides whether to schedule.
    scheduleConsentSync(context, TweetyBird.getDataConsent(context),
        remote == null ? null : new DataConsentState(remote));
  }

  public static void cancelConsentSync(Context context) {
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (scheduler != null) {
      scheduler.cancel(CONSENT_JOB_ID);
    }
  }

  /**
   * The sync itself waits for the observer callback. The returned flag tells the scheduler whether
   * work is still pending.
   */
  public boolean onStartJob(JobParameters params) {
    Context context = this.getApplicationContext();
    mParams = params;
    mJobStartTime = System.currentTimeMillis();
    // A main-looper handler, so the observer callback and syncConsent run on the main thread.
    Handler handler = new Handler(getMainLooper());
    mJobRunning = ProviderUtil.registerObserver(this, handler,
        new UriChangeObserver.UriChangeListener() {
      @Override public void onUriChanged(Uri uri) {
        syncConsent(context);
      }
    });
    return mJobRunning;
  }

  private void syncConsent(Context context) {
    String guid = readSetting(context, "guid");
    String localState = readSetting(context, "data_consent_local");
    Configuration config = CollectionController.getConfiguration(context);
    // A missing configuration is reported and falls through to the failed finish below.
    if (config == null) {
      CrashReporter.logException(
          new Throwable("Configuration is null while syncing consent"));
    } else if (localState != null && guid != null && canSync(config)) {
      DataConsentState state = new DataConsentState(localState);
      syncTask = DataConsentHelper.buildConsentRequest(this, guid, state, config,
          createResponseHandler(context, state));
      // Returns without finishing; the response handler ends the job.
      return;
    }
    // Finishing with false makes onJobDone request a reschedule, so the backoff above applies.
    onJobDone(false);
  }

  private ResponseHandler createResponseHandler(final Context context,
      final DataConsentState state) {
    return new ResponseHandler() {
      public void onSuccess(int statusCode, byte[] response) {
        super.onSuccess(statusCode, response);
        // Only status 200 counts as synced; any other code reported as success still fails the
        // job.
        if (statusCode == 200) {
          ContentValues cv = new ContentValues();
          cv.put("data_consent_remote", state.toString());
          Uri uri = Uri.withAppendedPath(ProviderUtil.baseUri(context), "data_consent_remote");
          // Storing the synced state as remote makes a later schedule() see no difference and skip
          // scheduling.
          context.getContentResolver().update(uri, cv, null, null);
          onJobDone(true);
        } else {
          onJobDone(false);
        }
        // onJobDone has already cleared syncTask through setJobFinished(true), so it ends up null
        // on every path.
        syncTask = null;
      }

      @Override public void onFailure(int statusCode, byte[] errorInfo) {
        super.onFailure(statusCode, errorInfo);
        onJobDone(false);
        syncTask = null;
      }
    };
  }

  private boolean canSync(Configuration config) {
    return config.isShouldSyncConsent() && syncTask == null;
  }
}
