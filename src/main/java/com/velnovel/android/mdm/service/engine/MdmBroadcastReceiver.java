/*
 * Receives broadcasts, always starts the data manager service, and forwards each intent to the
 * engine only while that service is running. On a package-replaced broadcast, it shows the
 * battery-optimization notification when the whitelist mode is 3. It records that in private
 * preferences so the notification appears at most once across upgrades.
 */
package com.velnovel.android.mdm.service.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velnovel.android.mdm.common.util.BatteryOptimizationUtil;
import com.velnovel.android.mdm.service.MyDataManagerService;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.manager.notification.BatteryNotifications;

public class MdmBroadcastReceiver extends BroadcastReceiver
{
    private EngineContext m_engine = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        new StringBuilder("Received intent: ").append(intent.getAction());

        final String action = intent.getAction();

        //  Launch MyDataManagerService
        MyDataManagerService.launch(context);

        //  A snippet to show the battery optimizations notification after upgrade, but if not previously shown
        if (action != null && action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            SharedPreferences prefs = context.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);

            int fgsPriorityRequirements = BatteryOptimizationUtil.getWhitelistMode(context);

            // The flag check uses contains(), so any stored value under the key, not just true,
            // suppresses the notification.
            if (fgsPriorityRequirements == 3 && !prefs.contains("battery_on_upgrade_notification_shown")) {
                BatteryNotifications.show(context, true);

                // apply() writes asynchronously. The flag is set only after the notification has
                // been shown.
                prefs.edit().putBoolean("battery_on_upgrade_notification_shown", true).apply();
            }
        }

        if (MyDataManagerService.isRunning())
        {
            // The engine instance is looked up lazily and cached on this receiver object.
            if (m_engine == null)
                m_engine = MdmEngine.getInstance();

            // Intents that arrive while the service is not yet running are not forwarded. The
            // launch call above does not wait for the service to start.
            m_engine.dispatchIntent(intent);
        }
    }
}
