package com.velnovel.android.mdm.service.engine.persistentStore;

import android.os.Build;

import com.velnovel.android.mdm.common.invitation.InvitationConstants;
import com.velnovel.android.mdm.common.sdk.entities.HistoricalUsageInterval;
import com.velnovel.android.mdm.common.util.AppVersionUtils;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.JsonPreferenceUtil;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;
import com.velnovel.android.mdm.service.engine.persistentStore.collapse.HistoricalUsageTrimmer;

/**
 * Contains initialization of the persisted preferences
 */
public final class PersistentStoreInitializer {
  private final EngineContext engine;



  /**
   * Constructor for a {@link PersistentStoreInitializer}
   *
   * @param engine
   *          engine this initializer is built on
   */
  public PersistentStoreInitializer(final EngineContext engine) {
    this.engine = engine;
  }



  /**
   * Ensures a UUID exists, adding one if necessary
   *
   * @return boolean indicating whether a UUID was added
   */
  public final boolean ensureGuid() {
    final AlertRuleStore store = this.engine.getPersistentStore();

    // Add the guid if it doesn't exist
    if (store.getPersistentValue("guid", "").isEmpty()) {

      // Retrieve the Id or make up ones own
      String id = CommonUtils.generateUniqueId();
      if (id == null || id.isEmpty()) {
        // A fixed placeholder is stored when no id can be generated, so the check above will not
        // retry on later runs.
        id = "U/A";
      }

      // Save the id
      store.updatePersistentContext("guid", id);
      return true;
    }
    return false;
  }

  /**
   * Initialize the HistoricalUsageDataLimit and HourlyUsageDataLimit preferences if they are not saved yet
   *
   * @param saveConservativeValues a boolean indicating whether to save the default or the small tier value limits
   */
  private void initUsageLimits(boolean saveConservativeValues) {
    HistoricalUsageInterval historicalUsageInterval = JsonPreferenceUtil.readPreference(
        "historical_usage_data_limit", HistoricalUsageInterval.class, this.engine.getService().getSyncService());
    // Limits are written only when absent, so values saved earlier are kept even if the tier
    // choice changes.
    if (historicalUsageInterval == null) {
      JsonPreferenceUtil.writePreference("historical_usage_data_limit",
          HistoricalUsageTrimmer.getInstance().getDataTierInterval(saveConservativeValues), HistoricalUsageInterval.class,
          this.engine.getService().getSyncService());
    }

    HistoricalUsageInterval hourlyUsageInterval = JsonPreferenceUtil.readPreference(
        "hourly_usage_data_limit", HistoricalUsageInterval.class, this.engine.getService().getSyncService());
    if (hourlyUsageInterval == null) {
      JsonPreferenceUtil.writePreference("hourly_usage_data_limit",
          HistoricalUsageTrimmer.getInstance().getSmallTierInterval(saveConservativeValues), HistoricalUsageInterval.class,
          this.engine.getService().getSyncService());
    }
  }


  /**
   * Checks for the current version, resetting user preferences for the user dialogs if deemed necessary
   */
  public final void checkVersion() {
    final AlertRuleStore store = this.engine.getPersistentStore();

    // The guid is ensured before any version comparison, on every check.
    ensureGuid();

    // Check the last version
    final String currentEngineVersion = store.getPersistentValue("engine_build_tag", "");
    final String currentVersion = store.getPersistentValue("mdmversion", "");
    final String activeVersion = AppVersionUtils.getVersionName(this.engine.getContext());

    // Set when neither a version nor an engine build tag has been stored before
    boolean isFirstInstall = false;

    // Check if first run, or whether the MDM version has changed
    if (currentVersion.isEmpty() && currentEngineVersion.isEmpty()) {
      // First install is detected only when both the version and the engine build tag are empty;
      // an install with just a build tag counts as an upgrade from that tag.
      isFirstInstall = true;
    } else if (!currentVersion.equals(activeVersion)) {
      // Store the last version
      store.updatePersistentContext("last_mdmversion", currentVersion.isEmpty() ? currentEngineVersion : currentVersion);

      //RateApp Modifications, Reset the intervals on a version change, unless its NEVER
      resetRateAppPreference(store);
      resetSurveyTimestamp(store);
      this.engine.getNotifier().broadcastAllWidgetConfigs();
    }

    // Set the active (new) version
    store.updatePersistentContext("mdmversion", activeVersion);

    // On API 26 and above, the notification and status icon preferences are forced on at every
    // check, overriding any stored value.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Set the notification state to active on API 26+
      store.updatePersistentContext("notif_check_box_state", "1");

      // Set the status icon to active on API 26+
      store.updatePersistentContext("status_icon", "1");
    }

    // Initialize the max historical and hourly usage limits if they are not saved yet
    initUsageLimits(isFirstInstall);

    // Now wipe out deprecated IDs
    clearDeprecatedIds();
  }

  private void clearDeprecatedIds() {
    final AlertRuleStore store = this.engine.getPersistentStore();

    // Wipe historical MacAddress, IMEI, etc
    store.removePersistentContext("macaddress");
    store.removePersistentContext("imei");
    store.removePersistentContext("androidid");
    store.removePersistentContext("google_advertising_id");
  }

  private static void resetRateAppPreference(final AlertRuleStore store) {
    // The stored value is compared as an ordinal; only a NEVER response survives a version change.
    if (store.getIntValue("rate_app_user_preference", InvitationConstants.InvitationResponse.UNKNOWN.ordinal())
        != InvitationConstants.InvitationResponse.NEVER.ordinal()) {
      store.updatePersistentContext("rate_app_user_preference",
          String.valueOf(InvitationConstants.InvitationResponse.UNKNOWN.ordinal()));
      // Zero epoch time restarts the rate prompt interval.
      store.updatePersistentContext("rate_app_epoch_time", "0");
    }
  }

  private static void resetSurveyTimestamp(final AlertRuleStore store) {
    // Until the survey has been presented, its timer restarts from the current time on every
    // version change.
    if (!store.getBooleanValue("on_boarding_survey_presented", false)) {
      store.updatePersistentContext("on_boarding_survey_epoch_time", String.valueOf(System.currentTimeMillis()));
    }
  }
}
