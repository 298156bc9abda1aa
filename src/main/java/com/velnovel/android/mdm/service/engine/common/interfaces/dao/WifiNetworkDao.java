/*
 * Declares storage of WifiNetwork entities, found by ssid and bssid together, by ssid alone, or
 * all at once. It also declares deletion and the conversion of legacy import items into upgrade
 * mappings.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.WifiNetwork;
import com.velnovel.android.mdm.service.engine.persistentStore.entities.UpgradeMapping;
import com.velnovel.android.mdm.service.engine.persistentStore.legacy.LegacyImportItem;

import java.util.List;

/**
 * interface for wifi network dao
 * 
 *
 */
public interface WifiNetworkDao {

  public boolean saveWifiNetwork(WifiNetwork network);

  public WifiNetwork findWifiNetwork(String ssid, String bssid);

  public WifiNetwork findWifiNetworkByName(String ssid);

  public List<WifiNetwork> findAllWifiNetworks();
  
  public boolean deleteWifiNetwork(WifiNetwork network);
  
  /**
   * Has the same shape as LocationDao.convertUpgradeMappings, here for Wi-Fi network entries.
   */
  List<UpgradeMapping> convertWifiUpgradeMappings(
      List<LegacyImportItem> importItemList);
}
