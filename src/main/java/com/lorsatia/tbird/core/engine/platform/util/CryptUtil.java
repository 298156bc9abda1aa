package com.lorsatia.tbird.core.engine.platform.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes (SHA-256, MD5) as lower-case hex, and the XOR step that turns the configuration's hex
 * values back into text.
 */
public final class CryptUtil {
    /** The SDK key; its bytes are not in the tree, so the XOR step leaves the bytes as they are. */
    private static final byte[] SDK_KEY = {};

    public static String sha256Hex(String text) {
        return sha256Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String sha256Hex(byte[] data) {
        return hex(digest("SHA-256", data));
    }

    public static String digestHex(String text) {
        return hex(digest("MD5", text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String xorBytes(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = SDK_KEY.length == 0 ? data[i] : (byte) (data[i] ^ SDK_KEY[i % SDK_KEY.length]);
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
