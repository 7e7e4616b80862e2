package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.license.EntitlementStore;
import com.cydato.pulse.license.FeatureGate;
import com.cydato.pulse.license.LicenseToken;
import com.cydato.pulse.license.LicenseVerifier;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code /api/pulse/license} — Pulse feature gating.
 *
 * <ul>
 *   <li>{@code GET}    — current entitlement snapshot (plan + expiry + grace +
 *       owned templates / plugins + seat cap).</li>
 *   <li>{@code POST}   — install a license key body {@code { "token": "..." }}.
 *       An invalid token is rejected with HTTP 400.</li>
 *   <li>{@code DELETE} — clear the installed license; reverts to the FREE plan.</li>
 * </ul>
 *
 * <p>{@code POST /api/pulse/license/upgrade-url} and
 * {@code POST /api/pulse/license/buy-template-url} return marketing-site deep links
 * carrying {@code email}, {@code licenseId} and {@code source=pulse-app} query params
 * (plus {@code templateId} for the template checkout).</p>
 *
 * <p>Every route requires a signed-in user. Installing / clearing additionally requires
 * the {@code org.update_settings} permission and is audited.</p>
 */
public final class LicenseHandler {

    private static final Logger log = LoggerFactory.getLogger(LicenseHandler.class);

    private final String marketingUrl;
    private final EntitlementStore store;
    private final FeatureGate gate;
    private final AuditStore auditLog;
    private final ObjectMapper mapper = new ObjectMapper();
    /** Source of the plan/feature catalogue served by {@code GET /api/pulse/plans}. */
    private Supplier<Map<String, Object>> plansSupplier = () -> Map.of();

    /**
     * The shared {@link PulseHttpServer} this handler is registered on. Captured
     * in {@link #registerRoutes} so the mutating routes can permission-gate
     * themselves via {@link PulseHttpServer#requirePermissionOrLegacyAdmin}.
     */
    private volatile PulseHttpServer server;

    public LicenseHandler(EntitlementStore store, FeatureGate gate, AuditStore auditLog,
                          String marketingUrl) {
        this.store = Objects.requireNonNull(store, "store");
        this.gate = Objects.requireNonNull(gate, "gate");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        // A blank or missing URL falls back to the built-in pricing URL. A given URL is trimmed so
        // that the "/pricing" stripping and the "?" check in appendQuery see the bare value.
        this.marketingUrl = (marketingUrl == null || marketingUrl.isBlank())
                ? "https://vendor.example/pricing"
                : marketingUrl.trim();
    }

    /**
     * Wires the source of the plan catalogue returned by {@code GET /api/pulse/plans}.
     * A {@code null} supplier is ignored.
     */
    public void setPlansSupplier(Supplier<Map<String, Object>> supplier) {
        // Keeping the previous supplier on null means handlePlans never calls get() on null. The
        // default supplier serves an empty object.
        if (supplier != null) this.plansSupplier = supplier;
    }

    public void registerRoutes(PulseHttpServer server) {
        // Capture the server for this handler's permission-gated mutating routes.
        this.server = server;
        server.addRoute("/api/pulse/license", this::handleLicense);
        server.addRoute("/api/pulse/license/upgrade-url", this::handleUpgradeUrl);
        server.addRoute("/api/pulse/license/buy-template-url", this::handleBuyTemplateUrl);
        server.addRoute("/api/pulse/plans", this::handlePlans);
    }

    /**
     * {@code GET /api/pulse/plans} — the plan + feature catalogue for the in-app plan
     * comparison. The payload is identical for every caller.
     */
    void handlePlans(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // The supplier is called on every request, so catalogue changes show up without
        // registering the route again.
        PulseHttpServer.sendJsonResponse(exchange, 200, this.plansSupplier.get());
    }

    /** GET / POST / DELETE {@code /api/pulse/license}. */
    void handleLicense(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // Authentication is checked before the method, so an unauthenticated caller gets 401 even
        // for an unsupported method. Method matching ignores case.
        switch (exchange.getRequestMethod().toUpperCase()) {
            case "GET" -> sendSnapshot(exchange);
            case "POST" -> install(exchange, user);
            case "DELETE" -> clear(exchange, user);
            default -> PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed"));
        }
    }

    private void sendSnapshot(HttpExchange exchange) throws IOException {
        // A fresh snapshot is taken on every GET. Nothing is cached here.
        PulseHttpServer.sendJsonResponse(exchange, 200, toMap(this.gate.snapshot()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void install(HttpExchange exchange, JwtClaims user) throws IOException {
        // Installing a license changes the org's feature set — gate it via org.update_settings.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange,
                "org.update_settings", "/api/pulse/license:install")) {
            // Nothing is sent here on denial. Answering that request is left to the permission
            // call.
            return;
        }
        String body = PulseHttpServer.readRequestBody(exchange);
        String token;
        try {
            // Any parse failure lands in the catch as 400. That includes a body of "null", whose
            // parsed.get throws.
            Map parsed = mapper.readValue(body, Map.class);
            Object v = parsed.get("token");
            // Non-string values are stringified before verification, e.g. a numeric 123 becomes
            // "123".
            token = v == null ? null : String.valueOf(v).trim();
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Malformed JSON body"));
            return;
        }
        if (token == null || token.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Missing 'token' field"));
            return;
        }
        try {
            // The snapshot is read after install so the response shows the new plan. The audit
            // detail holds plan, email and kid, never the token itself.
            LicenseToken installed = this.store.install(token);
            auditLog.record(user.userId(), "LICENSE_INSTALL",
                    "plan=" + installed.plan() + " email=" + installed.email() + " kid=" + installed.kid(),
                    true);
            PulseHttpServer.sendJsonResponse(exchange, 200, toMap(this.gate.snapshot()));
        } catch (LicenseVerifier.InvalidLicenseException bad) {
            auditLog.record(user.userId(), "LICENSE_INSTALL_FAILED", bad.getMessage(), false);
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", bad.getMessage()));
        } catch (IOException e) {
            log.warn("License persist failed: {}", e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Failed to persist license: " + e.getMessage()));
        }
    }

    private void clear(HttpExchange exchange, JwtClaims user) throws IOException {
        // Clearing a license reverts the org's plan — gate it via org.update_settings.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange,
                "org.update_settings", "/api/pulse/license:clear")) {
            return;
        }
        try {
            // The audit entry is written only after clear succeeds. An IOException skips it and
            // answers 500.
            this.store.clear();
            auditLog.record(user.userId(), "LICENSE_CLEAR", "reverted to FREE", true);
            PulseHttpServer.sendJsonResponse(exchange, 200, toMap(this.gate.snapshot()));
        } catch (IOException e) {
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Failed to clear license: " + e.getMessage()));
        }
    }

    /**
     * {@code POST /api/pulse/license/upgrade-url} — returns the marketing URL with the
     * user's attribution query params appended.
     */
    void handleUpgradeUrl(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // queryFor dereferences this token without a null check, so current() must yield a token
        // even when no license is installed.
        LicenseToken tok = this.store.current();
        String url = appendQuery(marketingUrl, queryFor(tok, user, null));
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("url", url));
    }

    /**
     * {@code POST /api/pulse/license/buy-template-url} — returns the per-template
     * checkout deep link. Body: {@code { "templateId": "<id>" }}. The resulting URL points
     * at {@code <marketingUrl>/checkout/template} (with a trailing {@code /pricing} stripped).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void handleBuyTemplateUrl(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        String body = PulseHttpServer.readRequestBody(exchange);
        String templateId;
        try {
            Map parsed = mapper.readValue(body, Map.class);
            Object v = parsed.get("templateId");
            templateId = v == null ? null : String.valueOf(v).trim();
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Malformed JSON body"));
            return;
        }
        if (templateId == null || templateId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Missing 'templateId' field"));
            return;
        }
        LicenseToken tok = this.store.current();
        // One trailing "/pricing" or "/pricing/" is removed, e.g. a base ending in "/pricing/"
        // becomes "<base>/checkout/template". Any other base just gets "/checkout/template"
        // appended.
        String base = marketingUrl.replaceAll("/pricing/?$", "") + "/checkout/template";
        String url = appendQuery(base, queryFor(tok, user, templateId));
        // The echoed templateId is the trimmed value, matching what went into the URL.
        PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("url", url, "templateId", templateId));
    }

    /** Serialises a {@link FeatureGate.Snapshot} into the JSON shape the UI expects. */
    static Map<String, Object> toMap(FeatureGate.Snapshot s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("plan", s.plan().name());
        // A missing expiry stays a JSON null rather than the string "null".
        m.put("planExpiresAt", s.planExpiresAt() == null ? null : s.planExpiresAt().toString());
        m.put("inGracePeriod", s.inGracePeriod());
        // Integer.MAX_VALUE is sent as null, so the UI never sees the sentinel. userSeatsMax below
        // follows the same rule.
        m.put("daysUntilHardExpiry",
                s.daysUntilHardExpiry() == Integer.MAX_VALUE ? null : s.daysUntilHardExpiry());
        m.put("ownedTemplates", s.ownedTemplates());
        m.put("ownedPluginsCommercial", s.ownedPluginsCommercial());
        m.put("userSeatsMax", s.userSeatsMax() == Integer.MAX_VALUE ? null : s.userSeatsMax());
        m.put("email", s.email());
        m.put("licenseId", s.licenseId());
        // checkedAt is the time of serialisation, not the time the license was verified.
        m.put("checkedAt", Instant.now().toString());
        return m;
    }

    /** URL-encodes a query value (UTF-8). */
    private static String enc(String v) {
        // null encodes as an empty value, giving "key=".
        if (v == null) return "";
        return URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    /** Builds the attribution query params shared by upgrade + buy-template URLs. */
    private static List<String[]> queryFor(LicenseToken tok, JwtClaims user, String templateIdOrNull) {
        List<String[]> q = new ArrayList<>();
        // templateId is added first, so it leads the query string.
        if (templateIdOrNull != null && !templateIdOrNull.isBlank()) {
            q.add(new String[] {"templateId", templateIdOrNull});
        }
        // email — prefer the license's value, else the signed-in user's username.
        String email = tok.email();
        // The username is used only when the license email is blank and a user is present.
        if ((email == null || email.isBlank()) && user != null) {
            email = user.username();
        }
        if (email != null && !email.isBlank()) q.add(new String[] {"email", email});
        // licenseId — only when one was actually installed.
        String licenseId = tok.licenseId();
        // Blank ids and "anonymous-free" produce no licenseId param.
        if (licenseId != null && !licenseId.isBlank() && !"anonymous-free".equals(licenseId)) {
            q.add(new String[] {"licenseId", licenseId});
        }
        // source is always added, so the list is never empty and appendQuery always adds a
        // separator.
        q.add(new String[] {"source", "pulse-app"});
        return q;
    }

    private static String appendQuery(String base, List<String[]> pairs) {
        if (pairs == null || pairs.isEmpty()) return base;
        StringBuilder sb = new StringBuilder(base);
        // A base that already has a query continues it with "&", e.g. "…?ref=a" becomes
        // "…?ref=a&email=…". Keys are appended as they are; only values go through enc.
        sb.append(base.contains("?") ? "&" : "?");
        for (int i = 0; i < pairs.size(); i++) {
            String[] kv = pairs.get(i);
            if (i > 0) sb.append("&");
            sb.append(kv[0]).append("=").append(enc(kv[1]));
        }
        return sb.toString();
    }
}
