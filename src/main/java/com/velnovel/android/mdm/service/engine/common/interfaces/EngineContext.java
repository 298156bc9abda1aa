/*
 * Gathers in one interface the services that engine components use: the host service, alarm, timer
 * and notification managers, the alert rule store, the shared plan manager, the Android context
 * and the current subscriber. Because it extends Validatable, a holder can call isStopped before
 * using it. It also offers time helpers, posting of messages and intents, registration of event
 * listeners, lookup of monitors and collectors by type, and lookup of plan configs.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces;

import android.content.Context;
import android.content.Intent;

import com.velnovel.android.mdm.common.sdk.IEngineEventListener;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.service.ServiceHost;
import com.velnovel.android.mdm.service.engine.common.types.CollectorType;
import com.velnovel.android.mdm.service.engine.common.types.MonitorType;
import com.velnovel.android.mdm.service.engine.common.interfaces.observable.Observable;
import com.velnovel.android.mdm.service.engine.common.interfaces.listener.ListenerProvider;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;
import com.velnovel.android.mdm.service.engine.manager.alarm.AlarmManager;
import com.velnovel.android.mdm.service.engine.manager.timer.TimerManager;
import com.velnovel.android.mdm.service.engine.manager.notification.NotificationAreaManager;

/**
 * engine component entry context interface
 */
public interface EngineContext
  extends Validatable
{
  ServiceHost getService();

  AlarmManager getAlarmManager();

  AlertRuleStore getPersistentStore();

  TimerManager getTimerManager();

  NotificationAreaManager getNotifier();
  
  SharedPlanManager getSharedPlanManager();

  Context getContext();

  MobileSubscriber getSubscriber();

  /**
   * Takes a start time and an end time as longs and returns the span between them as a String.
   */
  String formatPeriod(long startTime, long endTime);

  long getCurrentTime();

  void postMessage(String message);

  void dispatchIntent(Intent message);

  void addEventListener(IEngineEventListener listener);

  void removeEventListener(IEngineEventListener listener);

  /**
   * Returns a ListenerProvider, whose getListener gives the IntentReceiver for this monitor type.
   */
  ListenerProvider getMonitor(MonitorType monitorType);

  /**
   * Observable declares no methods, so a caller must cast the result to do more than use Object
   * methods.
   */
  Observable getCollector(CollectorType collectorType);

  PlanConfig getPlanConfig(PlanModeTypeEnum planModeType, boolean localOnly);
  
  void refreshAlertsAndWidgets();
}
