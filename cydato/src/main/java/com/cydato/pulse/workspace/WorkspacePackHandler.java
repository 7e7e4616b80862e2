/*
 * Serves JSON routes that let each user switch plugin packs on and off, preview a pack against the
 * plugins the embedded MCP server reports, manage their own custom packs, and list plugins
 * filtered by their active packs. A pack id is resolved in the canonical registry first and then
 * in the custom store. Active state and history live in the workspace store, and every successful
 * write also goes to the audit log. Handlers find the caller through
 * PulseHttpServer.currentUser(), so that thread-local must be set before a handler runs;
 * registerForTesting sets it itself. Install, connect and display-name data come from fresh
 * mcpServer.listPlugins() calls.
 */
package com.cydato.pulse.workspace;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.api.template.McpPack;
import com.cydato.pulse.api.template.McpPackRegistry;
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST routes for the PULSE MCP "workspace pack" model — the per-user subset of MCP-library
 * plugins each user has activated, plus user-defined custom packs that group plugins into
 * thematic bundles.
 *
 * <p>Routes ({@code /api/pulse/workspace/*}):</p>
 * <ul>
 *   <li><b>{@code GET /api/pulse/workspace/packs}</b> → active pack ids + recently-used
 *       history (last 20).</li>
 *   <li><b>{@code POST /api/pulse/workspace/packs/:id/activate}</b> → activate a pack.</li>
 *   <li><b>{@code DELETE /api/pulse/workspace/packs/:id}</b> → deactivate a pack.</li>
 *   <li><b>{@code GET /api/pulse/workspace/packs/:id/preview}</b> → pack summary + its
 *       plugins + missing-count (plugins not yet installed in {@link EmbeddedMcpServer}).</li>
 *   <li><b>{@code GET /api/pulse/workspace/packs/custom}</b> → caller's own custom packs.</li>
 *   <li><b>{@code POST /api/pulse/workspace/packs/custom}</b> → create.</li>
 *   <li><b>{@code PUT /api/pulse/workspace/packs/custom/:id}</b> → update (owner-only).</li>
 *   <li><b>{@code DELETE /api/pulse/workspace/packs/custom/:id}</b> → delete (owner-only;
 *       also force-deactivates across all users).</li>
 * </ul>
 *
 * <p>Additionally on the generic plugin namespace:</p>
 * <ul>
 *   <li><b>{@code GET /api/pulse/workspace/plugins?showAll=true}</b> → filtered list by the
 *       caller's active packs. {@code showAll=true} bypasses the filter; with no packs active
 *       the full installed list is returned as well.</li>
 * </ul>
 *
 * <p>Every read/write uses the authenticated {@link JwtClaims#userId()}. JWTs without a userId
 * fall back to the single-user ID.</p>
 */
public final class WorkspacePackHandler {

    private static final Logger log = LoggerFactory.getLogger(WorkspacePackHandler.class);
    /**
     * Shared Jackson mapper, used only by readBody to parse custom-pack bodies into a generic map.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Maximum number of history entries returned. */
    static final int HISTORY_LIMIT = 20;

    /**
     * Per-user active pack ids and activation history, read by the root listing and the plugin
     * filter and written by activate, deactivate and the custom-delete cascade.
     */
    private final WorkspacePackStore workspaceStore;
    /**
     * User-owned custom packs, consulted whenever a pack id is not found in the canonical
     * registry, and also by the plugin union.
     */
    private final CustomPackStore customStore;
    /**
     * Canonical packs looked up by id; in preview a hit here wins over a custom pack with the same
     * id.
     */
    private final McpPackRegistry packRegistry;
    /**
     * Only source of installed, connected and display-name data; each helper below lists plugins
     * again rather than caching.
     */
    private final EmbeddedMcpServer mcpServer;
    private final AuditStore auditLog;

    public WorkspacePackHandler(WorkspacePackStore workspaceStore, CustomPackStore customStore,
                                McpPackRegistry packRegistry, EmbeddedMcpServer mcpServer,
                                AuditStore auditLog) {
        // All five collaborators are required, so a missing one fails at construction with the
        // parameter name as message instead of on the first request.
        this.workspaceStore = Objects.requireNonNull(workspaceStore, "workspaceStore");
        this.customStore = Objects.requireNonNull(customStore, "customStore");
        this.packRegistry = Objects.requireNonNull(packRegistry, "packRegistry");
        this.mcpServer = Objects.requireNonNull(mcpServer, "mcpServer");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
    }

    /**
     * Register the workspace-pack routes plus the filtered-plugins route on
     * the production {@code PulseHttpServer}.
     *
     * <p>Routes added:</p>
     * <ul>
     *   <li>{@code /api/pulse/workspace/packs} — exact: GET list</li>
     *   <li>{@code /api/pulse/workspace/packs/} — prefix router for id-keyed paths</li>
     *   <li>{@code /api/pulse/workspace/plugins} — exact: filtered list GET</li>
     * </ul>
     */
    public void register(PulseHttpServer server) {
        // The root path only lists; id-keyed paths go through the trailing-slash route, whose
        // prefix packIdRouter strips by fixed length.
        server.addRoute("/api/pulse/workspace/packs", workspacePacksRoot());
        server.addRoute("/api/pulse/workspace/packs/", packIdRouter());
        server.addRoute("/api/pulse/workspace/plugins", filteredPluginsHandler());
    }

    /**
     * Test-only registration that sets the current user from a supplied {@link JwtClaims}
     * supplier for each request.
     */
    public void registerForTesting(HttpServer server, Supplier<JwtClaims> userSupplier) {
        // JDK HttpServer contexts match by path prefix, so this one context receives both the root
        // and every id path, and the exact comparison picks the handler.
        server.createContext("/api/pulse/workspace/packs", exchange -> {
            String path = exchange.getRequestURI().getPath();
            HttpHandler delegate;
            if (path.equals("/api/pulse/workspace/packs")) {
                delegate = workspacePacksRoot();
            } else {
                delegate = packIdRouter();
            }
            // Wrapping each request in withUser makes userId() inside the handlers see the
            // supplied claims.
            withUser(userSupplier, delegate).handle(exchange);
        });
        // The plugins route gets the same per-request user wrapping as the pack routes.
        server.createContext("/api/pulse/workspace/plugins",
                withUser(userSupplier, filteredPluginsHandler()));
    }

    private static HttpHandler withUser(Supplier<JwtClaims> supplier, HttpHandler inner) {
        // Fetches claims per request, puts them in the server's user thread-local for the duration
        // of the inner handler, and clears it in finally. A pooled worker thread therefore does
        // not carry one request's user into the next. With a null supplier or null claims nothing
        // is set, and the handler sees whatever currentUser() returns.
        return exchange -> {
            JwtClaims claims = supplier == null ? null : supplier.get();
            ThreadLocal<JwtClaims> tl = currentUserThreadLocal();
            try {
                if (claims != null && tl != null) tl.set(claims);
                inner.handle(exchange);
            } finally {
                // Removal runs even when no claims were set, and even when the inner handler
                // throws.
                if (tl != null) tl.remove();
            }
        };
    }

    /**
     * Reads PulseHttpServer's private static CURRENT_USER field by reflection on every call. If
     * the field is missing or cannot be read, the result is null and withUser runs the handler
     * without setting a user.
     */
    @SuppressWarnings("unchecked")
    private static ThreadLocal<JwtClaims> currentUserThreadLocal() {
        try {
            Field f = PulseHttpServer.class.getDeclaredField("CURRENT_USER");
            f.setAccessible(true);
            return (ThreadLocal<JwtClaims>) f.get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    // ── /api/pulse/workspace/packs (root) ───────────────────────────────

    private HttpHandler workspacePacksRoot() {
        return exchange -> {
            // Only GET is served here. The response pairs the active ids with at most
            // HISTORY_LIMIT history rows, with each timestamp rendered through toString.
            String method = exchange.getRequestMethod().toUpperCase();
            if (!"GET".equals(method)) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            String userId = userId();
            List<String> active = workspaceStore.activePacks(userId);
            List<WorkspacePackStore.HistoryEntry> history = workspaceStore.history(userId, HISTORY_LIMIT);
            List<Map<String, Object>> historyView = new ArrayList<>(history.size());
            // Copies each history entry into an ordered map so the JSON keys keep this order.
            for (var h : history) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("packId", h.packId());
                row.put("lastUsedAt", h.lastUsedAt().toString());
                row.put("activatedAt", h.activatedAt().toString());
                row.put("isActive", h.isActive());
                historyView.add(row);
            }
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "active", active,
                    "history", historyView
            ));
        };
    }

    // ── /api/pulse/workspace/packs/* (id-routed) ────────────────────────

    private HttpHandler packIdRouter() {
        return exchange -> {
            // Strips the fixed prefix and then one more leading slash, so a doubled slash after
            // packs resolves like a single one. For example, POST on the path ending
            // packs/sales/activate gives rest "sales/activate", and DELETE on the path ending
            // packs/sales gives rest "sales".
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod().toUpperCase();
            String rest = path.substring("/api/pulse/workspace/packs/".length());
            if (rest.startsWith("/")) rest = rest.substring(1);

            // custom/* — custom-pack routes
            if (rest.equals("custom") || rest.startsWith("custom/")) {
                handleCustom(exchange, method, rest);
                return;
            }

            // <id>/activate, <id>/preview, DELETE <id>
            if (rest.endsWith("/activate")) {
                if (!"POST".equals(method)) {
                    PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                    return;
                }
                // Drops the suffix: "sales/activate" minus the 9 characters of "/activate" leaves
                // "sales".
                String packId = rest.substring(0, rest.length() - "/activate".length());
                handleActivate(exchange, packId);
                return;
            }
            if (rest.endsWith("/preview")) {
                if (!"GET".equals(method)) {
                    PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                    return;
                }
                String packId = rest.substring(0, rest.length() - "/preview".length());
                handlePreview(exchange, packId);
                return;
            }
            // Deactivation needs a single non-blank path segment; blank or multi-segment ids fall
            // through to the 404 below.
            if ("DELETE".equals(method) && !rest.isBlank() && !rest.contains("/")) {
                handleDeactivate(exchange, rest);
                return;
            }
            // Anything unmatched ends here, including GET on a bare id and any request on the bare
            // prefix, where rest is empty.
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                    "error", "No workspace route for " + method + " " + path));
        };
    }

    private void handleActivate(HttpExchange exchange, String packId) throws IOException {
        // The existence check runs before any write, so ids unknown to both the registry and the
        // custom store never enter the active set.
        if (packId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "packId required"));
            return;
        }
        if (!packExists(packId)) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown pack: " + packId));
            return;
        }
        String userId = userId();
        workspaceStore.activate(userId, packId);
        // The activatedAt in the response is taken here after the store call, not read back from
        // the store.
        Instant now = Instant.now();
        auditLog.record(userId, "WORKSPACE_PACK_ACTIVATE", "pack:" + packId, true, "active=true");
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "packId", packId,
                "active", true,
                "activatedAt", now.toString()
        ));
    }

    private void handleDeactivate(HttpExchange exchange, String packId) throws IOException {
        // No existence check is made here, so an unknown or already inactive id still gets 200 and
        // an audit record, with the store call deciding what changes.
        if (packId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "packId required"));
            return;
        }
        String userId = userId();
        workspaceStore.deactivate(userId, packId);
        auditLog.record(userId, "WORKSPACE_PACK_DEACTIVATE", "pack:" + packId, true, "active=false");
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "packId", packId,
                "active", false
        ));
    }

    private void handlePreview(HttpExchange exchange, String packId) throws IOException {
        if (packId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "packId required"));
            return;
        }
        // Looks in the registry first and falls back to the custom store only when there is no
        // canonical pack. The custom lookup uses the id alone, without the caller's userId.
        Optional<Map<String, Object>> meta = canonicalMeta(packId);
        List<String> pluginIds;
        if (meta.isPresent()) {
            pluginIds = canonicalPluginIds(packId);
        } else {
            Optional<CustomPackStore.CustomPack> cp = customStore.get(packId);
            if (cp.isEmpty()) {
                PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown pack: " + packId));
                return;
            }
            meta = Optional.of(customMeta(cp.get()));
            pluginIds = cp.get().pluginIds();
        }
        // Each helper lists plugins separately, and displayNameFor lists them once per row, so a
        // pack of n plugins causes n + 2 listings.
        Set<String> installed = installedPluginIds();
        Set<String> connected = connectedPluginIds();
        List<Map<String, Object>> pluginView = new ArrayList<>(pluginIds.size());
        // Counts pack plugins that are not installed. For pack [a, b, c] with only a installed,
        // missingCount is 2. Connected status is reported separately and does not affect the
        // count.
        int missing = 0;
        for (String pid : pluginIds) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("pluginId", pid);
            row.put("displayName", displayNameFor(pid));
            boolean isInstalled = installed.contains(pid);
            row.put("installed", isInstalled);
            row.put("connected", connected.contains(pid));
            // Always true here, because every row comes from the pack's own plugin list.
            row.put("inPack", true);
            pluginView.add(row);
            if (!isInstalled) missing++;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "pack", meta.get(),
                "plugins", pluginView,
                "missingCount", missing
        ));
    }

    // ── custom packs ────────────────────────────────────────────────────

    private void handleCustom(HttpExchange exchange, String method, String rest) throws IOException {
        // The exact "custom" path handles listing and creating. "custom/{id}" handles update and
        // delete, and "custom/" with nothing after it gets 400.
        if (rest.equals("custom")) {
            switch (method) {
                case "GET" -> {
                    String userId = userId();
                    // Lists only the caller's own packs, each shaped the same way as the create
                    // and update responses.
                    List<CustomPackStore.CustomPack> packs = customStore.listByUser(userId);
                    List<Map<String, Object>> view = new ArrayList<>(packs.size());
                    for (var p : packs) view.add(customMeta(p));
                    PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("packs", view));
                }
                case "POST" -> handleCustomCreate(exchange);
                default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            }
            return;
        }
        // custom/{id}
        String packId = rest.substring("custom/".length());
        if (packId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "packId required"));
            return;
        }
        switch (method) {
            case "PUT" -> handleCustomUpdate(exchange, packId);
            case "DELETE" -> handleCustomDelete(exchange, packId);
            default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    private void handleCustomCreate(HttpExchange exchange) throws IOException {
        // A null from readBody means a 400 has already been sent, so the handler just stops.
        CustomPackRequest req = readBody(exchange);
        if (req == null) return;
        if (req.name == null || req.name.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "name required"));
            return;
        }
        // readBody drops null list elements, so a body with pluginIds [null] fails here as empty.
        if (req.pluginIds == null || req.pluginIds.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "pluginIds must not be empty"));
            return;
        }
        String userId = userId();
        // The store assigns the pack id. Industries default to an empty list, while the
        // description may stay null.
        CustomPackStore.CustomPack created = customStore.create(userId, req.name, req.description,
                req.industries == null ? List.of() : req.industries, req.pluginIds);
        auditLog.record(userId, "WORKSPACE_PACK_CUSTOM_CREATE", "pack:" + created.packId(), true,
                "plugins=" + created.pluginIds().size());
        PulseHttpServer.sendJsonResponse(exchange, 200, customMeta(created));
    }

    private void handleCustomUpdate(HttpExchange exchange, String packId) throws IOException {
        CustomPackRequest req = readBody(exchange);
        // Validation matches create, and it runs before the store is touched, so a bad body
        // changes nothing.
        if (req == null) return;
        if (req.name == null || req.name.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "name required"));
            return;
        }
        if (req.pluginIds == null || req.pluginIds.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "pluginIds must not be empty"));
            return;
        }
        String userId = userId();
        Optional<CustomPackStore.CustomPack> updated = customStore.update(userId, packId, req.name,
                req.description, req.industries == null ? List.of() : req.industries, req.pluginIds);
        // An empty result covers both a missing pack and one owned by another user, and the 404
        // message does not tell them apart.
        if (updated.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                    "error", "Unknown or unowned pack: " + packId));
            return;
        }
        auditLog.record(userId, "WORKSPACE_PACK_CUSTOM_UPDATE", "pack:" + packId, true,
                "plugins=" + updated.get().pluginIds().size());
        PulseHttpServer.sendJsonResponse(exchange, 200, customMeta(updated.get()));
    }

    private void handleCustomDelete(HttpExchange exchange, String packId) throws IOException {
        // Deletion takes no body and relies on the store's ownership check, using the same 404 as
        // update.
        String userId = userId();
        boolean deleted = customStore.delete(userId, packId);
        if (!deleted) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                    "error", "Unknown or unowned pack: " + packId));
            return;
        }
        // Cascade: drop this pack from EVERY user's active set so we don't leave dangling ids.
        workspaceStore.deactivateForAllUsers(packId);
        // No detail string is recorded for deletes.
        auditLog.record(userId, "WORKSPACE_PACK_CUSTOM_DELETE", "pack:" + packId, true, null);
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("deleted", true));
    }

    // ── filtered plugin list ────────────────────────────────────────────

    /**
     * Filtered plugin list — defaults to union of the active packs' plugins. When no packs
     * are active, or {@code showAll=true} is passed, falls back to the full installed-plugin
     * catalogue.
     */
    private HttpHandler filteredPluginsHandler() {
        return exchange -> {
            // Any raw query containing the text showAll=true turns on the unfiltered list; all
            // other query content is ignored.
            if (!"GET".equals(exchange.getRequestMethod().toUpperCase())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            String query = exchange.getRequestURI().getRawQuery();
            boolean showAll = query != null && query.contains("showAll=true");
            String userId = userId();
            List<String> active = workspaceStore.activePacks(userId);
            Set<String> installed = installedPluginIds();

            // The fallback returns every installed id, sorted, with an empty filteredByPacks so
            // clients can tell no filter was applied.
            if (showAll || active.isEmpty()) {
                List<String> all = new ArrayList<>(installed);
                all.sort(String::compareTo);
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                        "plugins", all,
                        "filteredByPacks", List.of()
                ));
                return;
            }

            // For example, take active packs [p1, p2] with p1 holding {a, b} and p2 holding {b,
            // c}, and installed {a, c, d}. The union is {a, b, c}, and the output is [a, c] with
            // filteredByPacks [p1, p2]. If no plugin from the active packs is installed, the list
            // is empty rather than falling back.
            Set<String> union = unionPluginsFromPacks(active);
            // Intersect with installed so we never advertise a phantom plugin.
            List<String> out = new ArrayList<>();
            for (String pid : union) if (installed.contains(pid)) out.add(pid);
            out.sort(String::compareTo);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "plugins", out,
                    "filteredByPacks", active
            ));
        };
    }

    /** Union of plugins from every active pack id (canonical + custom). */
    Set<String> unionPluginsFromPacks(List<String> packIds) {
        // Both sources are consulted for each id, so an id present in both contributes both plugin
        // lists. The LinkedHashSet drops duplicates and keeps first-seen order.
        Set<String> out = new LinkedHashSet<>();
        for (String pid : packIds) {
            for (String plug : canonicalPluginIds(pid)) out.add(plug);
            customStore.get(pid).ifPresent(cp -> out.addAll(cp.pluginIds()));
        }
        return out;
    }

    private List<String> canonicalPluginIds(String packId) {
        // An unknown id or a pack with a null plugin list yields an empty list, so callers can
        // iterate without checks.
        return packRegistry.findById(packId)
                .map(p -> p.plugins() == null ? List.<McpPack.PackPlugin>of() : p.plugins())
                .orElse(List.of())
                .stream().map(McpPack.PackPlugin::pluginId).toList();
    }

    /**
     * True if the id names either a canonical pack or a custom pack of any owner.
     */
    private boolean packExists(String packId) {
        return packRegistry.findById(packId).isPresent()
                || customStore.get(packId).isPresent();
    }

    private Optional<Map<String, Object>> canonicalMeta(String packId) {
        // Empty when the registry has no such id, which is how handlePreview decides to try the
        // custom store. Null industries become an empty list, and source marks the origin.
        return packRegistry.findById(packId).map(p -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", p.id());
            m.put("name", p.name());
            m.put("icon", p.icon());
            m.put("description", p.description());
            m.put("industries", p.industries() == null ? List.of() : p.industries());
            m.put("source", "canonical");
            return m;
        });
    }

    private Map<String, Object> customMeta(CustomPackStore.CustomPack p) {
        // The id appears under both "id" and "packId", so clients reading canonical-style "id" or
        // custom "packId" both find it. A null description becomes an empty string.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.packId());
        m.put("packId", p.packId());
        m.put("name", p.name());
        m.put("description", p.description() == null ? "" : p.description());
        m.put("industries", p.industries());
        m.put("pluginIds", p.pluginIds());
        m.put("createdAt", p.createdAt().toString());
        m.put("updatedAt", p.updatedAt().toString());
        m.put("source", "custom");
        m.put("userId", p.userId());
        return m;
    }

    /** Distinct {@code pluginId} values of every plugin listed by the MCP server. */
    private Set<String> installedPluginIds() {
        // Entries without a pluginId are skipped; other ids are stringified and de-duplicated in
        // listing order.
        Set<String> out = new LinkedHashSet<>();
        for (Map<String, Object> entry : mcpServer.listPlugins()) {
            Object id = entry.get("pluginId");
            if (id != null) out.add(String.valueOf(id));
        }
        return out;
    }

    /** Subset of {@link #installedPluginIds} that are currently in the {@code connected} state. */
    private Set<String> connectedPluginIds() {
        // Only a Boolean TRUE counts as connected, so a missing value or the string "true" leaves
        // the plugin out.
        Set<String> out = new LinkedHashSet<>();
        for (Map<String, Object> entry : mcpServer.listPlugins()) {
            Object id = entry.get("pluginId");
            Object connected = entry.get("connected");
            if (id != null && Boolean.TRUE.equals(connected)) out.add(String.valueOf(id));
        }
        return out;
    }

    private String displayNameFor(String pluginId) {
        // Scans the listing for the first entry with this id and a non-null displayName, and falls
        // back to the id itself when none is found.
        for (Map<String, Object> entry : mcpServer.listPlugins()) {
            if (pluginId.equals(entry.get("pluginId"))) {
                Object dn = entry.get("displayName");
                if (dn != null) return String.valueOf(dn);
            }
        }
        return pluginId;
    }

    // ── user and body decoding ──────────────────────────────────────────

    private String userId() {
        // A null, missing or blank userId maps to the fixed id "single-user", so every such
        // request shares one workspace and one set of custom packs.
        JwtClaims claims = PulseHttpServer.currentUser();
        if (claims != null && claims.userId() != null && !claims.userId().isBlank()) {
            return claims.userId();
        }
        return "single-user";
    }

    private CustomPackRequest readBody(HttpExchange exchange) throws IOException {
        // An empty body is refused before parsing.
        byte[] raw = exchange.getRequestBody().readAllBytes();
        if (raw.length == 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Request body required"));
            return null;
        }
        try {
            String json = new String(raw, StandardCharsets.UTF_8);
            // The top level must be a JSON object; arrays, scalars and invalid JSON all land in
            // the catch below.
            Map<String, Object> body = MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
            CustomPackRequest req = new CustomPackRequest();
            Object name = body.get("name");
            // Non-string values are stringified, so name 42 becomes "42".
            req.name = name == null ? null : String.valueOf(name);
            Object desc = body.get("description");
            req.description = desc == null ? null : String.valueOf(desc);
            Object inds = body.get("industries");
            // Fields whose value is not a list stay null, and the callers treat them as missing.
            if (inds instanceof List<?> il) {
                List<String> dst = new ArrayList<>(il.size());
                for (Object o : il) if (o != null) dst.add(String.valueOf(o));
                req.industries = dst;
            }
            Object pl = body.get("pluginIds");
            if (pl instanceof List<?> pll) {
                List<String> dst = new ArrayList<>(pll.size());
                for (Object o : pll) if (o != null) dst.add(String.valueOf(o));
                req.pluginIds = dst;
            }
            return req;
        } catch (Exception e) {
            log.warn("Bad custom-pack body: {}", e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of(
                    "error", "Malformed JSON: " + e.getMessage()));
            return null;
        }
    }

    /**
     * Mutable holder for the parsed body. Null fields mean the key was absent or had the wrong
     * type.
     */
    private static final class CustomPackRequest {
        String            name;
        String            description;
        List<String>      industries;
        List<String>      pluginIds;
    }
}
