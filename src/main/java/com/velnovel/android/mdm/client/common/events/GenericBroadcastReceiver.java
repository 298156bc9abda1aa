/*
 * Turns incoming broadcasts into in-process signals. Each action is mapped to an IntentTypeEnum
 * and logged. For time and locale changes, the matching SystemEvents signal is fired, and
 * Observable notifies its observers synchronously on the thread running onReceive.
 */
package com.velnovel.android.mdm.client.common.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnovel.android.mdm.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.mdm.common.util.Logger;

/**
 * Implements the generic handling of MDM specific broadcasts.
 */
@SuppressWarnings({"WeakerAccess"})
public class GenericBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        IntentTypeEnum intentTypeEnum = IntentTypeEnum.fromAction(action);
        Logger.format("--> onReceive [%s => %s]", action, intent.toString());

        // Notify observers of system time and locale changes.
        switch (intentTypeEnum)
        {
            case SystemTimeChanged:
                SystemEvents.timeChanged.fire();
                break;
            case SystemLocaleChanged:
                SystemEvents.localeChanged.fire();
                break;
            // Any other action is only logged, and no signal fires for it.
            default:
                break;
        }
    }
}
