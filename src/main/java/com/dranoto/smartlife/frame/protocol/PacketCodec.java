/*
 * Builds and parses the binary packets exchanged with the backend: a 6-byte header followed by a
 * UTF-8 JSON body. encode serializes the request body, signs it with Signer, stores the signature
 * in the packet, serializes the whole packet and inverts its bytes with GzipCodec before framing;
 * decode checks the header, unpacks the body according to its flag bits and parses it back into a
 * JSON tree. Both return null on every recoverable failure instead of throwing.
 */
package com.dranoto.smartlife.frame.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dranoto.smartlife.config.Config;
import com.dranoto.smartlife.codec.DigestUtil;
import com.dranoto.smartlife.codec.GzipCodec;
import com.dranoto.smartlife.codec.JsonUtil;
import com.dranoto.smartlife.util.codec.Signer;
import com.dranoto.smartlife.frame.net.api.protocol.Request;
import com.dranoto.smartlife.frame.net.api.protocol.RequestPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PacketCodec {

    /**
     * 编码
     */
    public static byte[] encode(RequestPacket packet, String appKey, String seckey) {
        final Request body = packet.body;
        // A missing body is the one failure here that throws instead of returning null.
        if (body == null) {
            throw new RuntimeException("fatal error.");
        }

        final JsonElement jsonTree = JsonUtil.toJsonTree(body);
        if (null == jsonTree) return null;
        final JsonObject bodyJson = jsonTree.getAsJsonObject();
        // The signature covers only the body and must be stored in packet.sign before the packet
        // is serialized, so that it travels inside the JSON.
        final String sign = Signer.sign(appKey, seckey, bodyJson);
        if (null == sign || sign.trim().isEmpty()) {
            return null;
        }
        packet.sign = sign;

        final String json = JsonUtil.toJson(packet);
        if (null == json || json.isEmpty()) {
            return null;
        }
        if (Config.debug) {
            System.out.println("enclose: " + json);
        }

        byte[] jsonByte = null;
        try {
            jsonByte = json.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (null == jsonByte || jsonByte.length <= 0) {
            return null;
        }

        final byte[] bytes = encodeString(json);
        if (null == bytes) {
            return null;
        }
        // 总长度不能超过512k
        final int count = bytes.length + 6;
        if (count > (512 * 1024)) {
            return null;
        }

        // 包头: 版本字节, 标志字节, 4字节大端长度
        byte[] frame = new byte[count];
        // 0xC2: the top two bits 11 mark the format and the low six bits carry major version 2,
        // which is exactly what decode checks.
        frame[0] = (byte) (0xc0 | 2);
        // Only the inversion flag is set; encode never gzips, so bit 0x10 stays clear.
        frame[1] = 0x20;
        final ByteBuffer wrapper = ByteBuffer.wrap(frame, 2, 4);
        wrapper.order(ByteOrder.BIG_ENDIAN);
        // The int view starts at offset 2 and takes the big-endian order set just before, e.g. a
        // 300-byte body writes 00 00 01 2C into bytes 2 to 5.
        wrapper.asIntBuffer().put(bytes.length);

        System.arraycopy(bytes, 0, frame, 6, bytes.length);

        return frame;
    }

    /**
     * 解码
     */
    public static JsonElement decode(byte[] frame) {
        // The frame must hold at least the 6-byte header; shorter arrays throw rather than return
        // null.
        final byte mask = (byte) (frame[0] & 0xc0);
        final byte majorVersion = (byte) (frame[0] & 0x3f);

        if (mask != (byte) 0xc0 || majorVersion != 2) {
            return null;
        }
        // Any of the three top flag bits counts as encrypted, e.g. flags 0x30 mean the body is
        // gzipped and inverted.
        boolean encrypted = (frame[1] & 0xe0) != 0;
        boolean gzipped = (frame[1] & 0x10) != 0;

        final ByteBuffer wrapper = ByteBuffer.wrap(frame, 2, 4);
        wrapper.order(ByteOrder.BIG_ENDIAN);

        final int i = wrapper.getInt();
        // Bytes after the declared length are ignored, while a length running past the end rejects
        // the frame.
        if (i + 6 > frame.length) {
            return null;
        }

        byte[] jsonByte = new byte[i];
        System.arraycopy(frame, 6, jsonByte, 0, i);

        // 先解压gzip包，再解密
        if (gzipped) {
            // A failed or empty gunzip yields null, which the inversion passes straight through
            // and the null check below rejects.
            jsonByte = DigestUtil.gunzip(jsonByte);
        }

        if (encrypted) {
            jsonByte = GzipCodec.decode(jsonByte);
        }

        if (null == jsonByte || jsonByte.length <= 0) {
            return null;
        }

        String body = null;
        try {
            body = new String(jsonByte, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (null == body || body.isEmpty()) {
            return null;
        }
        if (Config.debug) {
            System.out.println("unclose: " + body);
        }
        JsonElement json;
        try {
            json = JsonUtil.parseJson(body);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    private static byte[] encodeString(String src) {
        byte[] bytes = null;
        try {
            bytes = src.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (null == bytes || bytes.length <= 0) {
            return null;
        }
        return GzipCodec.encode(bytes);
    }
}
