/*
 * Sets up the app at start: crash reporting, remote config, a database copy, the data manager
 * service and a device GUID for the SDKs. It then keeps bindings to the sync and async service
 * interfaces in static fields for app-wide use. Activity lifecycle callbacks drive the binding.
 * When a qualifying activity resumes, every binding is dropped, the service is relaunched, and
 * both services are bound again with that activity as owner. A pause unbinds only bindings owned
 * by the paused activity. The connection callbacks set and clear the static stubs and prompt the
 * current activity to check its engine connection. Started UsageViewBaseActivity instances are
 * counted so the last one to stop can show a roaming warning.
 */
package com.velnovel.android.mdm.client.common.application;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.lorsatia.appsupport.util.DatabaseCopier;
import com.lorsatia.appsupport.versionCheck.ClientVersionCheckService;
import com.lorsatia.capi.CAPI;
import com.lorsatia.tbird.sdk.callback.SimpleCallback;
import com.lorsatia.tbird.sdk.TweetyBird;
import com.velnovel.android.mdm.client.common.activity.LauncherActivity;
import com.velnovel.android.mdm.client.common.activity.SetPlanActivity;
import com.velnovel.android.mdm.client.common.activity.UsageViewBaseActivity;
import com.velnovel.android.mdm.client.common.falcon.FalconConfiguration;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.common.util.CrashReporter;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.sdk.IAsyncService;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.mdm.common.sdk.implementation.AsyncHandler;
import com.velnovel.android.mdm.common.sdk.implementation.EngineEventListener;
import com.velnovel.android.mdm.common.sdk.interfaces.IDataManagerServiceActivity;
import com.velnovel.android.mdm.service.MyDataManagerService;

import java.util.concurrent.atomic.AtomicInteger;

public class MyDataManagerApplication extends Application implements Application.ActivityLifecycleCallbacks {

  /**
   * Set only in the connection callbacks. It is null until the service connects and again after a
   * disconnect.
   */
  private static ISyncService syncService;
  private static IAsyncService asyncService;

  /**
   * Both connections are created once, in onCreate, and bindServices and the unbind methods need
   * them to exist.
   */
  private static ServiceConnection syncConnection;
  private static ServiceConnection asyncConnection;

  /**
   * Built lazily on first bind and then reused for the life of the process.
   */
  private static Intent syncIntent;
  private static Intent asyncIntent;

  /**
   * The context that made the current sync binding. Only that context unbinds it, and null lets
   * bindServices bind again.
   */
  private static Context syncContext;
  private static Context asyncContext;

  /**
   * Records whether the last bindService call succeeded, separate from whether the stub has
   * arrived.
   */
  private boolean syncBound;
  private boolean asyncBound;

  private static MyDataManagerApplication instance;

  /**
   * Counts started UsageViewBaseActivity instances only. It goes up in onActivityStarted and down
   * in onActivityStopped.
   */
  private static AtomicInteger openActivityCount = new AtomicInteger(0);

  private boolean debugMode;

  @Override
  public void onCreate() {
    super.onCreate();

    CrashReporter.init(this);

    RemoteConfigManager.setupLifecycleAndPush(this);

    DatabaseCopier.copyDatabase(this, "mdm.db", "tb.db");

    MyDataManagerService.launch(this);

    // Mode 0 is Context.MODE_PRIVATE.
    final SharedPreferences mdmPrefs = getSharedPreferences("mdm_preferences", 0);
    configureSdk(mdmPrefs);

    // getInstance returns null until this line runs, including while configureSdk runs.
    instance = this;

    registerActivityLifecycleCallbacks(this);

    createSyncConnection();
    createAsyncConnection();
  }

  private void configureSdk(SharedPreferences mdmPrefs) {
    String guid = readOrCreateGuid(mdmPrefs);

    if (guid == null) {
      // The GUID is fetched and stored once TweetyBird is ready
      startTweetyBird(mdmPrefs);
      String.format("Our GUID is still null, initialising TweetyBird without passing one...");
      TweetyBird.init(this);
    } else {
      String.format("We got or created our GUID (%s), Configuring Falcon and initialising TweetyBird...", guid);
      // With a known GUID, TweetyBird, the version check schedule and the CAPI configuration are
      // all set up at once, with no callback.
      TweetyBird.initWithGuid(this, guid);
      ClientVersionCheckService.schedule(this, guid);
      CAPI.configureWithPersisted(
        this,
        new FalconConfiguration(getApplicationContext(),
          guid
        )
      );
    }
  }

  private static String readOrCreateGuid(SharedPreferences mdmPrefs) {
    String guid = mdmPrefs.getString("guid", null);
    int appLaunchCount = mdmPrefs.getInt("app.open.count", 0);
    String.format("App open count: %d, First attempt getting GUID from prefs: %s", appLaunchCount, guid);
    // Example: no stored guid and a launch count of 0 creates a GUID. No guid and a count of 3
    // returns null, leaving TweetyBird to supply the GUID later.
    if (guid == null && appLaunchCount <= 0) {
      // Generate a GUID on first run only
      guid = CommonUtils.generateUuid().toLowerCase();
      // apply writes asynchronously, so the value is in memory at once and reaches disk later.
      mdmPrefs.edit().putString("guid", guid).apply();
      String.format("Created and stored GUID for first launch: %s", guid);
    }
    return guid;
  }

  private void startTweetyBird(final SharedPreferences mdmPrefs) {
    TweetyBird.addReadyCallback(new SimpleCallback() {
      @Override
      public void onComplete() {
        // The GUID work runs on a new thread rather than on the callback's thread.
        new Thread(new Runnable() {
          @Override
          public void run() {
            String guid = TweetyBird.getGuid(MyDataManagerApplication.this);
            // Once stored, the next launch reads this GUID and takes the non-null path in
            // configureSdk.
            mdmPrefs.edit().putString("guid", guid).apply();
            ClientVersionCheckService.schedule(MyDataManagerApplication.this, guid);
            String.format("TweetyBird ready. Fetched and stored GUID: %s. Configuring Falcon...", guid);
            CAPI.configureWithPersisted(MyDataManagerApplication.this,
              new FalconConfiguration(getApplicationContext(),
                guid
              )
            );
          }
        }).start();
      }
    });
  }

  public static MyDataManagerApplication getInstance() {
    return instance;
  }

  public static boolean isSyncServiceBound() {
    // Reads without the class lock, unlike the synchronized getters. The service counts as bound
    // only once the stub has arrived.
    return syncService != null;
  }

  public static boolean isAsyncServiceBound() {
    return asyncService != null;
  }

  public static synchronized ISyncService getSyncService() {
    return syncService;
  }

  public static synchronized IAsyncService getAsyncService() {
    return asyncService;
  }

  public static int getOpenActivityCount() {
    return openActivityCount.get();
  }

  public final void setDebugMode(boolean debugMode) {
    this.debugMode = debugMode;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
    // Only UsageViewBaseActivity instances are counted or forward debug commands.
    if (activity instanceof UsageViewBaseActivity) {
      // The action is the package name followed by the DebugCommands action suffix.
      String bigIntentAction = CommonUtils.getPackageName(activity) + IntentTypeEnum.DebugCommands.getAction();
      Intent ourIntent = activity.getIntent();
      if (ourIntent != null && bigIntentAction.equals(ourIntent.getAction())) {
        Intent bigIntent = new Intent(bigIntentAction);
        // The activity's extras are copied onto a new broadcast with the same action.
        bigIntent.putExtras(ourIntent.getExtras());
        sendBroadcast(bigIntent);
      }
      openActivityCount.incrementAndGet();
    }
  }

  @Override
  public void onActivityResumed(Activity activity) {
    Logger.format("--> onActivityResumed(%s)", activity.getLocalClassName());
    // For these three activity types, every binding is dropped first, even one owned by another
    // activity, and then both services are bound again with this activity as owner.
    if (activity instanceof UsageViewBaseActivity ||
        activity instanceof LauncherActivity ||
        activity instanceof SetPlanActivity) {
      // Reconnect the services..
      unbindAllServices();
      MyDataManagerService.launch(this);
      bindServices(activity);
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    Logger.format("--> onActivityPaused(%s)", activity.getLocalClassName());
    // Runs for every activity, but unbindServices acts only when this activity owns a binding.
    unbindServices(activity);
  }

  @Override
  public void onActivityStopped(Activity activity) {
    if (activity instanceof UsageViewBaseActivity) {
      // Reaching 0 means no counted activity remains started, and the activity that is stopping
      // shows the warning.
      if (openActivityCount.decrementAndGet() == 0) {
        ((UsageViewBaseActivity)activity).showRoamingWarningIfNeeded();
      }
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }

  private void unbindAllServices() {
    synchronized (MyDataManagerApplication.class) {
      try {
        // One try covers both unbinds, so an exception from the sync unbind skips the async
        // unbind. Any exception is logged and not rethrown.
        if (syncContext != null && syncBound) {
          syncContext.unbindService(syncConnection);
          syncBound = false;
          syncContext = null;
        }
        if (asyncContext != null && asyncBound) {
          asyncContext.unbindService(asyncConnection);
          asyncBound = false;
          asyncContext = null;
        }
      } catch (Exception e) {
        Logger.logWarning("MyDataManagerApp", Logger.format("Failed to unbind service: %s", e.getMessage()));
      }
    }
  }

  private void unbindServices(Context context) {
    synchronized (MyDataManagerApplication.class) {
      // Nothing is caught here, so an unbind exception propagates into onActivityPaused.
      if (syncContext == context && syncBound) {
        syncContext.unbindService(syncConnection);
        syncBound = false;
        syncContext = null;
      }
      if (asyncContext == context && asyncBound) {
        asyncContext.unbindService(asyncConnection);
        asyncBound = false;
        asyncContext = null;
      }
    }
  }

  private void bindServices(Context context) {
    synchronized (MyDataManagerApplication.class) {
      // Binds only when no context owns the sync binding. BIND_AUTO_CREATE lets the system create
      // the service if needed.
      if (syncContext == null) {
        if (context.bindService(getSyncIntent(context), syncConnection, Context.BIND_AUTO_CREATE)) {
          syncBound = true;
          // A successful bind does not deliver the stub yet; syncService is set later, in
          // onServiceConnected.
          syncContext = context;
        } else {
          // The owning context stays null, so the next qualifying resume tries to bind again.
          syncBound = false;
          Logger.logWarning("MyDataManagerApp", "Failed to bind to ISyncService");
        }
      }
      if (asyncContext == null) {
        if (context.bindService(getAsyncIntent(context), asyncConnection, Context.BIND_AUTO_CREATE)) {
          asyncBound = true;
          asyncContext = context;
        } else {
          asyncBound = false;
          Logger.logWarning("MyDataManagerApp", "Failed to bind to IAsyncService");
        }
      }
    }
  }

  private static Intent getSyncIntent(Context context) {
    if (syncIntent == null) {
      // Built with the first context's package name. The category separates the sync intent from
      // the async one, which targets the same package.
      syncIntent = new Intent();
      syncIntent.setAction(ISyncService.class.getName());
      syncIntent.setPackage(context.getPackageName());
      syncIntent.addCategory("android.intent.category.mdm_synchronous");
    }

    return syncIntent;
  }

  private static Intent getAsyncIntent(Context context) {
    if (asyncIntent == null) {
      asyncIntent = new Intent();
      asyncIntent.setAction(IAsyncService.class.getName());
      asyncIntent.setPackage(context.getPackageName());
      asyncIntent.addCategory("android.intent.category.mdm_asynchronous");
    }

    return asyncIntent;
  }

  private void createSyncConnection() {
    syncConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        synchronized (MyDataManagerApplication.class) {
          // The stub is stored under the class lock, which the synchronized getters also take.
          // Listener registration and the engine check then run outside the lock.
          syncService = ISyncService.Stub.asInterface(service);
        }
        registerEventListener();
        checkEngineConnection();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
        synchronized (MyDataManagerApplication.class) {
          syncService = null;
        }
      }

    };
  }

  /**
   * Registers the shared EngineEventListener only while the sync stub is set. A RemoteException is
   * logged and not rethrown.
   */
  private static void registerEventListener() {
    try {
      if (isSyncServiceBound()) {
        syncService.registerEventListener(EngineEventListener.getInstance());
      }
    } catch (RemoteException e) {
      Logger.format("Error registering engine event listener [%s]", e.getMessage());
    }
  }

  /**
   * Notifies the activity that AsyncHandler currently holds, if any, so it can recheck its engine
   * connection.
   */
  private static void checkEngineConnection() {
    AsyncHandler asyncHandler = AsyncHandler.getInstance();
    IDataManagerServiceActivity activity = asyncHandler.getActivity();
    if (activity != null) {
      activity.checkIsConnectedToEngine();
    }
  }

  private void createAsyncConnection() {
    asyncConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        synchronized (MyDataManagerApplication.class) {
          asyncService = IAsyncService.Stub.asInterface(service);
        }
        // Unlike the sync connection, the async connection registers no event listener.
        checkEngineConnection();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
        synchronized (MyDataManagerApplication.class) {
          asyncService = null;
        }
      }

    };
  }

}
