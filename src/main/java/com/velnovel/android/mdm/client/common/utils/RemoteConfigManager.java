/*
 * Holds app settings that Leanplum can change remotely and hands them out as RemoteConfig
 * snapshots. Each setting is a static field annotated @Variable whose declared value is its
 * default. initialize registers the fields with Leanplum, sets credentials and a persisted device
 * id, and starts Leanplum. A variables-changed handler copies the fields into the secondary
 * snapshot and, on its first run, sets the started flag and notifies registered listeners; a
 * fallback posted five seconds after start does the same if no update arrives first. The enabled,
 * started, primaryConfig and secondaryConfig members and the listener calls come from
 * CallbackRegistry, and event tracking shares a cached first-time-on-summary flag read from
 * mdm_preferences.
 */
package com.velnovel.android.mdm.client.common.utils;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.LeanplumPushService;
import com.leanplum.annotations.Parser;
import com.leanplum.annotations.Variable;
import com.leanplum.callbacks.VariablesChangedCallback;
import com.velnovel.android.mdm.ByteArrayConstants;
import com.velnovel.android.mdm.client.common.leanplum.LeanplumNotificationCustomizer;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfigManager extends CallbackRegistry {

    /**
     * Set on every initialize call, even when Leanplum is already running; getDeviceId consults it
     * only when no device id is stored yet.
     */
    private static String deviceIdOverride;

    /**
     * These byte constants go through CommonUtils.xorWithKey in initialize;
     * CommonUtils.isTestBuild picks the production or development key, while the app id is used in
     * both modes.
     */
    private static final byte[] productionKey = ByteArrayConstants.emptyBytes3;
    private static final byte[] developmentKey = ByteArrayConstants.emptyBytes2;
    private static final byte[] appId = ByteArrayConstants.emptyBytes1;

    @Variable
    public static int onboardingQuestionnaireNewUserSurveyID = -1;
    @Variable
    public static int onboardingQuestionnaireExistingUserSurveyID = -1;
    @Variable
    public static boolean appUsageAccessSkipSecondPopup = false;
    @Variable
    public static int usagePermissionPopupVersion = 2;

    @Variable
    public static int usagePermissionSummaryNotificationStyle = 1;

    @Variable
    public static boolean suppressAutoUsageAccessPopup = true;

    @Variable
    public static int appsWithoutUsageAccessStyle = 1;

    @Variable
    public static int startSurveyTitleID = 1;

    @Variable
    public static int startSurveyDescriptionID = 1;

    @Variable
    public static int startSurveyButtonTextID = 1;

    @Variable
    public static String defaultHourlyCollapsingDuration = "";

    @Variable
    public static int consentVariant = 2;

    @Variable
    public static boolean existingUserGDPR = true;

    @Variable
    public static int consentExistingUserVariant = 2;

    @Variable
    public static int uapGateStatus = 3;

    @Variable
    public static int privacyScreenVariant = 1;

    @Variable
    public static boolean settingsSurveyEnabled = false;

    @Variable
    public static boolean securityFeatureEnabled = false;

    @Variable
    public static boolean securityFeatureOpen = false;


    /**
     * Null until the preference is first read; it stays null while no activity is available, so
     * the read is retried on the next call.
     */
    private static Boolean firstTimeOnSummaryCache = null;

    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that first loads this class, and the fallback runs on that thread.
     */
    private static Handler handler = new Handler();

    /**
     * Built once from the field values at the time of the first call and never touched by the
     * variables-changed handler, so it keeps the values in force when it was created; when first
     * built inside initialize, that is before variables are parsed, so it holds the declared
     * defaults.
     */
    public static RemoteConfig getRemoteConfig() {
        if (primaryConfig == null) {
            primaryConfig = createRemoteConfig();
        }

        return primaryConfig;
    }

    /**
     * Returns the snapshot the variables-changed handler keeps updating; a call before initialize
     * builds one from current field values, but initialize then replaces secondaryConfig with a
     * new object, so an instance fetched earlier receives no later updates.
     */
    public static RemoteConfig getCachedRemoteConfig() {
        if (secondaryConfig == null) {
            secondaryConfig = createRemoteConfig();
        }

        return secondaryConfig;
    }

    /**
     * Argument order must match the RemoteConfig constructor, not the field declarations:
     * appsWithoutUsageAccessStyle comes after the three start-survey ids. Most neighbouring
     * arguments share a type, so a swapped pair would still compile.
     */
    private static RemoteConfig createRemoteConfig() {
        RemoteConfig cfg = new RemoteConfig(
                onboardingQuestionnaireNewUserSurveyID,
                onboardingQuestionnaireExistingUserSurveyID,
                appUsageAccessSkipSecondPopup,
                usagePermissionPopupVersion,
                usagePermissionSummaryNotificationStyle,
                suppressAutoUsageAccessPopup,
                startSurveyTitleID,
                startSurveyDescriptionID,
                startSurveyButtonTextID,
                appsWithoutUsageAccessStyle,
                defaultHourlyCollapsingDuration,
                consentVariant,
                existingUserGDPR,
                consentExistingUserVariant,
                uapGateStatus,
                privacyScreenVariant,
                settingsSurveyEnabled,
                securityFeatureEnabled,
                securityFeatureOpen
        );
        return cfg;
    }

    /**
     * Wraps the single name and value in a one-entry map because Leanplum.setUserAttributes takes
     * a map.
     */
    public static void setUserAttribute(String attrName, Object attrValue) {
        String.format("" +
                "--> setUserAttribute() - attribute: %s", attrName);
        HashMap<String, Object> map = new HashMap<>();
        map.put(attrName, attrValue);
        Leanplum.setUserAttributes(map);

    }

    /**
     * Non-screen events are always sent; screen events are sent only while isFirstTimeOnSummary
     * returns true, so they are dropped after markOnboardingCompleted and also while no activity
     * is available to read the flag.
     */
    public static void trackEvent(LeanplumEventsEnum eventToLog) {
        if (!eventToLog.getScreenEvent() || isFirstTimeOnSummary()) {
            new StringBuilder("firing event ").append(eventToLog.getEventName());
            // Any Throwable from Leanplum.track is caught and logged as a fault, so a tracking
            // failure never reaches the caller.
            try {
                Leanplum.track(eventToLog.getEventName());
            } catch (Throwable th) {
                Logger.logFault("RemoteConfigManager", "Error while tracking Leanplum event " + th.getMessage());
            }
        }
    }

    /**
     * Does nothing once the first-time flag is false; otherwise it tracks completion unless setup
     * was manual, then clears the flag both in storage and in the cache so later screen events
     * stop firing.
     */
    public static void markOnboardingCompleted(boolean manualSetup) {
        if(isFirstTimeOnSummary()){
            if (!manualSetup) {
                // Tracked before the flag is cleared, since trackEvent would drop it afterwards if
                // it is a screen event.
                RemoteConfigManager.trackEvent(LeanplumEventsEnum.EVENT_SCREEN_ON_BOARDING_COMPLETED);
            }

            // commit writes synchronously, so the cleared flag is on disk before the cache
            // changes; this step needs LeanplumActivityHelper to report a current activity.
            LeanplumActivityHelper.getCurrentActivity().getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("firstTimeOnSummary", false)
                    .commit();

            firstTimeOnSummaryCache = false;
        }
    }

    /**
     * A context that implements Listener is registered on every call, while the lifecycle and push
     * setup runs only while enabled is still false, that is before initialize, which enables
     * lifecycle callbacks itself.
     */
    public static void setupLifecycleAndPush(Context context) {
        Application app = (Application) context.getApplicationContext();
        // A screen that waits for the remote config registers here and is released on pause.
        if (context instanceof Listener) {
            addListener((Listener) context);
        }
        if (!enabled) {
            // Enable lifecycle callbacks to automatically start and resume session
            LeanplumActivityHelper.enableLifecycleCallbacks(app);

            // Register for push notifications
            LeanplumPushService.setCustomizer(new LeanplumNotificationCustomizer(app));
        }
    }

    /**
     * The override is stored on every call, but the rest runs once: the first call sets enabled,
     * and later calls only update the override. The attributes map is passed to Leanplum.start and
     * its First Time User entry, cast to Boolean, feeds getDeviceId.
     */
    public static void initialize(Application app, Map<String, Object> attributes, String deviceIdOverrideNullable) {
        deviceIdOverride = deviceIdOverrideNullable;
        if (!enabled) {
            enabled = true;

            // init new secondary config
            secondaryConfig = new RemoteConfig(
                    onboardingQuestionnaireNewUserSurveyID,
                    onboardingQuestionnaireExistingUserSurveyID,
                    appUsageAccessSkipSecondPopup,
                    usagePermissionPopupVersion,
                    usagePermissionSummaryNotificationStyle,
                    suppressAutoUsageAccessPopup,
                    startSurveyTitleID,
                    startSurveyDescriptionID,
                    startSurveyButtonTextID,
                    appsWithoutUsageAccessStyle,
                    defaultHourlyCollapsingDuration,
                    consentVariant,
                    existingUserGDPR,
                    consentExistingUserVariant,
                    uapGateStatus,
                    privacyScreenVariant,
                    settingsSurveyEnabled,
                    securityFeatureEnabled,
                    securityFeatureOpen
            );

            // init primary config
            RemoteConfigManager.getRemoteConfig();

            // Init leanplum
            if (CommonUtils.isTestBuild(app.getApplicationContext())) {
                // Test builds use development mode with the development key; other builds use
                // production mode with the production key, both with the same xor-derived app id.
                Leanplum.setAppIdForDevelopmentMode(
                        CommonUtils.xorWithKey("", RemoteConfigManager.appId),
                        CommonUtils.xorWithKey("", RemoteConfigManager.developmentKey));
            } else {
                Leanplum.setAppIdForProductionMode(
                        CommonUtils.xorWithKey("", RemoteConfigManager.appId),
                        CommonUtils.xorWithKey("", RemoteConfigManager.productionKey));
            }

            // Registers this class's @Variable fields with Leanplum before Leanplum.start, so the
            // fields are known when variables arrive.
            Parser.parseVariablesForClasses(RemoteConfigManager.class);
            // Enable lifecycle callbacks to automatically start and resume session
            LeanplumActivityHelper.enableLifecycleCallbacks(app);
            // Set a custom device id
            Leanplum.setDeviceId(RemoteConfigManager.getDeviceId(app, (Boolean) attributes.get("First Time User")));
            // callback for when variables update
            Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
                // Runs each time Leanplum reports variable values, both the first time after start
                // and on later updates; it copies every field into secondaryConfig and leaves
                // primaryConfig as it was.
                @Override
                public final void variablesChanged() {
                    String.format("Leanplum variables updated:\n" +
                                    "Leanplum variable onboardingQuestionnaireNewUserSurveyID = %s\n" +
                                    "Leanplum variable onboardingQuestionnaireExistingUserSurveyID = %s\n" +
                                    "Leanplum variable appUsageAccessSkipSecondPopup = %s\n" +
                                    "Leanplum variable usagePermissionPopupVersion = %s\n" +
                                    "Leanplum variable usagePermissionSummaryNotificationStyle = %s\n" +
                                    "Leanplum variable suppressAutoUsageAccessPopup = %s\n" +
                                    "Leanplum variable startSurveyTitleID = %s\n" +
                                    "Leanplum variable startSurveyDescriptionID = %s\n" +
                                    "Leanplum variable startSurveyButtonTextID = %s\n" +
                                    "Leanplum variable appsWithoutUsageAccessStyle = %s\n" +
                                    "Leanplum variable defaultHourlyCollapsingDuration = %s\n" +
                                    "Leanplum variable consentVariant = %s\n" +
                                    "Leanplum variable existingUserGDPR = %s\n" +
                                    "Leanplum variable consentExistingUserVariant = %s\n" +
                                    "Leanplum variable uapGateStatus = %s\n" +
                                    "Leanplum variable privacyScreenVariant = %s\n" +
                                    "Leanplum variable settingsSurveyEnabled = %s\n" +
                                    "Leanplum variable securityFeatureEnabled = %s\n" +
                                    "Leanplum variable securityFeatureOpen = %s\n",
                            RemoteConfigManager.onboardingQuestionnaireNewUserSurveyID,
                            RemoteConfigManager.onboardingQuestionnaireExistingUserSurveyID,
                            RemoteConfigManager.appUsageAccessSkipSecondPopup ? "1" : "0",
                            String.valueOf(RemoteConfigManager.usagePermissionPopupVersion),
                            String.valueOf(RemoteConfigManager.usagePermissionSummaryNotificationStyle),
                            RemoteConfigManager.suppressAutoUsageAccessPopup ? "1" : "0",
                            RemoteConfigManager.startSurveyTitleID,
                            RemoteConfigManager.startSurveyDescriptionID,
                            RemoteConfigManager.startSurveyButtonTextID,
                            RemoteConfigManager.appsWithoutUsageAccessStyle,
                            RemoteConfigManager.defaultHourlyCollapsingDuration,
                            String.valueOf(RemoteConfigManager.consentVariant),
                            RemoteConfigManager.existingUserGDPR ? "1" : "0",
                            String.valueOf(RemoteConfigManager.consentExistingUserVariant),
                            String.valueOf(RemoteConfigManager.uapGateStatus),
                            String.valueOf(RemoteConfigManager.privacyScreenVariant),
                            RemoteConfigManager.settingsSurveyEnabled ? "1" : "0",
                            RemoteConfigManager.securityFeatureEnabled ? "1" : "0",
                            RemoteConfigManager.securityFeatureOpen ? "1" : "0"

                    );

                    // Onboarding questionnaire setup variables
                    RemoteConfigManager.secondaryConfig.setOnboardingQuestionnaireNewUserSurveyID(
                            RemoteConfigManager.onboardingQuestionnaireNewUserSurveyID
                    );
                    RemoteConfigManager.secondaryConfig.setOnboardingQuestionnaireExistingUserSurveyID(
                            RemoteConfigManager.onboardingQuestionnaireExistingUserSurveyID
                    );
                    RemoteConfigManager.secondaryConfig.setAppUsageAccessSkipSecondPopup(
                            RemoteConfigManager.appUsageAccessSkipSecondPopup
                    );
                    RemoteConfigManager.secondaryConfig.setUsagePermissionPopupVersion(
                            RemoteConfigManager.usagePermissionPopupVersion
                    );
                    RemoteConfigManager.secondaryConfig.setUsagePermissionSummaryNotificationStyle(
                            RemoteConfigManager.usagePermissionSummaryNotificationStyle
                    );
                    RemoteConfigManager.secondaryConfig.setSuppressAutoUsageAccessPopup(
                            RemoteConfigManager.suppressAutoUsageAccessPopup
                    );
                    RemoteConfigManager.secondaryConfig.setStartSurveyTitleID(
                            RemoteConfigManager.startSurveyTitleID
                    );
                    RemoteConfigManager.secondaryConfig.setStartSurveyDescriptionID(
                            RemoteConfigManager.startSurveyDescriptionID
                    );
                    RemoteConfigManager.secondaryConfig.setStartSurveyButtonTextID(
                            RemoteConfigManager.startSurveyButtonTextID
                    );
                    RemoteConfigManager.secondaryConfig.setAppsWithoutUsageAccessStyle(
                            RemoteConfigManager.appsWithoutUsageAccessStyle
                    );
                    RemoteConfigManager.secondaryConfig.setDefaultHourlyCollapsingDuration(
                            RemoteConfigManager.defaultHourlyCollapsingDuration
                    );
                    RemoteConfigManager.secondaryConfig.setConsentVariant(
                            RemoteConfigManager.consentVariant
                    );
                    RemoteConfigManager.secondaryConfig.setExistingUserGDPR(
                            RemoteConfigManager.existingUserGDPR
                    );
                    RemoteConfigManager.secondaryConfig.setConsentExistingUserVariant(
                            RemoteConfigManager.consentExistingUserVariant
                    );
                    RemoteConfigManager.secondaryConfig.setUapGateStatus(
                            RemoteConfigManager.uapGateStatus
                    );
                    RemoteConfigManager.secondaryConfig.setPrivacyScreenVariant(
                            RemoteConfigManager.privacyScreenVariant
                    );
                    RemoteConfigManager.secondaryConfig.setSettingsSurveyEnabled(
                            RemoteConfigManager.settingsSurveyEnabled
                    );
                    RemoteConfigManager.secondaryConfig.setSecurityFeatureEnabled(
                            RemoteConfigManager.securityFeatureEnabled
                    );
                    RemoteConfigManager.secondaryConfig.setSecurityFeatureOpen(
                            RemoteConfigManager.securityFeatureOpen
                    );

                    // Only the first run notifies listeners; if the fallback already fired,
                    // started is set and this is skipped, so the two paths do not both notify.
                    if (!RemoteConfigManager.isStarted()) {
                        RemoteConfigManager.started = true;
                        RemoteConfigManager.notifyListeners();
                    }
                    // Removes the pending fallback so it cannot fire after real values have
                    // arrived.
                    cancelPendingCallbacks();
                }
            });

            Leanplum.enableVerboseLoggingInDevelopmentMode();

            // start Leanplum
            startLeanplum(app, attributes);
        }
    }

    /**
     * Starts Leanplum with the given attributes, then removes any pending fallback before posting
     * a new one, so at most one fallback is queued on the handler.
     */
    private static void startLeanplum(Application app, Map<String, Object> attributes) {
        Leanplum.start(app.getApplicationContext(), attributes);
        cancelPendingCallbacks();
        // make sure start callback is called even if it times out
        scheduleFallbackStart();
    }

    /**
     * Sets started and notifies listeners without checking started, relying on the
     * variables-changed handler to remove it once values arrive; it fires 5000 ms after
     * Leanplum.start.
     */
    private static final Runnable fallbackStart = new Runnable() {
        @Override
        public void run() {
            //if callback timed out
            RemoteConfigManager.started = true;
            RemoteConfigManager.notifyListeners();
        }
    };

    private static void cancelPendingCallbacks() {
        handler.removeCallbacks(fallbackStart);
    }

    private static void scheduleFallbackStart() {
        handler.postDelayed(fallbackStart, 5000L);
    }

    /**
     * Reads firstTimeOnSummary from mdm_preferences through the current Leanplum activity,
     * defaulting to true when the key is absent, and caches it; with no activity and nothing
     * cached it returns false without caching.
     */
    private static boolean isFirstTimeOnSummary() {
        if (firstTimeOnSummaryCache == null) {
            if (LeanplumActivityHelper.getCurrentActivity() != null) {
                firstTimeOnSummaryCache = LeanplumActivityHelper.getCurrentActivity().getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).getBoolean("firstTimeOnSummary", true);
            } else {
                return false;
            }
        }
        return firstTimeOnSummaryCache;
    }

    /**
     * A stored id wins and is returned unchanged. Without one, a non-empty override is adopted
     * only for a user not flagged as first-time, otherwise CommonUtils.generateUniqueId supplies
     * one, and the result is saved with apply so later launches reuse it. For example, a returning
     * user with an override and no stored id gets the override, while a first-time user gets a
     * generated id even when an override is set.
     */
    private static String getDeviceId(Application app, Boolean isFirstTimeUser) {
        String deviceId = app.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).getString("leanplum_device_id", "");
        if (StringUtils.isEmpty(deviceId)) {
            // if there is an override set and it isn't the first time opening the app
            if (!StringUtils.isEmpty(deviceIdOverride) && !isFirstTimeUser) {
                deviceId = deviceIdOverride;
            } else {
                deviceId = CommonUtils.generateUniqueId();
            }
            app.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit().putString("leanplum_device_id", deviceId).apply();
        }
        return deviceId;
    }
}
