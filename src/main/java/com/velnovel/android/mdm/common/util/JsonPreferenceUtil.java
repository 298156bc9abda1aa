/*
 * Stores and loads objects as JSON strings under preference keys held by a sync service,
 * converting with one shared Gson instance. Reads return null and writes return false instead of
 * throwing when the remote call or the conversion fails.
 */
package com.velnovel.android.mdm.common.util;

import android.os.RemoteException;

import com.google.gson.Gson;
import com.velnovel.android.mdm.common.sdk.ISyncService;

/**
 * Wrapper utility methods for reading and writing JSON preferences through the sync service
 */
public final class JsonPreferenceUtil {

    /**
     * Shared by every read and write; a Gson instance can be reused across calls and threads.
     */
    private static final Gson gson = new Gson();

    private static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    private static <T> String toJson(T pojo, Class<T> clazz) {
        return gson.toJson(pojo, clazz);
    }

    /**
     * Fetches the stored string with "" as the default and parses it as clazz, so a missing or
     * empty value yields null, as does any exception from the call or the parse.
     */
    public static <T> T readPreference(String key, Class<T> clazz, ISyncService syncService) {
        T pojo = null;
        try {
            String json = syncService.fetchPreference(key, "");
            pojo = fromJson(json, clazz);
        } catch (RemoteException e) {
            Logger.logFault("JsonContextUtil", "Caught an RemoteException when reading from a json preference. e: "
                    + e.getMessage());
        } catch (Throwable t) {}
        return pojo;
    }

    /**
     * Serializes pojo as clazz and returns the service's own result, or false if serialization or
     * the remote call throws.
     */
    public static <T> boolean writePreference(String key, T pojo, Class<T> clazz, ISyncService syncService) {
        boolean success = false;
        try {
            success = syncService.updatePreference(key, toJson(pojo, clazz));
        } catch (RemoteException e) {
            Logger.logFault("JsonContextUtil", "Caught an RemoteException when reading from a json preference. e: "
                    + e.getMessage());
        } catch (Throwable t) {}
        return success;
    }

}
