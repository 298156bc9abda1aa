/*
 * Distinguishes timers that fire once from those that repeat periodically.
 */
package com.velnovel.android.mdm.service.engine.common.types;

public enum TimerType {
    OneShotTimer,
    PeriodicTimer

}
