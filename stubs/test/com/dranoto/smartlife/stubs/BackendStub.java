/*
 * Stand-in for the SDK's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
 * reads the SDK's packets with the project's own PacketCodec and answers in the same packet format
 * from the data its caller gives it. Point the SDK at it with Config.server = backend.url().
 */
package com.dranoto.smartlife.stubs;

import com.dranoto.smartlife.codec.GzipCodec;
import com.dranoto.smartlife.codec.JsonUtil;
import com.dranoto.smartlife.frame.net.api.BlackTagsResponse;
import com.dranoto.smartlife.frame.net.api.InitResponse;
import com.dranoto.smartlife.frame.net.api.PollResponse;
import com.dranoto.smartlife.frame.net.api.PullByIdResponse;
import com.dranoto.smartlife.frame.net.api.PullByMacResponse;
import com.dranoto.smartlife.frame.net.api.protocol.BlackCardGroup;
import com.dranoto.smartlife.frame.protocol.LockInfo;
import com.dranoto.smartlife.frame.protocol.PacketCodec;
import com.dranoto.smartlife.util.codec.Signer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BackendStub {
    private static final String SECRET = "APP_SECRET_PLACEHOLDER";

    /** App keys that init accepts; any other is refused. */
    public final Set<String> appKeys = new HashSet<>();
    public final List<LockInfo> locks = new ArrayList<>();
    public final List<BlackCardGroup> blackCards = new ArrayList<>();
    /** What a poll answers. */
    public final PollResponse poll = new PollResponse();
    /** Each request's last path segment (sdk.init, lock.pullByMac, ...), in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The access events uploaded to it. */
    public final List<JsonObject> events = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public BackendStub() throws IOException {
        poll.interval = 7200;
        poll.pullById = poll.pullByMac = poll.uploadAccess = 0;
        poll.showLockAd = poll.statisticEnable = poll.accessLogEnable = 0;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/ikey/sdk/", this::serve);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        requests.add(name);
        JsonObject packet = PacketCodec.decode(exchange.getRequestBody().readAllBytes()).getAsJsonObject();
        JsonObject body = packet.getAsJsonObject("body");
        JsonObject client = packet.getAsJsonObject("client");
        String pid = client.get("pid").getAsString();

        JsonObject reply;
        if (!packet.get("sign").getAsString().equals(Signer.sign("lope_sdk", SECRET, body))) {
            reply = state(4000001, 1, "bad sign");
        } else if (!appKeys.contains(pid)) {
            reply = state(2000000, 1, "unknown app key");
        } else {
            reply = state(2000000, 0, null);
            reply.add("data", answer(name, body));
        }
        byte[] data = frame(reply.toString());
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private JsonElement answer(String name, JsonObject body) {
        switch (name) {
            case "sdk.init":
                InitResponse init = new InitResponse();
                init.session = UUID.randomUUID().toString();
                init.oid = UUID.randomUUID().toString();
                return JsonUtil.toJsonTree(init);
            case "sdk.poll":
                return JsonUtil.toJsonTree(poll);
            case "lock.pullById":
                PullByIdResponse byId = new PullByIdResponse();
                byId.locks = matching(body, "lock_ids", true);
                return JsonUtil.toJsonTree(byId);
            case "lock.pullByMac":
                PullByMacResponse byMac = new PullByMacResponse();
                byMac.locks = matching(body, "macs", false);
                return JsonUtil.toJsonTree(byMac);
            case "lock.getBlackTags":
                BlackTagsResponse tags = new BlackTagsResponse();
                tags.groups = blackCards;
                return JsonUtil.toJsonTree(tags);
            case "lock.uploadAccess":
                for (JsonElement event : body.getAsJsonArray("events")) {
                    events.add(event.getAsJsonObject());
                }
                return new JsonObject();
            default:
                return null;
        }
    }

    private List<LockInfo> matching(JsonObject body, String field, boolean byId) {
        Set<String> wanted = new HashSet<>();
        for (JsonElement e : body.getAsJsonArray(field)) {
            wanted.add(e.getAsString());
        }
        List<LockInfo> found = new ArrayList<>();
        for (LockInfo lock : locks) {
            if (wanted.contains(byId ? lock.lockId : lock.mac)) {
                found.add(lock);
            }
        }
        return found;
    }

    private static JsonObject state(int code, int subCode, String message) {
        JsonObject state = new JsonObject();
        state.addProperty("code", code);
        state.addProperty("sub_code", subCode);
        state.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("state", state);
        return reply;
    }

    /** The packet frame PacketCodec.decode reads: version, flags, big-endian length, payload. */
    private static byte[] frame(String json) {
        byte[] payload = GzipCodec.encode(json.getBytes(StandardCharsets.UTF_8));
        return ByteBuffer.allocate(payload.length + 6).put((byte) 0xC2).put((byte) 0x20)
                .putInt(payload.length).put(payload).array();
    }
}
