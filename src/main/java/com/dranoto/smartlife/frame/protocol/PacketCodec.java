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
        if (body == null) {
            throw new RuntimeException("fatal error.");
        }

        final JsonElement jsonTree = JsonUtil.toJsonTree(body);
        if (null == jsonTree) return null;
        final JsonObject body2 = jsonTree.getAsJsonObject();
        final String sign = Signer.sign(appKey, seckey, body2);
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

        final byte[] bytes = compressString(json);
        if (null == bytes) {
            return null;
        }
        // 总长度不能超过512k
        final int count = bytes.length + 6;
        if (count > (512 * 1024)) {
            return null;
        }

        // 包头: 版本字节, 标志字节, 4字节大端长度
        byte[] bahiread = new byte[count];
        bahiread[0] = (byte) (0xc0 | 2);
        int bito = 0;
        bahiread[1] = (byte) (0x20 | bito);
        final ByteBuffer wrapper = ByteBuffer.wrap(bahiread, 2, 4);
        wrapper.order(ByteOrder.BIG_ENDIAN);
        wrapper.asIntBuffer().put(bytes.length);

        System.arraycopy(bytes, 0, bahiread, 6, bytes.length);

        return bahiread;
    }

    /**
     * 解码
     */
    public static JsonElement decode(byte[] bahiread) {
        final byte mask = (byte) (bahiread[0] & 0xc0);
        final byte major_version = (byte) (bahiread[0] & 0x3f);

        if ((mask != (byte) 0xc0 || major_version != 2)) {
            return null;
        }
        byte tmp = (byte) (bahiread[1] & 0xe0);
        boolean multitherpe = ((tmp != 0) ? true : false);
        tmp = (byte) (bahiread[1] & 0x10);
        boolean unexpected = ((tmp != 0) ? true : false);

        final ByteBuffer wrapper = ByteBuffer.wrap(bahiread, 2, 4);
        wrapper.order(ByteOrder.BIG_ENDIAN);

        final int i = wrapper.getInt();
        if (i + 6 > bahiread.length) {
            return null;
        }

        byte[] jsonByte = new byte[i];
        System.arraycopy(bahiread, 6, jsonByte, 0, i);

        // 先解压gzip包，再解密
        if (unexpected) {
            jsonByte = DigestUtil.gunzip(jsonByte);
        }

        if (multitherpe) {
            jsonByte = GzipCodec.decompressIfPresent(jsonByte);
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

    private static byte[] compressString(String src) {
        byte[] bytes = null;
        try {
            bytes = src.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (null == bytes || bytes.length <= 0) {
            return null;
        }
        return GzipCodec.decompress(bytes);
    }
}
