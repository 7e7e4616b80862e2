package com.cydato.pulse.api;

import com.cydato.pulse.component.bridge.ConnectorBridgeFactory;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;

/**
 * The catalogue of connector types a pipeline's source / sink nodes may name as their
 * {@code subType}: the built-in connectors plus every type offered by the connector bridge
 * factories on the classpath.
 *
 * <pre>
 *   GET /api/pulse/connectors/catalog → { sinks: [...], sources: [...] }
 * </pre>
 */
public final class ConnectorCatalogHandler {

    /** Sink connectors Pulse ships itself (component/sink/connectors). */
    private static final Set<String> BUILT_IN_SINKS = Set.of("webhook", "telegram");

    public void registerRoutes(PulseHttpServer server) {
        server.addRoute("/api/pulse/connectors/catalog", this::handleCatalog);
    }

    private void handleCatalog(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("sinks", knownSinkSubTypes());
        out.put("sources", knownSourceSubTypes());
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    /** Every known sink connector type, lower-case. */
    public static Set<String> knownSinkSubTypes() {
        Set<String> out = new TreeSet<>(BUILT_IN_SINKS);
        for (ConnectorBridgeFactory f : ServiceLoader.load(ConnectorBridgeFactory.class)) {
            f.supportedSinkTypes().forEach(t -> out.add(t.toLowerCase(Locale.ROOT)));
        }
        return out;
    }

    /** Every known source connector type, lower-case. */
    public static Set<String> knownSourceSubTypes() {
        Set<String> out = new TreeSet<>();
        for (ConnectorBridgeFactory f : ServiceLoader.load(ConnectorBridgeFactory.class)) {
            f.supportedSourceTypes().forEach(t -> out.add(t.toLowerCase(Locale.ROOT)));
        }
        return out;
    }
}
