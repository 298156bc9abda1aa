/*
 * Declares saving, deleting and listing MobileNetwork entities. Lookup takes mcc and mnc as
 * strings, not the integers that LocationDao takes.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;

import java.util.List;

/**
 * Interface for mobile network dao
 *
 *
 */
public interface MobileNetworkDao {

  public boolean saveNetwork(final MobileNetwork network);

  public boolean deleteNetwork(final MobileNetwork network);

  public MobileNetwork findNetwork(String mcc, String mnc);

  public List<MobileNetwork> findAllNetworks();
  
}
