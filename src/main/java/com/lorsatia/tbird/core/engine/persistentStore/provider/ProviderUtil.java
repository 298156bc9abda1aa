/*
 * Builds and caches the content URIs of the SDK's ContentProvider from the app's package name, and
 * offers two helpers for reaching it. registerObserver attaches a one-shot UriChangeObserver to
 * the "initialised" URI and then inserts into that URI to start the provider. queryWithRetry polls
 * a URI until the resolver returns a cursor.
 */
package com.lorsatia.tbird.core.engine.persistentStore.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.lorsatia.tbird.core.common.util.CrashReporter;
import com.lorsatia.tbird.core.engine.platform.util.AndroidUtil;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

public final class ProviderUtil {
    private static final String TAG = "ContentProviderUtil";
    /**
     * Cached child of baseUri, built lazily on first use and reused afterwards.
     */
    private static Uri baseUriHolder;
    private static Uri baseUri;

    /**
     * For package a.b the authority is a.b.tb.provider.
     */
    static String authority(Context context) {
        return context.getPackageName() + ".tb.provider";
    }

    public static Uri baseUri(Context context) {
        // After the first call the cached URI is returned and the Context passed in later is
        // ignored.
        if (baseUri == null) {
            baseUri = parseUri(ProviderUtil.authority(context));
        }

        return baseUri;
    }

    public static Uri initialisedUri(Context context) {
        if (baseUriHolder == null) {
            baseUriHolder = withInitialisedPath(ProviderUtil.baseUri(context));
        }

        return baseUriHolder;
    }

    public static boolean registerObserver(Context context, Handler handler, UriChangeObserver.UriChangeListener listener) {
        Uri initialisedUri = initialisedUri(context);

        ContentResolver resolver = context.getContentResolver();

        // Register to be informed when the ContentProvider is initialised:
        resolver.registerContentObserver(initialisedUri, true, new UriChangeObserver(handler, resolver, listener));
        // The observer is registered before the insert so that a change notified while inserting
        // still reaches it.
        try {
            // Wake up the ContentProvider:
            resolver.insert(initialisedUri, new ContentValues());
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from the provider is logged with the current process
            // name and reported to the caller as false.
            String processName = AndroidUtil.getCurrentProcessName(context);
            String exceptionMessage = "Caught exception while accessing ContentProvider on process " + (processName == null ? "null" : processName);
            CrashReporter.logException(new Exception(exceptionMessage, ex));
            DebugLog.reportError(TAG, exceptionMessage);

            return false;
        }

        return true;
    }

    public static Cursor queryWithRetry(Context context, Uri uri) {
        Cursor cursor = null;
        int retry = 0;
        // Each attempt sleeps 50 ms first, and there are at most 20 counted attempts, so a
        // provider that keeps returning null costs about one second before null is returned.
        while ((cursor == null) && (retry < 20)) {
            try {
                Thread.sleep(50);
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                ++retry;
            } catch (InterruptedException e) {
                DebugLog.reportError(ProviderUtil.TAG, e.getMessage());
            }
        }
        return cursor;
    }

    private static Uri withInitialisedPath(Uri uri) {
        return Uri.withAppendedPath(uri, "content_provider_initialised");
    }

    private static Uri parseUri(String authority) {
        return Uri.parse("content://" + authority);
    }
}
