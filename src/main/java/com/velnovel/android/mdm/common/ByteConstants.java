/*
 * Holds three public static byte arrays, each declared empty, and has no methods.
 */
package com.velnovel.android.mdm.common;

public final class ByteConstants
{
    public static final byte[] firstBytes = new byte[] {};

    public static final byte[] secondBytes = new byte[] {};

    public static final byte[] thirdBytes = new byte[] {};
}
