/*
 * Declares storage of MobileSubscriber entities, found by subscriber id or all at once.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;

import java.util.List;

/**
 *
 * Interface for mobile subscriber dao
 *
 */
public interface MobileSubscriberDao {

  /**
   * Unlike the other saves here, takes a shouldInsert flag with the entity; it reports success as
   * a boolean.
   */
  public boolean saveSubscriber(MobileSubscriber subscriber, boolean shouldInsert);

  public boolean deleteSubscriber(MobileSubscriber subscriber);

  public MobileSubscriber findSubscriber(String subscriberId);
  
  public List<MobileSubscriber> findAllSubscribers();
}
