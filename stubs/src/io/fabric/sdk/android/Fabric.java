// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served by any registry):
// only the members the app calls. It records that crash reporting was started; nothing is sent.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private static volatile boolean initialized;

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
        initialized = true;
        Log.i("Fabric", "started with " + (kits == null ? 0 : kits.length) + " kits");
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
