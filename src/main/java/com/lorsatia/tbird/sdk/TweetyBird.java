package com.lorsatia.tbird.sdk;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lorsatia.tbird.core.common.entities.DataConsentState;
import com.lorsatia.tbird.core.common.util.CarrierUtil;
import com.lorsatia.tbird.core.engine.persistentStore.provider.ProviderUtil;
import com.lorsatia.tbird.sdk.callback.PairedCallback;
import com.lorsatia.tbird.sdk.util.WakeLocks;

/**
 * Public entry points. All reads and writes go through the provider URIs, never the store
 * directly.
 */
public final class TweetyBird extends TweetyBirdBase {
    public static final int BASE_ID = 1000;

    /**
     * Initializes TweetyBird SDK.
     *
     * @param context application context
     */
    public static void init(Context context) {
        initWithGuid(context, "");
    }

    /**
     * Initializes TweetyBird Sdk
     * Sets a GUID that is initially associated to the data collected by tbird.
     * Only has an effect in the main process.
     *
     * @param context application context
     * @param initialGuid initial guid
     */
    public static void initWithGuid(Context context, String initialGuid) {
        // Other processes return without registering observers or saving the GUID.
        if (WakeLocks.isMainProcess(context)) {
            registerConsentObserver(context);
            initialise(context, initialGuid);
        }
    }

    /**
     * Retrieves the currently set GUID that is associated to the data collected by tbird.
     *
     * @param context application context
     * @return String representation of the current GUID or
     *         "U/A" if it could not be read
     */
    public static String getGuid(Context context) {
        // Returned when no cursor comes back within the retries or the guid row is absent.
        String guid = "U/A";
        // Blocks the calling thread for up to about 1 s through queryWithRetry.
        Cursor cursor = ProviderUtil.queryWithRetry(context, Uri.withAppendedPath(ProviderUtil.baseUri(context), "guid"));
        if (cursor != null && cursor.moveToFirst()) {
            guid = cursor.getString(cursor.getColumnIndex(("value")));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return guid;
    }

    /**
     * Gets the current consent state for current App
     *
     * @param context application context
     * @return the current consent state or null if it could not be read
     */
    public static DataConsentState getDataConsent(Context context) {
        return readDataConsent(context, "data_consent_local");
    }

    /**
     * Sets the local data consent state.
     *
     * @param context application context
     * @param localState new state to set
     * @param dataConsentUpdateCallback pair callback deal with onStart and onStop for data consent update;
     * the update becomes asynchronous when a callback is given
     */
    public static void setDataConsent(Context context, DataConsentState localState, PairedCallback dataConsentUpdateCallback) {
        writeDataConsent(context, localState, dataConsentUpdateCallback);
    }

    /**
     * Returns CarrierUtil's mobile country code.
     */
    public static String getDeviceId(Context context) {
        return CarrierUtil.getMobileCountryCode(context);
    }
}
