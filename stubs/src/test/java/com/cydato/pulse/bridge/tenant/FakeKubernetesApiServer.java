/*
 * Test-only stand-in for the Kubernetes API server's autoscaling/v2 HorizontalPodAutoscaler
 * endpoints: keeps HPA objects in memory, answers GET with the stored object (404 when absent),
 * applies PATCH bodies as RFC 7386 JSON merge patches, and rejects requests without the expected
 * bearer token (401).
 */
package com.cydato.pulse.bridge.tenant;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class FakeKubernetesApiServer implements AutoCloseable {

    private static final String PREFIX = "/apis/autoscaling/v2/namespaces/";

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, JsonNode> hpas = new ConcurrentHashMap<>();
    private final String token;
    private final HttpServer server;

    FakeKubernetesApiServer(String token) throws IOException {
        this.token = token;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void put(String namespace, String name, String json) throws IOException {
        hpas.put(namespace + "/" + name, mapper.readTree(json));
    }

    JsonNode get(String namespace, String name) {
        return hpas.get(namespace + "/" + name);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "{\"kind\":\"Status\",\"code\":401}");
                return;
            }
            String path = ex.getRequestURI().getRawPath();
            String[] parts = path.startsWith(PREFIX) ? path.substring(PREFIX.length()).split("/") : new String[0];
            if (parts.length != 3 || !parts[1].equals("horizontalpodautoscalers")) {
                reply(ex, 404, "{}");
                return;
            }
            String key = URLDecoder.decode(parts[0], StandardCharsets.UTF_8) + "/"
                    + URLDecoder.decode(parts[2], StandardCharsets.UTF_8);
            JsonNode current = hpas.get(key);
            if (current == null) {
                reply(ex, 404, "{}");
                return;
            }
            // Any PATCH body is applied as a JSON merge patch whatever its Content-Type. The
            // Kubernetes API server uses that header to choose among JSON patch, merge patch and
            // strategic merge patch. The stored object also gets no new metadata.resourceVersion
            // here.
            if ("PATCH".equals(ex.getRequestMethod())) {
                current = merge(current.deepCopy(), mapper.readTree(ex.getRequestBody()));
                hpas.put(key, current);
            } else if (!"GET".equals(ex.getRequestMethod())) {
                reply(ex, 405, "{}");
                return;
            }
            reply(ex, 200, mapper.writeValueAsString(current));
        }
    }

    /** RFC 7386: objects merge member-wise, null removes, anything else replaces. */
    private static JsonNode merge(JsonNode target, JsonNode patch) {
        if (!patch.isObject()) return patch;
        ObjectNode out = target.isObject() ? (ObjectNode) target : new ObjectMapper().createObjectNode();
        for (Iterator<Map.Entry<String, JsonNode>> it = patch.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if (e.getValue().isNull()) {
                out.remove(e.getKey());
            } else {
                out.set(e.getKey(), merge(out.path(e.getKey()), e.getValue()));
            }
        }
        return out;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
