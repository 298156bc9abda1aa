/*
 * Builds, stores and reports a device's data consent state. initializeDataConsentState derives a
 * DataConsentState from earlier terms-of-use flags and the reporter setting when none is stored,
 * or fills in a missing MCC on a stored one. The predicates combine its consent flag, sync and
 * reporting levels and MCC with a fixed MCC list to decide whether app and intelligence data are
 * allowed. buildConsentRequest posts those two decisions as JSON in a signed request, and
 * hasChanged tells whether the local state differs from the one last sent.
 */
package com.lorsatia.tbird.core.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorsatia.tbird.core.common.entities.Configuration;
import com.lorsatia.tbird.core.common.entities.DataConsentState;
import com.lorsatia.tbird.core.engine.persistentStore.PersistentStoreManager;
import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileSubscriber;
import com.lorsatia.tbird.core.engine.http.HttpUrlTask;
import com.lorsatia.tbird.core.engine.http.ResponseHandler;
import com.lorsatia.tbird.core.engine.http.SsUrlRequests;
import com.velnovel.android.mdm.common.util.MccTable;
import com.lorsatia.tbird.core.engine.platform.util.DebugLog;
import com.lorsatia.tbird.core.engine.platform.util.RequestHeaders;
import com.lorsatia.tbird.core.engine.platform.util.SignatureUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataConsentHelper {

    /**
     * MCCs for which hasConsentFor can return true, and which make hasLocalOverride switch the app
     * and intelligence checks over to the other level.
     */
    private static final List<Integer> allowedMccCodes = new ArrayList<>(Arrays.asList(
            232, 206, 284, 219, 280, 230, 238, 248, 244, 208, 262, 266, 202, 216, 274, 272, 222, 247, 295, 246,
            270, 278, 204, 242, 260, 268, 226, 231, 293, 214, 240, 228, 234, 235));

    /**
     * With granted true the consent flag is set false and the reporting level becomes 2 when
     * syncing, 1 otherwise; with granted false only the consent flag is set, to true, and the
     * levels stay as constructed.
     */
    private static DataConsentState createConsentState(boolean granted, boolean willSync) {
        DataConsentState state = new DataConsentState();
        if (granted) {
            state.setConsent(false);
            state.setReportingLevel(willSync ? 2 : 1);
        } else {
            state.setConsent(true);
        }
        return state;
    }

    /**
     * False for a null state or an MCC outside the list; otherwise true when the sync level is 0,
     * or when both reporting and sync levels are 1, because && binds tighter than ||. For example
     * MCC 262 with sync 1 and reporting 1 gives true, but reporting 2 gives false.
     */
    public static boolean hasConsentFor(DataConsentState state, int mccCode) {
        return state != null
                && isAllowedMcc(mccCode)
                && (state.getSyncLevel() == 0 || state.getReportingLevel() == 1 && state.getSyncLevel() == 1);
    }

    /**
     * A state with the consent flag false and reporting level 2, as createConsentState builds when
     * syncing, has no override and therefore allows intelligence.
     */
    public static boolean isIntelligenceAllowed(DataConsentState state) {
        if (hasLocalOverride(state)) {
            return state.getSyncLevel() == 2;
        } else {
            return state.getReportingLevel() == 2;
        }
    }

    /**
     * Without an override any non-zero reporting level allows app data, so a state built with
     * reporting level 1 allows app data but not intelligence; with an override only reporting
     * level 2 does.
     */
    public static boolean isAppAllowed(DataConsentState state) {
        if (hasLocalOverride(state)) {
            return state.getReportingLevel() == 2;
        } else {
            return state.getReportingLevel() != 0;
        }
    }

    /**
     * The state's version field holds the MCC, set through parseVersion or setConfigVersion in
     * initializeDataConsentState.
     */
    private static boolean hasLocalOverride(DataConsentState state) {
        return state.isConsent() && (isAllowedMcc(state.getConfigVersion()) || state.getSyncLevel() != 0);
    }

    private static boolean isAllowedMcc(int mccCode) {
        return allowedMccCodes.contains(mccCode);
    }

    /**
     * Reads data_consent_local; when it is absent a first state is derived and saved, and when
     * present the state is written back only if its stored MCC is -1 and the SIM now reports one.
     */
    public static void initializeDataConsentState(Context context) {
        DebugLog.debug("DataConsentHelper", "--> initializeDataConsentState()");

        PersistentStoreManager persistentStore = PersistentStoreManager.getInstance();
        String dataConsent = persistentStore.getString("data_consent_local", null);

        DataConsentState state;
        if (dataConsent == null) {
            boolean grantedV1 = persistentStore.getString("terms_of_use_accepted", null) != null
                    || persistentStore.getString("astro_tos_accepted", null) != null
                    || hasAcceptedTerms(context);
            int reporterEnabled = persistentStore.getInt("reporter_enabled", 0);
            boolean willSync = reporterEnabled != 0;

            state = createConsentState(grantedV1, willSync);
            // Stores the SIM's MCC in the state's version field, which the override and MCC-list
            // checks read; the MCC is null when no usable SIM operator string exists.
            state.parseVersion(CarrierUtil.getMobileCountryCode(context));

            persistentStore.updateDataConsent(state);
            DebugLog.debug("DataConsentHelper", DebugLog.format("--- initializeDataConsentState(New consent: %s)", state.toString()));
        } else {
            // Fill in the MCC of a stored consent that was saved without one (-1) once it becomes available.
            state = new DataConsentState(dataConsent);
            String mccStr = CarrierUtil.getMobileCountryCode(context);
            int mccInt;
            try {
                // A null or non-numeric MCC throws NumberFormatException here and becomes -1,
                // which leaves the stored state untouched.
                mccInt = Integer.parseInt(mccStr);
            } catch (NumberFormatException e) {
                mccInt = -1;
            }
            if (state.getConfigVersion() == -1 && mccInt != -1) {
                state.setConfigVersion(mccInt);
                persistentStore.updateDataConsent(state);
            }
            DebugLog.debug("DataConsentHelper", DebugLog.format("--- initializeDataConsentState(Existing consent: %s)", state.toString()));
        }
        DebugLog.debug("DataConsentHelper", "<-- initializeDataConsentState()");
    }

    public static boolean hasChanged(DataConsentState localConsent, DataConsentState sentConsent) {
        if (localConsent != null && localConsent.isConsent()) {
            return !localConsent.equals(sentConsent);
        }
        return false;
    }

    /**
     * localConsent must not be null. The body holds the device id, the country code looked up from
     * the state's MCC, and the app and intelligence decisions; it is streamed with its exact byte
     * length to the configured server and port, signed over the device id, API app id and package
     * name.
     */
    public static HttpUrlTask buildConsentRequest(
            Context context, String deviceId, DataConsentState localConsent, Configuration clientInfo, ResponseHandler handler) {
        String consent = buildConsentJson(deviceId, localConsent, MccTable.getCountryCode(localConsent.getConfigVersion()));

        byte[] data = consent.getBytes();
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

        String server = clientInfo.getSmartSenseServer();
        int port = clientInfo.getSmartSensePort();
        int length = data.length;

        SignatureUtil signatureUtil = new SignatureUtil();
        String signature = SignatureUtil.createSignature(deviceId, clientInfo.getApiAppId(), clientInfo.getApiPackageName());

        return SsUrlRequests.post(server, port, "2018-05-01", "consent_status", input, length, signature,
                RequestHeaders.buildHeaders(context), handler);
    }

    /**
     * Accepts a stored terms_of_use_accepted value only when it is non-empty and not "0", then
     * falls back to the firststart preferences, where a missing eula.accepted reads as -1 and does
     * not count.
     */
    private static boolean hasAcceptedTerms(Context context) {
        PersistentStoreManager persistentStore = PersistentStoreManager.getInstance();
        String termsOfUse = persistentStore.getString("terms_of_use_accepted", "");
        boolean accepted = StringUtils.isNotEmpty(termsOfUse) && !"0".equals(termsOfUse);
        if (!accepted) {
            SharedPreferences preferences = context.getSharedPreferences("firststart", Context.MODE_PRIVATE);
            int version1Accepted = preferences.getInt("eula.accepted", -1);
            // A value of 2 in the older preferences file counts as acceptance and is recorded as a
            // check-in, so the stored key can be checked on later runs.
            if (version1Accepted == 2) {
                persistentStore.queueCheckIn((MobileSubscriber) null, "TosAccepted");
                accepted = true;
            }
        }
        return accepted;
    }

    /**
     * Returns an empty string when building the JSON fails, so the request then carries an empty
     * body of length 0.
     */
    private static String buildConsentJson(String deviceId, DataConsentState dataConsent, String countryCodeAlpha2) {
        String result = "";
        try {
            JSONObject consentStatus = new JSONObject()
                    .put("app", isAppAllowed(dataConsent))
                    .put("intelligence", isIntelligenceAllowed(dataConsent));
            JSONObject jsonObject = new JSONObject()
                    .put("did", deviceId)
                    .put("country", countryCodeAlpha2)
                    .put("consent", consentStatus);
            result = jsonObject.toString();
        } catch (JSONException e) {
            DebugLog.reportError("DataConsentHelper", "There was an exception building the consent request: " + e.getMessage());
        }
        return result;
    }
}
