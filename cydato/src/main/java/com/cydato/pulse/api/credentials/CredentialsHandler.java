/*
 * Turns credential-playbook HTTP requests into calls on CredentialAcquisitionService and returns
 * the results as JSON objects. Both registered paths lead to one dispatcher. It first requires an
 * authenticated user, then splits whatever follows the prefix into a plugin id and a verb, and
 * picks a handler by verb and HTTP method. Handlers call the service and flatten its records into
 * insertion-ordered maps through toJson and playbookToJson, so the JSON keys appear in a fixed
 * order. One shared ObjectMapper parses request bodies, and status codes 401, 405, 404, 409 and
 * 400 report the failure cases.
 */
package com.cydato.pulse.api.credentials;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST handler for the credential acquisition flow. Registered on
 * {@code /api/pulse/credentials/playbooks} and its trailing-slash form.
 *
 * <h3>Endpoints</h3>
 * <pre>
 * GET    /api/pulse/credentials/playbooks                     -list status
 * GET    /api/pulse/credentials/playbooks/{pluginId}          -panel + status
 * POST   /api/pulse/credentials/playbooks/{pluginId}/submit   -store + verify
 * POST   /api/pulse/credentials/playbooks/{pluginId}/verify   -re-run verify
 * DELETE /api/pulse/credentials/playbooks/{pluginId}          -forget credentials
 * </pre>
 *
 * <h3>Security</h3>
 * Every endpoint requires an authenticated user.
 */
public final class CredentialsHandler {

    private static final Logger LOG = LoggerFactory.getLogger(CredentialsHandler.class);
    /**
     * Shared by every request; it is only ever used to read request bodies, never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final CredentialAcquisitionService service;

    public CredentialsHandler(CredentialAcquisitionService service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    /** Wire onto the given server. */
    public void registerRoutes(PulseHttpServer server) {
        // Registering both forms sends the bare path and its trailing-slash variant to the same
        // dispatcher, which then decides the endpoint from the full request path.
        server.addRoute("/api/pulse/credentials/playbooks",       this::handleListOrTail);
        server.addRoute("/api/pulse/credentials/playbooks/",      this::handleListOrTail);
    }

    /**
     * Tail-route picker: dispatches on the plugin id and the verb after it.
     * The bare path, with or without trailing slash, becomes a list call.
     */
    private void handleListOrTail(HttpExchange exchange) throws IOException {
        // The authentication check runs before any path or body parsing, so an anonymous caller
        // gets 401 even for unknown routes or wrong methods.
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401,
                    Map.of("error", "Not authenticated"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        // Upper-casing lets a lowercase method such as "get" match the "GET" comparisons below.
        String method = exchange.getRequestMethod().toUpperCase();

        if (path.equals("/api/pulse/credentials/playbooks")
                || path.equals("/api/pulse/credentials/playbooks/")) {
            if (!"GET".equals(method)) {
                PulseHttpServer.sendJsonResponse(exchange, 405,
                        Map.of("error", "Method not allowed"));
                return;
            }
            handleList(exchange);
            return;
        }

        // For "/api/pulse/credentials/playbooks/aws/submit" the tail is "aws/submit": slash is 3,
        // pluginId is "aws" and verb is "submit". For ".../aws" there is no slash, so verb is ""
        // and the request is a get or delete. A deeper path such as "aws/submit/x" gives verb
        // "submit/x" and falls to 404. A double slash gives an empty pluginId, which is passed to
        // the service as is.
        String tail = path.substring("/api/pulse/credentials/playbooks/".length());
        int slash = tail.indexOf('/');
        String pluginId = slash < 0 ? tail : tail.substring(0, slash);
        String verb     = slash < 0 ? ""   : tail.substring(slash + 1);
        switch (verb) {
            case "" -> {
                if ("GET".equals(method)) handleGetOne(exchange, pluginId);
                else if ("DELETE".equals(method)) handleDelete(exchange, pluginId);
                else PulseHttpServer.sendJsonResponse(exchange, 405,
                        Map.of("error", "Method not allowed"));
            }
            case "submit" -> {
                if ("POST".equals(method)) handleSubmit(exchange, pluginId);
                else PulseHttpServer.sendJsonResponse(exchange, 405,
                        Map.of("error", "Method not allowed"));
            }
            case "verify" -> {
                if ("POST".equals(method)) handleVerify(exchange, pluginId);
                else PulseHttpServer.sendJsonResponse(exchange, 405,
                        Map.of("error", "Method not allowed"));
            }
            // Any verb other than submit or verify is a 404, and the full path is echoed back in
            // the message.
            default -> PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Unknown route: " + path));
        }
    }

    // ── Endpoint bodies ────────────────────────────────────────────────────

    private void handleList(HttpExchange exchange) throws IOException {
        // Rows are emitted in the order the service returns them, each flattened by toJson.
        List<CredentialAcquisitionService.PlaybookStatus> rows = service.listStatus();
        List<Map<String, Object>> json = new ArrayList<>();
        for (CredentialAcquisitionService.PlaybookStatus r : rows) {
            json.add(toJson(r));
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("playbooks", json));
    }

    private void handleGetOne(HttpExchange exchange, String pluginId) throws IOException {
        // The 404 check must come before statusOf. orElseThrow relies on statusOf returning a
        // value for every plugin getPlaybook knows; if it returned empty, NoSuchElementException
        // would leave the handler.
        Optional<CredentialPlaybook> pb = service.getPlaybook(pluginId);
        if (pb.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Unknown playbook: " + pluginId));
            return;
        }
        CredentialAcquisitionService.PlaybookStatus status =
                service.statusOf(pluginId).orElseThrow();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("playbook", playbookToJson(pb.get()));
        body.put("status", toJson(status));
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    private void handleSubmit(HttpExchange exchange, String pluginId) throws IOException {
        // A "captured" value that is not a JSON object is ignored, so the service receives an
        // empty map. Keys and values are stringified with String.valueOf: {"port": 443} becomes
        // "443", and a JSON null becomes the text "null".
        Map<String, Object> body = readBody(exchange);
        Map<String, String> captured = new LinkedHashMap<>();
        Object rawCap = body.get("captured");
        if (rawCap instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                captured.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        // An absent key defaults to true. Otherwise only a case-insensitive "true" enables
        // verification, so "yes", false, or an explicit null (which becomes "null") all turn it
        // off.
        boolean runVerify = Boolean.parseBoolean(
                String.valueOf(body.getOrDefault("runVerify", "true")));

        try {
            // Only IllegalArgumentException from submit becomes a 400 response carrying its
            // message; any other exception propagates to the caller of the handler.
            CredentialAcquisitionService.SubmitResult r = service.submit(pluginId, captured, runVerify);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "pluginId",        r.pluginId(),
                    "vaultedEnvVars",  r.vaultedEnvVars(),
                    "verifyStatus",    r.verifyStatus().name(),
                    "verifyMessage",   r.verifyMessage()));
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", e.getMessage()));
        }
    }

    private void handleVerify(HttpExchange exchange, String pluginId) throws IOException {
        // An empty outcome is reported as 409 rather than 404, because the request was well formed
        // but there is nothing to verify.
        Optional<CredentialAcquisitionService.VerifyOutcome> outcome = service.reVerify(pluginId);
        if (outcome.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 409, Map.of(
                    "error", "No vaulted credentials to verify or playbook has no verify hook",
                    "pluginId", pluginId));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "pluginId", pluginId,
                "ok",       outcome.get().ok(),
                "message",  outcome.get().message()));
    }

    private void handleDelete(HttpExchange exchange, String pluginId) throws IOException {
        // The response is 200 even when zero rows were removed; the count tells the caller whether
        // anything was deleted.
        int count = service.delete(pluginId);
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "pluginId",   pluginId,
                "deletedRows", count));
    }

    // ── JSON helpers ────────────────────────────────────────────────────────

    private static Map<String, Object> readBody(HttpExchange exchange) throws IOException {
        try (InputStream is = exchange.getRequestBody()) {
            byte[] raw = is.readAllBytes();
            // An empty body yields an empty map, so handleSubmit falls back to its defaults. A
            // body that is not a JSON object makes Jackson throw an IOException, which propagates
            // out of the handler.
            if (raw.length == 0) return Map.of();
            return MAPPER.readValue(raw, new TypeReference<Map<String, Object>>() {});
        }
    }

    /**
     * Flattens a status row in a fixed key order; status and verifyStatus are emitted through
     * name() as plain strings.
     */
    private static Map<String, Object> toJson(CredentialAcquisitionService.PlaybookStatus s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pluginId",              s.pluginId());
        m.put("displayName",           s.displayName());
        m.put("category",              s.category());
        m.put("tier",                  s.tier());
        m.put("estimatedSetupMinutes", s.estimatedSetupMinutes());
        m.put("status",                s.status().name());
        m.put("verifyStatus",          s.verifyStatus().name());
        m.put("verifyMessage",         s.verifyMessage());
        return m;
    }

    /**
     * Builds the playbook panel. Steps keep the order of pb.steps(), openUrl is included only when
     * set, and a "capture" block with its field descriptors is added only for capture steps.
     */
    private static Map<String, Object> playbookToJson(CredentialPlaybook pb) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("pluginId",              pb.pluginId());
        out.put("displayName",           pb.displayName());
        out.put("category",              pb.category());
        out.put("tier",                  pb.tier());
        out.put("estimatedSetupMinutes", pb.estimatedSetupMinutes());
        out.put("signupUrl",             pb.signupUrl());
        out.put("dashboardUrl",          pb.dashboardUrl());
        out.put("prerequisites",         pb.prerequisites());
        List<Map<String, Object>> steps = new ArrayList<>();
        for (CredentialPlaybook.Step s : pb.steps()) {
            Map<String, Object> sm = new LinkedHashMap<>();
            sm.put("order", s.order());
            sm.put("title", s.title());
            sm.put("body",  s.body());
            if (s.openUrl() != null)         sm.put("openUrl", s.openUrl());
            if (s.isCaptureStep()) {
                List<Map<String, Object>> fields = new ArrayList<>();
                for (CredentialPlaybook.CaptureField f : s.capture().fields()) {
                    Map<String, Object> fm = new LinkedHashMap<>();
                    fm.put("key",          f.key());
                    fm.put("label",        f.label());
                    fm.put("type",         f.type());
                    fm.put("placeholder",  f.placeholder());
                    fm.put("pattern",      f.pattern());
                    fm.put("errorMessage", f.errorMessage());
                    fm.put("required",     f.required());
                    fields.add(fm);
                }
                sm.put("capture", Map.of("fields", fields));
            }
            steps.add(sm);
        }
        out.put("steps", steps);
        out.put("hasVerify", pb.hasVerify());
        return out;
    }
}
