package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.api.template.DryRunExecutor;
import com.cydato.pulse.api.template.McpPackRegistry;
import com.cydato.pulse.api.template.PipelineTemplateRegistry;
import com.cydato.pulse.api.template.QuickStartService;
import com.cydato.pulse.api.template.ShadowDeployer;
import com.cydato.pulse.api.template.TemplatePairsIndex;
import com.cydato.pulse.api.template.TemplateRecommendationService;
import com.cydato.pulse.api.template.TemplateSearchService;
import com.cydato.pulse.api.template.TemplateStaticAnalyzer;
import com.cydato.pulse.api.template.TemplateWizardService;
import com.cydato.pulse.component.sink.PulseSinkMountManager;
import com.cydato.pulse.component.source.PulseSourceMountManager;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.license.FeatureGate;
import com.cydato.pulse.persistence.SingleConnectionDataSource;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.pipeline.PipelineDraftStore;
import com.cydato.pulse.pipeline.PipelineLifecycleManager;
import com.cydato.pulse.pipeline.PipelineVersionStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.security.quota.QuotaDimension;
import com.cydato.pulse.workspace.PluginPackIndex;
import com.cydato.pulse.workspace.WorkspacePackStore;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineHandler {

    private static final Logger log = LoggerFactory.getLogger(PipelineHandler.class);

    /**
     * Unknown JSON properties are ignored, so extra fields in request bodies do not cause a 400.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final PulseAgentManager agentManager;
    private final PulseEventBus eventBus;
    private final AuditStore auditLog;
    private final DataSource dataSource;
    private final PipelineTemplateRegistry templateRegistry;
    private final PipelineVersionStore versionStore;
    private final PipelineDraftStore draftStore;
    private PulseSinkMountManager sinkMountManager;
    private boolean componentsSinkNewRuntimeEnabled = false;
    private PulseSourceMountManager sourceMountManager;
    private boolean componentsSourceNewRuntimeEnabled = false;
    private volatile TemplateWizardService wizardService;
    private volatile QuickStartService quickStartService;
    private volatile TemplateSearchService searchService;
    private volatile DryRunExecutor dryRunExecutor;
    private volatile TemplateStaticAnalyzer staticAnalyzer;
    private volatile ShadowDeployer shadowDeployer;
    private volatile TemplateRecommendationService recommendationService;
    private volatile McpPackRegistry mcpPackRegistry;
    private volatile TemplatePairsIndex pairsIndex;
    private final ConcurrentHashMap<String, ShadowDeployer.ShadowHandle> activeShadows =
            new ConcurrentHashMap<>();
    // Richer per-shadow record. Tracks who started the shadow + when +
    // its TTL. Independent of activeShadows because the latter holds the
    // close-only ShadowHandle without metadata.
    private final ConcurrentHashMap<String, ShadowRecord> shadowRecords =
            new ConcurrentHashMap<>();
    // Per-shadow scheduled-teardown handles.
    private final ConcurrentHashMap<String, ScheduledFuture<?>>
            scheduledTeardowns = new ConcurrentHashMap<>();
    // Single named daemon thread that runs shadow teardowns.
    private final ScheduledExecutorService shadowScheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                // The teardown thread is a daemon, so pending shadow teardowns do not keep the JVM
                // running at exit.
                Thread t = new Thread(r, "shadow-teardown");
                t.setDaemon(true);
                return t;
            });
    // Optional; left null when licensing hasn't been wired.
    private volatile FeatureGate featureGate;

    // Optional mounter for webhook-source nodes. Null when the host
    // server hasn't wired it.
    private volatile PipelineWebhookSourceMounter webhookSourceMounter;
    private volatile PipelineLifecycleManager lifecycleManager;
    private volatile WorkspacePackStore workspacePackStore;
    // Plugin-sidecar catalog index. Null when it hasn't been wired.
    private volatile PluginPackIndex pluginPackIndex;
    // Bound on how many installed plugin manifests one GET /pipelines scans.
    static final int MAX_PLUGINS_SCANNED_PER_GET = 5;
    /**
     * Set by registerRoutes. While it is null, every permission and quota check in this class is
     * skipped.
     */
    private PulseHttpServer server;

    /**
     * Metadata for a live shadow — kept alongside the
     * {@link ShadowDeployer.ShadowHandle}: who started it, when, and
     * when it expires.
     */
    private record ShadowRecord(
            String shadowId,
            String templateId,
            String prefix,
            String startedBy,
            long startedAtMillis,
            long expiresAtMillis) {
    }

    /**
     * The connection is wrapped as a single-connection DataSource. A null connection fails here
     * with the name "connection".
     */
    public PipelineHandler(PulseAgentManager agentManager,
                           PulseEventBus eventBus,
                           AuditStore auditLog,
                           Connection connection) {
        this(agentManager, eventBus, auditLog,
                SingleConnectionDataSource.of(Objects.requireNonNull(connection, "connection")),
                PipelineTemplateRegistry.getDefault());
    }

    public PipelineHandler(PulseAgentManager agentManager,
                           PulseEventBus eventBus,
                           AuditStore auditLog,
                           Connection connection,
                           PipelineTemplateRegistry templateRegistry) {
        this(agentManager, eventBus, auditLog,
                SingleConnectionDataSource.of(Objects.requireNonNull(connection, "connection")),
                templateRegistry);
    }

    /**
     * DataSource-backed constructor; the Connection variants wrap their
     * connection in a {@link SingleConnectionDataSource} and delegate here.
     */
    public PipelineHandler(PulseAgentManager agentManager,
                           PulseEventBus eventBus,
                           AuditStore auditLog,
                           DataSource dataSource,
                           PipelineTemplateRegistry templateRegistry) {
        this.agentManager = Objects.requireNonNull(agentManager, "agentManager");
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.templateRegistry = Objects.requireNonNull(templateRegistry, "templateRegistry");
        this.versionStore = new PipelineVersionStore(dataSource);
        this.draftStore = new PipelineDraftStore(dataSource);
        // Runs last, after every required dependency is checked, so a half-built handler never
        // touches the database.
        initSchema();
    }

    /** Wires a {@link FeatureGate} to this handler. */
    public void setFeatureGate(FeatureGate featureGate) {
        this.featureGate = featureGate;
    }

    /** Wires the optional {@link PipelineWebhookSourceMounter}. */
    public void setWebhookSourceMounter(PipelineWebhookSourceMounter mounter) {
        this.webhookSourceMounter = mounter;
    }

    /** Wires the sink mount manager. */
    public void setSinkMountManager(PulseSinkMountManager manager) {
        this.sinkMountManager = manager;
    }

    /** Enables or disables the new sink runtime for pipeline mounts. */
    public void setComponentsSinkNewRuntimeEnabled(boolean enabled) {
        this.componentsSinkNewRuntimeEnabled = enabled;
    }

    /** Wires the source mount manager. */
    public void setSourceMountManager(PulseSourceMountManager manager) {
        this.sourceMountManager = manager;
    }

    /** Enables or disables the new source runtime for pipeline mounts. */
    public void setComponentsSourceNewRuntimeEnabled(boolean enabled) {
        this.componentsSourceNewRuntimeEnabled = enabled;
    }

    public void setLifecycleManager(PipelineLifecycleManager lifecycleManager) {
        this.lifecycleManager = lifecycleManager;
    }

    /** Wires the workspace-pack store. */
    public void setWorkspacePackStore(WorkspacePackStore workspacePackStore) {
        this.workspacePackStore = workspacePackStore;
    }

    /** Wires the plugin-sidecar {@link PluginPackIndex}. */
    public void setPluginPackIndex(PluginPackIndex pluginPackIndex) {
        this.pluginPackIndex = pluginPackIndex;
    }

    /** Wires the wizard service. */
    public void setTemplateWizardService(TemplateWizardService wizardService) {
        this.wizardService = wizardService;
    }

    /** Wires the Quick Start service. */
    public void setQuickStartService(QuickStartService quickStartService) {
        this.quickStartService = quickStartService;
    }

    /** Wires the dry-run executor. */
    public void setDryRunExecutor(DryRunExecutor dryRunExecutor) {
        this.dryRunExecutor = dryRunExecutor;
    }

    /** Wires the static analyzer. */
    public void setStaticAnalyzer(TemplateStaticAnalyzer staticAnalyzer) {
        this.staticAnalyzer = staticAnalyzer;
    }

    /** Wires the search service. */
    public void setTemplateSearchService(TemplateSearchService searchService) {
        this.searchService = searchService;
    }

    /** Wires the {@link ShadowDeployer}. */
    public void setShadowDeployer(ShadowDeployer shadowDeployer) {
        this.shadowDeployer = shadowDeployer;
    }

    /** Wires the recommendation service. */
    public void setRecommendationService(TemplateRecommendationService svc) {
        this.recommendationService = svc;
    }

    /** Wires the MCP pack registry. */
    public void setMcpPackRegistry(McpPackRegistry registry) {
        this.mcpPackRegistry = registry;
    }

    /** Wires the templates-pairs index. */
    public void setPairsIndex(TemplatePairsIndex index) {
        this.pairsIndex = index;
    }

    // ── Schema init ─────────────────────────────────────────────────────────

    private void initSchema() {
        try (Connection c = dataSource.getConnection();
             Statement stmt = c.createStatement()) {
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS pulse_pipelines (
                            id VARCHAR(36) PRIMARY KEY,
                            name VARCHAR(255) NOT NULL,
                            description CLOB,
                            agent_ids CLOB NOT NULL,
                            created_at VARCHAR(64) NOT NULL
                        )
                    """);
            // Add the graph column on older schemas
            try {
                // Older databases already have this column, so the ALTER fails there; swallowing
                // the SQLException makes startup repeatable. Any other SQL error on this statement
                // is swallowed too.
                stmt.execute("ALTER TABLE pulse_pipelines ADD COLUMN graph_json CLOB");
            } catch (SQLException ignored) {
                // Column already exists
            }
            // lifecycle_* columns. The default makes older rows read as 'draft'.
            for (String alter : new String[]{
                    "ALTER TABLE pulse_pipelines ADD COLUMN lifecycle_state VARCHAR(20) NOT NULL DEFAULT 'draft'",
                    "ALTER TABLE pulse_pipelines ADD COLUMN last_state_changed_at VARCHAR(64)",
                    "ALTER TABLE pulse_pipelines ADD COLUMN state_changed_by VARCHAR(255)",
                    "ALTER TABLE pulse_pipelines ADD COLUMN last_failure_reason CLOB"
            }) {
                // Each ALTER has its own try so that one existing column does not stop the
                // remaining columns from being added.
                try { stmt.execute(alter); } catch (SQLException ignored) { }
            }
        } catch (SQLException e) {
            // A failure here escapes the constructor, so no handler is built over a table that
            // could not be created.
            throw new RuntimeException("Failed to initialize pulse_pipelines schema", e);
        }
    }

    // ── Route registration ──────────────────────────────────────────────────

    public void registerRoutes(PulseHttpServer server) {
        this.server = server;
        server.addRoute("/api/pulse/pipelines", this::handlePipelines);
        // The by-id route is registered separately from the collection route with a trailing
        // slash; import is registered on its own path as well.
        server.addRoute("/api/pulse/pipelines/", this::handlePipelineById);
        server.addRoute("/api/pulse/pipelines/import", this::handleImport);
        server.addRoute("/api/pulse/graph", this::handleGraph);
        server.addRoute("/api/pulse/templates", this::handleTemplates);
        server.addRoute("/api/pulse/topics", this::handleTopics);
        server.addRoute("/api/pulse/sources", this::handleSources);
    }

    // ── Pipeline CRUD ───────────────────────────────────────────────────────

    private void handlePipelines(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }

        // Method names are upper-cased so the match does not depend on case.
        switch (exchange.getRequestMethod().toUpperCase()) {
            case "GET" -> listPipelines(exchange, user);
            case "POST" -> createPipeline(exchange, user);
            default -> PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed"));
        }
    }

    private void listPipelines(HttpExchange exchange, JwtClaims user) throws IOException {
        // Permission is checked only once registerRoutes has set server. Before that, listing runs
        // unchecked.
        if (server != null && !server.requirePermission(exchange, "pipeline.read", "/api/pulse/pipelines")) {
            return;
        }
        // The audit entry is written as successful before the query runs, so it still reads true
        // if the query later fails.
        auditLog.record(user.userId(), "PIPELINE_LIST", "/api/pulse/pipelines", true);

        // Optional ?agentId= filter, applied in Java after parsing agent_ids.
        String agentIdFilter = null;
        // The raw query is split on '&' and '=' before decoding, so an encoded '&' or '=' inside a
        // value does not break the split. Keys are compared undecoded.
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null && !query.isBlank()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // A pair without '=' is ignored. If agentId appears more than once, the last
                // non-blank value wins.
                if (eq < 0) continue;
                if ("agentId".equals(pair.substring(0, eq))) {
                    // Query values are form-urlencoded ('+' is a space).
                    String v = URLDecoder.decode(
                            pair.substring(eq + 1),
                            StandardCharsets.UTF_8);
                    if (!v.isBlank()) agentIdFilter = v;
                }
            }
        }

        List<Map<String, Object>> pipelines = new ArrayList<>();
        String sql = "SELECT id, name, description, agent_ids, graph_json, created_at, "
                + "lifecycle_state, last_state_changed_at, last_failure_reason "
                + "FROM pulse_pipelines WHERE org_id = ? ORDER BY created_at DESC";
        try (Connection c = dataSource.getConnection();
             PreparedStatement stmt = c.prepareStatement(sql)) {
            stmt.setString(1, OrgContext.currentOrDefault());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String agentIdsJson = rs.getString("agent_ids");
                    List<String> agentIds;
                    try {
                        // A row whose agent_ids fails to parse gets an empty list. When an agentId
                        // filter is active, that row is then dropped.
                        agentIds = MAPPER.readValue(agentIdsJson, new TypeReference<List<String>>() {});
                    } catch (Exception e) {
                        agentIds = List.of();
                    }
                    // Apply the agentId filter post-parse. Matching rows
                    // keep their full agentIds list; only the row set is
                    // filtered.
                    if (agentIdFilter != null && !agentIds.contains(agentIdFilter)) {
                        continue;
                    }
                    Map<String, Object> pipeline = new LinkedHashMap<>();
                    pipeline.put("id", rs.getString("id"));
                    pipeline.put("name", rs.getString("name"));
                    pipeline.put("description", rs.getString("description"));
                    pipeline.put("agentIds", agentIds);
                    // Topic list derived from the stored graph.
                    pipeline.put("topics", extractTopicsFromGraph(rs.getString("graph_json")));
                    pipeline.put("createdAt", rs.getString("created_at"));
                    // Always emit lifecycleState; rows without one read as 'draft'.
                    String lcState = rs.getString("lifecycle_state");
                    // A null or blank lifecycle_state is sent as 'draft', matching the column
                    // default for older rows.
                    pipeline.put("lifecycleState",
                            lcState != null && !lcState.isBlank()
                                    ? lcState : "draft");
                    pipeline.put("lastStateChangedAt", rs.getString("last_state_changed_at"));
                    String lastFailure = rs.getString("last_failure_reason");
                    // lastFailureReason appears in the response only when it has text.
                    if (lastFailure != null && !lastFailure.isBlank()) {
                        pipeline.put("lastFailureReason", lastFailure);
                    }
                    pipelines.add(pipeline);
                }
            }
        } catch (SQLException e) {
            // A SQL failure is only logged. The caller still gets 200 with the rows gathered
            // before the error, possibly none, and count always equals that list's size.
            log.error("Failed to list pipelines", e);
        }

        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "pipelines", pipelines,
                "count", pipelines.size()
        ));
    }

    private void createPipeline(HttpExchange exchange, JwtClaims user) throws IOException {
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.create", "/api/pulse/pipelines")) {
            return;
        }

        // The current count is taken before the body is read. The quota check compares it with an
        // increment of one, so a request that is over quota is refused without parsing the body.
        long currentCount = countPipelinesForOrg(user.orgId());
        if (server != null && !server.requireQuotaCounter(exchange, QuotaDimension.PIPELINES, currentCount, 1L)) {
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> request;
        try {
            request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        String name = (String) request.get("name");
        if (name == null || name.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Pipeline name is required"));
            return;
        }
        // A missing description becomes "", but an explicit JSON null stays null and is stored as
        // null.
        String description = (String) request.getOrDefault("description", "");
        // A missing nodes or edges key means an empty list, which deploys nothing but still
        // creates the pipeline row.
        List<Map<String, Object>> nodes = request.containsKey("nodes")
                ? (List<Map<String, Object>>) request.get("nodes") : List.of();
        List<Map<String, Object>> edges = request.containsKey("edges")
                ? (List<Map<String, Object>>) request.get("edges") : List.of();

        try {
            // NodeDeployFatalException carries its own HTTP status, which is passed straight to
            // the client.
            Map<String, Object> response = deployFromNodes(name, description, nodes, edges, user);
            PulseHttpServer.sendJsonResponse(exchange, 201, response);
        } catch (NodeDeployFatalException e) {
            PulseHttpServer.sendJsonResponse(exchange, e.httpStatus, Map.of("error", e.getMessage()));
        }
    }

    /** Controls which node-deploy failures abort the whole deploy. */
    private record NodeDeployPolicy(
            String logContext,
            boolean webhookFailureIsFatal,
            boolean sourceFailureIsFatal,
            boolean useB89LabelCollision,
            boolean agentFailureIsFatal) {}

    /**
     * A mutable collector filled while nodes are deployed; deployFromNodes reads its lists after
     * deployment.
     */
    private static final class NodeDeployResult {
        final List<String> agentIds = new ArrayList<>();
        final List<String> mountedWebhookRoutes = new ArrayList<>();
        final List<Map<String, Object>> failedComponentMounts = new ArrayList<>();
        int agentDeployFailures = 0;
        String lastDeployFailure;
    }

    /**
     * Thrown by the deploy path when a policy-fatal node fails. httpStatus is the status the
     * handler replies with.
     */
    private static final class NodeDeployFatalException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int httpStatus;

        NodeDeployFatalException(int httpStatus, String message) {
            super(message);
            this.httpStatus = httpStatus;
        }
    }

    /**
     * Shared deploy helper used by both {@link #createPipeline} and
     * {@link #handleTemplateDeploy}. Deploys the nodes, persists the
     * pipeline row + a version row, records {@code PIPELINE_CREATED}
     * in the audit log and moves the lifecycle to RUNNING.
     *
     * <p>The caller must have already enforced permission scope and
     * quotas — this helper is the back half once a deployment is
     * allowed to proceed.</p>
     */
    private Map<String, Object> deployFromNodes(
            String name,
            String description,
            List<Map<String, Object>> nodes,
            List<Map<String, Object>> edges,
            JwtClaims user) throws NodeDeployFatalException {
        // A random UUID string is 36 characters, which fits the VARCHAR(36) primary key.
        String pipelineId = UUID.randomUUID().toString();
        // Every run of characters outside a-z and 0-9 becomes one hyphen. For example, "My
        // Pipeline!" becomes "my-pipeline-", with the trailing hyphen kept.
        String slugName = name.toLowerCase().replaceAll("[^a-z0-9]+", "-");

        NodeDeployResult deployResult = deployPipelineNodes(
                pipelineId, name, slugName, user, nodes,
                new NodeDeployPolicy("Pipeline '" + name + "'",
                        true, true, true, false));
        List<String> agentIds = deployResult.agentIds;
        List<String> mountedWebhookRoutes = deployResult.mountedWebhookRoutes;
        List<Map<String, Object>> failedComponentMounts = deployResult.failedComponentMounts;

        String now = Instant.now().toString();
        String agentIdsJson;
        // If serialization fails, the row stores an empty agent list. The response still reports
        // the in-memory agentIds.
        try { agentIdsJson = MAPPER.writeValueAsString(agentIds); } catch (Exception e) { agentIdsJson = "[]"; }
        String graphJson;
        try {
            // Map.of rejects null values, so a request with "nodes": null or "edges": null lands
            // in the catch and stores an empty graph instead.
            graphJson = MAPPER.writeValueAsString(Map.of("nodes", nodes, "edges", edges));
        } catch (Exception e) {
            graphJson = "{\"nodes\":[],\"edges\":[]}";
        }

        String sql = "INSERT INTO pulse_pipelines "
                + "(id, name, description, agent_ids, graph_json, created_at, "
                + "org_id, lifecycle_state, last_state_changed_at, state_changed_by) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, pipelineId);
            ps.setString(2, name);
            ps.setString(3, description);
            ps.setString(4, agentIdsJson);
            ps.setString(5, graphJson);
            ps.setString(6, now);
            ps.setString(7, OrgContext.currentOrDefault());
            // The row is inserted already in RUNNING, before the lifecycle manager is told. A
            // listing taken in between shows RUNNING even when no lifecycle manager is wired.
            ps.setString(8, PipelineLifecycleManager.State.RUNNING.wire());
            ps.setString(9, now);
            ps.setString(10, user.userId());
            ps.executeUpdate();
        } catch (SQLException e) {
            // This is a plain RuntimeException, not NodeDeployFatalException, so the callers'
            // catch blocks do not turn it into a JSON error. By this point the nodes have already
            // been deployed.
            throw new RuntimeException("Failed to persist pipeline: " + name, e);
        }

        // The audit entry and version row are written only after the insert succeeds.
        auditLog.record(user.userId(), "PIPELINE_CREATED", "pipeline:" + pipelineId, true);
        recordPipelineVersion(pipelineId, name, description, agentIdsJson, graphJson,
                "created", user.userId(), null);
        // The volatile field is read once so that the null check and the call use the same
        // manager.
        PipelineLifecycleManager lifecycle = lifecycleManager;
        if (lifecycle != null) {
            // A null "from" state marks this as the pipeline's first transition.
            lifecycle.transition(
                    pipelineId,
                    null,
                    PipelineLifecycleManager.State.RUNNING,
                    "pipeline created",
                    user.userId());
        }

        // The map must stay mutable because handleTemplateDeploy adds templateId to it after this
        // returns.
        java.util.Map<String, Object> response = new java.util.LinkedHashMap<>();
        response.put("pipelineId", pipelineId);
        response.put("name", name);
        response.put("agentIds", agentIds);
        if (!mountedWebhookRoutes.isEmpty()) {
            response.put("webhookRoutes", mountedWebhookRoutes);
        }
        if (!failedComponentMounts.isEmpty()) {
            response.put("componentMountFailures", failedComponentMounts);
        }
        response.put("message", "Pipeline deployed successfully");
        return response;
    }

    /**
     * POST /api/pulse/templates/&lt;id&gt;/deploy.
     * Looks up the template by id, takes its {@code nodes}, and runs
     * the same deploy helper as createPipeline.
     */
    private void handleTemplateDeploy(HttpExchange exchange, JwtClaims user,
                                       String templateId) throws IOException {
        // The method is checked before permission, so a wrong method gets 405 even from an
        // unauthorised caller.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(
                exchange, "pipeline.create",
                "/api/pulse/templates/" + templateId + "/deploy")) {
            return;
        }
        // The quota is checked before the template lookup, so an over-quota caller gets the quota
        // response even for an unknown template.
        if (server != null && !server.requireQuotaCounter(exchange, QuotaDimension.PIPELINES,
                countPipelinesForOrg(user.orgId()), 1L)) {
            return;
        }

        // Resolve the template through the registry.
        @SuppressWarnings("unchecked")
        java.util.Map<String, Object> tpl = templateRegistry.byId(templateId);
        if (tpl == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Unknown template: " + templateId));
            return;
        }
        String body = PulseHttpServer.readRequestBody(exchange);
        @SuppressWarnings("unchecked")
        Map<String, Object> req;
        try {
            // An empty body is allowed and means no overrides; only a non-empty body that is not
            // valid JSON gives 400.
            req = body == null || body.isBlank()
                    ? java.util.Map.of()
                    : MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        // A non-blank string name in the request overrides the template's name; any other value
        // falls back to the template name.
        String name = req.get("name") instanceof String s && !s.isBlank()
                ? s
                : asString(tpl.get("name"));
        @SuppressWarnings("unchecked")
        java.util.List<Map<String, Object>> nodes = tpl.get("nodes") instanceof java.util.List<?> l
                ? (java.util.List<Map<String, Object>>) l
                : java.util.List.of();
        if (nodes.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 422,
                    Map.of("error", "Template has no nodes: " + templateId));
            return;
        }

        try {
            java.util.Map<String, Object> response = deployFromNodes(
                    name, asString(tpl.get("description")),
                    nodes, java.util.List.of(), user);
            response.put("templateId", templateId);
            PulseHttpServer.sendJsonResponse(exchange, 201, response);
        } catch (NodeDeployFatalException e) {
            PulseHttpServer.sendJsonResponse(exchange, e.httpStatus, Map.of("error", e.getMessage()));
        }
    }

}
