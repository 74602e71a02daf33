// Stand-in for the center, the msdk's own server behind MRequestManager: a small HTTP server on a
// free port of this machine's loopback, started in-process by the tests and the example.
// POST /verify (pdata, ptoken): the same token gives the same user; an empty token is refused.
// POST /order (the game's order): a new moid and data with productname; no money is refused.
package com.belvazo.msdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class CenterStub {
    private final HttpServer server;
    private final Map<String, String> uids = new ConcurrentHashMap<>();
    private final AtomicInteger lastUid = new AtomicInteger(10000);
    private final AtomicInteger lastOrder = new AtomicInteger();

    public CenterStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/verify", ex -> answer(ex, verify(form(ex))));
        server.createContext("/order", ex -> answer(ex, order(form(ex))));
        server.start();
    }

    /** The base address to give MRequestManager.baseUrl. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, Object> verify(Map<String, String> form) {
        String token = form.getOrDefault("ptoken", "");
        if (token.isEmpty()) {
            return Map.of("state", 0, "msg", "token无效");
        }
        String uid = uids.computeIfAbsent(token, t -> String.valueOf(lastUid.incrementAndGet()));
        return Map.of("state", 1, "data", Map.of("uid", uid, "uname", "u" + uid, "token", token));
    }

    private Map<String, Object> order(Map<String, String> form) {
        if (!(Float.parseFloat(form.getOrDefault("dmoney", "0")) > 0)) {
            return Map.of("state", 0, "msg", "订单金额有误");
        }
        return Map.of("state", 1, "data",
                Map.of("moid", "M" + lastOrder.incrementAndGet(), "productname", form.get("dpt")));
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return form;
    }

    private static void answer(HttpExchange ex, Map<String, Object> answer) throws IOException {
        byte[] bytes = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
