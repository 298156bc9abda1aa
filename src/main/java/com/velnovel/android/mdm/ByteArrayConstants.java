/*
 * Groups eight public static final byte arrays in one final class so other code can refer to them
 * by name; no code here reads them.
 */
package com.velnovel.android.mdm;

public final class ByteArrayConstants {
    public static final byte[] emptyBytes1 = {};
    public static final byte[] emptyBytes2 = {};
    public static final byte[] emptyBytes3 = {};
    public static final byte[] apiAppId = {};
    public static final byte[] apiPublisherId = {};
    public static final byte[] apiBundleId = {};
    public static final byte[] emptyBytes7 = {};
    public static final byte[] emptyBytes8 = {};
}
