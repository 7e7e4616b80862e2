package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.security.PulseUser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resonance REST handlers, mounted under {@code /api/resonance/}.
 */
@Deprecated(since = "2.0.0", forRemoval = true)
public final class ResonanceHandler {
    private static final Logger log = LoggerFactory.getLogger(ResonanceHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final PulseEventBus eventBus;
    private final AuditStore auditLog;
    /** Mints and resolves signed client view links. */
    private final TrackedLinkService tracker = TrackedLinkService.fromFile(trackingSecretPath());
    /** May be {@code null} when no plugin admin is available. */
    private volatile PluginAdmin pluginAdmin;
    /** May be {@code null} when workspace sessions are not enabled. */
    private volatile WorkspaceSession workspaceSession;

    /** Org-saved brand fields that {@link #withBrand} fills into AI generation settings. */
    private static final String[] BRAND_PROMPT_FIELDS;

    /**
     * Type-validates a brand field. Returns null when the value is blank or valid, otherwise an
     * error message.
     */
    static String validateBrandField(String key, String value) {
        if (value.isBlank()) {
            return null;
        }
        switch (key) {
            case "primaryColor", "accentColor" -> {
                return value.matches("#([0-9a-fA-F]{3}|[0-9a-fA-F]{6})")
                        ? null : key + " must be a hex color like #6D28D9";
            }
            case "logoUrl", "websiteUrl" -> {
                // http(s) only — rejects javascript:/data: etc.
                return value.matches("https?://\\S+") ? null : key + " must be an http(s) URL";
            }
            case "supportEmail" -> {
                return value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
                        ? null : "supportEmail must be a valid email";
            }
            default -> {
                // Free-text fields: bound the length only.
                return value.length() <= 200 ? null : key + " must be ≤ 200 characters";
            }
        }
    }

    /**
     * Merges the org's saved {@link #loadBrand brand settings} into request {@code settings}.
     * Values already present in the request win; a "Resonance" brand or product name is skipped.
     */
    private JsonNode withBrand(JsonNode settings, String orgId) {
        ObjectNode merged = (settings != null && settings.isObject())
                ? (ObjectNode) settings.deepCopy()
                : MAPPER.createObjectNode();
        Map<String, Object> brand = loadBrand(orgId);
        for (String field : BRAND_PROMPT_FIELDS) {
            Object v = brand.get(field);
            String s = v == null ? "" : String.valueOf(v).trim();
            if (s.isBlank()) continue;
            if (field.equals("brandName") && s.equals("Resonance")) continue;
            if (field.equals("productName") && s.equals("Resonance")) continue;
            if (!merged.has(field)) merged.put(field, s);
        }
        return merged;
    }

    // ── Agency mode: one workspace managing many client orgs ──
    // An agency only ever acts on the client orgs in its own registry.

    /** {@code /resonance/agency/clients} GET list + POST create. */
    void handleAgencyClients(HttpExchange exchange) throws IOException {
        var user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        String agencyOrg = OrgContext.currentOrDefault();
        String method = exchange.getRequestMethod();
        if ("POST".equalsIgnoreCase(method)) {
            JsonNode req;
            try { req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange)); }
            catch (IOException bad) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body")); return; }
            String name = req.path("name").asText("").trim();
            if (name.isBlank()) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "name is required")); return; }
            String clientOrgId = UUID.randomUUID().toString();
            ObjectNode rec = MAPPER.createObjectNode();
            rec.put("clientOrgId", clientOrgId);
            rec.put("name", name);
            rec.put("createdAt", nextConfigVersion());
            saveAgencyClient(agencyOrg, rec);
            auditLog.record(user.userId(), "RESONANCE_AGENCY_CLIENT_CREATE", "agency=" + agencyOrg + " client=" + clientOrgId, true);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("clientOrgId", clientOrgId); out.put("name", name); out.put("status", "created");
            PulseHttpServer.sendJsonResponse(exchange, 201, out);
            return;
        }
        if ("GET".equalsIgnoreCase(method)) {
            java.util.List<Map<String, Object>> clients = new ArrayList<>();
            for (Map<String, Object> c : loadAgencyClients(agencyOrg).values()) {
                String clientOrg = String.valueOf(c.get("clientOrgId"));
                Map<String, Object> row = new LinkedHashMap<>(c);
                Map<String, Object> usage = usageSnapshot(clientOrg);
                row.put("postsPublished", usage.get("postsPublished"));
                row.put("adsSpend", usage.get("adsSpend"));
                row.put("adsRevenue", usage.get("adsRevenue"));
                row.put("activePipelines", usage.get("activePipelines"));
                row.put("health", healthSnapshot(clientOrg).get("overall"));
                clients.add(row);
            }
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("clients", clients));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
    }

    /** {@code /resonance/agency/clients/{clientOrgId}[/session|/view-link]}. */
    void handleAgencyClientItem(HttpExchange exchange) throws IOException {
        var user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        String agencyOrg = OrgContext.currentOrDefault();
        String tail = exchange.getRequestURI().getPath().substring("/api/resonance/agency/clients/".length());
        String clientOrgId = tail;
        String action = "";
        int slash = tail.indexOf('/');
        if (slash >= 0) { clientOrgId = tail.substring(0, slash); action = tail.substring(slash + 1); }
        // Tenant boundary: never act on an org outside this agency's own registry.
        Map<String, Map<String, Object>> clients = loadAgencyClients(agencyOrg);
        Map<String, Object> client = clients.get(clientOrgId);
        if (client == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown client workspace"));
            return;
        }
        String method = exchange.getRequestMethod();
        if ("POST".equalsIgnoreCase(method) && action.equals("session")) {
            WorkspaceSession ws = workspaceSession;
            if (ws == null) {
                PulseHttpServer.sendJsonResponse(exchange, 501,
                        Map.of("error", "Workspace sessions are not enabled on this install."));
                return;
            }
            String name = String.valueOf(client.getOrDefault("name", clientOrgId));
            String token = ws.mint(user, clientOrgId, name);
            if (token == null || token.isBlank()) {
                PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("error", "Could not mint a workspace session."));
                return;
            }
            auditLog.record(user.userId(), "RESONANCE_AGENCY_WORKSPACE_SESSION",
                    "agency=" + agencyOrg + " client=" + clientOrgId, true);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("clientOrgId", clientOrgId);
            out.put("name", name);
            out.put("accessToken", token);
            PulseHttpServer.sendJsonResponse(exchange, 200, out);
            return;
        }
        if ("POST".equalsIgnoreCase(method) && action.equals("view-link")) {
            // Agency-minted client view links expire after 7 days.
            int ttlDays = 7;
            String token = tracker.mintViewToken(clientOrgId, ttlDays);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("clientOrgId", clientOrgId); out.put("path", "/api/resonance/view/" + token);
            out.put("expiresInDays", ttlDays);
            auditLog.record(user.userId(), "RESONANCE_AGENCY_VIEW_LINK", "client=" + clientOrgId, true);
            PulseHttpServer.sendJsonResponse(exchange, 200, out);
            return;
        }
        if ("GET".equalsIgnoreCase(method) && action.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 200, clientDashboard(clientOrgId, client));
            return;
        }
        if ("DELETE".equalsIgnoreCase(method) && action.isEmpty()) {
            ObjectNode tomb = (ObjectNode) MAPPER.valueToTree(client);
            tomb.put("deleted", true);
            tomb.put("createdAt", nextConfigVersion());
            saveAgencyClient(agencyOrg, tomb);
            auditLog.record(user.userId(), "RESONANCE_AGENCY_CLIENT_DELETE", "client=" + clientOrgId, true);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("clientOrgId", clientOrgId, "deleted", true));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
    }

    /** Agency-wide roll-up across its registered client workspaces. */
    void handleAgencyRollup(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed")); return;
        }
        String agencyOrg = OrgContext.currentOrDefault();
        Map<String, Map<String, Object>> clients = loadAgencyClients(agencyOrg);
        long postsPublished = 0, activePipelines = 0;
        double adsSpend = 0, adsRevenue = 0;
        for (Map<String, Object> c : clients.values()) {
            Map<String, Object> u = usageSnapshot(String.valueOf(c.get("clientOrgId")));
            postsPublished += ((Number) u.get("postsPublished")).longValue();
            activePipelines += ((Number) u.get("activePipelines")).longValue();
            adsSpend += ((Number) u.get("adsSpend")).doubleValue();
            adsRevenue += ((Number) u.get("adsRevenue")).doubleValue();
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("clientCount", clients.size());
        out.put("postsPublished", postsPublished);
        out.put("activePipelines", activePipelines);
        out.put("adsSpend", round2(adsSpend));
        out.put("adsRevenue", round2(adsRevenue));
        out.put("adsRoas", adsSpend > 0 ? round2(adsRevenue / adsSpend) : 0);
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    /** {@code /resonance/view/{token}} — signed, non-authenticated read-only client view. */
    void handleClientView(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed")); return;
        }
        String token = exchange.getRequestURI().getPath().substring("/api/resonance/view/".length());
        Optional<String> clientOrg = tracker.resolveViewToken(token);
        if (clientOrg.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Invalid or expired link"));
            return;
        }
        Map<String, Object> dash = clientDashboard(clientOrg.get(), Map.of("clientOrgId", clientOrg.get()));
        dash.put("readOnly", true);
        PulseHttpServer.sendJsonResponse(exchange, 200, dash);
    }

    /** A client workspace's dashboard: brand, usage and health. */
    private Map<String, Object> clientDashboard(String clientOrgId, Map<String, Object> client) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("clientOrgId", clientOrgId);
        if (client.get("name") != null) out.put("name", client.get("name"));
        out.put("brand", loadBrand(clientOrgId));
        out.put("usage", usageSnapshot(clientOrgId));
        Map<String, Object> health = healthSnapshot(clientOrgId);
        out.put("health", health.get("overall"));
        out.put("pipelines", health.get("pipelines"));
        return out;
    }

    /** Replays the agency's client registry; the newest record per client wins and tombstones remove it. */
    private Map<String, Map<String, Object>> loadAgencyClients(String agencyOrg) {
        Map<String, long[]> seenAt = new LinkedHashMap<>();
        Map<String, Map<String, Object>> latest = new LinkedHashMap<>();
        Set<String> deleted = new HashSet<>();
        for (StreamEvent ev : recent(agencyOrg, "resonance-agency-clients")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                String id = n.path("clientOrgId").asText("");
                if (id.isBlank()) continue;
                long ts = n.path("createdAt").asLong(0L);
                long[] prev = seenAt.get(id);
                if (prev != null && ts < prev[0]) continue;
                seenAt.put(id, new long[] {ts});
                if (n.path("deleted").asBoolean(false)) { deleted.add(id); latest.remove(id); }
                else { deleted.remove(id); latest.put(id, MAPPER.convertValue(n, Map.class)); }
            } catch (IOException ignored) {}
        }
        for (String d : deleted) latest.remove(d);
        return latest;
    }

    private void saveAgencyClient(String agencyOrg, JsonNode rec) {
        try {
            eventBus.publish(agencyOrg, "resonance-agency-clients",
                    "client:" + rec.path("clientOrgId").asText(""), MAPPER.writeValueAsString(rec));
        } catch (Exception pub) {
            log.warn("Resonance agency-client save failed: {}", pub.toString());
        }
    }

    // ── Identity ──

    /**
     * {@code /resonance/me} — user, org, roles and agency flag. GET reads it; PUT on
     * {@code /agency} toggles agency mode for the org.
     */
    void handleMe(HttpExchange exchange) throws IOException {
        var user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        String orgId = OrgContext.currentOrDefault();
        boolean agencySub = exchange.getRequestURI().getPath().endsWith("/agency");
        if (agencySub && "PUT".equalsIgnoreCase(exchange.getRequestMethod())) {
            JsonNode req;
            try { req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange)); }
            catch (IOException bad) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body")); return; }
            boolean enabled = req.path("enabled").asBoolean(false);
            ObjectNode rec = MAPPER.createObjectNode();
            rec.put("isAgency", enabled);
            rec.put("updatedAt", nextConfigVersion());
            try {
                eventBus.publish(orgId, "resonance-account", "flags", MAPPER.writeValueAsString(rec));
            } catch (Exception pub) {
                log.warn("Resonance account-flag save failed: {}", pub.toString());
                PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("error", "Could not update agency mode"));
                return;
            }
            auditLog.record(user.userId(), "RESONANCE_AGENCY_MODE", "org=" + orgId + " enabled=" + enabled, true);
            PulseHttpServer.sendJsonResponse(exchange, 200, mePayload(user, orgId));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed")); return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, mePayload(user, orgId));
    }

    private Map<String, Object> mePayload(JwtClaims user, String orgId) {
        java.util.List<String> roles = new ArrayList<>();
        if (user.roles() != null) for (PulseUser.PulseRole r : user.roles()) roles.add(String.valueOf(r));
        Map<String, Object> me = new LinkedHashMap<>();
        me.put("userId", user.userId());
        me.put("username", user.username());
        me.put("orgId", orgId);
        me.put("orgName", user.orgName());
        me.put("roles", roles);
        me.put("isAgency", isAgency(orgId));
        return me;
    }

    /** Newest agency flag wins. An operator that already manages ≥1 client workspace is agency too. */
    private boolean isAgency(String orgId) {
        if (!loadAgencyClients(orgId).isEmpty()) return true;
        boolean flag = false; long newest = -1;
        for (StreamEvent ev : recent(orgId, "resonance-account")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                long ts = n.path("updatedAt").asLong(0L);
                if (ts >= newest) { newest = ts; flag = n.path("isAgency").asBoolean(false); }
            } catch (IOException ignored) {}
        }
        return flag;
    }

    // ── Plugins ──

    /** {@code /resonance/plugins} GET — plugin matrix with connect state + setup fields. */
    void handlePlugins(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed")); return;
        }
        PluginAdmin admin = pluginAdmin;
        java.util.List<Map<String, Object>> out = new ArrayList<>();
        for (String pid : ResonancePipelineCatalog.connectablePlugins()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("pluginId", pid);
            row.put("displayName", admin != null ? admin.displayName(pid) : ResonancePipelineCatalog.pluginInfo(pid).get("displayName"));
            row.put("connected", admin != null && admin.isConnected(pid));
            java.util.List<Map<String, Object>> fields = admin != null ? admin.configFields(pid) : List.of();
            row.put("configFields", fields);
            if (admin != null) {
                // Non-secret saved values pre-fill the form so editing one field doesn't force retyping
                // the rest. "secretsSet" lists the secrets already saved (never their values).
                Map<String, String> saved = admin.currentConfig(pid);
                Map<String, Object> current = new LinkedHashMap<>();
                java.util.List<String> secretsSet = new ArrayList<>();
                for (Map<String, Object> f : fields) {
                    String key = String.valueOf(f.get("key"));
                    String val = saved.get(key);
                    if (val == null || val.isBlank()) continue;
                    if ("password".equals(f.get("type"))) secretsSet.add(key);
                    else current.put(key, val);
                }
                row.put("current", current);
                row.put("secretsSet", secretsSet);
            }
            String docs = (String) ResonancePipelineCatalog.pluginInfo(pid).get("credentialDocsUrl");
            if (docs != null) row.put("credentialDocsUrl", docs);
            out.add(row);
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("plugins", out));
    }

    /** {@code /resonance/plugins/{pluginId}/connect} POST + {@code /disconnect}. */
    void handlePluginItem(HttpExchange exchange) throws IOException {
        var user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed")); return;
        }
        String tail = exchange.getRequestURI().getPath().substring("/api/resonance/plugins/".length());
        int slash = tail.indexOf('/');
        String pluginId = slash >= 0 ? tail.substring(0, slash) : tail;
        String action = slash >= 0 ? tail.substring(slash + 1) : "";
        if (pluginId.isBlank()) { PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Missing plugin id")); return; }
        PluginAdmin admin = pluginAdmin;
        if (admin == null) { PulseHttpServer.sendJsonResponse(exchange, 503, Map.of("error", "Plugin admin not available")); return; }
        if (action.equals("connect")) {
            Map<String, String> cfg = new LinkedHashMap<>();
            try {
                JsonNode req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange));
                JsonNode c = req.has("config") ? req.get("config") : req;
                c.fields().forEachRemaining(e -> cfg.put(e.getKey(), e.getValue().asText("")));
            } catch (IOException bad) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body")); return; }
            // A secret field left blank means "keep the saved value" — merge it in before connecting,
            // so editing one field never forces retyping the others.
            Map<String, String> existing = admin.currentConfig(pluginId);
            for (Map<String, Object> f : admin.configFields(pluginId)) {
                if (!"password".equals(f.get("type"))) continue;
                String key = String.valueOf(f.get("key"));
                String submitted = cfg.get(key);
                if ((submitted == null || submitted.isBlank()) && existing.containsKey(key)
                        && !existing.get(key).isBlank()) {
                    cfg.put(key, existing.get(key));
                }
            }
            boolean connected;
            try { connected = admin.connect(pluginId, cfg); }
            catch (RuntimeException e) { PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("error", "Connect failed: " + e.getMessage())); return; }
            auditLog.record(user.userId(), "RESONANCE_PLUGIN_CONNECT", "plugin=" + pluginId, true);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("pluginId", pluginId, "connected", connected));
            return;
        }
        if (action.equals("disconnect")) {
            try { admin.disconnect(pluginId); } catch (RuntimeException ignored) {}
            auditLog.record(user.userId(), "RESONANCE_PLUGIN_DISCONNECT", "plugin=" + pluginId, true);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("pluginId", pluginId, "connected", false));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown action: " + action));
    }
}
