package com.lorsatia.tbird.core.engine.platform.util;

/**
 * Authorization value of the consent request: the app id and a SHA-256 over device, app and package.
 */
public final class SignatureUtil {

    public SignatureUtil() {
    }

    public static String createSignature(String deviceId, String apiAppId, String apiPackageName) {
        return "Signature " + apiAppId + ":" + CryptUtil.sha256Hex(deviceId + ":" + apiAppId + ":" + apiPackageName);
    }
}
