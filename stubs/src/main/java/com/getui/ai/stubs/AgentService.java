/*
 * Stand-in for the AI-agent service that the SDK registers with and loads agents from, which can't
 * be had here. It knows the app ids and agent ids it was started with, records registrations in
 * memory and answers register, load and config as {"code", "msg", "data"}, code 0 on success.
 */
package com.getui.ai.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class AgentService {
    public static final int UNKNOWN_APP = 4100;
    public static final int NO_KEY_ID = 4101;
    public static final int BAD_REQUEST = 4102;
    public static final int NOT_REGISTERED = 4103;
    public static final int UNKNOWN_AGENT = 4104;

    private static final String KEY_ID_HEADER = "X-Crypt-Key-Id";

    private final HttpServer server;
    private final Set<String> appIds;
    private final Set<String> agentIds;
    private final int regCountLimit;
    private final long nextDelay;
    /** appId -> gtcId -> uid of each registered device */
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final AtomicInteger registerRequests = new AtomicInteger();

    private AgentService(int port, Collection<String> appIds, Collection<String> agentIds,
                         int regCountLimit, long nextDelay) throws IOException {
        this.appIds = new HashSet<>(appIds);
        this.agentIds = new HashSet<>(agentIds);
        this.regCountLimit = regCountLimit;
        this.nextDelay = nextDelay;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/agent/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static AgentService start(int port, Collection<String> appIds, Collection<String> agentIds,
                                     int regCountLimit, long nextDelay) throws IOException {
        return new AgentService(port, appIds, agentIds, regCountLimit, nextDelay);
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Register requests received, accepted or not. */
    public int registerRequests() {
        return registerRequests.get();
    }

    /** gtcId -> uid of the devices registered under the app id. */
    public Map<String, String> devices(String appId) {
        return devices.getOrDefault(appId, Map.of());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            reply = answer(exchange, path.length == 4 ? path[2] : "", path.length == 4 ? path[3] : "");
        } catch (JSONException e) {
            reply = reply(BAD_REQUEST, "bad request body: " + e.getMessage(), null);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(HttpExchange exchange, String appId, String action) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        if ("register".equals(action) && "POST".equals(method)) {
            registerRequests.incrementAndGet();
        }
        if (!appIds.contains(appId)) {
            return reply(UNKNOWN_APP, "unknown appId: " + appId, null);
        }
        if ("config".equals(action) && "GET".equals(method)) {
            return reply(0, "ok", new JSONObject().put("regCountLimit", regCountLimit).put("nextDelay", nextDelay));
        }
        boolean register = "register".equals(action);
        if (!"POST".equals(method) || !register && !"load".equals(action)) {
            return reply(BAD_REQUEST, "no such call: " + method + " " + action, null);
        }
        if (exchange.getRequestHeaders().getFirst(KEY_ID_HEADER) == null) {
            return reply(NO_KEY_ID, "request is not encrypted", null);
        }
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (register) {
            JSONObject data = body.getJSONObject("data");
            devices.computeIfAbsent(appId, key -> new ConcurrentHashMap<>())
                    .put(data.getString("gtcId"), data.optString("uid"));
            return reply(0, "ok", null);
        }
        String gtcId = body.getString("gtcId");
        String agentId = body.getString("agentId");
        String uid = body.optString("uid");
        if (!devices(appId).containsKey(gtcId)) {
            return reply(NOT_REGISTERED, "device is not registered: " + gtcId, null);
        }
        if (!agentIds.contains(agentId)) {
            return reply(UNKNOWN_AGENT, "unknown agentId: " + agentId, null);
        }
        String url = address() + "/chat/" + appId + "/" + agentId + "?uid="
                + URLEncoder.encode(uid, StandardCharsets.UTF_8.name());
        return reply(0, "ok", new JSONObject().put("agentId", agentId).put("url", url));
    }

    private static JSONObject reply(int code, String msg, JSONObject data) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).put("data", data != null ? data : JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Usage: AgentService &lt;port&gt; &lt;appId,...&gt; &lt;agentId,...&gt; [regCountLimit] [nextDelayMs] */
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: AgentService <port> <appId,...> <agentId,...> [regCountLimit] [nextDelayMs]");
            System.exit(2);
        }
        AgentService service = start(Integer.parseInt(args[0]), Arrays.asList(args[1].split(",")),
                Arrays.asList(args[2].split(",")), args.length > 3 ? Integer.parseInt(args[3]) : 3,
                args.length > 4 ? Long.parseLong(args[4]) : 0);
        System.out.println("AI-agent service stand-in on " + service.address() + ", apps " + service.appIds
                + ", agents " + service.agentIds);
    }
}
