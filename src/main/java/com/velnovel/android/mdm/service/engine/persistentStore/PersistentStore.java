package com.velnovel.android.mdm.service.engine.persistentStore;

import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.sdk.interfaces.ITriggeredAlert;

/**
 * Interface encapsulating the methods for persisting alert rules, plan configs and triggered alerts; also
 * providing the means for committing the records to persistent store
 *
 */
public interface PersistentStore {

  /**
   * Persists the specified alert rule
   *
   * @param alertRule {@link IAlertRule} to persist
   */
  void saveAlertRule(final IAlertRule alertRule);

  /**
   * Persists the specified plan config
   *
   * @param planConfig {@link IPlanConfig} to persist
   */
  void savePlanConfig(final IPlanConfig planConfig);

  /**
   * Persists the specified triggered alert
   *
   * @param triggeredAlert {@link ITriggeredAlert} to persist
   */
  void saveTriggeredAlert(final ITriggeredAlert triggeredAlert);

  /**
   * Removes the entry with the given id
   *
   * @param id Id of the entry
   */
  void removeById(final int id);

  /**
   * Commits changes made thus far to persistent store
   */
  void commit();
}
