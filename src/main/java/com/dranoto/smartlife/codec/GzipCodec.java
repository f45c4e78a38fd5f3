/*
 * Applies the packet body's byte-inversion cipher for PacketCodec, with matching encode and decode
 * entry points.
 */
package com.dranoto.smartlife.codec;

/**
 * The packet body's cipher, flagged 0x20 in the packet header: every byte is inverted, so encode
 * and decode are the same step. The gzip step (flag 0x10) is DigestUtil.gunzip.
 */
public final class GzipCodec {

    public static byte[] encode(byte[] input) {
        // Null and empty arrays come back as the same reference rather than a new array.
        if (null == input || 0 == input.length) {
            return input;
        }
        return BitInverter.invert(input);
    }

    public static byte[] decode(byte[] input) {
        if (null == input || 0 == input.length) {
            return input;
        }
        return BitInverter.invert(input);
    }

    private static final BitInverter inverter = new BitInverter();

    static final class BitInverter {
        private BitInverter() {
        }

        /**
         * Returns a new array and leaves the input untouched, e.g. 0x5A becomes 0xA5, and
         * inverting again restores 0x5A.
         */
        public static byte[] invert(byte[] payload) {
            final int len = payload.length;
            byte[] result = new byte[len];
            // 每个字节与 0xff 异或
            for (int i = 0; i < len; i++) {
                result[i] = (byte) (payload[i] ^ 0xff);
            }
            return result;
        }
    }
}
