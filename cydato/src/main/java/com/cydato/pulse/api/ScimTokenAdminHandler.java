package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.license.FeatureGate;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.sso.scim.ScimTokenStore;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * SCIM bearer tokens of the caller's org, beside the IdP admin routes.
 *
 * <pre>
 * GET    /api/admin/sso/scim-tokens       — list the org's tokens (no cleartext)
 * POST   /api/admin/sso/scim-tokens       — issue one ({"label": ...}); the cleartext is returned once
 * DELETE /api/admin/sso/scim-tokens/{id}  — revoke one (404 if nothing was removed)
 * </pre>
 *
 * <p>Behind the SSO licence gate (402 when it refuses), then {@code idp.read} /
 * {@code idp.configure}. Org scope is the JWT's active org.</p>
 */
public final class ScimTokenAdminHandler {

    private static final String PATH = "/api/admin/sso/scim-tokens";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ScimTokenStore tokens;
    private final FeatureGate featureGate;
    private final AuditStore audit;
    private PulseHttpServer server;

    public ScimTokenAdminHandler(ScimTokenStore tokens, FeatureGate featureGate, AuditStore audit) {
        this.tokens = Objects.requireNonNull(tokens, "tokens");
        this.featureGate = Objects.requireNonNull(featureGate, "featureGate");
        this.audit = Objects.requireNonNull(audit, "audit");
    }

    public void registerRoutes(PulseHttpServer server) {
        this.server = server;
        server.addRoute(PATH, this::dispatch);
        server.addRoute(PATH + "/", this::dispatch);
    }

    void dispatch(HttpExchange exchange) throws IOException {
        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }
        String orgId = caller.orgId();
        if (orgId == null || orgId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "No active organisation on this session"));
            return;
        }
        try {
            featureGate.requireSso();
        } catch (FeatureGate.FeatureLockedException e) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", "license_required");
            body.put("feature", e.feature().name());
            body.put("required_tier", "ENTERPRISE");
            body.put("message", e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 402, body);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String tokenId = path.length() > PATH.length() + 1 ? path.substring(PATH.length() + 1) : null;
        String method = exchange.getRequestMethod().toUpperCase();
        boolean read = "GET".equals(method);
        if (!server.requirePermission(exchange, read ? "idp.read" : "idp.configure", "org:" + orgId)) return;

        if (read && tokenId == null) {
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("tokens", tokens.listForOrg(orgId)));
        } else if ("POST".equals(method) && tokenId == null) {
            Map<?, ?> body;
            try {
                body = MAPPER.readValue(PulseHttpServer.readRequestBody(exchange), Map.class);
            } catch (IOException e) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Malformed JSON body"));
                return;
            }
            Object label = body == null ? null : body.get("label");
            if (label == null || label.toString().isBlank()) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "label is required"));
                return;
            }
            ScimTokenStore.IssuedToken issued = tokens.issue(orgId, label.toString(), caller.userId());
            audit.record(caller.userId(), "SCIM_TOKEN_ISSUED", "org:" + orgId, true, "token=" + issued.info().id());
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("token", issued.plaintext());
            out.put("info", issued.info());
            PulseHttpServer.sendJsonResponse(exchange, 201, out);
        } else if ("DELETE".equals(method) && tokenId != null) {
            boolean removed = tokens.revoke(orgId, tokenId);
            audit.record(caller.userId(), "SCIM_TOKEN_REVOKED", "org:" + orgId, removed, "token=" + tokenId);
            PulseHttpServer.sendJsonResponse(exchange, removed ? 200 : 404, Map.of("removed", removed));
        } else {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }
}
