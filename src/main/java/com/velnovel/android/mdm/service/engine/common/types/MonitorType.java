/*
 * Names six monitor kinds: screen, network context, location, packages, time, survey.
 */
package com.velnovel.android.mdm.service.engine.common.types;

public enum MonitorType {
    ScreenStateMonitor,
    NetworkContextMonitor,
    LocationMonitor,
    InstalledPackageMonitor,
    SystemTimeMonitor,
    SurveyMonitor

}
