/*
 * Starts the SDK and reads and writes data consent through the SDK's ContentProvider. initialise
 * saves the GUID, registers a one-shot listener on the provider's "initialised" URI and wakes the
 * provider. When the provider signals, the listener marks the SDK ready, applies the stored
 * consent, runs the queued ready callbacks and, on newer systems, registers a debug-command
 * receiver. Consent values are read from and written to child URIs of the base URI, and
 * ConsentContentObserver re-applies consent whenever the local value changes.
 */
package com.lorsatia.tbird.sdk;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lorsatia.tbird.core.common.entities.Configuration;
import com.lorsatia.tbird.core.common.entities.DataConsentState;
import com.lorsatia.tbird.core.common.util.DataConsentHelper;
import com.lorsatia.tbird.core.common.util.PermissionsUtil;
import com.lorsatia.tbird.core.engine.persistentStore.provider.ProviderUtil;
import com.lorsatia.tbird.core.engine.persistentStore.provider.UriChangeObserver;
import com.lorsatia.tbird.sdk.callback.PairedCallback;
import com.lorsatia.tbird.sdk.callback.SimpleCallback;
import com.lorsatia.tbird.sdk.broadcastreceiver.TweetyBirdBroadcastReceiver;
import com.lorsatia.tbird.sdk.controller.CollectionController;

import java.util.ArrayList;
import java.util.List;

public abstract class TweetyBirdBase {

    public static int initTimeoutMs = 10000;
    /**
     * Stays false until the provider signals, so addReadyCallback queues callbacks until then.
     */
    private static boolean initialised = false;
    /**
     * Filled by addReadyCallback and emptied by the initialise listener on the main thread.
     */
    private static final List<SimpleCallback> pendingListeners = new ArrayList<>();

    /**
     * Consent is supported from API level 21 onwards.
     */
    public static boolean supportsConsent() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @SuppressLint("ApplySharedPref")
    private static synchronized void saveGuid(String guid, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("guid", guid)
                .commit();
    }

    static void initialise(final Context context, String guid) {
        if (!initialised) {
            PermissionsUtil.checkRequiredPermissions(context);
            saveGuid(guid, context);

            // The listener is posted to this main-looper handler, so everything in onUriChanged
            // runs on the main thread.
            Handler mainThreadHandler = new Handler(context.getMainLooper());
            ProviderUtil.registerObserver(context, mainThreadHandler, new UriChangeObserver.UriChangeListener() {
                // initialised is set before the callbacks run, so a callback that calls
                // addReadyCallback runs its argument at once instead of adding to the list being
                // iterated.
                @Override
                public final void onUriChanged(Uri changeUri) {

                    // Correct DataConsent on start
                    initialised = true;
                    DataConsentState localState = readDataConsent(context, "data_consent_local");

                    // When local consent is missing or does not allow intelligence, both local and
                    // remote states go to the controller, and the local state may be null.
                    if (localState != null && DataConsentHelper.isIntelligenceAllowed(localState)) {
                        CollectionController.startCollection(context);
                    } else {
                        DataConsentState remoteState = readDataConsent(context, "data_consent_remote");
                        CollectionController.onConsentChanged(context, localState, remoteState);
                    }

                    for (SimpleCallback listener : pendingListeners) {
                        listener.onComplete();
                    }
                    pendingListeners.clear();

                    // Listen for debug command broadcasts
                    if (!Configuration.isPreOreo()) {
                        TweetyBirdBroadcastReceiver tweetyBirdReceiver = new TweetyBirdBroadcastReceiver();
                        IntentFilter filter = new IntentFilter("com.lorsatia.tbird.DEBUG_COMMANDS");
                        // Only senders holding the DUMP permission can deliver these broadcasts.
                        context.registerReceiver(tweetyBirdReceiver, filter, android.Manifest.permission.DUMP, null);
                    }
                }
            });

        }
    }

    /**
     * If the SDK is already ready, the callback runs synchronously on the caller's thread.
     */
    public static void addReadyCallback(SimpleCallback callback) {
        if (initialised) {
            callback.onComplete();
        } else {
            pendingListeners.add(callback);
        }
    }

    public static void removeReadyCallback(SimpleCallback callback) {
        pendingListeners.remove(callback);
    }

    /**
     * The update runs on a background thread, and the callback is invoked on the main thread in
     * onPostExecute.
     */
    private static void updateAsync(final ContentResolver resolver, final Uri uri, final ContentValues values, final PairedCallback callback) {

        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected final Integer doInBackground(Void... voids) {
                return this.updateRows();
            }

            @Override
            protected final void onPostExecute(Integer result) {
                this.handleResult(result);
            }

            private Integer updateRows() {
                return resolver.update(uri, values, null, null);
            }

            private void handleResult(Integer result) {
                // Success means one updated row per value. With the single consent value, a result
                // of 1 calls onStart, while 0 or any other count calls onStop.
                if (result == values.size()) {
                    callback.onStart();
                } else {
                    callback.onStop();
                }
            }
        }.execute(new Void[0]);


    }

    /**
     * localState must be non-null because equals is called on it. Writing is skipped when it
     * already matches the stored local state.
     */
    static void writeDataConsent(Context context, DataConsentState localState, PairedCallback callback) {


        DataConsentState current = readDataConsent(context, "data_consent_local");
        if (!localState.equals(current)) {

            ContentValues values = new ContentValues();
            // The column key matches the URI path segment used for reading.
            values.put("data_consent_local", localState.toString());

            final Uri consentUri = Uri.withAppendedPath(ProviderUtil.baseUri(context), "data_consent_local");
            ContentResolver resolver = context.getContentResolver();

            if (callback != null) {
                updateAsync(resolver, consentUri, values, callback);
            } else {
                // Without a callback, the update blocks the calling thread and its result is not
                // checked.
                resolver.update(consentUri, values, null, null);
            }
        } else {
            // An unchanged state counts as success, and onStart runs synchronously.
            if (callback != null) {
                callback.onStart();
            }
        }
    }

    /**
     * Returns null when every query attempt yields no cursor or the cursor has no rows. Otherwise
     * the state is built from the "value" column of the first row.
     */
    static DataConsentState readDataConsent(Context context, String key) {

        DataConsentState consentState = null;
        Cursor cursor = ProviderUtil.queryWithRetry(context, Uri.withAppendedPath(ProviderUtil.baseUri(context), key));
        if (cursor != null && cursor.moveToFirst()) {
            String dataConsentString = cursor.getString(cursor.getColumnIndex(("value")));
            consentState = new DataConsentState(dataConsentString);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        return consentState;
    }

    static void registerConsentObserver(Context context) {

        Handler handler = new Handler(Looper.getMainLooper());
        Uri consentLocalUri = Uri.withAppendedPath(ProviderUtil.baseUri(context), "data_consent_local");
        // Descendant URIs of the local consent URI also trigger the observer. The application
        // context is kept so that no shorter-lived context is held.
        context.getContentResolver().registerContentObserver(consentLocalUri, true, new ConsentContentObserver(handler, context.getApplicationContext()));

    }

    /**
     * Re-applies consent on each change to the local consent URI, on the main-looper handler it is
     * given.
     */
    protected static final class ConsentContentObserver extends ContentObserver {

        private final String tag = "ConsentContentObserver";
        private Context context;

        ConsentContentObserver(Handler handler, Context context) {
            super(handler);
            this.context = context;
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            String.format("--> onChange(%s)", uri.toString());
            DataConsentState localState = readDataConsent(context, "data_consent_local");
            // Unlike the initialise listener, a missing local state leaves collection untouched.
            if (localState != null) {
                if (DataConsentHelper.isIntelligenceAllowed(localState)) {
                    CollectionController.startCollection(context);
                } else {
                    DataConsentState remoteState = readDataConsent(context, "data_consent_remote");
                    CollectionController.onConsentChanged(context, localState, remoteState);
                }
            }

            String.format("<-- onChange(%s)", uri.toString());
        }
    }

}
