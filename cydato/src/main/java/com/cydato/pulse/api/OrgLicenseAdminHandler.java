/*
 * Serves admin reads and changes of one org's licence plan: GET reports the plan in force, from
 * the per-org override when one exists or else the instance plan, while PUT stores an admin
 * override and DELETE removes it. dispatch splits the path into org id and sub-route, requires an
 * authenticated caller acting on their own org, checks the quota.bump permission once
 * registerRoutes has supplied the server, then routes by HTTP method. Both writes push the
 * resulting plan into the quota service through LicenseTierQuotas.apply and write an audit entry.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.license.EntitlementStore;
import com.cydato.pulse.license.LicensePlan;
import com.cydato.pulse.license.LicenseTierQuotas;
import com.cydato.pulse.license.PerOrgLicenseStore;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.quota.QuotaService;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin override surface for per-org licence plans.
 *
 * <p>{@code EntitlementStore} provides the instance plan;
 * {@code PerOrgLicenseStore} holds the per-org override;
 * {@code LicenseTierQuotas.apply} pushes the resulting plan into the quota
 * service so enforcement reflects the new tier immediately.
 *
 * <p>Routes (RBAC: {@code quota.bump} on {@code org:{orgId}}, caller's own org only):
 * <ul>
 *   <li>{@code GET    /api/admin/license/orgs/{orgId}} — current effective plan + provenance.</li>
 *   <li>{@code PUT    /api/admin/license/orgs/{orgId}/plan} — set per-org tier with optional expiry.</li>
 *   <li>{@code DELETE /api/admin/license/orgs/{orgId}/plan} — clear the override (org falls back to the instance plan).</li>
 * </ul>
 */
public final class OrgLicenseAdminHandler {
    private static final Logger log = LoggerFactory.getLogger(OrgLicenseAdminHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The trailing slash makes the text after the prefix start at the org id; the same string is
     * the registered route and the prefix check in dispatch.
     */
    private static final String PREFIX = "/api/admin/license/orgs/";

    private final PerOrgLicenseStore store;
    private final EntitlementStore entitlements;
    private final QuotaService quotas;
    private final AuditStore audit;
    /**
     * Set by registerRoutes; while it is still null, dispatch skips the quota.bump permission
     * check.
     */
    private PulseHttpServer server;

    /**
     * Each dependency is required; a null fails construction with a NullPointerException naming
     * the parameter.
     */
    public OrgLicenseAdminHandler(PerOrgLicenseStore store,
                                  EntitlementStore entitlements,
                                  QuotaService quotas,
                                  AuditStore audit) {
        this.store = Objects.requireNonNull(store, "store");
        this.entitlements = Objects.requireNonNull(entitlements, "entitlements");
        this.quotas = Objects.requireNonNull(quotas, "quotas");
        this.audit = Objects.requireNonNull(audit, "audit");
    }

    public void registerRoutes(PulseHttpServer server) {
        this.server = server;
        server.addRoute(PREFIX, this::dispatch);
    }

    /**
     * Path parsing example: ".../orgs/o1/plan" gives tail "o1/plan", slash 2, orgId "o1", sub
     * "plan"; ".../orgs/o1" has no slash, so sub is "" and only GET applies. "o1/plan/x" yields
     * sub "plan/x", which hits the 404 default, and the bare prefix gives a blank orgId and a 404.
     */
    void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(PREFIX)) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Not found"));
            return;
        }
        String tail = path.substring(PREFIX.length());
        int slash = tail.indexOf('/');
        String orgId = slash < 0 ? tail : tail.substring(0, slash);
        String sub = slash < 0 ? "" : tail.substring(slash + 1);
        if (orgId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Not found"));
            return;
        }
        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }
        // Cross-org guard: callers can only manage their own org.
        if (!orgId.equals(caller.orgId())) {
            // The own-org check runs before the permission check, so even a caller holding
            // quota.bump cannot touch another org; a caller with no org id never matches. Denials
            // are audited with the full path.
            audit.record(caller.userId(),
                "ADMIN_CROSS_ORG_DENIED",
                "org:" + orgId + " path:" + path, false);
            PulseHttpServer.sendJsonResponse(exchange, 403,
                Map.of("error", "Caller can only administrate their own org"));
            return;
        }
        // On a false result the handler returns without sending anything further.
        if (server != null && !server.requirePermission(exchange, "quota.bump", "org:" + orgId)) return;

        // Upper-casing lets "put" or "Delete" match the switch cases.
        String method = exchange.getRequestMethod().toUpperCase();
        switch (sub) {
            case "" -> {
                if ("GET".equals(method)) handleGet(exchange, orgId);
                else PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            }
            case "plan" -> {
                switch (method) {
                    case "PUT" -> handlePut(exchange, orgId, caller);
                    case "DELETE" -> handleDelete(exchange, orgId, caller);
                    default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                }
            }
            default -> PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Not found"));
        }
    }

    /**
     * Reports instancePlan alongside the plan in force so the caller sees both. An override
     * reports plan as its effective plan at now and declaredPlan as the stored tier, so the two
     * can differ.
     */
    private void handleGet(HttpExchange exchange, String orgId) throws IOException {
        // One instant is shared by every effectivePlan call here, so instance and override are
        // judged at the same moment.
        Instant now = Instant.now();
        // With no current entitlement the instance plan is FREE.
        LicensePlan instancePlan = entitlements.current() == null
            ? LicensePlan.FREE
            : entitlements.current().effectivePlan(now);
        Optional<PerOrgLicenseStore.OrgLicense> override = store.get(orgId);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("orgId", orgId);
        body.put("instancePlan", instancePlan.name());
        if (override.isPresent()) {
            PerOrgLicenseStore.OrgLicense ol = override.get();
            body.put("plan", ol.effectivePlan(now).name());
            body.put("declaredPlan", ol.plan().name());
            body.put("expiresAt", ol.expiresAt() == null ? null : ol.expiresAt().toString());
            body.put("source", ol.source().wireValue());
            body.put("updatedAt", ol.updatedAt().toString());
            body.put("updatedBy", ol.updatedBy());
        } else {
            body.put("plan", instancePlan.name());
            body.put("source", "instance");
            body.put("note", "No per-org override — follows the instance plan");
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    private void handlePut(HttpExchange exchange, String orgId, JwtClaims caller) throws IOException {
        Map<String, Object> body = readBody(exchange);
        // readBody has already sent a 400 when it returns null.
        if (body == null) return;
        Object planObj = body.get("plan");
        // Non-string values such as a number or null are rejected along with blank strings.
        if (!(planObj instanceof String) || ((String) planObj).isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "plan is required (FREE | PRO | ENTERPRISE)"));
            return;
        }
        LicensePlan plan;
        try {
            // Upper-casing accepts "pro" as PRO; any other name throws IllegalArgumentException
            // and yields a 400 listing the allowed plans.
            plan = LicensePlan.valueOf(((String) planObj).toUpperCase());
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of(
                "error", "Unknown plan: " + planObj,
                "allowed", List.of("FREE", "PRO", "ENTERPRISE")));
            return;
        }
        Instant expiresAt = null;
        Object expObj = body.get("expiresAt");
        // A missing, non-string or blank expiresAt leaves the override without expiry.
        if (expObj instanceof String s && !s.isBlank()) {
            try {
                expiresAt = Instant.parse(s);
            } catch (Exception e) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of(
                    "error", "expiresAt must be ISO-8601 (e.g. 2027-01-01T00:00:00Z)"));
                return;
            }
        }
        // Store first, then quotas, then audit; the quotas are applied from the saved row's
        // effective plan at now, not from the requested plan directly.
        PerOrgLicenseStore.OrgLicense row = store.upsert(orgId, plan, expiresAt,
            PerOrgLicenseStore.Source.ADMIN_OVERRIDE, caller.userId());
        // Apply the new plan's quotas right away.
        LicenseTierQuotas.apply(quotas, orgId, row.effectivePlan(Instant.now()), caller.userId());
        audit.record(caller.userId(),
            "ORG_LICENSE_OVERRIDE_SET",
            "org:" + orgId, true,
            "plan=" + plan + " expiresAt=" + expiresAt);
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("orgId", row.orgId());
        // Evaluated with a fresh instant, separate from the one used for the quota apply.
        resp.put("plan", row.effectivePlan(Instant.now()).name());
        resp.put("declaredPlan", row.plan().name());
        // Echoes the parsed request value rather than reading it back from the row.
        resp.put("expiresAt", expiresAt == null ? null : expiresAt.toString());
        resp.put("source", row.source().wireValue());
        resp.put("updatedAt", row.updatedAt().toString());
        PulseHttpServer.sendJsonResponse(exchange, 200, resp);
    }

    /**
     * clearOverride returning false means nothing was removed, so quotas and audit are left
     * untouched and a 404 is sent.
     */
    private void handleDelete(HttpExchange exchange, String orgId, JwtClaims caller) throws IOException {
        boolean cleared = store.clearOverride(orgId, caller.userId());
        if (!cleared) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                Map.of("error", "No override to clear; org already follows the instance plan"));
            return;
        }
        // Re-apply: the org now follows the current instance plan, not the
        // previous override.
        Instant now = Instant.now();
        // Re-resolved here with the same FREE fallback as handleGet, so the quotas match what a
        // following GET reports.
        LicensePlan instancePlan = entitlements.current() == null
            ? LicensePlan.FREE
            : entitlements.current().effectivePlan(now);
        LicenseTierQuotas.apply(quotas, orgId, instancePlan, caller.userId());
        audit.record(caller.userId(),
            "ORG_LICENSE_OVERRIDE_CLEARED",
            "org:" + orgId, true,
            "newInstancePlan=" + instancePlan);
        // A length of -1 sends 204 with no body; closing ends the exchange because no JSON helper
        // writes a response here.
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    /**
     * Every failure path sends its own 400 and returns null, so callers only need to return: empty
     * body, a JSON literal null, or any read or parse error.
     */
    private Map<String, Object> readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (body.length == 0) {
                PulseHttpServer.sendJsonResponse(ex, 400, Map.of("error", "Empty body"));
                return null;
            }
            Map<String, Object> parsed = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
            // The text "null" parses to a null map rather than throwing, hence this separate
            // check.
            if (parsed == null) PulseHttpServer.sendJsonResponse(ex, 400, Map.of("error", "Body must be a JSON object"));
            return parsed;
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(ex, 400, Map.of("error", "Malformed JSON: " + e.getMessage()));
            return null;
        }
    }
}
