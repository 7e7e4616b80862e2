package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.sso.IdpConfig;
import com.cydato.pulse.security.sso.IdpConfigStore;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IdP admin REST surface.
 *
 * <p>Routes (org-scoped):</p>
 * <pre>
 * GET    /api/admin/sso/idp        — fetch the org's IdP config (404 if none)
 * PUT    /api/admin/sso/idp        — upsert the org's IdP config (secret write-only)
 * DELETE /api/admin/sso/idp        — remove the org's IdP config (404 if nothing was removed)
 * </pre>
 *
 * <p>All three are gated on {@code idp.read} / {@code idp.configure} via
 * {@link PulseHttpServer#requirePermission}. Org scope is taken from the
 * JWT's active org — there is no URL-path {@code :orgId} segment.</p>
 *
 * <p><b>Secret handling.</b> On {@code GET} a persisted
 * {@code clientSecret} is replaced with the literal {@link #SECRET_REDACTED}
 * marker. On {@code PUT} the body's {@code clientSecret} field follows three modes:</p>
 * <ul>
 *   <li>Missing or the literal {@code "***"} → KEEP existing secret.</li>
 *   <li>Empty string → CLEAR the secret.</li>
 *   <li>Any other string → NEW secret (replace).</li>
 * </ul>
 *
 * <p>Every mutation is recorded in the {@link AuditStore}.</p>
 */
public final class IdpAdminHandler {

    private static final Logger log = LoggerFactory.getLogger(IdpAdminHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Sentinel returned on GET when a secret is set — UI must not render it. */
    public static final String SECRET_REDACTED = "***";

    private final IdpConfigStore store;
    private final AuditStore audit;
    private PulseHttpServer server;

    public IdpAdminHandler(IdpConfigStore store, AuditStore audit) {
        this.store = Objects.requireNonNull(store, "store");
        this.audit = Objects.requireNonNull(audit, "audit");
    }

    public void registerRoutes(PulseHttpServer server) {
        this.server = server;
        server.addRoute("/api/admin/sso/idp", this::dispatch);
    }

    // ── Route dispatch ─────────────────────────────────────────────────

    /** The JWT-only path. Missing user yields 401, empty orgId yields 403. */
    void dispatch(HttpExchange exchange) throws IOException {
        // Authentication is checked before org scope, so an anonymous request gets 401 rather than
        // 403.
        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401,
                    Map.of("error", "Authentication required"));
            return;
        }
        // The JWT's org id is the only scope for every route, so a blank one must stop here before
        // any store access.
        String orgId = caller.orgId();
        if (orgId == null || orgId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 403,
                    Map.of("error", "No active organisation on this session"));
            return;
        }
        // Method matching ignores case, so "get" routes the same as "GET".
        String method = exchange.getRequestMethod().toUpperCase();
        switch (method) {
            case "GET" -> handleRead(exchange, caller, orgId);
            case "PUT" -> handleUpsert(exchange, caller, orgId);
            case "DELETE" -> handleDelete(exchange, caller, orgId);
            default -> PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed"));
        }
    }

    private void handleRead(HttpExchange exchange, JwtClaims caller, String orgId) throws IOException {
        if (server != null && !server.requirePermission(exchange, "idp.read", "org:" + orgId)) {
            return;
        }
        Optional<IdpConfig> cfg = store.findById(orgId);
        if (cfg.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "No IdP configured for this organisation"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, toJson(cfg.get()));
    }

    private void handleUpsert(HttpExchange exchange, JwtClaims caller, String orgId) throws IOException {
        if (server != null && !server.requirePermission(exchange, "idp.configure", "org:" + orgId)) {
            return;
        }
        // The body is parsed before the protocol is validated, so an empty or unparseable body
        // reports that error first.
        Map<String, Object> body = readBody(exchange);
        if (body == null) {
            // readBody has already sent the 400.
            return;
        }

        // Pull the previous secret so the "***" sentinel can be resolved
        // to a preserved value rather than a stored fake.
        String previousSecret = store.findById(orgId)
                .map(IdpConfig::clientSecret)
                .orElse(null);

        IdpConfig.Protocol protocol = parseProtocol(body.get("protocol"));
        if (protocol == null) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "protocol must be 'OIDC' or 'SAML'"));
            return;
        }

        String submittedSecret = stringOrNull(body.get("clientSecret"));
        String mergedSecret;
        // "***" is the same marker toJson emits, so a client that PUTs back a GET response
        // unchanged keeps the stored secret.
        if (submittedSecret == null || SECRET_REDACTED.equals(submittedSecret)) {
            mergedSecret = previousSecret;               // keep
        } else if (submittedSecret.isEmpty()) {
            mergedSecret = null;                          // explicit clear
        } else {
            mergedSecret = submittedSecret;               // rotate
        }

        // This is a full replace, not a patch. Any field absent from the body becomes null or its
        // default: enabled false, samlSignAuthn true, passwordLoginAllowed true. Only the secret
        // carries over, and createdAt/updatedAt are passed as null.
        IdpConfig cfg = new IdpConfig(
                orgId,
                protocol,
                bool(body.get("enabled"), false),
                stringOrNull(body.get("issuerUrl")),
                stringOrNull(body.get("discoveryUrl")),
                stringOrNull(body.get("clientId")),
                mergedSecret,
                stringOrNull(body.get("scopes")),
                stringOrNull(body.get("samlEntityId")),
                stringOrNull(body.get("samlSsoUrl")),
                stringOrNull(body.get("samlSloUrl")),
                stringOrNull(body.get("samlIdpCertPem")),
                bool(body.get("samlSignAuthn"), true),
                stringOrNull(body.get("groupsClaim")),
                stringOrNull(body.get("emailClaim")),
                stringOrNull(body.get("nameClaim")),
                stringOrNull(body.get("roleMappingJson")),
                bool(body.get("passwordLoginAllowed"), true),
                null, null);

        // IllegalArgumentException must be caught before RuntimeException. As its subclass, the
        // reverse order would not compile. Shape errors from the store map to 400 with its
        // message, and anything else maps to 500.
        try {
            store.save(cfg);
        } catch (IllegalArgumentException badShape) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", badShape.getMessage()));
            audit.record(caller.userId(), "IDP_CONFIG_REJECTED", "org:" + orgId, false);
            return;
        } catch (RuntimeException persistFail) {
            log.error("IdP config save failed for org {}", orgId, persistFail);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Failed to persist IdP config"));
            audit.record(caller.userId(), "IDP_CONFIG_FAILED", "org:" + orgId, false);
            return;
        }
        // Success is audited only after save returned without throwing.
        audit.record(caller.userId(), "IDP_CONFIG_UPDATED", "org:" + orgId, true);

        // Echo the persisted config (with the secret redacted) so the UI
        // can refresh its form state in a single round trip.
        Optional<IdpConfig> echo = store.findById(orgId);
        // The audit has already recorded success by this point, so a missing read-back still
        // leaves an IDP_CONFIG_UPDATED entry.
        if (echo.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Config saved but could not be read back"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, toJson(echo.get()));
    }

    private void handleDelete(HttpExchange exchange, JwtClaims caller, String orgId) throws IOException {
        if (server != null && !server.requirePermission(exchange, "idp.configure", "org:" + orgId)) {
            return;
        }
        // Deleting nothing is still audited with success true, under a distinct NOOP action. The
        // response is then 404 with {"removed": false}.
        boolean removed = store.delete(orgId);
        audit.record(caller.userId(),
                removed ? "IDP_CONFIG_DELETED" : "IDP_CONFIG_DELETE_NOOP",
                "org:" + orgId, true);
        PulseHttpServer.sendJsonResponse(exchange, removed ? 200 : 404,
                Map.of("removed", removed));
    }

    // ── JSON helpers ───────────────────────────────────────────────────

    static Map<String, Object> toJson(IdpConfig c) {
        // LinkedHashMap keeps this field order in the JSON output.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("orgId", c.orgId());
        out.put("protocol", c.protocol().name());
        out.put("enabled", c.enabled());
        out.put("issuerUrl", c.issuerUrl());
        out.put("discoveryUrl", c.discoveryUrl());
        out.put("clientId", c.clientId());
        // Secret is NEVER returned in cleartext. The UI uses the marker
        // to render a "secret is set" affordance without leaking the value.
        out.put("clientSecret", (c.clientSecret() == null || c.clientSecret().isEmpty())
                ? null : SECRET_REDACTED);
        out.put("scopes", c.scopes());
        out.put("samlEntityId", c.samlEntityId());
        out.put("samlSsoUrl", c.samlSsoUrl());
        out.put("samlSloUrl", c.samlSloUrl());
        out.put("samlIdpCertPem", c.samlIdpCertPem());
        out.put("samlSignAuthn", c.samlSignAuthn());
        out.put("groupsClaim", c.groupsClaim());
        out.put("emailClaim", c.emailClaim());
        out.put("nameClaim", c.nameClaim());
        out.put("roleMappingJson", c.roleMappingJson());
        out.put("passwordLoginAllowed", c.passwordLoginAllowed());
        out.put("createdAt", c.createdAt());
        out.put("updatedAt", c.updatedAt());
        return out;
    }

    /**
     * Returns null whenever it has already sent a 400, and the caller must then send nothing more.
     */
    private Map<String, Object> readBody(HttpExchange exchange) throws IOException {
        // The outer catch also covers IOException from reading the stream, so a read failure is
        // reported as a malformed body with 400. Valid JSON that is not an object, such as an
        // array, also fails here.
        try {
            try (InputStream in = exchange.getRequestBody()) {
                byte[] raw = in.readAllBytes();
                // This check is on raw bytes, so a whitespace-only body passes it and fails in the
                // parser instead.
                if (raw.length == 0) {
                    PulseHttpServer.sendJsonResponse(exchange, 400,
                            Map.of("error", "Request body is empty"));
                    return null;
                }
                String body = new String(raw, StandardCharsets.UTF_8);
                Map<String, Object> parsed = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
                if (parsed == null) {
                    PulseHttpServer.sendJsonResponse(exchange, 400,
                            Map.of("error", "Request body must be a JSON object"));
                }
                return parsed;
            }
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Malformed JSON body: " + e.getMessage()));
            return null;
        }
    }

    private static String stringOrNull(Object v) {
        // Non-string values keep their text form, e.g. the number 42 becomes "42".
        return v == null ? null : v.toString();
    }

    private static boolean bool(Object v, boolean defaultValue) {
        if (v instanceof Boolean b) return b;
        if (v == null) return defaultValue;
        // Text parsing yields true only for "true" in any case. "yes" or 1 gives false, not the
        // default.
        return Boolean.parseBoolean(v.toString());
    }

    private static IdpConfig.Protocol parseProtocol(Object raw) {
        // Null and any unparseable value both become null, which the caller turns into a 400.
        if (raw == null) return null;
        try {
            return IdpConfig.Protocol.parse(raw.toString());
        } catch (Exception e) {
            return null;
        }
    }
}
