package com.lorsatia.tbird.core.engine.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorsatia.tbird.core.engine.EngineContext;
import com.lorsatia.tbird.core.engine.contract.ListenerHost;

/**
 * Registered while the network context monitor runs: hands connectivity, data, SIM and tethering
 * broadcasts to it (component 1).
 */
public final class NetworkContextReceiver extends BroadcastReceiver {
    private final EngineContext engine;

    public NetworkContextReceiver(EngineContext engine) {
        this.engine = engine;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.intent.action.ANY_DATA_STATE");
        filter.addAction("android.intent.action.SIM_STATE_CHANGED");
        filter.addAction("android.net.conn.TETHER_STATE_CHANGED");
        // Registers as soon as it is constructed. unregister must run exactly once, because
        // Android throws IllegalArgumentException for a receiver that is not registered.
        engine.getApplicationContext().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The monitor is looked up on each broadcast. Once flush empties slot 1, broadcasts are
        // dropped.
        ListenerHost monitor = engine.getComponent(1);
        if (monitor != null) {
            monitor.getHandler().handleIntent(intent);
        }
    }

    public void unregister() {
        engine.getApplicationContext().unregisterReceiver(this);
    }
}
