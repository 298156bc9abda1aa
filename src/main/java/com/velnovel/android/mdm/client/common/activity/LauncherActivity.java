/*
 * Acts as the splash and entry screen: it records the app open, waits for the SDK ready signal
 * (onComplete), the engine connection (onEngineReady) and remote config updates (onUpdate), and
 * then routes once to the next screen. The consentReceived, engineReady and launchStarted flags
 * are shared by these callbacks so routing needs both the SDK and engine signals and runs at most
 * once. routeToNextScreen checks, in order, terms acceptance, usage access, phone-state
 * permission, VPN onboarding for test users, terms updates, a shared-plan pin, the permission
 * popup extra and finally the last opened screen. onPause always finishes the activity, so each
 * resume of a new instance re-registers the callbacks.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.lorsatia.tbird.core.common.entities.DataConsentState;
import com.lorsatia.tbird.core.common.util.DataConsentHelper;
import com.lorsatia.tbird.sdk.TweetyBird;
import com.lorsatia.tbird.sdk.callback.SimpleCallback;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.application.ActivityType;
import com.velnovel.android.mdm.client.common.controller.BasePhoenixController;
import com.velnovel.android.mdm.client.common.controller.PlansDbController;
import com.velnovel.android.mdm.client.common.falcon.FalconTestUser;
import com.velnovel.android.mdm.client.common.falcon.FalconTunnel;
import com.velnovel.android.mdm.client.common.utils.AppOpenTracker;
import com.velnovel.android.mdm.client.common.utils.CallbackRegistry;
import com.velnovel.android.mdm.client.common.utils.ConsentRecord;
import com.velnovel.android.mdm.client.common.utils.LeanplumEventsEnum;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.common.invitation.InvitationConstants;
import com.velnovel.android.mdm.common.util.AppPermissionUtil;
import com.velnovel.android.mdm.common.util.AppVersionUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.common.sdk.entities.AppPermission;
import com.velnovel.android.mdm.common.sdk.implementation.AsyncHandler;

import java.util.ArrayList;

/**
 * This activity is the splash screen and the point of entry for the application.
 */
public class LauncherActivity extends BaseActivity implements SimpleCallback,
    BasePhoenixController.EngineReadyListener, CallbackRegistry.Listener {

  /**
   * Filled from the SDK in onComplete and passed to the analytics event there.
   */
  protected String clientId;
  protected DataConsentState consentState;
  protected ConsentRecord launchState;
  /**
   * Stays -1 until onComplete, and again becomes -1 when the SDK value does not parse as an
   * integer.
   */
  protected int versionCode = -1;
  private FalconTestUser falconManager;
  private PlansDbController preferenceController;
  private String termsAccepted;
  /**
   * Read from preferences in onCreate and written back incremented by one in onDestroy, so it
   * counts destroyed splash instances.
   */
  private int appOpenCount;

  /**
   * Set by onEngineReady; onComplete and onUpdate route only once this is true.
   */
  private boolean consentReceived;
  /**
   * Set by onComplete; onEngineReady and onUpdate route only once this is true.
   */
  private boolean engineReady;
  /**
   * Set just before each routeToNextScreen call so a later callback cannot route a second time.
   */
  private boolean launchStarted;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    appOpenCount = preferences.getInt("app.open.count", 0);
    falconManager = FalconTestUser.getInstance();

    // A launch that only brings an existing task to the front closes this splash at once unless
    // the intent carries a shared-plan pin or the usage_permission_popup extra, which still need
    // routing.
    if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        != 0) {
      if (StringUtils.isEmpty(parsePinFromIntent()) && !getIntent().hasExtra("usage_permission_popup")) {
        finish();
        return;
      }
    }

    preferenceController = new PlansDbController(this);
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }
    setContentView(R.layout.splash_screen);
    // track app open here,
    AppOpenTracker.getInstance().recordOpen();
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onStart()
   */
  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * Called once the SDK is ready.
   */
  @Override
  public final void onComplete() {
    engineReady = true;
    try {
      // Integer.valueOf throws NumberFormatException for null as well as for non-numeric text, so
      // both cases fall back to -1.
      versionCode = Integer.valueOf(TweetyBird.getDeviceId(this));
    } catch (NumberFormatException e) {
      versionCode = -1;
    }
    clientId = TweetyBird.getGuid(this);
    consentState = TweetyBird.getDataConsent(this);

    // The stored last_mdmversion defaults to the current version name when nothing is saved yet.
    launchState = new ConsentRecord(consentState, versionCode,
        preferenceController.syncFetchPreference(
            "last_mdmversion", AppVersionUtils.getVersionName(this)));
    trackEvent(launchState.hasConsent(this),
        versionCode,
        DataConsentHelper.isAppAllowed(consentState),
        DataConsentHelper.isIntelligenceAllowed(consentState),
        clientId);

    // onComplete, onEngineReady and resumeLaunchFlow can arrive in any order. Navigation
    // waits for both the SDK ready signal and the engine connection, and launchStarted makes sure
    // routeToNextScreen runs only once.
    if (consentReceived && !hasNoUsageAccess() && !launchStarted) {
      launchStarted = true;
      routeToNextScreen();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onPause()
   */
  @Override
  protected void onPause() {
    super.onPause();
    // Callbacks registered in onResume are removed here so a paused, finishing instance no longer
    // receives SDK or remote config events.
    TweetyBird.removeReadyCallback((SimpleCallback) this);
    RemoteConfigManager.removeListener(this);
    AsyncHandler.getInstance().setActivity(null);
    AsyncHandler.getInstance().setPaused(true);
    // Close the Activity
    finish();
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onResume()
   */
  @Override
  protected void onResume() {
    super.onResume();
    TweetyBird.addReadyCallback(this);
    if (!RemoteConfigManager.isEnabled()) {
      // Remote config setup runs only when it is not yet enabled, so repeated resumes do not set
      // it up again.
      RemoteConfigManager.setupLifecycleAndPush(this);
    }
    AsyncHandler.getInstance().setPaused(false);
    AsyncHandler.getInstance().setActivity(preferenceController);
    // Engine readiness reaches this class through onEngineReady, which sets consentReceived.
    preferenceController.checkIsConnectedToEngine();
  }

  /**
   * Returns true whenever remote config is not enabled; onComplete and onEngineReady then hold off
   * routing and leave it to onUpdate.
   */
  private static boolean hasNoUsageAccess() {
    return !RemoteConfigManager.isEnabled();
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onDestroy()
   */
  @Override
  protected void onDestroy() {
    appOpenCount += 1;
    // commit writes synchronously, so the count is stored before the activity is torn down.
    prefsEditor.putInt("app.open.count", appOpenCount).commit();
    super.onDestroy();
  }

  @Override
  public final void onEngineReady() {
    consentReceived = true;
    // termsAccepted must be read before routeToNextScreen runs, because a null, empty or "0" value
    // sends the user to the consent screen.
    termsAccepted = preferenceController.syncFetchPreference("terms_of_use_accepted", "0");

    if (engineReady && !hasNoUsageAccess() && !launchStarted) {
      launchStarted = true;
      routeToNextScreen();
    }

    // Runs after routing, so a value migrated here only affects later launches.
    migrateOnboardingPreference();

    consentState = TweetyBird.getDataConsent(this);
  }

  /**
   * Decides which screen to open next, based on whether the terms of use were
   * accepted, the granted permissions and the onboarding state.
   */
  @SuppressLint("CommitPrefEdits")
  private void routeToNextScreen() {
    String lastActivity;
    SharedPreferences prefs = getSharedPreferences("mdm_preferences", MODE_PRIVATE);
    //check for packagename_plan pin
    final String pin = parsePinFromIntent();

    boolean shouldApplyTransition = true;
    Intent intent = null;

    // compareToIgnoreCase equal to 0 means the stored value is "0", that is terms not yet
    // accepted.
    if (StringUtils.isEmpty(termsAccepted) || termsAccepted.compareToIgnoreCase("0") == 0) {
      launchConsent();
      return;
    } else {
      //USAGE ACCESS
      if (!AppPermissionUtil.isPermissionGranted((Context) this, AppPermission.UsageAccess)
          && !getIntent().getBooleanExtra("extra.cancel.uap", false)
          && RemoteConfigManager.getCachedRemoteConfig().getUapGateStatus() != 3) {
        launchUapGate();
        return;
      }
      //PHONE_STATE
      if (!AppPermissionUtil.isPermissionGranted((Context) this, AppPermission.ReadPhoneState)) {
        launchPhonePermissionGate();
        return;
      }

      // VPN ONBOARDING: Check if tester needs to see VPN onboarding
      if (FalconTestUser.getInstance().isTestUser() &&
              !prefs.getBoolean("ONBOARDING_VPN_COMPLETE", false)) {
        launchVpnOnboarding();
        return;
      }

      //check verison
      if (AppVersionUtils.isVersionChanged(this, termsAccepted) && !AppVersionUtils.isSupported(termsAccepted)) {
        intent = buildUpdateTermsIntent();
      } else {

        //still navigate to setup if there's a pin
        if (!StringUtils.isEmpty(pin)) {
          intent = buildSharedPlanIntent(pin);
        } else if (getIntent().hasExtra("usage_permission_popup")
                && getIntent().getBooleanExtra("usage_permission_popup", false)) {
          intent = buildPermissionPopupIntent();
        } else {
          // A missing last_activity gives null, which resolveActivityClass maps to its default
          // screen.
          lastActivity = prefs.getString("last_activity", null);
          intent = buildActivityIntent(lastActivity);
          // Returning to the last screen uses no animation; every other destination slides in from
          // the front.
          shouldApplyTransition = false;
          // After an update the changelog comes first, once per version, then the postponed screen.
          String version = AppVersionUtils.getVersionName(this);
          // The changelog is shown at most once per version name: whats_new_version is written
          // before WhatsNewActivity starts, and the chosen screen rides along as the
          // postponed.intent extra.
          if (AppVersionUtils.isVersionChanged(this, preferenceController.syncFetchPreference("last_mdmversion", version))
              && !version.equals(prefs.getString("whats_new_version", null))) {
            prefs.edit().putString("whats_new_version", version).commit();
            intent = new Intent(this, WhatsNewActivity.class).putExtra("postponed.intent", intent);
          }
        }
      }
    }


    // overridePendingTransition is called after finish so it applies to this exit and the new
    // screen's entry.
    startActivity(intent);
    finish();

    if (shouldApplyTransition) {
      overridePendingTransition(R.anim.enter_from_front, R.anim.none);
    } else {
      overridePendingTransition(0, 0);
    }
  }

  /**
   * Reads the shared plan pin from a deep link into the client.
   *
   * @return the shared plan pin, or null if the intent carries none
   */
  private String parsePinFromIntent() {
    Uri uri = getIntent().getData();
    String pin = null;
    if (uri != null) {
      try {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String unparsedPin = uri.getQueryParameter(InvitationConstants.groupPinType);

        // Only a deep link whose scheme and host both match the invitation constants yields a pin;
        // other URIs return null.
        if (InvitationConstants.invitationPackage.equals(scheme)
            && InvitationConstants.sharedPlanType.equals(host)) {
          if (!StringUtils.isEmpty(unparsedPin)) {
            // The pin is cut to at most six characters, e.g. "ABCDEFGH" becomes "ABCDEF" while
            // "AB12" stays "AB12".
            pin = unparsedPin.substring(0, Math.min(unparsedPin.length(), 6));
          }
        }
        new StringBuilder("scheme: ").append(scheme).append(", host: ").append(host).append(", pin: ")
            .append(pin);
      } catch (NullPointerException e) {
        // Parse failures are logged and leave pin null, so routing continues without a shared
        // plan.
        Logger.logError("LauncherActivity", "Caught a NullPointerException when parsing pin. ex: " + e.getMessage());
      } catch (UnsupportedOperationException e) {
        Logger.logError("LauncherActivity", "Caught a UnsupportedOperationException when parsing pin. ex: " + e.getMessage());
      }
    }
    return pin;
  }

  private Intent buildActivityIntent(final String lastActivity) {
    final Intent intent = new Intent(this, resolveActivityClass(lastActivity));
    // The drawer id extra is the label of the ActivityType matching the resolved class name.
    intent.putExtra("activity_drawer_id", ActivityType.fromActivityClassName(
        resolveActivityClass(lastActivity).getName()).getLabel());
    // CLEAR_TOP with NEW_TASK reuses an existing instance of the target and drops screens above
    // it.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  private Class<?> resolveActivityClass(final String lastActivity) {
    // The default is SafeInternetActivity for test users and SummaryActivity otherwise; any
    // unrecognised stored name also gets this default.
    Class<?> activity = falconManager.isTestUser() ? SafeInternetActivity.class : SummaryActivity.class;
    if (lastActivity != null) {
      if (lastActivity.equals(GraphActivity.class.getName())) {
        activity = GraphActivity.class;
      } else if (lastActivity.equals(AppsActivity.class.getName())) {
        activity = AppsActivity.class;
      } else if (lastActivity.equals(MapsActivity.class.getName())) {
        activity = MapsActivity.class;
      } else if (lastActivity.equals(SurveyActivity.class.getName())) {
        activity = SurveyActivity.class;
      } else if (lastActivity.equals(WelcomeActivity.class.getName())) {
        activity = WelcomeActivity.class;
      } else if (lastActivity.equals(SummaryActivity.class.getName())) {
        activity = SummaryActivity.class;
      }  else if (lastActivity.equals(PlanActivity.class.getName())) {
        // skip setup if onboarding is already complete
        boolean isSetupBypassed = preferenceController
            .syncFetchPreference("ONBOARDING_COMPLETE", "0").equals("1");
        // A stored PlanActivity is replaced by SummaryActivity once ONBOARDING_COMPLETE is "1",
        // the value migrateOnboardingPreference writes.
        activity = isSetupBypassed ? SummaryActivity.class : PlanActivity.class;
      }
    }
    return activity;
  }

  private void launchPhonePermissionGate() {
    final ArrayList<AppPermission> permissions = new ArrayList<>();
    permissions.add(AppPermission.ReadPhoneState);
    final Intent intent = new Intent(this, PermissionGateActivity.class);
    intent.putParcelableArrayListExtra(PermissionGateActivity.PERMISSIONS_EXTRA, permissions);
    // The extra names this activity as the one to launch after the permission gate.
    intent.putExtra("activity.to.launch", LauncherActivity.class.getName());
    startActivity(intent);
    finish();
  }

  private void launchConsent() {
    Intent intent = new Intent(this, ConsentActivity.class);

    // Track onboarding start event
    LeanplumEventsEnum event = FalconTestUser.getInstance().isTestUser()
        ? LeanplumEventsEnum.EVENT_SECURITY_ONBOARDING_START
        : LeanplumEventsEnum.EVENT_ONBOARDING_START;
    RemoteConfigManager.trackEvent(event);

    startActivity(intent);

    finish();
    overridePendingTransition(R.anim.enter_from_front, R.anim.none);

  }

  private void launchVpnOnboarding() {
    Intent intent = new Intent(this, VpnOnboardingActivity.class);
    startActivity(intent);
    finish();
    overridePendingTransition(R.anim.enter_from_front, R.anim.none);
  }

  private void launchUapGate() {
    Intent intent = new Intent(context, UapGateActivity.class);
    context.startActivity(intent);
  }

  private Intent buildSharedPlanIntent(final String pin) {
    return buildIntentWithPin(SetPlanActivity.class, pin);
  }

  private Intent buildIntentWithPin(final Class<?> klass, final String pin) {
    Intent intent = new Intent(this, klass);
    // An empty pin gives a plain intent with no shared-plan arguments; otherwise setup type 3 is
    // sent with the pin.
    if (!StringUtils.isEmpty(pin)) {
      Bundle bundle = new Bundle();
      bundle.putString("ARG_SHARED_PLAN_PIN", pin);
      bundle.putInt("intent.setup.type", 3);
      intent.putExtras(bundle);
    }
    return intent;
  }

  private Intent buildIntent(final Class<?> klass) {
    return new Intent(this, klass);
  }

  private Intent buildUpdateTermsIntent() {
    return buildIntent(UpdateTermsActivity.class);
  }

  // Build intent to show permission popup
  private Intent buildPermissionPopupIntent() {
    // Passing null picks the default screen; CLEAR_TASK with NEW_TASK empties the existing task
    // before it starts.
    Intent intent = new Intent(this, resolveActivityClass(null));
    intent.putExtra("usage_permission_popup", true);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    return intent;
  }

  private void migrateOnboardingPreference() {
    // Moves the boolean flag from shared preferences into the controller as the string "1" and
    // removes the old key, so the move happens once.
    if (preferences.getBoolean("ONBOARDING_COMPLETE", false)) {
      prefsEditor.remove("ONBOARDING_COMPLETE").commit();
      preferenceController.syncUpdatePreference("ONBOARDING_COMPLETE", "1");
    }
  }

  @Override
  public final void onUpdate() {
    // Refresh tester status
    if (!falconManager.refreshTestUser(preferences) && FalconTunnel.isTunnelConnected()) {
      FalconTunnel.stopTunnel((Context) this);
    }

    // Unlike the other two callbacks, this check does not consult hasNoUsageAccess; it needs only
    // both readiness flags and no earlier launch.
    if (consentReceived && engineReady && !launchStarted) {
      launchStarted = true;
      routeToNextScreen();
    }
  }

}
