package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.component.admin.NamespaceAdmin;
import com.cydato.pulse.component.admin.NamespaceDescription;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST API handler for namespace administration: {@code /api/admin/namespaces}.
 *
 * <p>Exposes the {@link NamespaceAdmin} surface over HTTP.
 *
 * <p>Routes (all require {@code org.admin.tenant-configure}; POST also writes
 * to the admin audit log):
 * <ul>
 *   <li>{@code GET  /api/admin/namespaces} — list all.</li>
 *   <li>{@code POST /api/admin/namespaces} — create
 *       {@code {"name": "team-a", "labels": {...}, "quotas": {...}}}.
 *       Idempotent — re-POSTing an existing name returns the current
 *       description (200), not 409, so the call is safe to retry.</li>
 *   <li>{@code GET  /api/admin/namespaces/{name}} — describe one.</li>
 * </ul>
 *
 * <p>A backend that throws {@link UnsupportedOperationException} is surfaced
 * as a 501 payload instead of a connection reset.
 */
public final class NamespaceAdminHandler {

    private static final Logger log = LoggerFactory.getLogger(NamespaceAdminHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String PREFIX = "/api/admin/namespaces";

    private final NamespaceAdmin namespaces;
    private final AuditStore audit;
    /**
     * Set by registerRoutes, and dispatch dereferences it, so routes must be registered before any
     * request arrives.
     */
    private PulseHttpServer server;

    public NamespaceAdminHandler(NamespaceAdmin namespaces, AuditStore audit) {
        this.namespaces = namespaces;
        this.audit = audit;
    }

    public void registerRoutes(PulseHttpServer server) {
        this.server = server;
        server.addRoute(PREFIX, this::dispatch);
    }

    /** HTTP-agnostic result: status code + body map, for direct handler tests. */
    record Result(int status, Object body) {}

    private void dispatch(HttpExchange exchange) throws IOException {
        // Permission is checked before the body is read or anything is audited.
        if (!server.requirePermission(exchange,
                "org.admin.tenant-configure", "namespaces")) {
            return;
        }

        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod().toUpperCase();
        // The tail is the path after the prefix, e.g. "/api/admin/namespaces/team-a" gives
        // "/team-a". The bare prefix gives "".
        String tail = path.length() > PREFIX.length() ? path.substring(PREFIX.length()) : "";
        String body = "POST".equals(method) ? PulseHttpServer.readRequestBody(exchange) : null;
        JwtClaims caller = PulseHttpServer.currentUser();
        // Audit entries for requests without a resolved user are attributed to "unknown".
        String userId = caller == null ? "unknown" : caller.userId();

        Result r = handle(method, tail, body);

        // Only POST is audited. Success means any 2xx, so the 200 returned for an existing
        // namespace also counts as success.
        if ("POST".equals(method)) {
            audit.record(userId, "NAMESPACE_PROVISION", "namespace",
                    r.status() >= 200 && r.status() < 300, "status=" + r.status());
        }
        PulseHttpServer.sendJsonResponse(exchange, r.status(), r.body());
    }

    /** Pure dispatch over (method, path-tail, body) — no HttpExchange, so it is
     *  directly unit-testable. */
    Result handle(String method, String tail, String body) {
        // "" or "/" addresses the collection. Anything else is one percent-decoded name, e.g.
        // "/team%20a" gives "team a".
        String name = (tail.isEmpty() || "/".equals(tail))
                ? ""
                : decode(stripLeadingSlash(tail));

        try {
            if (name.isEmpty()) {
                return switch (method) {
                    case "GET" -> new Result(200, Map.of("namespaces", listAsMaps()));
                    case "POST" -> create(body);
                    default -> methodNotAllowed("GET, POST");
                };
            }
            return switch (method) {
                case "GET" -> new Result(200, toMap(namespaces.describeNamespace(name)));
                default -> methodNotAllowed("GET");
            };
        } catch (UnsupportedOperationException e) {
            // Namespaces unavailable in this deployment: answer with a JSON body
            // the UI can render, never a TCP reset.
            return new Result(501, Map.of(
                    "error", "namespace admin is not available in this deployment",
                    "detail", String.valueOf(e.getMessage())));
        } catch (IllegalArgumentException e) {
            // IAE signals not-found (GET) or invalid input (POST).
            return classifyIae(method, name, e);
        } catch (RuntimeException e) {
            // RuntimeException is caught last because both more specific catches above are its
            // subclasses.
            log.warn("namespace admin {} {} failed", method, name, e);
            return new Result(500, Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    /** POST: decode {@code {name, labels, quotas}}, delegate to {@link NamespaceAdmin},
     *  and return the resulting description. If creation fails but the name can be
     *  described, returns it with 200 (so the call remains retry-safe); otherwise 400. */
    private Result create(String body) {
        // An empty body becomes an empty map, so the missing name is rejected with 400.
        // Unparseable JSON throws IAE outside the try below.
        Map<String, Object> req = parse(body);
        String name = str(req.get("name"));
        if (name.isBlank()) {
            return new Result(400, Map.of("error", "body must include a non-blank \"name\""));
        }
        Map<String, String> labels = stringMap(req.get("labels"));
        Map<String, Long> quotas = longMap(req.get("quotas"));

        try {
            namespaces.createNamespace(name, labels, quotas);
            // A fresh creation answers 201, and an existing namespace answers 200.
            return new Result(201, toMap(namespaces.describeNamespace(name)));
        } catch (IllegalArgumentException e) {
            // Already-exists → converge: self-describe instead of erroring on retry.
            NamespaceDescription existing = tryDescribe(name);
            if (existing != null) return new Result(200, toMap(existing));
            return new Result(400, Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    /** Classify an {@link IllegalArgumentException}: GET → 404 not-found; otherwise 400. */
    private Result classifyIae(String method, String name, IllegalArgumentException e) {
        // For GET, every IAE is reported as not-found, whatever its message.
        if ("GET".equals(method)) {
            return new Result(404, Map.of("error", "namespace not found: " + name));
        }
        return new Result(400, Map.of("error", String.valueOf(e.getMessage())));
    }

    private NamespaceDescription tryDescribe(String name) {
        try {
            return namespaces.describeNamespace(name);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private List<Map<String, Object>> listAsMaps() {
        return namespaces.listNamespaces().stream().map(NamespaceAdminHandler::toMap).toList();
    }

    private static Map<String, Object> toMap(NamespaceDescription d) {
        // LinkedHashMap keeps the JSON key order and, unlike Map.of, accepts the null createdAt.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", d.name());
        m.put("status", d.status());
        m.put("isDefault", d.isDefault());
        m.put("labels", d.labels());
        m.put("quotas", d.quotas());
        m.put("createdAt", d.createdAt() == null ? null : d.createdAt().toString());
        return m;
    }

    // ---- small parsing helpers ----

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String body) {
        if (body == null || body.isBlank()) return Map.of();
        try {
            // JSON that is not an object, e.g. an array, fails binding with an IOException and is
            // reported as invalid.
            return MAPPER.readValue(body, Map.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid JSON body: " + e.getMessage());
        }
    }

    private static Map<String, String> stringMap(Object o) {
        if (o instanceof Map<?, ?> in) {
            Map<String, String> out = new LinkedHashMap<>();
            // Values are stringified, so a JSON null label becomes the text "null".
            in.forEach((k, v) -> out.put(String.valueOf(k), String.valueOf(v)));
            return out;
        }
        return Map.of();
    }

    private static Map<String, Long> longMap(Object o) {
        if (o instanceof Map<?, ?> in) {
            Map<String, Long> out = new LinkedHashMap<>();
            in.forEach((k, v) -> {
                // Numbers are truncated, e.g. 2.9 becomes 2. Numeric strings such as " 5 " are
                // parsed, while null and non-numeric values are dropped.
                if (v instanceof Number n) out.put(String.valueOf(k), n.longValue());
                else if (v != null) {
                    try { out.put(String.valueOf(k), Long.parseLong(v.toString().trim())); }
                    catch (NumberFormatException ignored) { /* skip non-numeric quota value */ }
                }
            });
            return out;
        }
        return Map.of();
    }

    /**
     * Null maps to "", so a missing "name" fails the isBlank check.
     */
    private static String str(Object o) { return o == null ? "" : o.toString().trim(); }

    private static String stripLeadingSlash(String s) {
        return s.startsWith("/") ? s.substring(1) : s;
    }

    private static String decode(String s) {
        // A literal '+' in a path stays a '+' rather than becoming a space.
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Result methodNotAllowed(String allow) {
        return new Result(405, Map.of("error", "method not allowed; allowed: " + allow));
    }
}
