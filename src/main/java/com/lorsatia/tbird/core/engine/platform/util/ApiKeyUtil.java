package com.lorsatia.tbird.core.engine.platform.util;

import android.content.Context;

import com.lorsatia.tbird.core.common.entities.Configuration;
import com.lorsatia.tbird.core.engine.persistentStore.PersistentStoreManager;

/**
 * The API key sent on the engine's own requests: the app id of the stored engine configuration.
 */
public final class ApiKeyUtil {

    public static String getApiKey(Context context) {
        return new Configuration(PersistentStoreManager.getInstance().getString("engine_config", "{}")).getApiAppId();
    }
}
