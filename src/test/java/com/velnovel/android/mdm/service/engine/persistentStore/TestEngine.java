package com.velnovel.android.mdm.service.engine.persistentStore;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velnovel.android.mdm.service.ServiceHost;
import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.datausage.DataUsageCollector;

import org.robolectric.Shadows;

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/** The host the store and the monitors ask for their context, database name and store. */
public final class TestEngine {
    private TestEngine() {
    }

    /** Where the engine hands the intents that receivers dispatch to it; null drops them. */
    public static Consumer<Intent> dispatcher;

    /**
     * Both proxies answer only the methods named in their switch. Every other call returns the
     * zero of its return type, or null.
     */
    public static EngineContext create(final Context context) {
        final ServiceHost host = (ServiceHost) Proxy.newProxyInstance(TestEngine.class.getClassLoader(),
                new Class<?>[]{ServiceHost.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getContext": return context;
                        // The store opens this name, which is the file the store test checks for
                        // on disk.
                        case "getDatabaseConfig": return "mdm.db";
                        default: return defaultValue(method.getReturnType());
                    }
                });
        return (EngineContext) Proxy.newProxyInstance(TestEngine.class.getClassLoader(),
                new Class<?>[]{EngineContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getContext": return context;
                        case "getService": return host;
                        // Looked up on each call rather than captured, so the current singleton is
                        // returned.
                        case "getPersistentStore": return PersistentStoreManager.getInstance();
                        // Read on each call, so engine time follows the real clock.
                        case "getCurrentTime": return System.currentTimeMillis();
                        case "getCollector": return DataUsageCollector.getInstance();
                        case "dispatchIntent":
                            // With no dispatcher set, the intent is dropped and the call returns
                            // normally.
                            if (dispatcher != null) dispatcher.accept((Intent) args[0]);
                            return null;
                        default: return defaultValue(method.getReturnType());
                    }
                });
    }

    /**
     * Only boolean, int and long get a zero here; every other return type, primitive or not, gets
     * null.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        return null;
    }

    /** Runs the main looper and waits for background tasks until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Waits at most 10000 ms.
        await(condition, 10000);
    }

    /**
     * The condition is checked before any waiting, so one that already holds returns at once.
     * After the timeout the call throws without checking once more.
     */
    public static void await(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            // Idling the main looper on each round lets posted work finish while the background
            // tasks run.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
