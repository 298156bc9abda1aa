/*
 * Names four manager kinds: alarm, notification, shared plan and timer.
 */
package com.velnovel.android.mdm.service.engine.common.types;

public enum ManagerType {
    AlarmManager,
    NotificationManager,
    SharedPlanManager,
    TimerManager

}
