package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.appdata.AppDataFilter;
import com.cydato.pulse.appdata.AppRecord;
import com.cydato.pulse.appdata.ConflictException;
import com.cydato.pulse.apps.AppDataRouter;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * {@code /api/pulse/apps/{app}/collections/...} routes.
 *
 * <p>Pulse as a document datastore that apps read and write directly.
 *
 * <pre>
 *   POST   /api/pulse/apps/{app}/collections/{c}/records        create (JSON body, optional ?id=)
 *   PUT    /api/pulse/apps/{app}/collections/{c}/records/{id}   upsert (JSON body)
 *   GET    /api/pulse/apps/{app}/collections/{c}/records/{id}   fetch one
 *   DELETE /api/pulse/apps/{app}/collections/{c}/records/{id}   remove
 *   POST   /api/pulse/apps/{app}/collections/{c}/query          filter / browse (JSON body)
 * </pre>
 *
 * <p>Body conventions:
 * <ul>
 *   <li><b>POST / PUT</b> — the request body is the document itself (only
 *       validated as parseable JSON). PUT takes an optional optimistic lock
 *       via the {@code If-Match} header carrying the expected version
 *       (a conflict returns HTTP 409).</li>
 *   <li><b>POST .../query</b> — body is a small JSON filter:
 *       {@code {"where":{...},"orderBy":{"field":"updated_at","descending":true},
 *       "limit":100,"offset":0}}. Returns
 *       {@code {"records":[ AppRecord... ]}}.</li>
 * </ul>
 *
 * <p>Writes record {@code APP_DATA_PUT} and deletes record
 * {@code APP_DATA_DELETE} audit entries.
 */
public final class AppDataHandler {

    /**
     * The trailing slash matters: the routing remainder is everything after it.
     */
    private static final String PREFIX = "/api/pulse/apps/";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final AppDataRouter dataRouter;
    private final AuditStore auditLog;
    // Used to gate the collection-data routes on app.data.read / app.data.write
    // (checked against the app/collection resource). Set in registerRoutes;
    // null → no permission check.
    private PulseHttpServer server;

    /**
     * Serves the app-level routes (app object, placement, openapi,
     * gen-ui) that are intercepted before the collection dispatch.
     */
    private AppHandler appHandler;

    public AppDataHandler(AppDataRouter dataRouter, AuditStore auditLog) {
        this.dataRouter = dataRouter;
        this.auditLog = auditLog;
    }

    /**
     * Until this runs, server is null and canRead/canWrite allow every request.
     */
    public void registerRoutes(PulseHttpServer server) {
        this.server = server;
        server.addRoute(PREFIX, this::handle);
    }

    public void setAppObjectHandler(AppHandler appHandler) {
        this.appHandler = appHandler;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Authentication is checked before any routing, so the app-level routes below also need a
        // user.
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }

        // App-level routes (outside /collections) go to the app handler first.
        String path = exchange.getRequestURI().getPath();
        // Example: ".../apps/shop/collections/orders/records/42" splits into [shop, collections,
        // orders, records, 42]. split drops trailing empty strings, so ".../apps/shop/" yields
        // [shop] and reaches handleAppObject.
        String remainder = path.length() > PREFIX.length() ? path.substring(PREFIX.length()) : "";
        String[] p = remainder.split("/");
        // Without an AppHandler these paths fall through to the 404 below, because they have fewer
        // than four segments.
        if (p.length == 1 && !p[0].isBlank() && appHandler != null) {
            appHandler.handleAppObject(exchange, p[0]);
            return;
        }
        if (p.length == 2 && "placement".equals(p[1]) && !p[0].isBlank() && appHandler != null) {
            appHandler.handlePlacement(exchange, p[0]);
            return;
        }
        if (p.length == 2 && "openapi".equals(p[1]) && !p[0].isBlank() && appHandler != null) {
            appHandler.handleOpenApi(exchange, p[0]);
            return;
        }
        if (p.length == 2 && "gen-ui".equals(p[1]) && !p[0].isBlank() && appHandler != null) {
            appHandler.handleGenUi(exchange, p[0]);
            return;
        }
        // p = [app, "collections", collection, op, id?]
        if (p.length < 4 || !"collections".equals(p[1])) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown app-data path"));
            return;
        }
        String app = p[0];
        String collection = p[2];
        String leaf = p[3];
        // Segments after the fifth are ignored: ".../records/42/x" acts on id 42.
        String id = p.length >= 5 ? p[4] : null;
        String method = exchange.getRequestMethod().toUpperCase();

        try {
            if ("query".equals(leaf) && "POST".equals(method)) {
                query(exchange, user, app, collection);          // FILTER — POST (JSON body)
            } else if ("records".equals(leaf) && id == null && "POST".equals(method)) {
                create(exchange, user, app, collection);         // CREATE — POST
            } else if ("records".equals(leaf) && id != null) {
                switch (method) {
                    case "GET" -> read(exchange, user, app, collection, id);                // READ
                    case "PUT" -> upsert(exchange, user, app, collection, id);              // WRITE — PUT, explicit id (upsert)
                    case "DELETE" -> delete(exchange, user, app, collection, id);           // DELETE
                    default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                }
            } else {
                PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown app-data path"));
            }
        } catch (ConflictException ce) {
            PulseHttpServer.sendJsonResponse(exchange, 409, Map.of("error", ce.getMessage()));
        } catch (IllegalArgumentException iae) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", iae.getMessage()));
        }
    }

    // ── Operations ──────────────────────────────────────────────────

    /** CREATE — POST .../records. The id comes from ?id= if given, otherwise the store assigns it. */
    private void create(HttpExchange exchange, JwtClaims user, String app, String collection) throws IOException {
        // Permission is checked before the body is read, so a denied caller never reaches the
        // store.
        if (!canWrite(exchange, app, collection)) return;
        String doc = validJsonBody(exchange);
        if (doc == null) return;                                  // 400 already sent
        // Without ?id= the store assigns the id. "?id=" with no value passes "" rather than null.
        String id = firstQueryParam(exchange, "id");
        AppRecord r = dataRouter.storeFor(app).put(app, collection, id, doc, null);
        // Audits with r.id() because the id may have been assigned by the store.
        auditLog.record(user.userId(), "APP_DATA_PUT", resource(app, collection, r.id()), true);
        PulseHttpServer.sendJsonResponse(exchange, 200, toJson(r));
    }

    /** READ — GET .../records/{id}. */
    private void read(HttpExchange exchange, JwtClaims user, String app, String collection, String id)
            throws IOException {
        if (!canRead(exchange, app, collection)) return;
        Optional<AppRecord> r = dataRouter.storeFor(app).get(app, collection, id);
        if (r.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Record not found"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, toJson(r.get()));
    }

    /** WRITE — PUT .../records/{id} (explicit id) — upsert, optionally guarded by If-Match. */
    private void upsert(HttpExchange exchange, JwtClaims user, String app, String collection, String id)
            throws IOException {
        if (!canWrite(exchange, app, collection)) return;
        String doc = validJsonBody(exchange);
        if (doc == null) return;
        // A missing If-Match gives null, which makes the put unconditional.
        Long expected = ifMatchVersion(exchange);
        AppRecord r = dataRouter.storeFor(app).put(app, collection, id, doc, expected);
        auditLog.record(user.userId(), "APP_DATA_PUT", resource(app, collection, id), true);
        PulseHttpServer.sendJsonResponse(exchange, 200, toJson(r));
    }

    /** DELETE — DELETE .../records/{id}. */
    private void delete(HttpExchange exchange, JwtClaims user, String app, String collection, String id)
            throws IOException {
        if (!canWrite(exchange, app, collection)) return;
        boolean removed = dataRouter.storeFor(app).delete(app, collection, id);
        // The attempt is audited even when nothing was removed, with success false, before the 404
        // is sent.
        auditLog.record(user.userId(), "APP_DATA_DELETE", resource(app, collection, id), removed);
        if (!removed) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Record not found"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("deleted", id));
    }

    /** FILTER — POST .../query (body: {@code {"where":{...},"orderBy":{...},"limit":n,"offset":n}}). */
    private void query(HttpExchange exchange, JwtClaims user, String app, String collection) throws IOException {
        if (!canRead(exchange, app, collection)) return;
        String body = PulseHttpServer.readRequestBody(exchange);
        AppDataFilter filter = new AppDataFilter();
        // An empty body queries with a default AppDataFilter.
        if (body != null && !body.isBlank()) {
            JsonNode q;
            try {
                q = MAPPER.readTree(body);
            } catch (Exception e) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON query"));
                return;
            }
            // Values are flattened with asText: 5 becomes "5", and nested objects or arrays become
            // "".
            JsonNode where = q.get("where");
            if (where != null && where.isObject()) {
                where.fields().forEachRemaining(e -> filter.where(e.getKey(), e.getValue().asText()));
            }
            JsonNode orderBy = q.get("orderBy");
            if (orderBy != null && orderBy.isObject()) {
                // An orderBy object without "field" sorts on updated_at, and it sorts descending
                // unless "descending" is false.
                filter.orderBy(orderBy.path("field").asText("updated_at"),
                        orderBy.path("descending").asBoolean(true));
            }
            // asInt turns non-numeric values into 0. No bounds are applied in this method.
            if (q.has("limit")) filter.limit(q.get("limit").asInt());
            if (q.has("offset")) filter.offset(q.get("offset").asInt());
        }
        List<AppRecord> rows = dataRouter.storeFor(app).query(app, collection, filter);
        List<Object> out = new ArrayList<>(rows.size());
        for (AppRecord r : rows) out.add(toJson(r));
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("records", out));
    }

    // ── Permission gating ───────────────────────────────────────────

    /** Read ops need "app.data.read" on the collection resource. */
    private boolean canRead(HttpExchange exchange, String app, String collection) throws IOException {
        // The resource is always collection-level (the id is never passed), so grants apply per
        // collection, e.g. "app:shop/orders".
        return server == null
                || server.requirePermissionOrLegacyAdmin(exchange, "app.data.read",
                        resource(app, collection, null));
    }

    /** Write ops (CREATE/WRITE/DELETE) need "app.data.write". */
    private boolean canWrite(HttpExchange exchange, String app, String collection) throws IOException {
        return server == null
                || server.requirePermissionOrLegacyAdmin(exchange, "app.data.write",
                        resource(app, collection, null));
    }

    // ── Helpers ─────────────────────────────────────────────────────

    /** Reads + parses the body as a JSON document; null on bad/missing JSON (400 already sent). */
    private String validJsonBody(HttpExchange exchange) throws IOException {
        String body = PulseHttpServer.readRequestBody(exchange);
        if (body == null || body.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Request body (a JSON document) is required"));
            return null;
        }
        try {
            // The original text is stored, not the parsed tree, so the caller's formatting and key
            // order are kept.
            MAPPER.readTree(body);     // validate only — store the original text
            return body;
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON document"));
            return null;
        }
    }

    private Long ifMatchVersion(HttpExchange exchange) {
        String h = exchange.getRequestHeaders().getFirst("If-Match");
        if (h == null || h.isBlank()) return null;
        try {
            // Surrounding quotes are stripped, so an ETag-style "\"3\"" reads as 3. A weak tag
            // such as W/"3" still fails and becomes a 400.
            return Long.parseLong(h.trim().replace("\"", ""));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("If-Match must be a numeric version");
        }
    }

    /**
     * The first matching pair wins. A key given without "=" is skipped, keys are compared
     * undecoded, and "+" in the value decodes to a space.
     */
    private String firstQueryParam(HttpExchange exchange, String key) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return null;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq >= 0 ? pair.substring(0, eq) : pair;
            if (k.equals(key) && eq >= 0) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private Map<String, Object> toJson(AppRecord r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("app", r.app());
        m.put("collection", r.collection());
        m.put("id", r.id());
        m.put("version", r.version());
        m.put("createdAt", r.createdAt());
        m.put("updatedAt", r.updatedAt());
        try {
            // The doc is re-parsed so the response embeds JSON rather than a quoted string. Stored
            // text that no longer parses is returned as a raw string.
            m.put("doc", MAPPER.readTree(r.doc()));
        } catch (Exception e) {
            m.put("doc", r.doc());
        }
        return m;
    }

    /**
     * Produces "app:shop/orders" or, with an id, "app:shop/orders/42". The same string is used for
     * permission checks and audit entries.
     */
    private String resource(String app, String collection, String id) {
        String base = "app:" + app + "/" + collection;
        return id == null ? base : base + "/" + id;
    }
}
