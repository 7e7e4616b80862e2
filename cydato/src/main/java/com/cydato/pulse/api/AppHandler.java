package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.reasoning.llm.LlmClient;
import com.cydato.pulse.appdata.AppDataFilter;
import com.cydato.pulse.appdata.AppRecord;
import com.cydato.pulse.apps.AppComputeRouter;
import com.cydato.pulse.apps.AppDataRouter;
import com.cydato.pulse.apps.AppIngressRegistry;
import com.cydato.pulse.apps.AppMeshConsumer;
import com.cydato.pulse.apps.AppStore;
import com.cydato.pulse.apps.AppUiGenerator;
import com.cydato.pulse.apps.DeployedApp;
import com.cydato.pulse.cli.AppClientGenerator;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The deployable-application surface: one manifest deploys its pipelines and exposed data
 * endpoints as a single versioned unit.
 */
public final class AppHandler {

    /**
     * Shared across requests; it is only read from, never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Logger LOG = LoggerFactory.getLogger(AppHandler.class);

    private final AppStore appStore;
    private final PipelineHandler pipelines;
    private final AppMeshConsumer meshConsumer;
    private final AppComputeRouter computeRouter;
    private final AppDataRouter dataRouter;
    private final AuditStore auditLog;
    /** Server reference for the admin-or-legacy-role gate; captured at route registration. */
    private PulseHttpServer server;
    /** Classpath template for the interactive API-docs page (read once); see {@link #appDocsHtml}. */
    private static volatile byte[] appDocsTemplate;

    public AppHandler(AppStore appStore, PipelineHandler pipelines, AppMeshConsumer meshConsumer,
            AppComputeRouter computeRouter, AppDataRouter dataRouter, AuditStore auditLog) {
        this.appStore = appStore;
        this.pipelines = pipelines;
        this.meshConsumer = meshConsumer;
        this.computeRouter = computeRouter;
        this.dataRouter = dataRouter;
        this.auditLog = auditLog;
    }

    /** The effective compute target and data backend for an app. */
    private Map<String, Object> effectivePlacement(String appId) {
        // "compute" is the lowercased name of the effective target.
        return Map.of(
                "compute", computeRouter.effectiveTarget(appId).name().toLowerCase(),
                "data", dataRouter.backendFor(appId));
    }

    /** Reconcile an app's mesh after a placement change (best-effort; never fails the control write). */
    private void reconcileMesh(String appId) {
        // Any RuntimeException is swallowed, including one from resolving the current org, so
        // callers never see a reconcile failure.
        try { meshConsumer.reconcile(OrgContext.requireCurrent(), appId); }
        catch (RuntimeException ignored) { /* best-effort — the app stays deployed */ }
    }

    public void registerRoutes(PulseHttpServer server) {
        // Every "server != null" permission gate in this class is skipped while this field is
        // still null.
        this.server = server;
        // Exact path: deploy (POST) / list (GET).
        server.addRoute("/api/pulse/apps", this::handleRoot);
        // Bulk placement promotion across all apps.
        server.addRoute("/api/pulse/placement/promote", this::handlePromote);
        // Interactive API-docs page: GET /api/pulse/app-docs/{appId}; see {@link #handleAppDocs}.
        server.addRoute("/api/pulse/app-docs/", this::handleAppDocs);
        // Public, secret-gated webhook ingress: POST /api/pulse/ingest/{appId}/{path}.
        server.addRoute("/api/pulse/ingest/", this::handleIngest);
        // The app gateway: the manifest's routes under /api/pulse/x/{appId}/{path}.
        server.addRoute("/api/pulse/x/", this::handleGateway);
    }

    /**
     * /api/pulse/x/{appId}/{path} — a deployed app's manifest route, in the caller's org: a
     * {@code data} route reads its collection (GET), a {@code pipeline} route publishes the body
     * onto its topic (POST, 202), a {@code stream} route streams its topic as server-sent events.
     */
    public void handleGateway(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        String[] p = exchange.getRequestURI().getPath().substring("/api/pulse/x/".length()).split("/", 2);
        JsonNode route = null;
        Optional<DeployedApp> app = p.length == 2 ? appStore.get(p[0]) : Optional.empty();
        try {
            for (JsonNode r : app.isEmpty() ? MAPPER.createArrayNode() : MAPPER.readTree(app.get().manifest()).path("routes")) {
                if (r.path("path").asText("").replaceAll("^/+|/+$", "").equals(p[1].replaceAll("/+$", ""))) route = r;
            }
        } catch (Exception e) { /* a manifest that is not JSON has no routes */ }
        if (route == null) { PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown app route")); return; }
        String appId = p[0];
        String kind = route.path("kind").asText("");
        String topic = route.path("topic").asText("");
        String method = exchange.getRequestMethod().toUpperCase();
        if ("data".equals(kind) && "GET".equals(method)) {
            String collection = route.path("collection").asText(route.path("path").asText(""));
            if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "app.data.read",
                    "app:" + appId + "/" + collection)) return;
            List<Object> out = new ArrayList<>();
            for (AppRecord r : dataRouter.storeFor(appId).query(appId, collection, new AppDataFilter())) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", r.id());
                m.put("version", r.version());
                m.put("updatedAt", r.updatedAt());
                try { m.put("doc", MAPPER.readTree(r.doc())); } catch (Exception e) { m.put("doc", r.doc()); }
                out.add(m);
            }
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("records", out));
        } else if ("pipeline".equals(kind) && "POST".equals(method)) {
            String body = PulseHttpServer.readRequestBody(exchange);
            AppComputeRouter.Target target = computeRouter.publish(OrgContext.currentOrDefault(), appId, topic,
                    "gateway:" + appId, body == null ? "" : body);
            PulseHttpServer.sendJsonResponse(exchange, 202, Map.of("published", true, "topic", topic,
                    "routedTo", target.name().toLowerCase()));
        } else if ("stream".equals(kind) && "GET".equals(method) && ingressBus != null) {
            streamTopic(exchange, OrgContext.currentOrDefault(), topic);
        } else {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    /** Server-sent events of one topic in one org until the client goes away. */
    private void streamTopic(HttpExchange exchange, String orgId, String topic) throws IOException {
        var queue = new java.util.concurrent.LinkedBlockingQueue<String>(1000);
        java.util.function.BiConsumer<String, com.cydato.common.event.StreamEvent> listener = (org, ev) -> {
            if (orgId.equals(org)) queue.offer(new String(ev.getPayload(), java.nio.charset.StandardCharsets.UTF_8));
        };
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(200, 0);
        ingressBus.subscribeWithOrg(topic, listener);
        try (var out = exchange.getResponseBody()) {
            out.write(": connected\n\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            out.flush();
            while (true) {
                String v = queue.poll(15, java.util.concurrent.TimeUnit.SECONDS);
                String frame = v == null ? ": keep-alive\n\n" : "data: " + v.replace("\n", "\ndata: ") + "\n\n";
                out.write(frame.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away
        } finally {
            ingressBus.unsubscribeWithOrg(topic, listener);
        }
    }

    /**
     * POST /api/pulse/ingest/{appId}/{path} — a deployed app's webhook source. No login: the
     * caller presents the source's shared secret in {@code X-Pulse-Secret}, and the raw body is
     * published onto the source's topic under the org that deployed the app.
     */
    public void handleIngest(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        String tail = exchange.getRequestURI().getPath().substring("/api/pulse/ingest/".length());
        int slash = tail.indexOf('/');
        Optional<AppIngressRegistry.Source> source = ingress == null || ingressBus == null || slash <= 0
                ? Optional.empty() : ingress.lookup(tail.substring(0, slash), tail.substring(slash + 1));
        if (source.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown ingress"));
            return;
        }
        if (!source.get().matches(exchange.getRequestHeaders().getFirst("X-Pulse-Secret"))) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Invalid or missing X-Pulse-Secret"));
            return;
        }
        String body = PulseHttpServer.readRequestBody(exchange);
        var event = ingressBus.publish(source.get().orgId(), source.get().topic(),
                "ingest:" + tail.substring(slash + 1), body);
        PulseHttpServer.sendJsonResponse(exchange, 202, Map.of("accepted", true,
                "app", source.get().app(), "topic", source.get().topic(), "id", event.getId()));
    }

    /**
     * GET /api/pulse/app-docs/{appId} — a self-contained interactive API-docs page. No credential
     * is checked here: the page only embeds the URL of the app's OpenAPI spec, which
     * {@code GET /apps/{id}/openapi} serves behind its own permission check.
     */
    public void handleAppDocs(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String prefix = "/api/pulse/app-docs/";
        // A request to the bare prefix yields an empty id and the 404 below.
        String appId = path.length() > prefix.length() ? path.substring(prefix.length()) : "";
        // Only one trailing slash is stripped; "app//" leaves "app/", which then fails the pattern
        // and answers 404.
        if (appId.endsWith("/")) appId = appId.substring(0, appId.length() - 1);
        // Only letters, digits, '.', '_' and '-', up to 128 characters. This keeps the id usable
        // unescaped in the spec URL built in appDocsHtml.
        if (appId.isBlank() || !appId.matches("[A-Za-z0-9._-]{1,128}")) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown app"));
            return;
        }
        byte[] html = appDocsHtml(appId);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        // Length is the UTF-8 byte count, not the character count, so multi-byte characters in the
        // page are sent whole.
        exchange.sendResponseHeaders(200, html.length);
        try (java.io.OutputStream os = exchange.getResponseBody()) { os.write(html); }
    }

    /** Render the docs page from the shared classpath template, parameterized per app. */
    static byte[] appDocsHtml(String appId) throws IOException {
        // The volatile field is read once into a local. Threads racing on first use may each load
        // the template, but they store identical bytes.
        byte[] tpl = appDocsTemplate;
        if (tpl == null) {
            // Leading slash makes this an absolute classpath path rather than one relative to this
            // class's package.
            try (java.io.InputStream is = AppHandler.class.getResourceAsStream("/openapi/app-docs.html")) {
                if (is == null) throw new IOException("app-docs.html not found on classpath");
                tpl = is.readAllBytes();
                appDocsTemplate = tpl;
            }
        }
        // appId goes in unescaped here, unlike __APP_ID__; handleAppDocs admits only ids matching
        // the pattern checked there.
        String specUrl = "/api/pulse/apps/" + appId + "/openapi";
        String html = new String(tpl, java.nio.charset.StandardCharsets.UTF_8)
                .replace("__APP_ID__", htmlEscape(appId))
                .replace("__SPEC_URL__", specUrl);
        return html.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Escape a value for safe interpolation into text content of the docs page. */
    private static String htmlEscape(String s) {
        // '&' must be replaced first, or the entities added afterwards would be escaped again ("<"
        // would become "&amp;lt;").
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Bulk-promote every app to {@code compute}: rewrite each manifest's {@code placement.compute},
     * reconcile the mesh, audit.
     * POST /api/pulse/placement/promote body: {"compute":"embedded"|"remote"} →
     * {@code {compute, promoted, apps:[...]}}
     */
    void handlePromote(HttpExchange exchange) throws java.io.IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        // Admin surface (cross-app mutation) — gated like the other app-control routes.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "app.manage",
                "/api/pulse/placement/promote")) return;
        JsonNode req;
        try {
            String body = PulseHttpServer.readRequestBody(exchange);
            // A blank body becomes "{}", so it fails the compute check with a 400 instead of being
            // reported as invalid JSON.
            req = MAPPER.readTree(body == null || body.isBlank() ? "{}" : body);
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
            return;
        }
        String compute = req.path("compute").asText("");
        // No default here, unlike the per-app placement PUT, which assumes "embedded" when compute
        // is missing.
        if (!compute.equals("embedded") && !compute.equals("remote")) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "compute must be 'embedded' or 'remote'"));
            return;
        }
        int promoted = 0;
        List<String> apps = new ArrayList<>();
        // promoted always equals apps.size(); skipped apps appear only in the log.
        for (DeployedApp app : appStore.list()) {
            com.fasterxml.jackson.databind.node.ObjectNode manifest;
            // The cast sits inside the try, so an array or scalar manifest is logged and skipped
            // like an unparseable one.
            try { manifest = (com.fasterxml.jackson.databind.node.ObjectNode) MAPPER.readTree(app.manifest()); }
            catch (Exception e) { LOG.warn("promote skipped app '{}': manifest not an object", app.appId()); continue; }
            // The stored data backend is kept (h2 when absent). The whole placement block is
            // replaced, so any other keys in it are dropped.
            String data = manifest.path("placement").path("data").asText("h2");
            com.fasterxml.jackson.databind.node.ObjectNode placement = MAPPER.createObjectNode();
            placement.put("data", data);
            placement.put("compute", compute);
            manifest.set("placement", placement);
            // The app's pipeline ids are passed through unchanged; only the manifest text changes.
            try { appStore.deploy(app.appId(), MAPPER.writeValueAsString(manifest), app.pipelineIds()); }
            catch (Exception e) { LOG.warn("promote failed to persist app '{}': {}", app.appId(), e.getMessage()); continue; }
            // The mesh is reconciled only after the store accepted the new manifest.
            reconcileMesh(app.appId());
            apps.add(app.appId());
            promoted++;
        }
        // Recorded as a success once per request, even when promoted is 0 or some apps were
        // skipped.
        auditLog.record(user.userId(), "TENANT_PLACEMENT_PROMOTE", "compute=" + compute + " apps=" + promoted, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("compute", compute, "promoted", promoted, "apps", apps));
    }

    // POST/GET /api/pulse/apps
    private void handleRoot(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        switch (exchange.getRequestMethod().toUpperCase()) {
            case "POST" -> deploy(exchange, user);
            case "GET" -> list(exchange);
            default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    // GET /api/pulse/apps/{appId} · DELETE /api/pulse/apps/{appId}
    public void handleAppObject(HttpExchange exchange, String appId) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        switch (exchange.getRequestMethod().toUpperCase()) {
            case "GET" -> get(exchange, appId);
            case "DELETE" -> delete(exchange, user, appId);
            default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    // GET /api/pulse/apps/{appId}/placement
    // PUT /api/pulse/apps/{appId}/placement   {"data":"h2"|"pg","compute":"embedded"|"remote"}
    //
    // Read, or rewrite, the "placement" block stored in the app's manifest, then reconcile the
    // app's mesh to it.
    public void handlePlacement(HttpExchange exchange, String appId) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // Placement is control-plane mutation: admin-or-legacy-role.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "app.manage",
                "/api/pulse/apps/" + appId + "/placement")) return;

        String method = exchange.getRequestMethod().toUpperCase();
        // "placement" is what the manifest stores; "effective" is what the routers currently
        // resolve, and the two can differ.
        if ("GET".equals(method)) {
            Optional<DeployedApp> a = appStore.get(appId);
            if (a.isEmpty()) {
                PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "App not found"));
                return;
            }
            PulseHttpServer.sendJsonResponse(exchange, 200,
                    Map.of("appId", appId, "placement", placementOf(a.get()),
                            "effective", effectivePlacement(appId)));
            return;
        }
        if (!"PUT".equals(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        String body = PulseHttpServer.readRequestBody(exchange);
        JsonNode req;
        // A blank body parses as "{}", so an empty PUT rewrites the placement to the defaults
        // h2/embedded.
        try { req = MAPPER.readTree(body == null || body.isBlank() ? "{}" : body); }
        catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid placement JSON"));
            return;
        }
        // Defaults apply per field and are not merged with the stored block: a PUT carrying only
        // {"compute":"remote"} also resets data to h2.
        String data = req.path("data").asText("h2");
        String compute = req.path("compute").asText("embedded");
        if (!data.equals("h2") && !data.equals("pg")) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "data must be 'h2' or 'pg'"));
            return;
        }
        if (!compute.equals("embedded") && !compute.equals("remote")) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "compute must be 'embedded' or 'remote'"));
            return;
        }

        // Field validation comes first, so malformed placement input answers 400 even for an
        // unknown app.
        Optional<DeployedApp> existing = appStore.get(appId);
        if (existing.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "App not found"));
            return;
        }
        DeployedApp app = existing.get();
        final com.fasterxml.jackson.databind.node.ObjectNode manifest;
        // Unlike promote, a non-object stored manifest fails this request with 500 instead of
        // being skipped.
        try { manifest = (com.fasterxml.jackson.databind.node.ObjectNode) MAPPER.readTree(app.manifest()); }
        catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "stored manifest is not an object"));
            return;
        }
        com.fasterxml.jackson.databind.node.ObjectNode placement = MAPPER.createObjectNode();
        placement.put("data", data);
        placement.put("compute", compute);
        manifest.set("placement", placement);

        final DeployedApp updated;
        try {
            updated = appStore.deploy(appId, MAPPER.writeValueAsString(manifest), app.pipelineIds());
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "could not persist placement"));
            return;
        }
        // Reconcile the mesh subscription to the new placement (best-effort).
        reconcileMesh(appId);
        auditLog.record(user.userId(), "APP_PLACEMENT",
                "app:" + appId + " data=" + data + " compute=" + compute, true);
        PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("appId", appId, "version", updated.version(),
                        "placement", Map.of("data", data, "compute", compute),
                        "effective", effectivePlacement(appId),
                        // how each axis is activated — operator-readable
                        "activation", Map.of("data", "alternate backend via PULSE_APPDATA_ALT_URL (per-app)",
                                "compute", "event mesh via the cluster bridge (per-app, when a mesh is live)")));
    }

    /* ---------- App-spec API contract (GET /apps/{appId}/openapi) ---------- */

    /**
     * GET /api/pulse/apps/{id}/openapi — OpenAPI 3.1 for the app, generated from its manifest at
     * request time. Paths cover the manifest's exposure routes (data/pipeline/stream) plus the
     * per-collection record verbs; each collection's document shape is inferred from the app's
     * own stored records. Requires the {@code app.manage} permission.
     */
    public void handleOpenApi(HttpExchange exchange, String appId) throws java.io.IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "app.manage",
                "/api/pulse/apps/" + appId + "/openapi")) return;
        Optional<DeployedApp> app = appStore.get(appId);
        if (app.isEmpty()) { PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "App not found")); return; }
        Map<String, Object> doc = openApiDoc(app.get(), requestBaseUrl(exchange));
        if (doc == null) { PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "stored manifest is not JSON")); return; }
        PulseHttpServer.sendJsonResponse(exchange, 200, doc);
    }

    /**
     * Build the OpenAPI document for a deployed app; null when the stored manifest is not JSON.
     * Each collection with a usable schema name gets a document schema (inferred via
     * {@link #inferCollectionSchema}, or an open object) plus {@code <Name>Record} /
     * {@code <Name>Records} envelopes; {@code QueryRequest} and {@code DeleteResult} are added when
     * there are collections. Collections without a schema name use open objects in their paths.
     * One {@code IngressAck} schema serves all pipeline routes.
     */
    private Map<String, Object> openApiDoc(DeployedApp deployed, String baseUrl) {
        JsonNode manifest;
        try { manifest = MAPPER.readTree(deployed.manifest()); } catch (Exception e) { return null; }
        String appId = deployed.appId();
        List<String> collections = collectionNames(manifest);

        Map<String, Object> schemas = new LinkedHashMap<>();
        Map<String, String> collSchema = new LinkedHashMap<>(); // collection → schema name
        for (String c : collections) {
            String name = pascalName(c);
            // A name made only of separators, such as "--", gets no schema. Its record paths below
            // still appear, using open objects.
            if (name.isBlank()) continue;
            Map<String, Object> docSchema = inferCollectionSchema(appId, c);
            if (docSchema == null) { // inference failed: fall back to an open object
                docSchema = new LinkedHashMap<>(Map.of("type", "object", "additionalProperties", true));
            }
            schemas.put(name, docSchema);
            // Different collections can map to one name ("user-sessions" and "user_sessions" both
            // give "UserSessions"); the later one's schemas replace the earlier one's.
            schemas.put(name + "Record", Map.of("type", "object",
                    "properties", Map.of("id", Map.of("type", "string"), "version", Map.of("type", "integer"),
                            "updatedAt", Map.of("type", "string"), "doc", ref(name)),
                    "required", List.of("id", "doc")));
            schemas.put(name + "Records", Map.of("type", "object",
                    "properties", Map.of("records", Map.of("type", "array", "items", ref(name + "Record")))));
            collSchema.put(c, name);
        }
        // DeleteResult is referenced by every collection's delete path, so it must exist whenever
        // there is at least one collection.
        if (!collections.isEmpty()) {
            // Shared /query body and delete result.
            schemas.put("QueryRequest", Map.of("type", "object", "properties", Map.of(
                    "where", Map.of("type", "object", "additionalProperties", true),
                    "orderBy", Map.of("type", "object", "additionalProperties", true),
                    "limit", Map.of("type", "integer"),
                    "offset", Map.of("type", "integer"))));
            schemas.put("DeleteResult", Map.of("type", "object",
                    "properties", Map.of("deleted", Map.of("type", "boolean"))));
        }
        // Always added, even when the manifest declares no pipeline routes.
        schemas.put("IngressAck", Map.of("type", "object",
                "properties", Map.of("published", Map.of("type", "boolean"),
                        "topic", Map.of("type", "string"), "routedTo", Map.of("type", "string"))));

        Map<String, Object> paths = new LinkedHashMap<>();

        // 1) The exposure routes the manifest declares.
        JsonNode routes = manifest.get("routes");
        if (routes != null && routes.isArray()) {
            for (JsonNode r : routes) {
                String rp = r.path("path").asText("");
                String kind = r.path("kind").asText("");
                if (rp.isBlank()) continue;
                String p = "/api/pulse/x/" + appId + "/" + rp;
                if ("data".equals(kind)) {
                    // The collection defaults to the route path itself.
                    String c = r.path("collection").asText(rp);
                    // A route naming an undeclared collection gets an open-object response.
                    Object body = collSchema.containsKey(c) ? ref(collSchema.get(c) + "Records") : anyObject();
                    paths.put(p, Map.of("get", jsonOp("Read collection '" + c + "'", "200", "records", body)));
                } else if ("pipeline".equals(kind)) {
                    Map<String, Object> postOp = new LinkedHashMap<>();
                    postOp.put("summary", "Publish to topic '" + r.path("topic").asText("") + "'");
                    postOp.put("requestBody", requestBody(anyObject()));
                    postOp.put("responses", Map.of("202", jsonResponse("accepted", ref("IngressAck"))));
                    paths.put(p, Map.of("post", postOp));
                } else if ("stream".equals(kind)) {
                    Map<String, Object> getOp = new LinkedHashMap<>();
                    getOp.put("summary", "Stream topic '" + r.path("topic").asText("") + "' (SSE)");
                    getOp.put("responses", Map.of("200", Map.of("description", "event-stream",
                            "content", Map.of("text/event-stream", Map.of()))));
                    getOp.put("x-pulse-stream", Boolean.TRUE);
                    paths.put(p, Map.of("get", getOp));
                }
            }
        }

        // 2) The record verbs over every collection.
        for (String c : collections) {
            // The collection name goes into the path as written. A duplicate name in the manifest
            // overwrites the earlier entries in paths.
            String base = "/api/pulse/apps/" + appId + "/collections/" + c;
            String name = collSchema.get(c);
            Object doc = name != null ? ref(name) : anyObject();
            Object record = name != null ? ref(name + "Record") : anyObject();
            Object list = name != null ? ref(name + "Records") : anyObject();
            Object query = name != null ? ref("QueryRequest") : anyObject();
            paths.put(base + "/records", Map.of("post",
                    jsonOpWithBody("Create a record in '" + c + "'", "200", "record", record, doc)));
            paths.put(base + "/records/{id}", Map.of(
                    "get", jsonOp("Read a record from '" + c + "'", "200", "record", record),
                    // upsert by id
                    "put", jsonOpWithBody("Upsert a record in '" + c + "'", "200", "record", record, doc),
                    "delete", jsonOp("Delete a record from '" + c + "'", "200", "deleted", ref("DeleteResult"))));
            paths.put(base + "/query", Map.of("post",
                    jsonOpWithBody("Query '" + c + "'", "200", "records", list, query)));
        }

        Map<String, Object> componentsDoc = new LinkedHashMap<>();
        componentsDoc.put("schemas", schemas);
        componentsDoc.put("securitySchemes", Map.of(
                "bearerAuth", Map.of("type", "http", "scheme", "bearer", "bearerFormat", "JWT"),
                "pulseSecret", Map.of("type", "apiKey", "in", "header", "name", "X-Pulse-Secret")));

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("openapi", "3.1.0");
        // Falls back to the stored deploy version number when the manifest has no apiVersion.
        String apiVersion = manifest.hasNonNull("apiVersion")
                ? manifest.get("apiVersion").asText() : String.valueOf(deployed.version());
        doc.put("info", Map.of("title", appId + " API", "version", apiVersion));
        if (baseUrl != null && !baseUrl.isBlank()) doc.put("servers", List.of(Map.of("url", baseUrl)));
        // Two separate requirement objects mean either scheme alone satisfies the OpenAPI security
        // requirement.
        doc.put("security", List.of(Map.of("bearerAuth", List.of()), Map.of("pulseSecret", List.of())));
        doc.put("paths", paths);
        doc.put("components", componentsDoc);
        return doc;
    }

    /** The request's own {scheme}://{host}, from the Host / X-Forwarded-Proto headers. */
    private static String requestBaseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isBlank()) return null;
        String proto = exchange.getRequestHeaders().getFirst("X-Forwarded-Proto");
        // A proxy chain can send "https, http"; the first entry ("https") is used.
        String scheme = (proto == null || proto.isBlank()) ? "http" : proto.split(",")[0].trim();
        // Host is used as sent, port included.
        return scheme + "://" + host;
    }

    private static Map<String, Object> ref(String name) {
        return Map.of("$ref", "#/components/schemas/" + name);
    }

    /** Open object — for bodies/results the manifest does not describe. */
    private static Map<String, Object> anyObject() {
        return Map.of("type", "object", "additionalProperties", true);
    }

    private static Map<String, Object> jsonContent(Object schema) {
        return Map.of("application/json", Map.of("schema", schema));
    }

    private static Map<String, Object> jsonResponse(String description, Object schema) {
        return Map.of("description", description, "content", jsonContent(schema));
    }

    private static Map<String, Object> requestBody(Object schema) {
        return Map.of("required", true, "content", jsonContent(schema));
    }

    private static Map<String, Object> jsonOp(String summary, String code, String desc, Object responseSchema) {
        return Map.of("summary", summary, "responses", Map.of(code, jsonResponse(desc, responseSchema)));
    }

    private static Map<String, Object> jsonOpWithBody(String summary, String code, String desc,
                                                      Object responseSchema, Object requestSchema) {
        return Map.of("summary", summary, "requestBody", requestBody(requestSchema),
                "responses", Map.of(code, jsonResponse(desc, responseSchema)));
    }

    /**
     * Infer one collection's shape from up to 50 of the app's stored records; unparseable rows are
     * skipped. A null return (store error) makes the caller fall back to an open object.
     */
    private Map<String, Object> inferCollectionSchema(String appId, String collection) {
        try {
            // Only the first 50 records are sampled, so fields that appear only in later records
            // are missing from the schema.
            List<AppRecord> rows = dataRouter.storeFor(appId).query(appId, collection,
                    new AppDataFilter().limit(50));
            List<JsonNode> docs = new ArrayList<>(rows.size());
            for (AppRecord r : rows) {
                try { docs.add(MAPPER.readTree(r.doc())); } catch (Exception skip) { /* unparseable row — ignore */ }
            }
            return com.cydato.pulse.apps.SchemaInferrer.infer(docs);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Collection → schema name: PascalCase, dashes/non-alnum dropped ("user-sessions" → "UserSessions"). */
    private static String pascalName(String s) {
        // Runs of non-alphanumerics become single spaces: "user_sessions.v2" becomes
        // "UserSessionsV2". A null input gives "".
        String cleaned = s == null ? "" : s.replaceAll("[^A-Za-z0-9]+", " ").trim();
        if (cleaned.isEmpty()) return "";
        StringBuilder b = new StringBuilder();
        // After trim, every split word is non-empty, so charAt(0) cannot fail.
        for (String w : cleaned.split("\\s+")) {
            // Only the first letter is raised; the rest keeps its case ("userID" becomes
            // "UserID").
            b.append(Character.toUpperCase(w.charAt(0)));
            if (w.length() > 1) b.append(w.substring(1));
        }
        return b.toString();
    }

    /* ---------- Generate-UI: derive a UI from the app's own spec ---------- */

    /** Maximum LLM generate/repair turns per gen-ui request. */
    private static final int MAX_ATTEMPTS = 3;

    private java.util.function.Supplier<LlmClient> llmFactory;
    private String llmModel = "";
    /** Directory of the tsc toolchain for the generation-time type check; null skips the check. */
    private java.nio.file.Path tscToolchain;
    /** Webhook ingress registry; null disables source registration. */
    private AppIngressRegistry ingress;
    private com.cydato.pulse.event.PulseEventBus ingressBus;

    /** Wire the generate-UI LLM (client factory + model). A null factory disables the model path
     *  (gen-ui then serves only the deterministic scaffold). */
    public void setLlmFactory(java.util.function.Supplier<LlmClient> factory, String model) {
        this.llmFactory = factory;
        this.llmModel = model == null ? "" : model;
    }

    /** Wire the tsc toolchain directory for generation-time type checking; null skips the check. */
    public void setTscToolchain(java.nio.file.Path dir) {
        this.tscToolchain = dir;
    }

    /**
     * POST /api/pulse/apps/{appId}/gen-ui — generate UI files derived from the app's OpenAPI
     * contract. With an LLM wired, each draft is validated (and type-checked when a toolchain is
     * set) and the specific issues are fed back as a repair prompt, up to {@value #MAX_ATTEMPTS}
     * turns; the draft with the fewest issues is kept. Without a usable draft the deterministic
     * scaffold is returned.
     *
     * <p>Response: {@code {appId, llm, attempts, converged, remainingIssues, fileCount, files}}.
     * Permission {@code app.manage}; audited.
     */
    public void handleGenUi(HttpExchange exchange, String appId) throws java.io.IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        // The permission check runs before the method check, so a caller without app.manage gets
        // the permission response even for a non-POST.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "app.manage",
                "/api/pulse/apps/" + appId + "/gen-ui")) return;
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "gen-ui is POST"));
            return;
        }
        Optional<DeployedApp> app = appStore.get(appId);
        if (app.isEmpty()) { PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "App not found")); return; }
        // Optional body {"prompt":...} — a user brief layered over the contract-derived prompt.
        String userPrompt = "";
        {
            String reqBody = PulseHttpServer.readRequestBody(exchange);
            if (reqBody != null && !reqBody.isBlank()) {
                // A malformed body or a missing "prompt" leaves userPrompt empty.
                try { userPrompt = MAPPER.readTree(reqBody).path("prompt").asText(""); }
                catch (Exception ignored) { /* empty/invalid body → plain generation, never a 400 */ }
            }
        }
        // A null base URL leaves "servers" out of the descriptor handed to the generator.
        Map<String, Object> docMap = openApiDoc(app.get(), null);
        if (docMap == null) { PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "stored manifest is not JSON")); return; }
        JsonNode descriptor = MAPPER.valueToTree(docMap);
        // Generated once and reused for every type-check turn.
        String clientTs = AppClientGenerator.generate(appId, docMap, AppClientGenerator.Lang.TYPESCRIPT);

        // Best effort: a non-converging draft or a failing LLM still ends in a 200 with the best
        // available files.
        String screen = null;
        boolean llmUsed = false;
        int attempts = 0;
        List<String> remaining = List.of();

        // The factory is called once per request; a null client skips straight to the scaffold.
        LlmClient llm = llmFactory != null ? llmFactory.get() : null;
        if (llm != null) {
            String prompt = AppUiGenerator.buildPrompt(appId, descriptor, userPrompt);
            String best = null;
            int bestIssues = Integer.MAX_VALUE;
            // attempts counts every turn started, including a failing one: an LLM error on the
            // first turn reports attempts=1 with llm=false.
            for (int i = 0; i < MAX_ATTEMPTS; i++) {
                attempts++;
                final String candidate;
                try {
                    LlmClient.LlmResponse resp = llm.chatCompletion(new LlmClient.LlmRequest(
                            llmModel, List.of(new LlmClient.LlmRequest.Message("user", prompt)),
                            List.of(), 0.2, 8000));
                    candidate = AppUiGenerator.sanitizeScreen(resp == null ? null : resp.content());
                } catch (RuntimeException e) {
                    LOG.warn("gen-ui LLM turn {} failed for app '{}': {}", attempts, appId, e.getMessage());
                    break; // a model outage must not fail the caller — keep the deterministic fallback
                }
                // An empty candidate leaves best untouched; the repair prompt carries an empty
                // previous draft.
                if (candidate == null) { // empty/unusable sample: demand a real file next turn
                    prompt = AppUiGenerator.buildRepairPrompt("", List.of("Output was empty or not valid TSX — return a complete src/App.tsx."));
                    continue;
                }
                List<String> issues = new ArrayList<>(com.cydato.pulse.apps.AppUiValidator.validate(candidate));
                // Type-check the candidate within the full generated file set; skipped when no
                // toolchain is configured.
                if (tscToolchain != null) {
                    Map<String, String> candidateFiles =
                            AppUiGenerator.generate(appId, descriptor, clientTs, candidate);
                    issues.addAll(com.cydato.pulse.apps.TscUiValidator.validate(candidateFiles, tscToolchain));
                }
                // keep the best draft so far by issue count
                if (issues.size() < bestIssues) { bestIssues = issues.size(); best = candidate; }
                // remaining holds the issues of the latest validated turn, which need not belong
                // to the kept draft: with 1 issue on turn 2 and 3 on turn 3, best is the turn-2
                // draft but three issues are reported.
                if (issues.isEmpty()) { remaining = List.of(); break; }
                remaining = issues;
                prompt = AppUiGenerator.buildRepairPrompt(candidate, issues);
            }
            screen = best;
            // With no usable draft, screen stays null and generate falls back to the deterministic
            // scaffold.
            llmUsed = best != null;
        }

        Map<String, String> files = AppUiGenerator.generate(appId, descriptor, clientTs, screen);
        auditLog.record(user.userId(), "APP_GEN_UI",
                "app:" + appId + (llmUsed ? " (llm,attempts=" + attempts + ",issues=" + remaining.size() + ")" : " (deterministic)"),
                true);
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "appId", appId,
                "llm", llmUsed,
                "attempts", attempts,
                "converged", llmUsed && remaining.isEmpty(),
                "remainingIssues", remaining,
                "fileCount", files.size(),
                "files", files));
    }

    /** Wire the app-ingress registry so manifest webhook sources register on (re)deploy and
     *  clear on delete. Absent, sources are ignored. */
    public void setIngressRegistry(AppIngressRegistry registry) {
        this.ingress = registry;
    }

    /** The event bus that ingress requests publish onto; absent, the ingress answers 404. */
    public void setIngressBus(com.cydato.pulse.event.PulseEventBus bus) {
        this.ingressBus = bus;
    }

    /**
     * Re-register the declared webhook sources of every persisted app. Best-effort: an app whose
     * manifest fails is logged and skipped, and a store failure is logged.
     */
    public void reconcileIngressAll() {
        if (ingress == null) return;
        try {
            for (AppStore.OrgApp oa : appStore.listAll()) {
                try {
                    // Each app registers under the org it was listed with, not the ambient request
                    // org.
                    registerIngressSources(oa.orgId(), oa.app().appId(), MAPPER.readTree(oa.app().manifest()));
                } catch (Exception e) {
                    LOG.warn("ingress reconcile skipped app '{}': {}", oa.app().appId(), e.getMessage());
                }
            }
        } catch (RuntimeException e) { // a store failure must not propagate
            LOG.warn("ingress reconcile failed: {}", e.getMessage());
        }
    }

    /**
     * Register an app's declared webhook sources: drop the app's prior registrations, then add each
     * {@code kind:webhook} source (kind defaults to webhook). Other kinds are skipped; an invalid
     * source is logged and skipped rather than failing the deploy.
     */
    private void registerIngressSources(String orgId, String appId, JsonNode manifest) {
        if (ingress == null) return;
        // Prior registrations are dropped before the early return below, so a redeploy whose
        // manifest lacks "sources" clears every webhook the app had.
        ingress.removeApp(appId);
        JsonNode sources = manifest.get("sources");
        if (sources == null || !sources.isArray()) return;
        for (JsonNode s : sources) {
            // A missing kind counts as webhook; the match ignores case.
            String kind = s.path("kind").asText("webhook");
            if (!"webhook".equalsIgnoreCase(kind)) continue; // only webhook sources are registered here
            try {
                // Missing fields are passed as "". Only IllegalArgumentException is caught here;
                // any other exception reaches the caller.
                ingress.register(orgId, appId, s.path("path").asText(""), s.path("topic").asText(""), s.path("secret").asText(""));
            } catch (IllegalArgumentException e) {
                LOG.warn("Skipping invalid ingress source on app '{}': {}", appId, e.getMessage());
            }
        }
    }

    /**
     * Stamp the deploying org and app id onto every AppData sink node in a pipeline definition.
     * Manifests stay tenant-agnostic — the org is ambient context at deploy time, so it is injected
     * here and persisted in the node's own config.
     */
    @SuppressWarnings("unchecked")
    private void injectAppDataSinkContext(Map<String, Object> def, String appId) {
        Object nodes = def.get("nodes");
        if (!(nodes instanceof List<?> list)) return;
        // Uses the default org when no org is set, unlike reconcileMesh, which requires a current
        // one.
        String orgId = OrgContext.currentOrDefault();
        for (Object n : list) {
            if (!(n instanceof Map<?, ?> nodeRaw)) continue;
            Map<String, Object> node = (Map<String, Object>) nodeRaw;
            // String.valueOf(null) is "null", so a node without a type or subType is never treated
            // as a sink.
            boolean isSink = "sink".equalsIgnoreCase(String.valueOf(node.get("type")));
            boolean isAppData = "appdata".equalsIgnoreCase(String.valueOf(node.get("subType")));
            if (!isSink || !isAppData) continue;
            Object cfgRaw = node.get("config");
            // An existing config map is updated in place, and orgId/app always overwrite any
            // values it already held. A missing or non-map config is replaced by a new map.
            Map<String, Object> cfg = cfgRaw instanceof Map ? (Map<String, Object>) cfgRaw : new LinkedHashMap<>();
            cfg.put("orgId", orgId);
            cfg.put("app", appId);
            node.put("config", cfg);
        }
    }

    /** The collection names a manifest declares — a string, or {"name": "..."} in explicit shape. */
    private List<String> collectionNames(JsonNode manifest) {
        List<String> out = new ArrayList<>();
        JsonNode cols = manifest.get("collections");
        if (cols == null || !cols.isArray()) return out;
        for (JsonNode c : cols) {
            // Other element shapes are ignored; duplicate names are kept as given.
            if (c.isTextual()) out.add(c.asText());
            else if (c.isObject() && c.hasNonNull("name")) out.add(c.get("name").asText());
        }
        return out;
    }

    /** Extract an app's placement block (defaults: data h2, compute embedded). */
    private Map<String, Object> placementOf(DeployedApp a) {
        try {
            JsonNode p = MAPPER.readTree(a.manifest()).get("placement");
            if (p != null && p.isObject()) {
                return Map.of("data", p.path("data").asText("h2"),
                        "compute", p.path("compute").asText("embedded"));
            }
        } catch (Exception ignored) { /* a malformed manifest reads as the defaults */ }
        // A missing, non-object or unparseable placement reads as h2/embedded.
        return Map.of("data", "h2", "compute", "embedded");
    }

    private void deploy(HttpExchange exchange, JwtClaims user) throws IOException {
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "app.manage", "/api/pulse/apps")) return;
        String body = PulseHttpServer.readRequestBody(exchange);
        if (body == null || body.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "A manifest body is required"));
            return;
        }
        JsonNode manifest;
        try {
            manifest = MAPPER.readTree(body);
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid manifest JSON"));
            return;
        }
        // A function spec without pipelines is synthesized into a full manifest here.
        if (manifest.has("functions") && !manifest.has("pipelines")) {
            try {
                manifest = new com.cydato.pulse.apps.ManifestSynthesizer()
                        .synthesize(com.cydato.pulse.apps.AppSpec.fromJson(manifest));
            } catch (RuntimeException specErr) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid app spec: " + specErr.getMessage()));
                return;
            }
        }
        String appId = manifest.path("id").asText("");
        if (appId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "manifest.id is required"));
            return;
        }

        // Capture the prior version's pipelines before the redeploy so superseded ones can be retired.
        List<String> priorPipelineIds = appStore.get(appId)
                .<List<String>>map(DeployedApp::pipelineIds).orElse(List.of());

        // Create each declared pipeline; on failure roll back those already created so the app
        // deploys as one unit.
        List<String> created = new ArrayList<>();
        JsonNode pipelinesNode = manifest.get("pipelines");
        if (pipelinesNode != null && pipelinesNode.isArray()) {
            try {
                for (JsonNode p : pipelinesNode) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> def = MAPPER.convertValue(p, Map.class);
                    injectAppDataSinkContext(def, appId); // tenant + app onto the write path
                    created.add(pipelines.createPipelineFromMap(def, user));
                }
            } catch (RuntimeException e) {
                for (String id : created) {
                    try { pipelines.deletePipelineById(id, user); } catch (RuntimeException ignored) { /* rollback best-effort */ }
                }
                auditLog.record(user.userId(), "APP_DEPLOY", "app:" + appId, false);
                // Answered as 502, with the failing pipeline's message included.
                PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("error", "pipeline deployment failed: " + e.getMessage()));
                return;
            }
        }

        // The stored manifest is the parsed (or synthesized) JSON. The org/app stamping worked on
        // converted copies, so the persisted pipelines stay tenant-agnostic.
        DeployedApp app = appStore.deploy(appId, MAPPER.writeValueAsString(manifest), created);
        // Reconcile the event mesh to the deployed placement (best-effort).
        reconcileMesh(appId);
        // Register the declared webhook sources — an invalid source logs and is skipped.
        registerIngressSources(OrgContext.currentOrDefault(), appId, manifest);
        // Retire the prior version's pipelines that the new deploy did not re-create
        // (best-effort per id).
        int retired = 0;
        for (String id : priorPipelineIds) {
            // An id that the new deploy still lists is kept; only ids absent from created are
            // deleted.
            if (created.contains(id)) continue; // still owned by the new deploy
            // retired counts only deletes that succeeded.
            try { pipelines.deletePipelineById(id, user); retired++; } catch (RuntimeException e) { /* best-effort */ }
        }
        if (retired > 0) {
            LOG.info("App '{}' redeploy: retired {} pipeline(s) from the prior version", appId, retired);
        }
        auditLog.record(user.userId(), "APP_DEPLOY", "app:" + appId + " v" + app.version(), true);
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("appId", app.appId(), "version", app.version(),
                "pipelineIds", app.pipelineIds()));
    }

    private void list(HttpExchange exchange) throws IOException {
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "app.manage", "/api/pulse/apps")) return;
        List<Object> out = new ArrayList<>();
        for (DeployedApp a : appStore.list()) out.add(toJson(a));
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("apps", out));
    }

    private void get(HttpExchange exchange, String appId) throws IOException {
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "app.manage", "/api/pulse/apps/" + appId)) return;
        Optional<DeployedApp> a = appStore.get(appId);
        if (a.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "App not found"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, toJson(a.get()));
    }

    private void delete(HttpExchange exchange, JwtClaims user, String appId) throws IOException {
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "app.manage", "/api/pulse/apps/" + appId)) return;
        // The record is removed first. Pipeline, mesh and webhook cleanup that fails afterwards
        // leaves the app gone from the store anyway.
        Optional<DeployedApp> removed = appStore.delete(appId);
        if (removed.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "App not found"));
            return;
        }
        // Delete the app's pipelines, best-effort per id.
        int torn = 0;
        for (String id : removed.get().pipelineIds()) {
            try { pipelines.deletePipelineById(id, user); torn++; }
            catch (RuntimeException ignored) { /* a pipeline may have been removed out-of-band */ }
        }
        // Detach the app's mesh consumer (best-effort).
        try { meshConsumer.closeApp(OrgContext.requireCurrent(), appId); } catch (RuntimeException ignored) { /* best-effort */ }
        // Drop the app's webhook registrations.
        if (ingress != null) ingress.removeApp(appId);
        auditLog.record(user.userId(), "APP_DELETE", "app:" + appId, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("deleted", appId, "pipelinesRemoved", torn));
    }

    private Map<String, Object> toJson(DeployedApp a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("appId", a.appId());
        m.put("version", a.version());
        m.put("pipelineIds", a.pipelineIds());
        m.put("createdAt", a.createdAt());
        m.put("updatedAt", a.updatedAt());
        // Include the manifest as structured JSON (best-effort), not just the raw string.
        try { m.put("manifest", MAPPER.readTree(a.manifest())); } catch (Exception e) { m.put("manifest", a.manifest()); }
        return m;
    }
}
