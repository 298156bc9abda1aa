package com.lorsatia.tbird.core.engine.report;

import android.content.Context;

import com.lorsatia.tbird.core.engine.contract.Interruptible;

/**
 * What a report serializer needs from the run that builds it: the context, the device values of the
 * report's id and device elements, and whether the run was cancelled.
 */
public interface Reporter extends Interruptible {
    Context getContext();

    String getDeviceValue(String name);
}
