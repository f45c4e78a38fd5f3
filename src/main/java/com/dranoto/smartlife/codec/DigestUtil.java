/*
 * Provides byte-level helpers: gzip decompression, MD5 hashing of UTF-8 text and hex rendering of
 * bytes. md5 turns a string into UTF-8 bytes, md5Hex digests them and toHex renders the 16-byte
 * digest as 32 uppercase hex characters; gunzip stands apart and is what PacketCodec uses to
 * unpack gzipped packet bodies. Every method reports a caught failure by printing a stack trace
 * and returning null.
 */
package com.dranoto.smartlife.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public final class DigestUtil {

    protected static final char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public static byte[] gunzip(byte[] input) {
        // Empty input yields null rather than an empty array; a null input throws at the length
        // read.
        if (0 == input.length) return null;
        byte[] result = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayInputStream in = new ByteArrayInputStream(input);
            // Input that is not gzip makes this constructor or a read throw, and the catch below
            // turns that into a null result.
            try (GZIPInputStream ungzip = new GZIPInputStream(in)) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = ungzip.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            result = out.toByteArray();
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String md5Hex(byte[] data) {
        if (data == null) return null;
        MessageDigest md5Digest;
        try {
            md5Digest = MessageDigest.getInstance("MD5");
            md5Digest.reset();
            md5Digest.update(data);
            final byte[] digest = md5Digest.digest();
            // With no separator the result is exactly two hex characters per digest byte.
            return toHex(digest, "");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String md5(String text) {
        try {
            // A null text throws here; only the encoding failure is caught.
            return md5Hex(text.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String toHex(byte[] digest, String separator) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) { // 逐字节转为16进制
            // The mask works on the sign-extended int, e.g. byte 0xAB (-85) gives 0xA0 >> 4 = 10,
            // so 'A', and the low nibble 11 gives 'B'.
            char c0 = hexDigits[(b & 0xf0) >> 4]; // 取字节中高4位的16进制值
            char c1 = hexDigits[b & 0xf]; // 取字节中低4位的16进制值
            sb.append(c0);
            // The separator follows every byte, including the last, so {0xAB, 0x01} with ":" gives
            // "AB:01:".
            sb.append(c1).append(separator);
        }
        String result = sb.toString();
        // The digits are already uppercase, so this only changes letters in the separator.
        return result.toUpperCase(Locale.ENGLISH);
    }
}
