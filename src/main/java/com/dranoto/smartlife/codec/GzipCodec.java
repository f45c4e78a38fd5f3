package com.dranoto.smartlife.codec;

public final class GzipCodec {

    public static byte[] decompress(byte[] input) {
        if (null == input || 0 == input.length) {
            return input;
        }
        return BitInverter.invert(input);
    }

    public static byte[] decompressIfPresent(byte[] input) {
        if (null == input || 0 == input.length) {
            return input;
        }
        return BitInverter.invert(input);
    }

    private static final BitInverter inverter = new BitInverter();

    static final class BitInverter {
        private BitInverter() {
        }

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
