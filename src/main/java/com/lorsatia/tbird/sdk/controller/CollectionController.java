/*
 * Coordinates starting and refreshing data collection around consent. startCollection registers a
 * provider observer; on each URI change it starts the service and watchdog on pre-Oreo devices, or
 * schedules a periodic job otherwise. onConsentChanged refreshes the same components and schedules
 * a consent sync. handleReceiverIntent forwards broadcasts to the running service. When no service
 * runs, it handles debug and package-replaced actions itself on Oreo and later, or for the consent
 * debug command on any version. The engine configuration is loaded lazily from the provider and
 * cached in a static field.
 */
package com.lorsatia.tbird.sdk.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.lorsatia.tbird.core.common.entities.BroadcastActionFilter;
import com.lorsatia.tbird.core.common.entities.Configuration;
import com.lorsatia.tbird.core.common.entities.DataConsentState;
import com.lorsatia.tbird.core.engine.persistentStore.provider.ProviderUtil;
import com.lorsatia.tbird.core.engine.persistentStore.provider.UriChangeObserver.UriChangeListener;
import com.lorsatia.tbird.sdk.TweetyBird;
import com.lorsatia.tbird.sdk.job.TweetyBirdConsentSyncJobService;
import com.lorsatia.tbird.sdk.job.TweetyBirdJobService;
import com.lorsatia.tbird.sdk.service.TweetyBirdService;
import com.lorsatia.tbird.sdk.watchdog.TweetyBirdWatchDog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class CollectionController {

  private static String TAG = "TBCollectionController";
  /**
   * Filled on the first getConfiguration call, and stays null while the provider has no
   * engine_config row, so later calls try the load again.
   */
  private static Configuration configuration;

  /**
   * Does nothing unless consent is supported; the handler makes the observer's callbacks run on
   * the main looper.
   */
  public static void startCollection(final Context context) {
    if (TweetyBird.supportsConsent()) {
      Handler handler = new Handler(context.getMainLooper());

      UriChangeListener listener = new UriChangeListener() {
        @Override
        public final void onUriChanged(Uri uri) {
          // On pre-Oreo a change acts only if the service is not already running, so repeated
          // notifications don't start it twice; on Oreo and later each change schedules the
          // periodic job.
          if (Configuration.isPreOreo() && !TweetyBirdService.isRunning()) {
            TweetyBirdJobService.refresh(context);

            TweetyBirdService.start(context);

            TweetyBirdWatchDog.start(context);
          } else if (!Configuration.isPreOreo()) {
            TweetyBirdJobService.schedulePeriodicJob(context);
          }
        }
      };

      TweetyBirdConsentSyncJobService.schedule(context);
      ProviderUtil.registerObserver(context, handler, listener);
    }
  }

  public static void onConsentChanged(final Context context, DataConsentState oldState, DataConsentState newState) {
    if (TweetyBird.supportsConsent()) {
      if (Configuration.isPreOreo()) {
        TweetyBirdService.refresh(context);
        TweetyBirdWatchDog.refresh(context);
      } else {
        TweetyBirdJobService.refresh(context);
      }

      TweetyBirdConsentSyncJobService.scheduleConsentSync(context, oldState, newState);
    }
  }

  /**
   * Synchronized so that concurrent first calls perform a single load; may still return null when
   * no configuration is persisted.
   */
  public synchronized static Configuration getConfiguration(Context context) {
    if (configuration == null) {
      loadPersistedConfiguration(context);
    }
    return configuration;
  }

  public static void handleReceiverIntent(Context context, Intent intent) {
    // A running service takes every intent; otherwise pre-Oreo devices reach the switch only for
    // the consent debug command.
    if (TweetyBirdService.isRunning()) {
      TweetyBirdService.handleIntent(intent);
    } else if (!Configuration.isPreOreo()
      || isDebugConsentCommand(intent)) {
      String action = BroadcastActionFilter.filterAction(intent.getAction());
      switch (action) {
        case "com.lorsatia.tbird.DEBUG_COMMANDS":
          // Any failure on this reflective path is caught and the command is silently dropped,
          // including absent metadata or key (surfacing as NullPointerException), a missing class
          // or method, or an exception thrown by the handler.
          try {
            // The debug controller class is named in the host application's metadata
            String debugControllerClassName = context
              .getPackageManager()
              .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
              .metaData
              .getString("debugControllerClassName");
            Class<?> debugCollectionController = Class.forName(debugControllerClassName);

            if (debugCollectionController != null) {
              Method omethod = debugCollectionController.getDeclaredMethod("handleDebugCommand", Context.class, Intent.class);
              // Method.invoke ignores the receiver for a static method, so handleDebugCommand must
              // be declared static in the named class for this call to work.
              omethod.invoke(debugCollectionController, context, intent);
            }

          } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | PackageManager.NameNotFoundException | ClassNotFoundException | NullPointerException e) {
          }
          break;
        // After the app is updated, the periodic job is scheduled again.
        case Intent.ACTION_MY_PACKAGE_REPLACED:
          TweetyBirdJobService.schedulePeriodicJob(context);
          break;
        default:
          String.format("<-> handleReceiverIntent(Ignoring intent type %s in Snapshot mode.)", action);
          break;
      }
    }
  }

  /**
   * True only for the debug action carrying command id 30, the id the debug controller treats as a
   * consent update; a missing extra defaults to -1 and fails the test.
   */
  private static boolean isDebugConsentCommand(Intent intent) {
    return intent.getAction() != null
      && intent.getAction().equals("com.lorsatia.tbird.DEBUG_COMMANDS")
      && intent.getIntExtra("debug_cmd_id", -1) == 30;
  }

  /**
   * Reads the value column of the first row at engine_config and builds the Configuration from it;
   * a null cursor or an empty result leaves the cached field unchanged.
   */
  private synchronized static void loadPersistedConfiguration(Context context) {

    Uri uri = Uri.withAppendedPath(ProviderUtil.baseUri(context),
      "engine_config");

    String String = null;
    Cursor configCursor = null;

    configCursor = ProviderUtil.queryWithRetry(context, uri);

    if (configCursor != null && configCursor.moveToFirst()) {
      String = configCursor.getString(configCursor.getColumnIndex("value"));
      configuration = new Configuration(String);
    }

    String.format("<-- loadPersistedConfiguration(Loaded configuration: %s)",
      configuration == null ? "null" : configuration.toString());

  }
}
