/*
 * Declares storage of Location entities, looked up by an mcc and mnc pair of integers, and
 * conversion of legacy import items into upgrade mappings.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.Location;
import com.velnovel.android.mdm.service.engine.persistentStore.entities.UpgradeMapping;
import com.velnovel.android.mdm.service.engine.persistentStore.legacy.LegacyImportItem;

import java.util.List;

/**
 * Interface for location
 *
 *
 */
public interface LocationDao {

  public boolean saveLocation(final Location location);

  public Location findLocation(final int mcc, final int mnc);
  
  List<Location> findAllLocations();
  
  /**
   * Maps a list of legacy import items to a list of UpgradeMapping entries.
   */
  List<UpgradeMapping> convertUpgradeMappings(
      List<LegacyImportItem> importItemList);
}
