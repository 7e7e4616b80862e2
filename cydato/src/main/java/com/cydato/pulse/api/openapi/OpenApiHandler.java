/*
 * Serves a bundled OpenAPI spec as YAML and as JSON, plus an HTML page with its CSS and JS assets,
 * over five GET routes attached to a PulseHttpServer. Each handler rejects other methods with a
 * JSON 405, then takes its bytes from a lazy loader for that resource. The loaders share one lock
 * and keep results in volatile fields, so a resource is read from the classpath once per instance
 * after a load succeeds. The JSON form is converted from the cached YAML bytes rather than read
 * from its own file. The static parseSpec is separate and reads the spec anew on every call.
 */
package com.cydato.pulse.api.openapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.cydato.pulse.api.PulseHttpServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

/**
 * Serves the platform OpenAPI spec + an embedded Swagger-UI browser.
 *
 * <p><b>Routes</b>
 *
 * <ul>
 *   <li>{@code GET /openapi.yaml}                — canonical YAML</li>
 *   <li>{@code GET /openapi.json}                — converted to JSON on the fly</li>
 *   <li>{@code GET /api-docs}                    — Swagger-UI HTML shell</li>
 *   <li>{@code GET /openapi-ui/swagger-ui.css}   — Swagger-UI CSS</li>
 *   <li>{@code GET /openapi-ui/swagger-ui-bundle.js} — Swagger-UI JS bundle</li>
 * </ul>
 *
 * <p>All content is loaded from the classpath, lazily and cached, so the
 * first request pays the loading/conversion cost; subsequent requests
 * reuse the cached byte array.
 */
public final class OpenApiHandler {

    /**
     * The leading slash makes each path absolute, so Class.getResourceAsStream looks it up from
     * the classpath root rather than relative to this class's package.
     */
    private static final String YAML_RESOURCE = "/openapi/openapi.yaml";
    private static final String UI_RESOURCE = "/openapi/swagger-ui.html";
    private static final String CSS_RESOURCE = "/openapi/swagger-ui.css";
    private static final String JS_RESOURCE = "/openapi/swagger-ui-bundle.js";

    private final Object lock = new Object();
    /**
     * Each field stays null until its first successful load; volatile lets the unlocked fast-path
     * read in the loaders see an array fully assigned by another thread.
     */
    private volatile byte[] yamlBytes;
    private volatile byte[] jsonBytes;
    private volatile byte[] uiBytes;
    private volatile byte[] cssBytes;
    private volatile byte[] jsBytes;

    /* -----------------------------------------------------------------
     *  Wiring
     * ----------------------------------------------------------------- */

    public void registerRoutes(PulseHttpServer server) {
        // Routes are reachable only after this runs; none of these handlers is wired up by the
        // constructor.
        server.addRoute("/openapi.yaml", this::handleYaml);
        server.addRoute("/openapi.json", this::handleJson);
        server.addRoute("/api-docs", this::handleUi);
        server.addRoute("/openapi-ui/swagger-ui.css", this::handleCss);
        server.addRoute("/openapi-ui/swagger-ui-bundle.js", this::handleJs);
    }

    /* -----------------------------------------------------------------
     *  Handlers
     * ----------------------------------------------------------------- */

    private void handleYaml(HttpExchange exchange) throws IOException {
        if (!isGet(exchange)) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        byte[] payload = yaml();
        exchange.getResponseHeaders().set("Content-Type", "application/yaml; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        // The header length is the payload size, so the body is sent with a fixed length; an empty
        // resource would give 0, which HttpExchange treats as a chunked body of unknown length.
        exchange.sendResponseHeaders(200, payload.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(payload);
        }
    }

    private void handleJson(HttpExchange exchange) throws IOException {
        if (!isGet(exchange)) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        byte[] payload = json();
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, payload.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(payload);
        }
    }

    private void handleUi(HttpExchange exchange) throws IOException {
        if (!isGet(exchange)) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        byte[] payload = ui();
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // Unlike the spec routes and the assets, this page is sent without a Cache-Control header.
        exchange.sendResponseHeaders(200, payload.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(payload);
        }
    }

    private void handleCss(HttpExchange exchange) throws IOException {
        serveAsset(exchange, css(), "text/css; charset=utf-8");
    }

    private void handleJs(HttpExchange exchange) throws IOException {
        serveAsset(exchange, js(), "application/javascript; charset=utf-8");
    }

    private void serveAsset(HttpExchange exchange, byte[] payload, String contentType) throws IOException {
        if (!isGet(exchange)) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Simple ETag: hex of the content hash plus the content length;
        // a matching If-None-Match gets a 304 with no body.
        String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(payload)) + "-" + payload.length + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        // Matching is exact string equality, so a weak W/ tag or a list of several tags in
        // If-None-Match gets a full 200 rather than a 304.
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            // A length of -1 tells HttpExchange that no body follows; since no response stream is
            // opened and closed, close() is what ends the exchange.
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, payload.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(payload);
        }
    }

    private boolean isGet(HttpExchange exchange) {
        // Case-insensitive, so "get" also passes; HEAD and every other method end in the 405
        // branches.
        return "GET".equalsIgnoreCase(exchange.getRequestMethod());
    }

    /* -----------------------------------------------------------------
     *  Loaders — lazy + cached
     * ----------------------------------------------------------------- */

    byte[] yaml() throws IOException {
        // Double-checked locking: once set, the cached array is returned without locking; the
        // repeated null check inside the lock stops two first requests from both loading. If
        // loadResource throws, the field stays null and the next call tries again.
        if (yamlBytes != null) return yamlBytes;
        synchronized (lock) {
            if (yamlBytes == null) {
                yamlBytes = loadResource(YAML_RESOURCE);
            }
            return yamlBytes;
        }
    }

    byte[] json() throws IOException {
        if (jsonBytes != null) return jsonBytes;
        synchronized (lock) {
            if (jsonBytes == null) {
                // yaml() is called while lock is held, which works because Java monitors are
                // reentrant. Parsing to a generic Object accepts any YAML structure, and the
                // pretty printer makes the cached JSON larger than compact output.
                Object tree = new YAMLMapper().readValue(yaml(), Object.class);
                jsonBytes = new ObjectMapper()
                        .writerWithDefaultPrettyPrinter()
                        .writeValueAsBytes(tree);
            }
            return jsonBytes;
        }
    }

    byte[] ui() throws IOException {
        if (uiBytes != null) return uiBytes;
        synchronized (lock) {
            if (uiBytes == null) uiBytes = loadResource(UI_RESOURCE);
            return uiBytes;
        }
    }

    byte[] css() throws IOException {
        if (cssBytes != null) return cssBytes;
        synchronized (lock) {
            if (cssBytes == null) cssBytes = loadResource(CSS_RESOURCE);
            return cssBytes;
        }
    }

    byte[] js() throws IOException {
        if (jsBytes != null) return jsBytes;
        synchronized (lock) {
            if (jsBytes == null) jsBytes = loadResource(JS_RESOURCE);
            return jsBytes;
        }
    }

    private static byte[] loadResource(String path) throws IOException {
        try (InputStream is = OpenApiHandler.class.getResourceAsStream(path)) {
            // getResourceAsStream returns null rather than throwing when the path is absent, so
            // that case is turned into an IOException here.
            if (is == null) {
                throw new IOException("OpenAPI resource not found on classpath: " + path);
            }
            return is.readAllBytes();
        }
    }

    /** Parse the bundled YAML into a generic Map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseSpec() throws IOException {
        // Nothing is cached here: each call opens and parses the resource again and returns a new
        // map, independent of the instance fields. Jackson fails if the top level of the YAML is
        // not a mapping.
        try (InputStream is = OpenApiHandler.class.getResourceAsStream(YAML_RESOURCE)) {
            if (is == null) {
                throw new IOException("OpenAPI resource not found on classpath: " + YAML_RESOURCE);
            }
            return new YAMLMapper().readValue(is, Map.class);
        }
    }
}
