/*
 * Decodes four big-endian bytes into an int.
 */
package com.dranoto.smartlife.codec;

public final class ByteConverter {

    /**
     * Four bytes, most significant first.
     */
    public static int bytesToInt(byte[] bytes) {
        // The & 0xFF masks stop sign extension, so {1,2,3,4} becomes 0x01020304. The array needs
        // at least four bytes.
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }
}
