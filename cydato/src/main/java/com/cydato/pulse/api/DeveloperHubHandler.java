package com.cydato.pulse.api;

import com.cydato.pulse.PulseVersion;
import com.cydato.pulse.developerhub.DeveloperHubStore;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST surface for the Pulse Developer Hub.
 *
 * <p>Two routes registered on the {@link PulseHttpServer}:
 * <ul>
 *   <li>{@code GET /api/pulse/developers} -> table of contents
 *       ({@link DeveloperHubStore.TocEntry list}) + version</li>
 *   <li>{@code GET /api/pulse/developers/{sectionId}} -> Markdown body +
 *       version</li>
 * </ul>
 *
 * <p>Both are GET-only; other methods get a 405. The build version is
 * carried in each response's {@code version} field rather than on a
 * separate route.
 */
public final class DeveloperHubHandler {

    private static final Logger log = LoggerFactory.getLogger(DeveloperHubHandler.class);

    /** Path prefix that maps to {@link #handleSection}. */
    private static final String PREFIX = "/api/pulse/developers/";

    private final DeveloperHubStore store;

    public DeveloperHubHandler(DeveloperHubStore store) {
        this.store = Objects.requireNonNull(store, "store");
    }

    /** Wire the two routes on the server. */
    public void registerRoutes(PulseHttpServer server) {
        server.addRoute("/api/pulse/developers", this::handleIndex);
        // This trailing-slash route is the one section requests arrive on. handleSection still has
        // to turn the bare prefix paths back into the index.
        server.addRoute("/api/pulse/developers/", this::handleSection);
    }

    /** GET /api/pulse/developers -> TOC + version banner. */
    void handleIndex(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        final List<DeveloperHubStore.TocEntry> toc = store.getToc();
        final java.util.ArrayList<Map<String, Object>> entries = new java.util.ArrayList<>(toc.size());
        for (DeveloperHubStore.TocEntry t : toc) {
            // Map.of throws on null values, so a missing icon or category is sent as "". The id,
            // order and title are passed through unchanged.
            entries.add(new LinkedHashMap<>(Map.of(
                "id", t.id(),
                "order", t.order(),
                "icon", t.icon() == null ? "" : t.icon(),
                "category", t.category() == null ? "" : t.category(),
                "title", t.title())));
        }
        final Map<String, Object> body = new LinkedHashMap<>();
        // The version travels in every body because there is no separate version route.
        body.put("version", PulseVersion.current());
        body.put("sections", entries);
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    /** GET /api/pulse/developers/{sectionId} -> Markdown section. */
    void handleSection(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        final String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/pulse/developers") || path.equals("/api/pulse/developers/")) {
            // The bare prefix paths carry no section id; serve the index instead.
            handleIndex(exchange);
            return;
        }
        // The section id is everything after the prefix, including any further slashes, and is
        // passed to the store unchanged. For example, /api/pulse/developers/getting-started gives
        // "getting-started".
        final String sectionId = path.substring(PREFIX.length());
        final Optional<String> body = store.getSection(sectionId);
        if (body.isEmpty()) {
            // The 404 echoes the requested id, so a caller can see which lookup missed.
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                "error", "Section not found",
                "sectionId", sectionId));
            return;
        }
        final Map<String, Object> response = new LinkedHashMap<>();
        response.put("sectionId", sectionId);
        response.put("version", PulseVersion.current());
        response.put("markdown", body.get());
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }
}
