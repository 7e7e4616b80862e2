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
import java.util.Optional;
import com.cydato.pulse.agent.PulseAgentConfig;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import com.cydato.pulse.chat.TemplateHealthChecker;
import com.cydato.pulse.security.PulseUser;
import java.util.concurrent.TimeUnit;
import com.cydato.pulse.api.template.McpPack;
import com.cydato.pulse.api.template.TemplateCombinationRecommender;
import com.cydato.pulse.api.template.TemplateGraphMerger;
import com.cydato.pulse.license.TemplateTierPolicy;
import java.io.OutputStream;
import java.util.function.Consumer;

public class PipelineHandler {

    private static final Logger log = LoggerFactory.getLogger(PipelineHandler.class);

    /**
     * Shared by every handler thread for all JSON parsing and writing; a configured ObjectMapper
     * is thread-safe for concurrent reads and writes. Tolerating unknown properties only matters
     * for typed binding, because this class reads almost everything into Map and List trees.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final PulseAgentManager agentManager;
    private final PulseEventBus eventBus;
    private final AuditStore auditLog;
    /**
     * Source of every connection the handler uses. Each query opens its own connection in
     * try-with-resources and closes it at the end of the block, so no connection is held between
     * requests. The version and draft stores are built on this same source.
     */
    private final DataSource dataSource;
    private final PipelineTemplateRegistry templateRegistry;
    private final PipelineVersionStore versionStore;
    private final PipelineDraftStore draftStore;
    /**
     * The sink and source mount managers and their runtime flags are read by deployPipelineNodes
     * on each deploy pass. Both flags start false, so until a setter turns them on, non-webhook
     * source and sink nodes fall through to the agent branch and deploy as agents.
     */
    private PulseSinkMountManager sinkMountManager;
    private boolean componentsSinkNewRuntimeEnabled = false;
    private PulseSourceMountManager sourceMountManager;
    private boolean componentsSourceNewRuntimeEnabled = false;
    /**
     * Optional template services wired after construction. Each handler copies the field into a
     * local once and answers 503 when it is null, so a setter running during a request cannot swap
     * the service between the null check and the call.
     */
    private volatile TemplateWizardService wizardService;
    private volatile QuickStartService quickStartService;
    private volatile TemplateSearchService searchService;
    private volatile DryRunExecutor dryRunExecutor;
    private volatile TemplateStaticAnalyzer staticAnalyzer;
    private volatile ShadowDeployer shadowDeployer;
    private volatile TemplateRecommendationService recommendationService;
    private volatile McpPackRegistry mcpPackRegistry;
    private volatile TemplatePairsIndex pairsIndex;
    /**
     * Live shadow handles keyed by the random shadow id. Removing an entry is what claims a
     * teardown: manual DELETE and the scheduled task both call remove, and only the caller that
     * gets back a non-null handle goes on to tear the shadow down.
     */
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
                // One thread runs every shadow auto-teardown, in the order they come due. It is a
                // daemon thread so a pending teardown never keeps the JVM alive at shutdown;
                // teardowns still pending when the JVM exits do not run.
                Thread t = new Thread(r, "shadow-teardown");
                t.setDaemon(true);
                return t;
            });
    // Optional; left null when licensing hasn't been wired.
    private volatile FeatureGate featureGate;

    // Optional mounter for webhook-source nodes. Null when the host
    // server hasn't wired it.
    private volatile PipelineWebhookSourceMounter webhookSourceMounter;
    /**
     * Optional lifecycle tracker. Create, update, rollback, import and delete copy it into a local
     * and skip their state transition when it is null. The create and import paths also write
     * lifecycle_state into the row themselves.
     */
    private volatile PipelineLifecycleManager lifecycleManager;
    /**
     * Used only by touchActiveWorkspacePacks, together with pluginPackIndex; when either of the
     * two is null that method returns without doing anything.
     */
    private volatile WorkspacePackStore workspacePackStore;
    // Plugin-sidecar catalog index. Null when it hasn't been wired.
    private volatile PluginPackIndex pluginPackIndex;
    // Bound on how many installed plugin manifests one GET /pipelines scans.
    static final int MAX_PLUGINS_SCANNED_PER_GET = 5;
    /**
     * Null until registerRoutes runs. Every permission and quota check in this class is written as
     * server != null && !check, so while this is null those checks are skipped and the request
     * proceeds.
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
     * Convenience form that uses PipelineTemplateRegistry.getDefault(). The connection is
     * null-checked before it is wrapped, so a missing one fails with the message "connection"
     * rather than somewhere inside SingleConnectionDataSource.
     */
    public PipelineHandler(PulseAgentManager agentManager,
                           PulseEventBus eventBus,
                           AuditStore auditLog,
                           Connection connection) {
        this(agentManager, eventBus, auditLog,
                SingleConnectionDataSource.of(Objects.requireNonNull(connection, "connection")),
                PipelineTemplateRegistry.getDefault());
    }

    /**
     * Same as the form above but with a caller-chosen template registry; both Connection forms end
     * in the DataSource constructor below.
     */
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
        // Each required collaborator is null-checked under its own name, so a miswired handler
        // fails at construction rather than on its first request. The version and draft stores
        // share this data source, and so the same database as pulse_pipelines.
        this.agentManager = Objects.requireNonNull(agentManager, "agentManager");
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.templateRegistry = Objects.requireNonNull(templateRegistry, "templateRegistry");
        this.versionStore = new PipelineVersionStore(dataSource);
        this.draftStore = new PipelineDraftStore(dataSource);
        // Runs last, after every field is set, so the table and its added columns exist before any
        // route can be registered. A failure surfaces as a RuntimeException and no handler is
        // built.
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
        // Read at the start of each node-deploy pass; changing it affects only deploys that start
        // afterwards, and pipelines already deployed keep whatever sink mounts or agents they got.
        this.componentsSinkNewRuntimeEnabled = enabled;
    }

    /** Wires the source mount manager. */
    public void setSourceMountManager(PulseSourceMountManager manager) {
        this.sourceMountManager = manager;
    }

    /** Enables or disables the new source runtime for pipeline mounts. */
    public void setComponentsSourceNewRuntimeEnabled(boolean enabled) {
        // Counterpart of the sink flag for source nodes: while false, source nodes that are not
        // webhooks deploy as agents.
        this.componentsSourceNewRuntimeEnabled = enabled;
    }

    /**
     * Optional; while null, pipeline create, update, rollback, import and delete run without
     * recording lifecycle transitions.
     */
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
        // Idempotent across restarts: CREATE TABLE IF NOT EXISTS leaves an existing table alone,
        // and each column-adding ALTER is attempted on every start with its SQLException
        // discarded, since on a table that already has the column the statement fails. Any
        // SQLException from an ALTER is discarded this way, not only duplicate-column errors.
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
                // Holds the node and edge JSON that getPipeline, getManifest, export and
                // extractTopicsFromGraph later parse.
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
                // Each ALTER has its own try, so one failing statement does not stop the later
                // columns from being added.
                try { stmt.execute(alter); } catch (SQLException ignored) { }
            }
        } catch (SQLException e) {
            // Reached only when opening the connection, creating the statement or the CREATE TABLE
            // itself fails; it aborts construction.
            throw new RuntimeException("Failed to initialize pulse_pipelines schema", e);
        }
    }

    // ── Route registration ──────────────────────────────────────────────────

    public void registerRoutes(PulseHttpServer server) {
        // Keeping the server reference is what turns on the permission and quota checks in the
        // handlers below, so this must run before any traffic is served.
        this.server = server;
        // The bare path serves list and create; the trailing-slash form reaches
        // handlePipelineById, which strips that prefix and dispatches on the remaining tail.
        server.addRoute("/api/pulse/pipelines", this::handlePipelines);
        server.addRoute("/api/pulse/pipelines/", this::handlePipelineById);
        // Import has its own path and handler, which accepts only POST.
        server.addRoute("/api/pulse/pipelines/import", this::handleImport);
        server.addRoute("/api/pulse/graph", this::handleGraph);
        server.addRoute("/api/pulse/templates", this::handleTemplates);
        server.addRoute("/api/pulse/topics", this::handleTopics);
        // Both forms reach handleEvents, which treats the bare path as publish and anything after
        // the slash as the name of a topic to read.
        server.addRoute("/api/pulse/events", this::handleEvents);
        server.addRoute("/api/pulse/events/", this::handleEvents);
        server.addRoute("/api/pulse/sources", this::handleSources);
    }

    // ── Pipeline CRUD ───────────────────────────────────────────────────────

    private void handlePipelines(HttpExchange exchange) throws IOException {
        // A null user means no authenticated caller for this request; 401 is returned before the
        // method is even examined.
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }

        // Only GET and POST are served on the collection; any other verb gets 405.
        switch (exchange.getRequestMethod().toUpperCase()) {
            case "GET" -> listPipelines(exchange, user);
            case "POST" -> createPipeline(exchange, user);
            default -> PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed"));
        }
    }

    private void listPipelines(HttpExchange exchange, JwtClaims user) throws IOException {
        if (server != null && !server.requirePermission(exchange, "pipeline.read", "/api/pulse/pipelines")) {
            return;
        }
        // Recorded before the query runs and always with success true, so a list whose query fails
        // still leaves a successful PIPELINE_LIST audit row.
        auditLog.record(user.userId(), "PIPELINE_LIST", "/api/pulse/pipelines", true);

        // Optional ?agentId= filter, applied in Java after parsing agent_ids.
        String agentIdFilter = null;
        // The raw query is split on '&' and each pair on its first '='. Pairs without '=' are
        // ignored, the key is compared without decoding, and a later agentId pair overrides an
        // earlier one; a blank decoded value leaves the filter off.
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null && !query.isBlank()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                if ("agentId".equals(pair.substring(0, eq))) {
                    // Query values are form-urlencoded ('+' is a space).
                    String v = URLDecoder.decode(
                            pair.substring(eq + 1),
                            StandardCharsets.UTF_8);
                    // Example: agentId=a%2Bb decodes to "a+b" while agentId=a+b decodes to "a b",
                    // as form encoding prescribes.
                    if (!v.isBlank()) agentIdFilter = v;
                }
            }
        }

        List<Map<String, Object>> pipelines = new ArrayList<>();
        // Restricted to the caller's org and ordered by the created_at text, descending. The
        // agentId filter is not done in SQL because agent_ids is a JSON array stored as text.
        String sql = "SELECT id, name, description, agent_ids, graph_json, created_at, "
                + "lifecycle_state, last_state_changed_at, last_failure_reason "
                + "FROM pulse_pipelines WHERE org_id = ? ORDER BY created_at DESC";
        try (Connection c = dataSource.getConnection();
             PreparedStatement stmt = c.prepareStatement(sql)) {
            // The org id comes from OrgContext rather than the token, which is the same value the
            // create paths write into org_id.
            stmt.setString(1, OrgContext.currentOrDefault());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String agentIdsJson = rs.getString("agent_ids");
                    List<String> agentIds;
                    try {
                        // Unparseable agent_ids becomes an empty list, so such a row is still
                        // listed, with no agents, but can never match an agentId filter.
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
                    // A blank lifecycle_state is treated like NULL and reads as draft;
                    // lastFailureReason is added only when the column holds non-blank text, so
                    // clients must treat it as optional.
                    pipeline.put("lifecycleState",
                            lcState != null && !lcState.isBlank()
                                    ? lcState : "draft");
                    pipeline.put("lastStateChangedAt", rs.getString("last_state_changed_at"));
                    String lastFailure = rs.getString("last_failure_reason");
                    if (lastFailure != null && !lastFailure.isBlank()) {
                        pipeline.put("lastFailureReason", lastFailure);
                    }
                    pipelines.add(pipeline);
                }
            }
        } catch (SQLException e) {
            // A SQL failure is logged and the request still gets 200 with the rows gathered before
            // the error, possibly none, so a failed read looks like an empty org to the client.
            log.error("Failed to list pipelines", e);
        }

        // count is the number of rows after the agentId filter, not the org's total number of
        // pipelines.
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "pipelines", pipelines,
                "count", pipelines.size()
        ));
    }

    private void createPipeline(HttpExchange exchange, JwtClaims user) throws IOException {
        // Checks run in order: permission, then quota, then body parsing, so a caller without
        // permission never costs a count query.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.create", "/api/pulse/pipelines")) {
            return;
        }

        // The current count uses the org id carried in the token; countPipelinesForOrg returns 0
        // for a null org or a failed query.
        long currentCount = countPipelinesForOrg(user.orgId());
        // Asks the server whether one more pipeline fits the PIPELINES quota given the current
        // count; on refusal the server has already written the response.
        if (server != null && !server.requireQuotaCounter(exchange, QuotaDimension.PIPELINES, currentCount, 1L)) {
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> request;
        try {
            // Malformed JSON answers 400 with the parser's message before anything is deployed.
            request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        String name = (String) request.get("name");
        // Only name is required; description defaults to an empty string when its key is absent.
        if (name == null || name.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Pipeline name is required"));
            return;
        }
        String description = (String) request.getOrDefault("description", "");
        // Absent nodes or edges become empty lists; an empty node list still creates a pipeline
        // row, with no agents.
        List<Map<String, Object>> nodes = request.containsKey("nodes")
                ? (List<Map<String, Object>>) request.get("nodes") : List.of();
        List<Map<String, Object>> edges = request.containsKey("edges")
                ? (List<Map<String, Object>>) request.get("edges") : List.of();

        try {
            // deployFromNodes throws NodeDeployFatalException only for failures its policy marks
            // fatal; the status it carries, 400 for a mount or 500 for an agent, is passed through
            // unchanged.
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
            boolean renameOnLabelCollision,
            boolean agentFailureIsFatal) {}

    /**
     * Mutable accumulator filled by one deployPipelineNodes pass. storedNodes holds one copy per
     * input node in input order, including nodes whose mount or deploy failed, while agentIds
     * holds only the agents that both deployed and started.
     */
    private static final class NodeDeployResult {
        final List<String> agentIds = new ArrayList<>();
        final List<String> mountedWebhookRoutes = new ArrayList<>();
        final List<Map<String, Object>> failedComponentMounts = new ArrayList<>();
        /** The nodes as stored in graph_json: copies carrying the topics the deploy resolved. */
        final List<Map<String, Object>> storedNodes = new ArrayList<>();
        /**
         * agentDeployFailures counts non-fatal agent failures and lastDeployFailure keeps only the
         * most recent message; the update path uses them in its FAILED reason and the import path
         * in its error summary.
         */
        int agentDeployFailures = 0;
        String lastDeployFailure;
    }

    /**
     * Unchecked so it can pass out of deployPipelineNodes without declarations; httpStatus is the
     * code the HTTP callers answer with, alongside the message.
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
        // A fresh random id on every call, so submitting the same body twice creates two separate
        // pipelines.
        String pipelineId = UUID.randomUUID().toString();
        // Slug used in default topic names: lower-cased, with each run of characters outside a-z
        // and 0-9 turned into one dash. Example: "My ETL #1" becomes "my-etl-1"; edge dashes are
        // kept, so "!Demo!" becomes "-demo-".
        String slugName = name.toLowerCase().replaceAll("[^a-z0-9]+", "-");

        // Policy for this path: webhook and source mount failures abort with 400, a label already
        // used by an agent listed in another pipeline is renamed, and agent failures are only
        // counted.
        NodeDeployResult deployResult = deployPipelineNodes(
                pipelineId, name, slugName, user, nodes,
                new NodeDeployPolicy("Pipeline '" + name + "'",
                        true, true, true, false));
        List<String> agentIds = deployResult.agentIds;
        List<String> mountedWebhookRoutes = deployResult.mountedWebhookRoutes;
        List<Map<String, Object>> failedComponentMounts = deployResult.failedComponentMounts;

        String now = Instant.now().toString();
        String agentIdsJson;
        // Serialising a list of strings is not expected to fail; the fallback keeps the insert
        // going with an empty array if it does.
        try { agentIdsJson = MAPPER.writeValueAsString(agentIds); } catch (Exception e) { agentIdsJson = "[]"; }
        String graphJson;
        try {
            // storedNodes, not the request nodes, are written, so the topics chosen during this
            // deploy are persisted on each node and a later re-mount can reuse them.
            graphJson = MAPPER.writeValueAsString(Map.of("nodes", deployResult.storedNodes, "edges", edges));
        } catch (Exception e) {
            graphJson = "{\"nodes\":[],\"edges\":[]}";
        }

        // The row is written with lifecycle_state RUNNING and one timestamp for both created_at
        // and last_state_changed_at, whether or not every node deployed.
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
            ps.setString(8, PipelineLifecycleManager.State.RUNNING.wire());
            ps.setString(9, now);
            ps.setString(10, user.userId());
            ps.executeUpdate();
        } catch (SQLException e) {
            // Wraps the SQL failure with the pipeline name; the HTTP callers catch only
            // NodeDeployFatalException, so this escapes the handler.
            throw new RuntimeException("Failed to persist pipeline: " + name, e);
        }

        // Audit, version snapshot, then lifecycle transition, in that order. recordPipelineVersion
        // returns null instead of throwing, so a version-store failure never blocks the transition
        // that follows.
        auditLog.record(user.userId(), "PIPELINE_CREATED", "pipeline:" + pipelineId, true);
        recordPipelineVersion(pipelineId, name, description, agentIdsJson, graphJson,
                "created", user.userId(), null);
        PipelineLifecycleManager lifecycle = lifecycleManager;
        if (lifecycle != null) {
            // null as the expected prior state; the move from nothing to RUNNING mirrors the state
            // just written into the row.
            lifecycle.transition(
                    pipelineId,
                    null,
                    PipelineLifecycleManager.State.RUNNING,
                    "pipeline created",
                    user.userId());
        }

        // A mutable map so handleTemplateDeploy can add templateId after this call returns.
        java.util.Map<String, Object> response = new java.util.LinkedHashMap<>();
        response.put("pipelineId", pipelineId);
        response.put("name", name);
        response.put("agentIds", agentIds);
        // webhookRoutes and componentMountFailures appear only when non-empty, so a clean deploy
        // has neither key.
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
        // The method is checked before permission and quota, so a wrong verb answers 405 even for
        // callers who lack permission.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(
                exchange, "pipeline.create",
                "/api/pulse/templates/" + templateId + "/deploy")) {
            return;
        }
        // Same quota check as createPipeline, counting with the token's org id.
        if (server != null && !server.requireQuotaCounter(exchange, QuotaDimension.PIPELINES,
                countPipelinesForOrg(user.orgId()), 1L)) {
            return;
        }

        // Resolve the template through the registry.
        @SuppressWarnings("unchecked")
        java.util.Map<String, Object> tpl = templateRegistry.byId(templateId);
        // Looked up before the body is read; an unknown id answers 404 after the quota check has
        // already passed.
        if (tpl == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Unknown template: " + templateId));
            return;
        }
        String body = PulseHttpServer.readRequestBody(exchange);
        @SuppressWarnings("unchecked")
        Map<String, Object> req;
        try {
            // An empty or blank body is allowed and means no overrides.
            req = body == null || body.isBlank()
                    ? java.util.Map.of()
                    : MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        // A non-blank string name in the body overrides the template's name; otherwise the
        // template's own name is used.
        String name = req.get("name") instanceof String s && !s.isBlank()
                ? s
                : asString(tpl.get("name"));
        @SuppressWarnings("unchecked")
        java.util.List<Map<String, Object>> nodes = tpl.get("nodes") instanceof java.util.List<?> l
                ? (java.util.List<Map<String, Object>>) l
                : java.util.List.of();
        // A template whose nodes field is missing or not a list counts as empty and is refused
        // with 422 before anything deploys.
        if (nodes.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 422,
                    Map.of("error", "Template has no nodes: " + templateId));
            return;
        }

        try {
            // Edges are passed as an empty list, so the stored graph of a template deploy holds
            // the template's nodes without its edges.
            java.util.Map<String, Object> response = deployFromNodes(
                    name, asString(tpl.get("description")),
                    nodes, java.util.List.of(), user);
            response.put("templateId", templateId);
            PulseHttpServer.sendJsonResponse(exchange, 201, response);
        } catch (NodeDeployFatalException e) {
            PulseHttpServer.sendJsonResponse(exchange, e.httpStatus, Map.of("error", e.getMessage()));
        }
    }


    /**
     * Programmatic create with no permission or quota checks of its own. user may be null, in
     * which case the row and the transition credit "system" and no audit row is written. Unlike
     * deployFromNodes, it records no version snapshot and returns only the new id.
     */
    public String createPipelineFromMap(Map<String, Object> body, JwtClaims user) {
        // String.valueOf turns an explicit null name into the text "null"; only an absent key gets
        // the default "pipeline".
        String name = String.valueOf(body.getOrDefault("name", "pipeline"));
        String description = String.valueOf(body.getOrDefault("description", ""));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> nodes = body.containsKey("nodes") ? (List<Map<String, Object>>) body.get("nodes") : List.of();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> edges = body.containsKey("edges") ? (List<Map<String, Object>>) body.get("edges") : List.of();

        String pipelineId = UUID.randomUUID().toString();
        String slugName = name.toLowerCase().replaceAll("[^a-z0-9]+", "-");

        // Shared node deploy pass with a soft policy (only webhook failures are fatal); a fatal
        // outcome is rethrown as a RuntimeException, nothing is written into a response here.
        NodeDeployResult deploy;
        try {
            // Soft policy: only webhook failures are fatal, source mount failures are recorded,
            // label collisions replace the existing agent, and agent failures are counted.
            deploy = deployPipelineNodes(pipelineId, name, slugName, user, nodes,
                    new NodeDeployPolicy("Quick-start pipeline '" + name + "'", true, false, false, false));
        } catch (NodeDeployFatalException fatal) {
            // Rethrown as an unchecked exception with the fatal message, since there is no
            // exchange to answer here.
            throw new RuntimeException(fatal.getMessage(), fatal);
        }
        List<String> agentIds = deploy.agentIds;

        var now = Instant.now().toString();
        String agentIdsJson;
        try {
            agentIdsJson = MAPPER.writeValueAsString(agentIds);
        } catch (Exception e) {
            agentIdsJson = "[]";
        }

        // Store the graph
        String graphJson;
        try {
            graphJson = MAPPER.writeValueAsString(Map.of("nodes", deploy.storedNodes, "edges", edges));
        } catch (Exception e) {
            graphJson = "{\"nodes\":[],\"edges\":[]}";
        }

        String sql = "INSERT INTO pulse_pipelines (id, name, description, agent_ids, graph_json, created_at, org_id, " +
                "lifecycle_state, last_state_changed_at, state_changed_by) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (var conn = dataSource.getConnection(); var ps = conn.prepareStatement(sql)) {
            ps.setString(1, pipelineId);
            ps.setString(2, name);
            ps.setString(3, description);
            ps.setString(4, agentIdsJson);
            ps.setString(5, graphJson);
            ps.setString(6, now);
            ps.setString(7, OrgContext.currentOrDefault());
            ps.setString(8, PipelineLifecycleManager.State.RUNNING.wire());
            ps.setString(9, now);
            // With no user the change is credited to "system"; the lifecycle transition below uses
            // the same rule.
            ps.setString(10, user == null ? "system" : user.userId());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to persist pipeline: " + name, e);
        }

        // The audit row needs a user id, so an anonymous create leaves no audit row.
        if (user != null) {
            auditLog.record(user.userId(), "PIPELINE_CREATED", "pipeline:" + pipelineId, true);
        }

        var lm = lifecycleManager;
        if (lm != null) {
            lm.transition(pipelineId, null, PipelineLifecycleManager.State.RUNNING,
                    "pipeline created (quickstart/template)", user == null ? "system" : user.userId());
        }

        return pipelineId;
    }

    /**
     * Snapshot the pipeline definition into the version store and mark it deployed. Returns the
     * allocated version number, or null if the snapshot couldn't be persisted (logged, never fatal).
     */
    private Integer recordPipelineVersion(String pipelineId, String name, String description,
                                          String agentIdsJson, String graphJson,
                                          String note, String author, Integer parentVersion) {
        // Records the snapshot, then marks it deployed, so the version just written becomes the
        // deployed one. Any RuntimeException from either call is logged and yields null; if
        // markDeployed fails after recordVersion succeeded, the version row exists but null is
        // still returned.
        try {
            String orgId = OrgContext.currentOrDefault();
            int v = versionStore.recordVersion(pipelineId, orgId, name, description,
                    graphJson, agentIdsJson, note, author, parentVersion);
            // The version just written becomes the currently deployed one.
            versionStore.markDeployed(pipelineId, orgId, v);
            return v;
        } catch (RuntimeException ex) {
            log.warn("Failed to record pipeline version for {} (deploy still succeeded): {}",
                    pipelineId, ex.toString());
            return null;
        }
    }

    /** Read {@code pulse_pipelines.deployed_version} for the given pipeline; {@code null} when unset or not found. */
    private Integer readDeployedVersion(String pipelineId) {
        // Reads within the caller's org only, so a pipeline of another org reads as not found.
        try (var c = dataSource.getConnection();
             var ps = c.prepareStatement("SELECT deployed_version FROM pulse_pipelines WHERE id=? AND org_id=?")) {
            ps.setString(1, pipelineId);
            ps.setString(2, OrgContext.currentOrDefault());
            try (var rs = ps.executeQuery()) {
                if (rs.next()) {
                    int v = rs.getInt(1);
                    // getInt returns 0 for SQL NULL, so wasNull is what tells an unset column
                    // apart from version 0.
                    return rs.wasNull() ? null : v;
                }
            }
        } catch (SQLException e) {
            // A read failure is logged and treated like an unset value; callers see null in both
            // cases.
            log.warn("Could not read deployed_version for {}: {}", pipelineId, e.toString());
        }
        return null;
    }

    /** GET /api/pulse/pipelines/{id}/versions — version history. */
    private void listPipelineVersions(HttpExchange exchange, JwtClaims user, String pipelineId) throws IOException {
        // Resource-level permission check.
        if (server != null && !server.requirePermission(exchange, "pipeline.read",
                "pipeline:" + pipelineId)) return;

        // The deployed version is read once and compared against every row, so at most the
        // matching row is flagged deployed, and none when it is null.
        String orgId = OrgContext.currentOrDefault();
        Integer deployed = readDeployedVersion(pipelineId);
        var versions = versionStore.list(pipelineId, orgId);
        var rows = new ArrayList<Map<String, Object>>(versions.size());
        for (var v : versions) {
            rows.add(versionSummary(v, deployed));
        }
        var body = new LinkedHashMap<String, Object>();
        body.put("pipelineId", pipelineId);
        body.put("deployedVersion", deployed);
        body.put("versions", rows);
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    /** GET /api/pulse/pipelines/{id}/versions/{v} — read a specific version's full body. */
    private void getPipelineVersion(HttpExchange exchange, JwtClaims user, String pipelineId, int version) throws IOException {
        // Resource-level permission check.
        if (server != null && !server.requirePermission(exchange, "pipeline.read",
                "pipeline:" + pipelineId)) return;

        String orgId = OrgContext.currentOrDefault();
        // An absent version answers 404; the lookup is scoped to this pipeline and the caller's
        // org.
        var maybe = versionStore.get(pipelineId, orgId, version);
        if (maybe.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Version " + version + " not found for pipeline " + pipelineId));
            return;
        }
        var v = maybe.get();
        Integer deployed = readDeployedVersion(pipelineId);
        var body = versionSummary(v, deployed);
        // A missing or unparseable graph still returns the empty nodes/edges shape, so clients
        // always get both keys.
        body.put("graph", parseJsonOrEmpty(v.graphJson()));
        body.put("agentIds", parseAgentIds(v.agentIds()));
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    /**
     * Shared row shape for the list and detail endpoints; the detail handler adds graph and
     * agentIds to this mutable map. deployed is false for every row when no deployed version is
     * known.
     */
    private static Map<String, Object> versionSummary(PipelineVersionStore.PipelineVersion v,
                                                       Integer deployedVersion) {
        var m = new LinkedHashMap<String, Object>();
        m.put("version", v.version());
        m.put("name", v.name());
        m.put("description", v.description());
        m.put("note", v.note());
        m.put("author", v.author());
        m.put("parentVersion", v.parentVersion());
        m.put("createdAt", v.createdAt());
        m.put("deployed", deployedVersion != null && deployedVersion == v.version());
        return m;
    }

    /**
     * Returns an empty nodes/edges map for null, blank or unparseable text; valid JSON that is not
     * an object, such as [], also fails the Map binding and gets the empty shape.
     */
    private static Object parseJsonOrEmpty(String json) {
        if (json == null || json.isBlank()) return Map.of("nodes", List.of(), "edges", List.of());
        try { return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {}); }
        catch (Exception e) { return Map.of("nodes", List.of(), "edges", List.of()); }
    }

    /**
     * Same tolerance for agent id arrays: anything missing or unparseable becomes an empty list.
     */
    private static List<String> parseAgentIds(String json) {
        if (json == null || json.isBlank()) return List.of();
        try { return MAPPER.readValue(json, new TypeReference<List<String>>() {}); }
        catch (Exception e) { return List.of(); }
    }

    // ── Drafts ────────────────────────────────────────────────────────────

    /** /api/pulse/pipelines/draft?key=__new__ — GET load / PUT save / DELETE wipe. */
    private void handleDraft(HttpExchange exchange, JwtClaims user) throws IOException {
        // Every draft store call receives the draft key together with the caller's user id and org
        // id.
        String orgId = OrgContext.currentOrDefault();
        // A null request method is handled as GET.
        String method = exchange.getRequestMethod() == null ? "GET" : exchange.getRequestMethod().toUpperCase();
        switch (method) {
            case "GET" -> {
                String key = draftKeyFromQuery(exchange);
                // A missing draft answers 200 with exists false rather than 404, so an editor can
                // probe for a draft without treating absence as an error.
                var maybe = draftStore.load(key, user.userId(), orgId);
                var body = new LinkedHashMap<String, Object>();
                body.put("key", key);
                if (maybe.isEmpty()) {
                    body.put("exists", false);
                } else {
                    var d = maybe.get();
                    body.put("exists", true);
                    body.put("name", d.name());
                    body.put("description", d.description());
                    body.put("graph", parseJsonOrEmpty(d.graphJson()));
                    body.put("loadedPipelineId", d.loadedPipelineId());
                    body.put("updatedAt", d.updatedAt());
                }
                PulseHttpServer.sendJsonResponse(exchange, 200, body);
            }
            case "PUT" -> {
                String body = PulseHttpServer.readRequestBody(exchange);
                Map<String, Object> req;
                try { req = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {}); }
                catch (Exception e) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage())); return; }
                // PUT takes its key from the JSON body while GET and DELETE take it from the
                // query; a missing or blank key becomes __new__. Fields of the wrong type become
                // null rather than failing the request.
                String key = req.get("key") instanceof String s && !s.isBlank() ? s : "__new__";
                String name = req.get("name") instanceof String s ? s : null;
                String desc = req.get("description") instanceof String s ? s : null;
                String loadedId = req.get("loadedPipelineId") instanceof String s ? s : null;
                // nodes and edges are stored exactly as sent, without validation; absent ones are
                // saved as empty lists.
                Object nodes = req.getOrDefault("nodes", List.of());
                Object edges = req.getOrDefault("edges", List.of());
                String graph;
                try { graph = MAPPER.writeValueAsString(Map.of("nodes", nodes, "edges", edges)); }
                catch (Exception e) { graph = "{\"nodes\":[],\"edges\":[]}"; }
                // Saves the composed graph JSON along with the id of the pipeline the editor had
                // loaded, if any.
                draftStore.save(key, user.userId(), orgId, name, desc, graph, loadedId);
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("key", key, "saved", true));
            }
            case "DELETE" -> {
                String key = draftKeyFromQuery(exchange);
                draftStore.delete(key, user.userId(), orgId);
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("key", key, "deleted", true));
            }
            // Verbs other than GET, PUT and DELETE get 405.
            default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    /** Pull a `key` query param or default to "__new__". */
    private static String draftKeyFromQuery(HttpExchange exchange) {
        // Unlike the agentId parser in listPipelines, this returns the first non-blank key value
        // it meets, and a pair needs a non-empty name before '=' to count. Example: key=&key=abc
        // gives "abc"; no key pair at all gives "__new__".
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && "key".equals(pair.substring(0, eq))) {
                    String v = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    if (!v.isBlank()) return v;
                }
            }
        }
        return "__new__";
    }

    private void handlePipelineById(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }

        String path = exchange.getRequestURI().getPath();
        // The tail keeps any further slashes. Example: /api/pulse/pipelines/abc/versions/3/deploy
        // gives "abc/versions/3/deploy", which the suffix checks below take apart.
        String tail = path.substring("/api/pulse/pipelines/".length());
        if (tail.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Pipeline ID required"));
            return;
        }

        // ── Drafts —— handle FIRST so the literal `draft` segment can't
        //    collide with a real pipeline id.
        if (tail.equals("draft")) {
            handleDraft(exchange, user);
            return;
        }

        // ── Template manifest —— the literal `manifest` segment is consumed here
        //    before the pipeline-id dispatch below.
        if (tail.equals("manifest")) {
            // The template manifest reads its template id from the query string, so this exact
            // tail is claimed here; otherwise the final fallback would treat "manifest" as a
            // pipeline id.
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            getTemplateManifest(exchange);
            return;
        }

        // ── GET /api/pulse/pipelines/{id}/manifest —— per-pipeline manifest.
        if (tail.endsWith("/manifest")) {
            // Suffix routes take the id as everything before the suffix, so an id containing
            // slashes is passed on unchanged.
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            String pipelineId = tail.substring(0, tail.length() - "/manifest".length());
            getManifest(exchange, user, pipelineId);
            return;
        }

        // ── GET /api/pulse/pipelines/{id}/export —— pipeline export.
        if (tail.endsWith("/export")) {
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            String pipelineId = tail.substring(0, tail.length() - "/export".length());
            exportPipeline(exchange, user, pipelineId);
            return;
        }

        // ── POST /api/pulse/pipelines/{id}/clone-as-template —— clone as template.
        if (tail.endsWith("/clone-as-template")) {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            String pipelineId = tail.substring(0, tail.length() - "/clone-as-template".length());
            cloneAsTemplate(exchange, user, pipelineId);
            return;
        }

        // ── Pipeline version history ──
        if (tail.endsWith("/versions")) {
            // The exact /versions suffix is tested before the /versions/ search below, so the list
            // route and the single-version routes never overlap.
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            listPipelineVersions(exchange, user, tail.substring(0, tail.length() - "/versions".length()));
            return;
        }
        // indexOf must be above 0, so an empty pipeline id is not accepted. Example:
        // "abc/versions/3/deploy" gives pid abc, rest "3/deploy", deploy true and version 3,
        // served only as POST; "abc/versions/x" answers 400.
        int versionsIdx = tail.indexOf("/versions/");
        if (versionsIdx > 0) {
            String pid = tail.substring(0, versionsIdx);
            String rest = tail.substring(versionsIdx + "/versions/".length());
            boolean deploy = rest.endsWith("/deploy");
            if (deploy) rest = rest.substring(0, rest.length() - "/deploy".length());
            int version;
            try { version = Integer.parseInt(rest); }
            catch (NumberFormatException nfe) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid version number: " + rest));
                return;
            }
            if (deploy) {
                if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                    return;
                }
                deployPipelineVersion(exchange, user, pid, version);
            } else {
                if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                    PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                    return;
                }
                getPipelineVersion(exchange, user, pid, version);
            }
            return;
        }

        // Any tail not claimed above is treated as a pipeline id.
        String pipelineId = tail;

        switch (exchange.getRequestMethod().toUpperCase()) {
            case "GET" -> getPipeline(exchange, user, pipelineId);
            case "PUT" -> updatePipeline(exchange, user, pipelineId);
            case "DELETE" -> deletePipeline(exchange, user, pipelineId);
            default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    /**
     * Returns the stored row with its graph split into nodes and edges, plus the live agent maps.
     * A missing row and a SQL failure both end in the same 404 at the bottom.
     */
    private void getPipeline(HttpExchange exchange, JwtClaims user, String pipelineId) throws IOException {
        // Resource-level permission check.
        if (server != null && !server.requirePermission(exchange, "pipeline.read",
                "pipeline:" + pipelineId)) return;

        String sql = "SELECT id, name, description, agent_ids, graph_json, created_at, " +
                "lifecycle_state, last_state_changed_at, last_failure_reason " +
                "FROM pulse_pipelines WHERE id = ? AND org_id = ?";
        try (var conn = dataSource.getConnection(); var ps = conn.prepareStatement(sql)) {
            ps.setString(1, pipelineId);
            ps.setString(2, OrgContext.currentOrDefault());
            try (var rs = ps.executeQuery()) {
                if (rs.next()) {
                    Map<String, Object> pipeline = new LinkedHashMap<>();
                    pipeline.put("id", rs.getString("id"));
                    pipeline.put("name", rs.getString("name"));
                    pipeline.put("description", rs.getString("description"));

                    // Parse agent ids from JSON
                    String agentIdsJson = rs.getString("agent_ids");
                    List<String> agentIds;
                    try {
                        // An unparseable agent_ids value becomes an empty list, which also leaves
                        // the agents array below empty.
                        agentIds = MAPPER.readValue(agentIdsJson, new TypeReference<List<String>>() {});
                    } catch (Exception e) {
                        agentIds = List.of();
                    }
                    pipeline.put("agentIds", agentIds);
                    pipeline.put("createdAt", rs.getString("created_at"));
                    // Persisted lifecycle state, "draft" when unset.
                    String lcState = rs.getString("lifecycle_state");
                    pipeline.put("lifecycleState", lcState == null || lcState.isBlank() ? "draft" : lcState);
                    pipeline.put("lastStateChangedAt", rs.getString("last_state_changed_at"));
                    String lastFailure = rs.getString("last_failure_reason");
                    if (lastFailure != null && !lastFailure.isBlank()) {
                        pipeline.put("lastFailureReason", lastFailure);
                    }

                    // Parse the graph from stored JSON
                    String graphJson = rs.getString("graph_json");
                    // nodes and edges are always present in the response, empty when the graph is
                    // missing or unparseable.
                    if (graphJson != null && !graphJson.isBlank()) {
                        try {
                            Map<String, Object> graph = MAPPER.readValue(graphJson, new TypeReference<Map<String, Object>>() {});
                            pipeline.put("nodes", graph.getOrDefault("nodes", List.of()));
                            pipeline.put("edges", graph.getOrDefault("edges", List.of()));
                        } catch (Exception e) {
                            pipeline.put("nodes", List.of());
                            pipeline.put("edges", List.of());
                        }
                    } else {
                        pipeline.put("nodes", List.of());
                        pipeline.put("edges", List.of());
                    }

                    List<Map<String, Object>> agents = new ArrayList<>();
                    // Ids the agent manager no longer knows are left out, so agents can be shorter
                    // than agentIds.
                    for (String agentId : agentIds) {
                        var agent = agentManager.getAgent(agentId);
                        if (agent != null) agents.add(agent);
                    }
                    pipeline.put("agents", agents);

                    // Audited only once the pipeline has been found.
                    auditLog.record(user.userId(), "PIPELINE_GET", "pipeline:" + pipelineId, true);

                    // Reading the pipeline counts as usage of the workspace packs its nodes reference.
                    @SuppressWarnings("unchecked")
                    var nodesList = (List<Map<String, Object>>) pipeline.get("nodes");
                    // Called with the parsed node list, which may be empty;
                    // touchActiveWorkspacePacks swallows its own runtime errors, so this step
                    // cannot fail the read.
                    touchActiveWorkspacePacks(user.userId(), nodesList);

                    PulseHttpServer.sendJsonResponse(exchange, 200, pipeline);
                    return;
                }
            }
        } catch (SQLException e) {
            // The SQL error is logged and control falls through to the 404 below, so a database
            // failure looks like a missing pipeline to the client.
            log.error("Failed to get pipeline: {}", pipelineId, e);
        }
        PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Pipeline not found"));
    }

    /**
     * Serves the manifest for a template before it is deployed. The template query parameter is
     * required; when it appears more than once, the last value wins.
     */
    @SuppressWarnings("unchecked")
    private void getTemplateManifest(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String templateId = null;
        if (query != null) {
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0 && "template".equals(kv.substring(0, eq))) {
                    templateId = URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        if (templateId == null || templateId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Query parameter 'template' is required"));
            return;
        }
        var tpl = templateRegistry.byId(templateId);
        if (tpl == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Unknown template: " + templateId));
            return;
        }
        List<Map<String, Object>> nodes = (tpl.get("nodes") instanceof List<?> l)
                ? (List<Map<String, Object>>) l : List.of();
        Object inputExample = null;
        // The first test case's input, when the first entry is a map, becomes the manifest's
        // example input; otherwise the example stays null.
        if (tpl.get("testCases") instanceof List<?> tc && !tc.isEmpty()
                && tc.get(0) instanceof Map<?, ?> first) {
            inputExample = first.get("input");
        }
        PulseHttpServer.sendJsonResponse(exchange, 200,
                PipelineManifest.build(templateId, asString(tpl.get("name")), nodes, false, inputExample));
    }

    /** Build a pipeline manifest declaring its source transport(s), sink, and wiring. */
    @SuppressWarnings("unchecked")
    private void getManifest(HttpExchange exchange, JwtClaims user, String pipelineId) throws IOException {
        // Read permission on this pipeline is checked before any query runs.
        if (server != null && !server.requirePermission(exchange, "pipeline.read", "pipeline:" + pipelineId)) return;
        String sql = "SELECT name, graph_json FROM pulse_pipelines WHERE id = ? AND org_id = ?";
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, pipelineId);
            stmt.setString(2, OrgContext.currentOrDefault());
            try (var rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Pipeline not found"));
                    return;
                }
                String name = rs.getString("name");
                String graphJson = rs.getString("graph_json");
                List<Map<String, Object>> nodes = List.of();
                // A malformed graph leaves nodes empty rather than failing, and the manifest is
                // still built from the name.
                if (graphJson != null && !graphJson.isBlank()) {
                    try {
                        Map<String, Object> graph = MAPPER.readValue(graphJson,
                                new TypeReference<Map<String, Object>>() {});
                        nodes = (List<Map<String, Object>>) graph.getOrDefault("nodes", List.of());
                    } catch (Exception ignore) {
                        // malformed graph — manifest just omits node-driven fields
                    }
                }
                PulseHttpServer.sendJsonResponse(exchange, 200,
                        PipelineManifest.build(pipelineId, name, nodes));
                return;
            }
        } catch (SQLException e) {
            log.error("Failed to build manifest for pipeline: {}", pipelineId, e);
        }
        // Reached only after a logged SQLException; the client gets the same 404 as for a missing
        // row.
        PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Pipeline not found"));
    }

    /**
     * Update an existing pipeline. Accepts either (or both):
     * <ul>
     *   <li>Pipeline metadata (name, description)</li>
     *   <li>A Forge flow graph (nodes, edges — same shape as deploy)</li>
     * </ul>
     * The handler stops every existing agent on this pipeline, unmounts its
     * components, and re-deploys the supplied nodes.
     */
    @SuppressWarnings("unchecked")
    private void updatePipeline(HttpExchange exchange, JwtClaims user, String pipelineId) throws IOException {
        // Replacing the whole graph is gated by pipeline.edit.metadata on this pipeline, the same
        // permission rollback uses.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.edit.metadata", "pipeline:" + pipelineId)) return;

        String currentName;
        String currentAgentIdsJson;
        // Loads the current name and agent ids first, so a missing pipeline answers 404 before the
        // body is read.
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(
                     "SELECT name, agent_ids FROM pulse_pipelines WHERE id = ? AND org_id = ?")) {
            stmt.setString(1, pipelineId);
            stmt.setString(2, OrgContext.currentOrDefault());
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Pipeline not found"));
                    return;
                }
                currentName = rs.getString("name");
                currentAgentIdsJson = rs.getString("agent_ids");
            }
        } catch (SQLException e) {
            log.error("Failed to load pipeline {} for update", pipelineId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Database error"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> request;
        try {
            request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        // name keeps its stored value only when the key is absent, while description is reset to
        // an empty string when absent.
        String name = request.containsKey("name") ? (String) request.get("name") : currentName;
        String description = (String) request.getOrDefault("description", "");

        // Absent nodes mean an empty graph: applyPipelineGraph still stops and removes every
        // current agent and then deploys nothing.
        List<Map<String, Object>> nodes = request.containsKey("nodes")
                ? (List<Map<String, Object>>) request.get("nodes")
                : List.of();
        List<Map<String, Object>> edges = request.containsKey("edges")
                ? (List<Map<String, Object>>) request.get("edges")
                : List.of();

        // The currently deployed version becomes the parent of the version recorded for this
        // update; null when none is known.
        Integer parentVersion = readDeployedVersion(pipelineId);
        ApplyResult applied;
        try {
            applied = applyPipelineGraph(
                    user, pipelineId, currentAgentIdsJson, name, description, nodes, edges,
                    "updated", parentVersion);
        } catch (NodeDeployFatalException e) {
            PulseHttpServer.sendJsonResponse(exchange, e.httpStatus, Map.of("error", e.getMessage()));
            return;
        }

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("pipelineId", pipelineId);
        response.put("name", name);
        response.put("agentIds", applied.agentIds());
        // version appears only when the snapshot was recorded, since recordPipelineVersion returns
        // null on store failure.
        if (applied.newVersion() != null) response.put("version", applied.newVersion());
        if (!applied.mountedWebhookRoutes().isEmpty()) {
            response.put("webhookRoutes", applied.mountedWebhookRoutes());
        }
        if (!applied.failedComponentMounts().isEmpty()) {
            response.put("componentMountFailures", applied.failedComponentMounts());
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * Result of applying a pipeline graph to an existing pipeline row: the
     * deployed agents, mounted webhook routes, failed component mounts and
     * the recorded version (if any).
     */
    private record ApplyResult(
            List<String> agentIds, List<String> mountedWebhookRoutes,
            List<Map<String, Object>> failedComponentMounts, Integer newVersion) {}

    /**
     * Replaces a pipeline's running graph in place: stop and remove old agents, unmount its
     * webhook, sink and source mounts, move to DEPLOYING, redeploy with a soft policy, update the
     * row, audit, record a version, then move to RUNNING or FAILED. The steps share no
     * transaction, so each one's effect stands even if a later step throws.
     */
    @SuppressWarnings("unchecked")
    private ApplyResult applyPipelineGraph(JwtClaims user, String pipelineId,
                                            String currentAgentIdsJson, String name, String description,
                                            List<Map<String, Object>> nodes, List<Map<String, Object>> edges,
                                            String versionNote,
                                            Integer parentVersion) throws NodeDeployFatalException {
        // Stop all existing agents on this pipeline.
        List<String> oldAgentIds;
        // Unparseable stored ids mean no old agents are stopped.
        try { oldAgentIds = MAPPER.readValue(currentAgentIdsJson, new TypeReference<List<String>>() {}); }
        catch (Exception e) { oldAgentIds = List.of(); }
        for (String agentId : oldAgentIds) {
            // stop then remove, each in its own try, so an agent that is already gone does not
            // keep the others from being cleaned up.
            try { agentManager.stop(agentId); } catch (Exception ignored) { }
            try { agentManager.remove(agentId); } catch (Exception ignored) { }
        }
        PipelineWebhookSourceMounter mounter = webhookSourceMounter;
        // Mounts are undone by pipeline id, so every mount the earlier deploy made goes away
        // whichever node created it.
        if (mounter != null) mounter.unmountAll(pipelineId);
        PulseSinkMountManager sinkMgrForUpdate = sinkMountManager;
        if (sinkMgrForUpdate != null) sinkMgrForUpdate.unmountAll(pipelineId);
        PulseSourceMountManager srcMgrForUpdate = sourceMountManager;
        if (srcMgrForUpdate != null) srcMgrForUpdate.unmountAll(pipelineId);
        PipelineLifecycleManager lifecycleStart = lifecycleManager;
        if (lifecycleStart != null) {
            // DEPLOYING is entered after teardown and before the new deploy, with no asserted
            // prior state.
            lifecycleStart.transition(pipelineId, null,
                    PipelineLifecycleManager.State.DEPLOYING,
                    "pipeline update started", user.userId());
        }

        String slugName = name.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        // Only a webhook mount failure is fatal here; it propagates after the old agents and
        // mounts are already gone and before the row is updated.
        NodeDeployResult deployResult = deployPipelineNodes(pipelineId, name, slugName, user, nodes,
                new NodeDeployPolicy(
                        "Pipeline '" + name + "' update",
                        /* webhookFailureIsFatal */ true,
                        /* sourceFailureIsFatal */ false,
                        /* renameOnLabelCollision */ false,
                        /* agentFailureIsFatal */ false));
        List<String> agentIds = deployResult.agentIds;
        int agentDeployFailures = deployResult.agentDeployFailures;
        String lastDeployFailure = deployResult.lastDeployFailure;

        String agentIdsJson;
        try { agentIdsJson = MAPPER.writeValueAsString(agentIds); }
        catch (Exception e) { agentIdsJson = "[]"; }
        String graphJson;
        // The stored graph is the graph as submitted (with the resolved topics), not the subset
        // that deployed. Failed nodes stay in graph_json.
        try { graphJson = MAPPER.writeValueAsString(Map.of("nodes", deployResult.storedNodes, "edges", edges)); }
        catch (Exception e) { graphJson = "{\"nodes\":[],\"edges\":[]}"; }

        // Only name, description, agent_ids and graph_json are written; this statement leaves
        // created_at and the lifecycle columns untouched.
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(
                     "UPDATE pulse_pipelines SET name=?, description=?, agent_ids=?, graph_json=? "
                             + "WHERE id=? AND org_id=?")) {
            stmt.setString(1, name);
            stmt.setString(2, description);
            stmt.setString(3, agentIdsJson);
            stmt.setString(4, graphJson);
            stmt.setString(5, pipelineId);
            stmt.setString(6, OrgContext.currentOrDefault());
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to update pipeline: " + pipelineId, e);
        }
        // Recorded before the version snapshot and the final transition, with success true however
        // many nodes failed.
        auditLog.record(user.userId(), "PIPELINE_UPDATED",
                "pipeline:" + pipelineId, true);

        // Version history: record the applied graph as a version of this pipeline.
        Integer newVersion = recordPipelineVersion(
                pipelineId, name, description, agentIdsJson, graphJson, versionNote,
                user.userId(), parentVersion);

        PipelineLifecycleManager lifecycleEnd = lifecycleManager;
        if (lifecycleEnd != null) {
            // Success means at least one agent deployed, or the graph had no nodes. Example: two
            // agent nodes with one failing give RUNNING; both failing give FAILED with the reason
            // "pipeline update: all 2 agent deploy(s) failed; last error: ..." carrying the last
            // message.
            boolean anySuccess = !agentIds.isEmpty() || nodes.isEmpty();
            if (anySuccess) {
                lifecycleEnd.transition(pipelineId,
                        PipelineLifecycleManager.State.DEPLOYING,
                        PipelineLifecycleManager.State.RUNNING,
                        "pipeline update succeeded", user.userId());
            } else {
                lifecycleEnd.transition(pipelineId,
                        PipelineLifecycleManager.State.DEPLOYING,
                        PipelineLifecycleManager.State.FAILED,
                        "pipeline update: all " + agentDeployFailures
                                + " agent deploy(s) failed"
                                + (lastDeployFailure == null ? "" : "; last error: " + lastDeployFailure),
                        user.userId());
            }
        }
        return new ApplyResult(agentIds, deployResult.mountedWebhookRoutes,
                deployResult.failedComponentMounts, newVersion);
    }

    /** Roll back a pipeline to a prior version's snapshot. Re-runs the
     *  graph deploy path with the version's nodes/edges (also records a
     *  fresh version row tagged "rollback to v{N}"). */
    @SuppressWarnings("unchecked")
    private void deployPipelineVersion(HttpExchange exchange, JwtClaims user, String pipelineId, int version) throws IOException {
        // Same permission as updatePipeline, since a rollback also replaces the running graph.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.edit.metadata", "pipeline:" + pipelineId)) return;
        String orgId = OrgContext.currentOrDefault();
        // The snapshot is looked up first, so an unknown version answers 404 before the pipeline
        // row is read.
        Optional<PipelineVersionStore.PipelineVersion> snapshotOpt = versionStore.get(pipelineId, orgId, version);
        if (snapshotOpt.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Version " + version + " not found for pipeline " + pipelineId));
            return;
        }
        // Read the current state so the apply helper can stop existing agents
        // before deploying the snapshot.
        String currentAgentIdsJson = "[]";
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement("SELECT agent_ids FROM pulse_pipelines WHERE id=? AND org_id=?")) {
            stmt.setString(1, pipelineId);
            stmt.setString(2, orgId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Pipeline not found"));
                    return;
                }
                currentAgentIdsJson = rs.getString("agent_ids");
            }
        } catch (SQLException e) {
            log.error("Failed to load pipeline {} for version deploy", pipelineId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Database error"));
            return;
        }

        PipelineVersionStore.PipelineVersion v = snapshotOpt.get();
        // A snapshot whose graph is unreadable deploys as an empty graph, which stops every
        // current agent and deploys nothing.
        Object graph = parseJsonOrEmpty(v.graphJson());
        List<Map<String, Object>> nodes = List.of();
        List<Map<String, Object>> edges = List.of();
        if (graph instanceof Map<?, ?> m) {
            Object n = m.get("nodes");
            Object e = m.get("edges");
            if (n instanceof List<?> nl) nodes = (List<Map<String, Object>>) nl;
            if (e instanceof List<?> el) edges = (List<Map<String, Object>>) el;
        }

        ApplyResult applied;
        try {
            // Uses the snapshot's name and description, notes the new version row as "rollback to
            // vN" and makes N its parent. Example: rolling back to v3 while v5 is deployed records
            // a new version whose parent is 3, not 5.
            applied = applyPipelineGraph(user, pipelineId, currentAgentIdsJson,
                    v.name(), v.description(), nodes, edges,
                    "rollback to v" + version, version);
        } catch (NodeDeployFatalException e) {
            PulseHttpServer.sendJsonResponse(exchange, e.httpStatus, Map.of("error", e.getMessage()));
            return;
        }

        // Written in addition to the PIPELINE_UPDATED row that applyPipelineGraph already
        // recorded, naming the version that was restored.
        auditLog.record(user.userId(), "PIPELINE_VERSION_DEPLOYED",
                "pipeline:" + pipelineId + ":v" + version, true);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("pipelineId", pipelineId);
        response.put("name", v.name());
        response.put("deployedFromVersion", version);
        // newVersion is null when the snapshot could not be recorded.
        response.put("newVersion", applied.newVersion());
        response.put("agentIds", applied.agentIds());
        if (!applied.failedComponentMounts().isEmpty()) {
            response.put("componentMountFailures", applied.failedComponentMounts());
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /** Remove a pipeline and its agents. */
    private void deletePipeline(HttpExchange exchange, JwtClaims user, String pipelineId) throws IOException {
        // Deleting needs pipeline.delete on this pipeline.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.delete", "pipeline:" + pipelineId)) return;

        // Remove all agents from this pipeline
        String selectSql = "SELECT agent_ids FROM pulse_pipelines WHERE id = ? AND org_id = ?";
        // Stays empty when the row is missing or its ids are unparseable; then no agents are
        // removed, but the unmount and DELETE steps below still run.
        List<String> agentIds = List.of();
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(selectSql)) {
            stmt.setString(1, pipelineId);
            stmt.setString(2, OrgContext.currentOrDefault());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String agentIdsJson = rs.getString("agent_ids");
                    try {
                        agentIds = MAPPER.readValue(agentIdsJson,
                                new TypeReference<List<String>>() {});
                    } catch (Exception ignored) {}
                }
            }
        } catch (SQLException e) {
            log.error("Failed to load pipeline agents for deletion: {}", pipelineId, e);
        }

        for (String agentId : agentIds) {
            try {
                // Agents are removed without a prior stop; each failure is logged and the loop
                // moves on to the next id.
                agentManager.remove(agentId);
            } catch (Exception e) {
                log.warn("Failed to remove agent {} from pipeline {}", agentId, pipelineId, e);
            }
        }

        // Unmount any webhook sources so a deleted pipeline stops receiving traffic.
        PipelineWebhookSourceMounter mounter = webhookSourceMounter;
        // Each teardown step has its own try, so a failing mounter does not stop the sink, source
        // and row removal that follow.
        if (mounter != null) {
            try { mounter.unmountAll(pipelineId); } catch (Exception ex) {
                log.warn("Failed to unmount webhook sources for pipeline {}", pipelineId, ex);
            }
        }
        // Unregister every sink + source route this pipeline owned.
        PulseSinkMountManager sinkMgrForDelete = sinkMountManager;
        if (sinkMgrForDelete != null) {
            try { sinkMgrForDelete.unmountAll(pipelineId); } catch (Exception ex) {
                log.warn("Failed to unmount sinks for pipeline {}", pipelineId, ex);
            }
        }
        PulseSourceMountManager srcMgrForDelete = sourceMountManager;
        if (srcMgrForDelete != null) {
            try { srcMgrForDelete.unmountAll(pipelineId); } catch (Exception ex) {
                log.warn("Failed to unmount sources for pipeline {}", pipelineId, ex);
            }
        }

        PipelineLifecycleManager lifecycle = lifecycleManager;
        if (lifecycle != null) {
            // STOPPING is recorded before the row is deleted; this method records no later state.
            lifecycle.transition(pipelineId, null, PipelineLifecycleManager.State.STOPPING,
                    "pipeline delete requested", user.userId());
        }

        String deleteSql = "DELETE FROM pulse_pipelines WHERE id = ? AND org_id = ?";
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(deleteSql)) {
            stmt.setString(1, pipelineId);
            stmt.setString(2, OrgContext.currentOrDefault());
            // Zero rows deleted answers 404, after the agents and mounts for that id have already
            // been removed.
            int deleted = stmt.executeUpdate();
            if (deleted == 0) {
                PulseHttpServer.sendJsonResponse(exchange, 404,
                        java.util.Map.of("error", "Pipeline not found"));
                return;
            }
        } catch (SQLException e) {
            // The SQL error is not logged here; the client gets a generic 500.
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    java.util.Map.of("error", "Failed to delete pipeline"));
            return;
        }

        auditLog.record(user.userId(), "PIPELINE_DELETED",
                "pipeline:" + pipelineId, true);

        PulseHttpServer.sendJsonResponse(exchange, 200,
                java.util.Map.of("message", "Pipeline deleted"));
    }

    /**
     * Deletes a pipeline without an HTTP request: performs the same side
     * effects as {@link #deletePipeline} minus the response and the
     * permission check. Failures are logged or ignored, never thrown.
     *
     * @param user principal the audit rows credit for the delete
     */
    public void deletePipelineById(String pipelineId, JwtClaims user) {
        // Mirrors deletePipeline step by step, but reads the mount and lifecycle fields directly
        // and swallows or logs every failure. user must be non-null, because its id is used for
        // the transition and the audit row.
        String orgId = OrgContext.currentOrDefault();
        List<String> agentIds = List.of();
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(
                     "SELECT agent_ids FROM pulse_pipelines WHERE id = ? AND org_id = ?")) {
            stmt.setString(1, pipelineId);
            stmt.setString(2, orgId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    try {
                        agentIds = MAPPER.readValue(rs.getString("agent_ids"),
                                new TypeReference<List<String>>() {});
                    } catch (Exception ignored) {}
                }
            }
        } catch (SQLException e) {
            // With no agent ids loaded, the mount, lifecycle and row steps still run.
            log.warn("deletePipelineById: could not load agents for {}: {}", pipelineId, e.getMessage());
        }
        for (String agentId : agentIds) {
            try { agentManager.remove(agentId); }
            catch (Exception e) { log.warn("deletePipelineById: remove agent {} failed: {}", agentId, e.getMessage()); }
        }
        if (webhookSourceMounter != null) {
            try { webhookSourceMounter.unmountAll(pipelineId); } catch (Exception ignored) {}
        }
        if (sinkMountManager != null) {
            try { sinkMountManager.unmountAll(pipelineId); } catch (Exception ignored) {}
        }
        if (sourceMountManager != null) {
            try { sourceMountManager.unmountAll(pipelineId); } catch (Exception ignored) {}
        }
        if (lifecycleManager != null) {
            try {
                lifecycleManager.transition(pipelineId, null,
                        PipelineLifecycleManager.State.STOPPING,
                        "pipeline deprovisioned", user.userId());
            } catch (Exception ignored) {}
        }
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(
                     "DELETE FROM pulse_pipelines WHERE id = ? AND org_id = ?")) {
            stmt.setString(1, pipelineId);
            stmt.setString(2, orgId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.warn("deletePipelineById: delete row {} failed: {}", pipelineId, e.getMessage());
        }
        // Recorded with success true even when the row delete above failed and was only logged.
        auditLog.record(user.userId(), "PIPELINE_DELETED",
                "pipeline:" + pipelineId, true);
    }

    /**
     * Returns the first candidate whose text is non-blank and not the literal "null". Example:
     * (null, "", "orders") gives "orders"; all blank gives "", which handleGraph treats as no
     * topic.
     */
    private static String firstNonBlank(Object... candidates) {
        for (Object c : candidates) {
            if (c != null) {
                String s = String.valueOf(c);
                if (!s.isBlank() && !"null".equals(s)) {
                    return s;
                }
            }
        }
        return "";
    }

    /**
     * Returns true if {@code agentId} is referenced by any OTHER pipeline
     * (i.e., the deploy must NOT delete this agent — it belongs elsewhere).
     *
     * <p>Queries the {@code pulse_pipelines} table for any row of the current
     * org whose {@code agent_ids} column contains the agent id literally.
     * On any query failure, returns {@code false}.
     */
    private boolean isAgentReferencedByAnotherPipeline(String agentId, String currentPipelineId) {
        // A null or blank id is never treated as shared.
        if (agentId == null || agentId.isBlank()) return false;
        // Substring match on the textual representation of agent_ids.
        final String sql = "SELECT id FROM pulse_pipelines WHERE agent_ids LIKE ? AND org_id = ?";
        // The pattern wraps the id in % on both sides, so it matches wherever the id appears
        // inside any row's agent_ids JSON text within the org.
        final String pattern = "%" + agentId + "%";
        try (var c = dataSource.getConnection();
             var ps = c.prepareStatement(sql)) {
            ps.setString(1, pattern);
            ps.setString(2, OrgContext.currentOrDefault());
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    String otherPipelineId = rs.getString(1);
                    // The current pipeline's own row is skipped; the first other matching row
                    // answers true.
                    if (otherPipelineId == null || otherPipelineId.equals(currentPipelineId)) continue;
                    return true;
                }
            }
        } catch (SQLException e) {
            log.debug("isAgentReferencedByAnotherPipeline({}) failed, falling back to false: {}",
                    agentId, e.getMessage());
            // A failed query answers false, which leads the deploy to stop and replace the
            // existing agent rather than rename.
            return false;
        }
        return false;
    }

    /**
     * Appends a short random suffix (8 chars of a UUID) to the label, so a
     * same-named agent owned by a different pipeline can be left in place.
     * A null or blank label is replaced by "agent".
     */
    private String uniqueLabelForCurrentPipeline(String original) {
        // Example: "enricher" becomes "enricher-" followed by the first 8 characters of a random
        // UUID; null or blank becomes "agent-" plus 8 characters. The new label is not checked
        // against existing agents.
        String safeBase = (original == null || original.isBlank()) ? "agent" : original;
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        return safeBase + "-" + suffix;
    }

    /** Undoes a (possibly partial) deploy: removes the deployed agents and unmounts sinks and webhook sources. */
    private void rollbackImportedDeploy(String pipelineId, PulseSinkMountManager sinkMgr,
                                        List<String> deployedAgentIds) {
        // Each removal and unmount has its own try and logs its own failure, so one bad step does
        // not stop the rest of the rollback.
        for (String rollbackId : deployedAgentIds) {
            try {
                agentManager.remove(rollbackId);
            } catch (Exception e) {
                log.warn("Rollback failed for agent {}: {}", rollbackId, e.getMessage());
            }
        }
        // The sink manager is the one the caller captured and may be null when none was wired.
        if (sinkMgr != null) {
            try {
                sinkMgr.unmountAll(pipelineId);
            } catch (Exception e) {
                log.warn("Sink rollback failed for pipeline {}: {}", pipelineId, e.getMessage());
            }
        }
        // Also drop any webhook source mount registered for this pipeline.
        PipelineWebhookSourceMounter wm = webhookSourceMounter;
        if (wm != null) {
            try {
                wm.unmountAll(pipelineId);
            } catch (Exception e) {
                log.warn("Webhook rollback failed for pipeline {}: {}", pipelineId, e.getMessage());
            }
        }
    }

    /**
     * Deploy the agent / source / sink nodes of one pipeline in order, chaining
     * each node's input topic to the previous node's output topic.
     *
     * <p>Non-fatal failures are recorded in the returned {@link NodeDeployResult};
     * failures the policy marks as fatal are thrown as
     * {@link NodeDeployFatalException}.
     */
    private NodeDeployResult deployPipelineNodes(String pipelineId, String pipelineName,
                                                 String slugName, JwtClaims user,
                                                 List<Map<String, Object>> nodes,
                                                 NodeDeployPolicy policy) {
        // One pass over the nodes in list order; the returned result collects deployed agent ids,
        // webhook routes, recorded mount failures and one stored copy per node.
        NodeDeployResult result = new NodeDeployResult();
        // Null before the first node, so the first node reads its declared input, or
        // pulse.<slug>.in when none is declared.
        String previousOutputTopic = null;
        // Fields are read once into locals so the whole pass uses one consistent set of managers
        // even if a setter runs meanwhile.
        PipelineWebhookSourceMounter mounter = webhookSourceMounter;
        PulseSourceMountManager srcMgr = sourceMountManager;
        PulseSinkMountManager sinkMgr = sinkMountManager;

        for (int i = 0; i < nodes.size(); i++) {
            Map<String, Object> node = nodes.get(i);
            // The copy stored in graph_json keeps, at its top level, the topic a mounted source,
            // webhook or sink was given; a resume after a restart mounts it on that topic.
            Map<String, Object> stored = new LinkedHashMap<>(node);
            // The copy is shallow: topic keys added below go on its top level, while its nested
            // config map is the same object as the input node's.
            result.storedNodes.add(stored);
            // Defaults are type agent, subType empty and label agent-<index>. Example: the third
            // node with no label is labelled "agent-2". An explicit null value becomes the text
            // "null" through String.valueOf.
            String nodeType = String.valueOf(node.getOrDefault("type", "agent"));
            String subType = String.valueOf(node.getOrDefault("subType", ""));
            String label = String.valueOf(node.getOrDefault("label", "agent-" + i));
            // Nodes without a config key get an empty map.
            Map<String, Object> nodeConfig = node.containsKey("config")
                    ? (Map<String, Object>) node.get("config") : Map.of();
            // A source node with no subType takes it from config.engine. Example: {type: source,
            // config: {engine: csv}} is handled as subType "csv".
            if (subType.isBlank() && "source".equalsIgnoreCase(nodeType)) {
                Object eng = nodeConfig.get("engine");
                if (eng != null && !String.valueOf(eng).isBlank()) {
                    subType = String.valueOf(eng);
                }
            }

            // Declared topics are trimmed; blank or non-string values count as undeclared and fall
            // through to chaining and the defaults.
            String declaredInput = asTopicString(nodeConfig.get("inputTopic"));
            String declaredOutput = asTopicString(nodeConfig.get("outputTopic"));
            // Only a literal boolean true counts; the string "true" does not.
            boolean topicsAreFromPersona = Boolean.TRUE.equals(nodeConfig.get("topicsAreFromPersona"));
            // Example with slug orders: node "Ingest" with no topics reads pulse.orders.in and
            // writes pulse.ingest.out; the next node "Score" then reads pulse.ingest.out and
            // writes pulse.score.out.
            String inputTopic = resolveInputTopic(declaredInput, previousOutputTopic, slugName, topicsAreFromPersona);
            String outputTopic = resolveOutputTopic(declaredOutput, slugName, label);

            // Source sub-types supported by the source mount manager, with the
            // new-runtime flag on, mount as source components publishing to outputTopic.
            if ("source".equalsIgnoreCase(nodeType)
                    && componentsSourceNewRuntimeEnabled
                    && srcMgr != null
                    && srcMgr.supports(subType)) {
                // Branches are tested in order: component source, webhook source, component sink,
                // unsupported sink, then agent; the first match wins. This branch needs the source
                // flag on, a source manager and a subType that manager supports.
                try {
                    // orgId is null when no user is given, as on system-initiated creates.
                    String mountId = srcMgr.mount(
                            pipelineId,
                            user == null ? null : user.orgId(),
                            label, subType, outputTopic, nodeConfig);
                    log.info("{}: mounted source '{}' [{}] → topic '{}' (mountId={})",
                            policy.logContext(), label, subType, outputTopic, mountId);
                    // Stored at the copy's top level so a later resume can re-mount the source on
                    // the same topic.
                    stored.put("outputTopic", outputTopic);
                } catch (Exception e) {
                    if (policy.sourceFailureIsFatal()) {
                        // The fatal path undoes every source mount of this pipeline id, including
                        // ones from earlier nodes in this pass, then aborts with 400; agents and
                        // other mounts from earlier nodes are left for the caller.
                        srcMgr.unmountAll(pipelineId);
                        throw new NodeDeployFatalException(400, "Source '" + label + "' [" + subType
                                + "] failed to mount: " + e.getMessage());
                    }
                    log.error("{}: source '{}' [{}] failed to mount; continuing. Cause: {}",
                            policy.logContext(), label, subType, e.getMessage(), e);
                    // Map.of refuses null values, so a null exception message is replaced by the
                    // exception's simple class name.
                    result.failedComponentMounts.add(Map.of("label", label, "subType", subType,
                            "kind", "source", "error", e.getMessage() == null
                                    ? e.getClass().getSimpleName() : e.getMessage()));
                }
                // Set even when the mount failed, so the next node still chains from this node's
                // topic.
                previousOutputTopic = outputTopic;
            }
            // A webhook source node is mounted as a webhook route publishing to
            // its topic instead of being deployed as an agent.
            else if (mounter != null
                    && PipelineWebhookSourceMounter.isWebhookSource(nodeType, subType)) {
                // A node that declares only an inputTopic binds the route to that input topic.
                String webhookTopic = (declaredOutput == null && declaredInput != null
                        && !declaredInput.isBlank()) ? declaredInput : outputTopic;
                try {
                    // Example: a webhook node that declares only inputTopic orders.raw is mounted
                    // to publish on orders.raw; a webhook node with no topics publishes on
                    // pulse.<label>.out.
                    String route = mounter.mount(pipelineId,
                            user == null ? null : user.orgId(),
                            webhookTopic, nodeConfig, label);
                    // The returned route string is what the create and update responses list under
                    // webhookRoutes.
                    result.mountedWebhookRoutes.add(route);
                    stored.put("outputTopic", webhookTopic);
                    log.info("{}: mounted webhook source '{}' at {} → topic {}",
                            policy.logContext(), label, route, webhookTopic);
                } catch (Exception e) {
                    if (policy.webhookFailureIsFatal()) {
                        // Undo the webhook mounts already registered for this pipeline.
                        mounter.unmountAll(pipelineId);
                        // Answers 400 with the mounter's message; only webhook mounts were undone
                        // just before.
                        throw new NodeDeployFatalException(400,
                                "Webhook source '" + label + "' failed to mount: " + e.getMessage());
                    }
                    log.error("{}: webhook source '{}' failed to mount; continuing. Cause: {}",
                            policy.logContext(), label, e.getMessage(), e);
                    result.failedComponentMounts.add(Map.of("label", label, "kind", "source",
                            "error", e.getMessage() == null
                                    ? e.getClass().getSimpleName() : e.getMessage()));
                }
                // The webhook's topic, not outputTopic, feeds the next node, so the chain follows
                // where events actually arrive.
                previousOutputTopic = webhookTopic;
            }
            // Sink sub-types with sink mount manager present and sink new-runtime flag
            // opted-in mount as Pulse Sink components on inputTopic.
            else if ("sink".equalsIgnoreCase(nodeType)
                    && componentsSinkNewRuntimeEnabled
                    && sinkMgr != null
                    && sinkMgr.supports(subType)) {
                try {
                    // Sinks subscribe on the resolved input topic, which is the previous node's
                    // output unless the node declares its own.
                    String mountId = sinkMgr.mount(pipelineId, label, subType, inputTopic, nodeConfig);
                    log.info("{}: mounted sink '{}' [{}] on topic '{}' (mountId={})",
                            policy.logContext(), label, subType, inputTopic, mountId);
                    // inputTopic is stored on the copy so a later re-mount subscribes on the same
                    // topic.
                    stored.put("inputTopic", inputTopic);
                } catch (Exception e) {
                    // Sink mount failures are non-fatal: the failure is recorded
                    // and the remaining nodes still deploy.
                    log.error("{}: sink '{}' [{}] failed to mount; remaining nodes still deploy. Cause: {}",
                            policy.logContext(), label, subType, e.getMessage(), e);
                    // Sink mount failures are never fatal, under any policy.
                    result.failedComponentMounts.add(Map.of(
                            "label", label, "subType", subType, "kind", "sink",
                            "error", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                }
                // The sink's resolved output, usually pulse.<label>.out, is what a following node
                // would chain from.
                previousOutputTopic = outputTopic;
            }
            // A sink node with a set subType that the mount manager does not
            // support is NOT deployed as an agent (that would forward nothing);
            // it is recorded as a failed mount.
            else if ("sink".equalsIgnoreCase(nodeType)
                    && !subType.isBlank()
                    && componentsSinkNewRuntimeEnabled
                    && sinkMgr != null) {
                // Reached only with the sink flag on, a manager present and a non-blank subType
                // the manager does not support; with the flag off, sinks fall through to the agent
                // branch instead.
                String reason = "sink connector '" + subType + "' is not registered "
                        + "(the bridge or plugin that provides it may not be active)";
                log.error("{}: sink '{}' [{}] cannot mount — {}; NOT deploying it as a pass-through agent (that would silently drop events)",
                        policy.logContext(), label, subType, reason);
                result.failedComponentMounts.add(Map.of(
                        "label", label, "subType", subType, "kind", "sink", "error", reason));
                // The chain continues from this sink's resolved output even though nothing was
                // mounted.
                previousOutputTopic = outputTopic;
            } else {
                // Default: deploy as an agent (engine defaults to rule-based).
                String engine = nodeConfig.containsKey("engine")
                        ? String.valueOf(nodeConfig.get("engine"))
                        : "rule-based";

                // The engine comes from config.engine whenever the key is present, so an explicit
                // null gives "null", and is rule-based otherwise. The description text names the
                // pipeline and the node type.
                var agentConfig = new PulseAgentConfig(label, engine,
                        inputTopic, outputTopic, "Pipeline: " + pipelineName + " - " + nodeType,
                        1, 0.0, nodeConfig);

                // An existing agent with the same name is either sidestepped by renaming or
                // stopped and removed before this deploy.
                Map<String, Object> existing = agentManager.getAgentByName(label);
                if (existing != null) {
                    String existingId = String.valueOf(existing.get("id"));
                    // If another pipeline references the existing agent, deploy under a
                    // fresh label; otherwise stop and replace the existing agent.
                    if (policy.renameOnLabelCollision() && isAgentReferencedByAnotherPipeline(existingId, pipelineId)) {
                        // Renaming needs both the policy flag and the existing agent's id
                        // appearing in another pipeline's agent_ids; the new label is then used
                        // for the config and every later log line.
                        String deduped = uniqueLabelForCurrentPipeline(label);
                        log.warn("{}: label '{}' collides with agent {} owned by another pipeline; "
                                + "deploying as '{}' to preserve the existing owner (B89)",
                                policy.logContext(), label, existingId, deduped);
                        label = deduped;
                        agentConfig = new PulseAgentConfig(label, engine,
                                inputTopic, outputTopic, "Pipeline: " + pipelineName + " - " + nodeType,
                                1, 0.0, nodeConfig);
                    } else {
                        // Under policies without rename, any same-named agent is replaced,
                        // including one listed by another pipeline.
                        try { agentManager.stop(existingId); } catch (Exception ignored) {}
                        try { agentManager.remove(existingId); } catch (Exception ignored) {}
                        if (policy.renameOnLabelCollision()) {
                            log.info("{}: replaced pre-existing orphaned agent '{}' (old id: {})",
                                    policy.logContext(), label, existingId);
                        }
                    }
                }

                try {
                    // deploy then start; the id joins agentIds only after both succeed.
                    String agentId = agentManager.deploy(agentConfig);
                    agentManager.start(agentId);
                    result.agentIds.add(agentId);
                    log.info("{}: deployed agent '{}' (id: {}, in={}, out={})",
                            policy.logContext(), label, agentId, inputTopic, outputTopic);
                } catch (Exception e) {
                    if (policy.agentFailureIsFatal()) {
                        // A fatal agent failure aborts with 500; agents deployed earlier in this
                        // pass stay in place for the caller to roll back.
                        throw new NodeDeployFatalException(500, "Agent '" + label
                                + "' failed to deploy: " + e.getMessage());
                    }
                    log.error("{}: failed to deploy agent '{}'", policy.logContext(), label, e);
                    // Non-fatal: counted, the latest message kept, and the loop continues with the
                    // next node.
                    result.agentDeployFailures++;
                    result.lastDeployFailure = e.getMessage();
                }

                // Chains from this agent's output even when its deploy failed.
                previousOutputTopic = outputTopic;
            }
        }
        return result;
    }

    /**
     * Serialize parsed agent specs into a linear graph JSON: one node per spec,
     * in spec order, and an edge between each consecutive pair.
     *
     * <p>Never throws: serialization failure is logged at WARN and produces
     * the empty-graph fallback.
     */
    String buildGraphJsonFromYamlSpecs(List<PipelineYamlMapper.AgentSpec> specs,
                                              Map<String, String> labelToAgentId) {
        // Builds the graph persisted for an import from the parsed specs: one node per spec in
        // spec order, joined by a straight chain of edges.
        List<Map<String, Object>> nodes = new ArrayList<>(specs.size());
        for (PipelineYamlMapper.AgentSpec spec : specs) {
            Map<String, Object> node = new LinkedHashMap<>();
            // Non-agent entries are persisted with their own node type and subType.
            String specNodeType = spec.nodeType() == null ? "agent" : spec.nodeType();
            String resolvedType;
            String resolvedSubType;
            // Type resolution: a non-agent spec keeps its own type, lower-cased; an agent whose
            // engine is webhook is stored as a source with subType webhook; other agents stay
            // agent nodes.
            if (!"agent".equalsIgnoreCase(specNodeType)) {
                resolvedType = specNodeType.toLowerCase(Locale.ROOT);
                resolvedSubType = spec.subType() == null ? "" : spec.subType();
            } else if ("webhook".equalsIgnoreCase(spec.engine())) {
                // An agent with engine "webhook" is persisted as a webhook source node.
                resolvedType = "source";
                resolvedSubType = "webhook";
            } else {
                // Other agents stay agent nodes.
                resolvedType = "agent";
                resolvedSubType = spec.subType() == null ? "" : spec.subType();
            }
            // The node id is the deployed agent id when the label maps to one, else the label
            // itself, as happens for mounted sources and sinks.
            node.put("id", labelToAgentId.getOrDefault(spec.label(), spec.label()));
            node.put("label", spec.label());
            node.put("type", resolvedType);
            // subType is written only when non-empty.
            if (!resolvedSubType.isEmpty()) {
                node.put("subType", resolvedSubType);
            }
            node.put("engine", spec.engine());
            // Top-level inputTopic/outputTopic are read by extractTopicsFromGraph.
            node.put("inputTopic", spec.inputTopic() == null ? "" : spec.inputTopic());
            // Null spec topics are stored as empty strings, which extractTopicsFromGraph skips.
            node.put("outputTopic", spec.outputTopic() == null ? "" : spec.outputTopic());
            // Config is copied, so later changes to the spec's map do not reach the stored node.
            node.put("config", spec.config() == null ? Map.of() : new LinkedHashMap<>(spec.config()));
            nodes.add(node);
        }

        // n specs give n-1 edges with ids edge-1 onward. Example: specs A, B, C give edge-1 from A
        // to B and edge-2 from B to C; the Math.max guard keeps zero specs from asking for a
        // capacity of -1.
        List<Map<String, Object>> edges = new ArrayList<>(Math.max(specs.size() - 1, 0));
        for (int i = 1; i < specs.size(); i++) {
            String src = labelToAgentId.getOrDefault(specs.get(i - 1).label(),
                    specs.get(i - 1).label());
            String tgt = labelToAgentId.getOrDefault(specs.get(i).label(),
                    specs.get(i).label());
            edges.add(Map.of("id", "edge-" + i, "source", src, "target", tgt));
        }

        try {
            return MAPPER.writeValueAsString(Map.of("nodes", nodes, "edges", edges));
        } catch (Exception e) {
            log.warn("buildGraphJsonFromYamlSpecs: serialisation failed, persisting empty graph (B80 webhook re-mount disabled for this pipeline): {}",
                    e.getMessage());
            // The empty graph leaves the stored pipeline with no nodes to re-mount from.
            return "{\"nodes\":[],\"edges\":[]}";
        }
    }

    /**
     * Collect the distinct, trimmed inputTopic / outputTopic strings of the
     * nodes of a graph JSON, and the inputTopic / outputTopic / topic strings
     * of their config maps. Tolerant of malformed JSON — returns an empty list
     * and logs at DEBUG.
     */
    static List<String> extractTopicsFromGraph(String graphJson) {
        // Null or blank text yields no topics.
        if (graphJson == null || graphJson.isBlank()) return List.of();
        try {
            Map<String, Object> root = MAPPER.readValue(
                    graphJson, new TypeReference<Map<String, Object>>() {});
            Object nodesObj = root.get("nodes");
            // A root without a nodes list yields no topics; non-map entries in the list are
            // skipped.
            if (!(nodesObj instanceof List<?> nodesList)) return List.of();
            // Insertion-ordered and duplicate-free. Example: a node with inputTopic " a " and
            // config {topic: a, outputTopic: b} gives [a, b].
            LinkedHashSet<String> topics = new LinkedHashSet<>();
            for (Object n : nodesList) {
                if (!(n instanceof Map<?, ?> raw)) continue;
                @SuppressWarnings("unchecked")
                Map<String, Object> node = (Map<String, Object>) raw;
                collectTopic(topics, node.get("inputTopic"));
                collectTopic(topics, node.get("outputTopic"));
                Object cfg = node.get("config");
                if (cfg instanceof Map<?, ?> cfgMap) {
                    collectTopic(topics, cfgMap.get("inputTopic"));
                    collectTopic(topics, cfgMap.get("outputTopic"));
                    collectTopic(topics, cfgMap.get("topic"));
                }
            }
            // Returned as an unmodifiable copy.
            return List.copyOf(topics);
        } catch (Exception e) {
            log.debug("extractTopicsFromGraph: ignored malformed graph_json: {}", e.getMessage());
            return List.of();
        }
    }

    private static void collectTopic(Set<String> sink, Object value) {
        // Only strings count, after trimming; numbers, lists and blank strings are ignored.
        if (!(value instanceof String s)) return;
        String trimmed = s.trim();
        if (trimmed.isEmpty()) return;
        sink.add(trimmed);
    }

    // ─── GET /api/pulse/graph — visual graph of agents + connections ────

    private void handleGraph(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }

        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        // The maps returned by list() are written into below; the rest of this method reads only
        // the flattened keys put there.
        var allAgents = agentManager.list();

        // Build topic → agents relationship maps
        // Agents producing to each topic (sources of data)
        var topicProducers = new LinkedHashMap<String, List<Map<String, Object>>>();
        // Agents consuming from each topic (sinks of data)
        var topicConsumers = new LinkedHashMap<String, List<Map<String, Object>>>();

        for (var agent : allAgents) {
            // Topics + engine may live at top level or inside the "config" map.
            var cfg = agent.get("config") instanceof Map ? (Map<String, Object>) agent.get("config") : Map.<String, Object>of();
            // Top-level values win over config values, and blank ones fall through to the next
            // candidate.
            String inputTopic = firstNonBlank(agent.get("inputTopic"), cfg.get("inputTopic"));
            String outputTopic = firstNonBlank(agent.get("outputTopic"), cfg.get("outputTopic"));
            // rule-based is the final fallback when neither the agent nor its config names an
            // engine.
            String engine = firstNonBlank(agent.get("engineType"), cfg.get("engine"), "rule-based");

            // Normalize: always expose inputTopic/outputTopic/engine at top-level of the
            // agent map so the logic below can read a flat shape.
            agent.put("engine", engine);
            agent.put("inputTopic", inputTopic);
            agent.put("outputTopic", outputTopic);

            // Index of producers and consumers per topic; agents with a blank topic on that side
            // are left out of the index.
            if (!outputTopic.isBlank()) {
                topicProducers.computeIfAbsent(outputTopic, k -> new ArrayList<>()).add(agent);
            }
            if (!inputTopic.isBlank()) {
                topicConsumers.computeIfAbsent(inputTopic, k -> new ArrayList<>()).add(agent);
            }
        }

        Set<String> producedTopics = topicProducers.keySet();
        Set<String> consumedTopics = topicConsumers.keySet();

        List<Map<String, Object>> nodes = new ArrayList<>();
        List<Map<String, Object>> edges = new ArrayList<>();
        Set<String> addedNodeIds = new HashSet<>();

        // Layout: three columns (x=50 sources, x=300 agents, x=550 sinks)
        // so edges flow left-to-right. Sources are agents with no upstream
        // producer; sinks are agents with no downstream consumer. A pure
        // middle agent lands in the centre column and edges naturally
        // connect as source→agent→sink along the X axis.
        int xSource    = 50;
        int xAgent     = 300;
        int xSink      = 550;
        // Each column keeps its own row counter, so y = 50 + index * 100. Example: the third agent
        // placed in the centre column sits at y 250.
        int ySpacing   = 100;
        int ySourceIdx = 0;
        int yAgentIdx  = 0;
        int ySinkIdx   = 0;

        for (var agent : allAgents) {
            String agentId   = String.valueOf(agent.get("id"));
            String agentName = String.valueOf(agent.get("name"));
            String engine    = String.valueOf(agent.getOrDefault("engine", "rule-based"));
            String status    = String.valueOf(agent.getOrDefault("status", "STOPPED")).toLowerCase();
            String inputTopic  = String.valueOf(agent.getOrDefault("inputTopic", ""));
            String outputTopic = String.valueOf(agent.getOrDefault("outputTopic", ""));

            // An agent is a source when it reads a topic no agent writes, and a sink when it
            // writes a topic no agent reads. Example: A (input blank, output t1) and B (input t1,
            // output t2): A is neither and lands in the centre column, B is a sink at x 550.
            boolean isSource = !inputTopic.isBlank() && !producedTopics.contains(inputTopic);
            boolean isSink   = !outputTopic.isBlank() && !consumedTopics.contains(outputTopic);

            String nodeType;
            int x;
            int y;
            if (isSource && isSink) {
                // Both unfed and unconsumed: drop in centre column.
                nodeType = "agent";
                x = xAgent;
                y = 50 + yAgentIdx * ySpacing;
                yAgentIdx++;
            } else if (isSource) {
                nodeType = "source";
                x = xSource;
                y = 50 + ySourceIdx * ySpacing;
                ySourceIdx++;
            } else if (isSink) {
                nodeType = "sink";
                x = xSink;
                y = 50 + ySinkIdx * ySpacing;
                ySinkIdx++;
            } else {
                // Middle of a chain: centre column so edges fan out
                // both ways from it.
                nodeType = "agent";
                x = xAgent;
                y = 50 + yAgentIdx * ySpacing;
                yAgentIdx++;
            }

            Map<String, Object> node = new LinkedHashMap<>();
            node.put("id", agentId);
            node.put("type", nodeType);
            node.put("label", agentName);
            node.put("engine", engine);
            node.put("status", status);
            node.put("x", x);
            node.put("y", y);
            nodes.add(node);
            addedNodeIds.add(agentId);
        }

        // Edges: for each topic, connect every producer to every consumer,
        // skipping self-loops.
        Set<String> allTopics = new LinkedHashSet<>();
        allTopics.addAll(producedTopics);
        allTopics.addAll(consumedTopics);
        // Topics are visited in first-seen order, produced topics first; a topic with producers
        // but no consumers adds no edge. Example: two producers and three other consumers of one
        // topic give six edges, each labelled with that topic.
        for (var topic : allTopics) {
            List<Map<String, Object>> producers = topicProducers.getOrDefault(topic, List.of());
            List<Map<String, Object>> consumers = topicConsumers.getOrDefault(topic, List.of());
            for (var producer : producers) {
                for (var consumer : consumers) {
                    String sourceId = String.valueOf(producer.get("id"));
                    String targetId = String.valueOf(consumer.get("id"));
                    if (!sourceId.equals(targetId)) {
                        Map<String, Object> edge = new LinkedHashMap<>();
                        edge.put("source", sourceId);
                        edge.put("target", targetId);
                        edge.put("topic", topic);
                        edges.add(edge);
                    }
                }
            }
        }

        // Audited after the graph is built, with success true.
        auditLog.record(user.userId(), "GRAPH_VIEW", "/api/pulse/graph", true);

        PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("nodes", nodes, "edges", edges));
    }

    // ── /api/pulse/templates dispatcher ────────────────────────────────────

    private void handleTemplates(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String prefix = "/api/pulse/templates";
        // The tail is the path after /api/pulse/templates without its leading slash. Example:
        // /api/pulse/templates/abc/wizard/deploy gives "abc/wizard/deploy".
        String tail = path.length() <= prefix.length() ? "" : path.substring(prefix.length());
        if (tail.startsWith("/")) tail = tail.substring(1);

        if (tail.isEmpty()) {
            // /api/pulse/templates — GET list or POST create.
            String method = exchange.getRequestMethod();
            if ("POST".equalsIgnoreCase(method)) {
                // POST on the collection creates a user template.
                handleTemplateCreate(exchange, user);
                return;
            }
            if (!"GET".equalsIgnoreCase(method)) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            // Every template carries a `tier` field plus a pre-computed
            // `accessible` flag:
            //   - tier "basic"      → accessible
            //   - user templates    → accessible
            //   - no feature gate   → accessible
            //   - otherwise         → whatever the feature gate allows
            List<Map<String, Object>> decorated = new java.util.ArrayList<>();
            // The gate is read once, so every template in this listing is judged against the same
            // gate.
            com.cydato.pulse.license.FeatureGate gate = featureGate;
            for (Map<String, Object> tpl : templateRegistry.all()) {
                Map<String, Object> copy = new java.util.LinkedHashMap<>(tpl);
                Object idObj = tpl.get("id");
                String tplId = idObj instanceof String s ? s : "";
                // An empty or non-string id is never treated as a user template.
                boolean isUser = !tplId.isEmpty() && templateRegistry.isUserTemplate(tplId);
                // Only fills in "source" when the template doesn't carry one already.
                copy.putIfAbsent("source", isUser ? "user" : "builtin");
                boolean isBasic = com.cydato.pulse.license.TemplateTierPolicy.isBasic(tplId);
                // tier, price and price label are each looked up by id in TemplateTierPolicy.
                copy.put("tier", isBasic ? "basic" : "premium");
                // Per-template price in US cents plus its display label.
                int cents = com.cydato.pulse.license.TemplateTierPolicy.priceUsdCents(tplId);
                copy.put("priceCents", cents);
                copy.put("priceLabel", com.cydato.pulse.license.TemplateTierPolicy.priceLabel(tplId));
                // Example: a premium built-in template with a gate that refuses it is listed with
                // accessible false, while the same template with no gate wired is accessible.
                boolean accessible = isUser
                        || isBasic
                        || gate == null
                        || gate.canUseTemplate(tplId, false);
                copy.put("accessible", accessible);
                // Derived prerequisite signals so clients don't have to walk the nodes themselves.
                copy.put("derivedPrerequisites", TemplateHealthChecker.derivePrerequisites(tpl));
                // Pre-deploy manifest URL, surfaced for every template with an id.
                if (!tplId.isEmpty()) {
                    // manifestUrl points at the template manifest route served by
                    // handlePipelineById.
                    copy.put("manifestUrl", "/api/pulse/pipelines/manifest?template=" + tplId);
                }
                decorated.add(copy);
            }
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("templates", decorated));
            return;
        }

        // MCP packs. Note: the fixed routes below MUST be checked before the
        // generic "{id}/sub" routes so they match first.
        if ("mcp-packs".equals(tail)) { handleMcpPacksList(exchange); return; }
        // Example: "mcp-packs/sales/install" gives packId "sales". A path such as
        // "mcp-packs/sales" without /install is not caught here and reaches the generic split
        // below, which reads template id "mcp-packs" and answers 404 for the unknown sub-resource.
        if (tail.startsWith("mcp-packs/") && tail.endsWith("/install")) {
            String packId = tail.substring("mcp-packs/".length(),
                    tail.length() - "/install".length());
            handleMcpPackInstall(exchange, user, packId);
            return;
        }
        // Template search.
        if ("search".equals(tail)) { handleTemplateSearch(exchange, user); return; }
        // Recommendations for the caller.
        if ("recommendations".equals(tail)) {
            handleRecommendationsForUser(exchange, user); return;
        }
        // Dry run.
        if ("dry-run".equals(tail)) {
            handleTemplateDryRun(exchange, user); return;
        }
        // Template lint.
        if ("lint".equals(tail)) {
            handleTemplateLint(exchange, user); return;
        }
        // List shadow deploys.
        if ("shadow-deploys".equals(tail)) {
            handleShadowList(exchange, user); return;
        }
        // Combined deploy and its dry run.
        if ("combine-deploy".equals(tail)) {
            handleCombineDeploy(exchange, user);
            return;
        }
        if ("combine-dry-run".equals(tail)) {
            handleCombineDryRun(exchange, user);
            return;
        }
        // shadow-deploys/{id} — tear down a shadow deploy.
        if (tail.startsWith("shadow-deploys/")) {
            // The shadow id is everything after the prefix; a blank one is refused in
            // handleShadowTeardown.
            String shadowId = tail.substring("shadow-deploys/".length());
            handleShadowTeardown(exchange, user, shadowId);
            return;
        }

        // /{id} or /{id}/quick-start ...
        int firstSlash = tail.indexOf('/');
        // Split on the first slash: "abc/wizard/deploy" gives templateId "abc" and rest
        // "wizard/deploy".
        String templateId = firstSlash < 0 ? tail : tail.substring(0, firstSlash);
        String rest = firstSlash < 0 ? "" : tail.substring(firstSlash + 1);

        if (templateId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Template id required"));
            return;
        }
        // Sub-resources match exactly, so a trailing slash or an extra segment falls to the 404
        // default.
        switch (rest) {
            case "" -> handleTemplateGet(exchange, user, templateId);
            case "quick-start" -> handleTemplateQuickStart(exchange, user, templateId);
            case "wizard"          -> handleWizardState(exchange, user, templateId);
            case "wizard/deploy"   -> handleWizardDeploy(exchange, user, templateId);
            case "wizard/deploy/stream" -> handleWizardDeployStream(exchange, user, templateId);
            case "wizard/test"     -> handleWizardTest(exchange, user, templateId);
            case "mcp-check"       -> handleTemplateMcpCheck(exchange, user, templateId);
            case "mcp-install-all" -> handleTemplateMcpInstallAll(exchange, user, templateId);
            case "deploy"          -> handleTemplateDeploy(exchange, user, templateId);
            case "shadow-deploy"   -> handleShadowDeploy(exchange, user, templateId);
            case "similar"         -> handleSimilarTemplates(exchange, user, templateId);
            case "combinations"    -> handleTemplateCombinations(exchange, user, templateId);
            case "pairs"           -> handlePairsTemplates(exchange, user, templateId);
            default -> PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Unknown template sub-resource: " + rest));
        }
    }

    /**
     * {@code POST /api/pulse/templates/{id}/quick-start} — one-click demo
     * deployment through {@link QuickStartService}. Requires the
     * {@code pipeline.deploy} permission on the template and answers 503 when
     * no quick-start service is wired.
     */
    private void handleTemplateQuickStart(HttpExchange exchange, JwtClaims user, String templateId)
            throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null
                && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.deploy", "template:" + templateId)) {
            return;
        }
        QuickStartService service = quickStartService;
        if (service == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Quick Start needs the mock-plugin runtime — ask your admin to enable it in PulseApplication.",
                            "code", "QUICK_START_DISABLED"));
            return;
        }
        QuickStartService.Result result;
        try {
            // An IllegalArgumentException from the service is treated as an unknown template and
            // answers 404; any other failure answers 500 with its message.
            result = service.quickStart(templateId, user.userId());
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", e.getMessage()));
            return;
        } catch (Exception e) {
            log.error("Quick-start failed for {}", templateId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Quick start failed: " + e.getMessage()));
            return;
        }
        // The audit target names both the template and the created pipeline id.
        auditLog.record(user.userId(), "TEMPLATE_QUICKSTART",
                "template:" + templateId + " pipeline:" + result.pipelineId(), true);
        PulseHttpServer.sendJsonResponse(exchange, 200, result.toJson());
    }

    private void handleTemplateGet(HttpExchange exchange, JwtClaims user, String templateId) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Built-in and user templates are both found through byId.
        Map<String, Object> template = templateRegistry.byId(templateId);
        if (template == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Template not found"));
            return;
        }
        auditLog.record(user.userId(), "TEMPLATE_READ", "template:" + templateId, true);
        // Annotate with source: "user" for user templates, "builtin" otherwise.
        Map<String, Object> decorated = new java.util.LinkedHashMap<>(template);
        // putIfAbsent keeps any source value the stored template already carries.
        decorated.putIfAbsent("source", templateRegistry.isUserTemplate(templateId)
                ? "user" : "builtin");
        // Surface derived prerequisite signals alongside the template.
        decorated.put("derivedPrerequisites",
                TemplateHealthChecker.derivePrerequisites(template));
        PulseHttpServer.sendJsonResponse(exchange, 200, decorated);
    }

    /**
     * POST /api/pulse/templates — saves a user template.
     *
     * <p>Parses the request body as a template JSON object, validates the bare
     * minimum (id present, non-empty nodes list), persists it as a custom user
     * template, and surfaces it on subsequent {@code GET /api/pulse/templates}
     * calls.</p>
     *
     * <p>Response codes:
     * <ul>
     *   <li>201 Created + the persisted template.</li>
     *   <li>400 Bad Request — body invalid / id missing or won't slug / no nodes / wrong-shaped nodes.</li>
     *   <li>409 Conflict — a template with that id already exists.</li>
     *   <li>500 Internal — persisting failed.</li>
     * </ul>
     */
    private void handleTemplateCreate(HttpExchange exchange, JwtClaims user) throws IOException {
        // Validation order is JSON, id, slug, nodes, then conflict; the first failure answers 400
        // or 409 and nothing is stored.
        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> payload;
        try {
            payload = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        // Slugify the id so a typed "My ETL Demo" maps to "my-etl-demo" and stays
        // addressable via /api/pulse/templates/{id} afterwards.
        Object idObj = payload.get("id");
        if (!(idObj instanceof String) || ((String) idObj).isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Template id is required"));
            return;
        }
        // Example: "  My ETL Demo! " becomes "my-etl-demo": trimmed, lower-cased, each run of
        // characters outside a-z, 0-9 and '-' turned into one dash, then edge dashes removed.
        // Dashes typed in the input are kept, so "a--b" stays "a--b".
        String normalisedId = ((String) idObj).trim().toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9-]+", "-")
                .replaceAll("^-+|-+$", "");
        // An id with no letters or digits, such as "!!!", slugs to empty and is refused.
        if (normalisedId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Template id must contain at least one alphanumeric character"));
            return;
        }
        // The slug replaces the submitted id in the payload that gets stored.
        payload.put("id", normalisedId);

        // Minimal structural checks on the nodes.
        Object nodes = payload.get("nodes");
        // Node checks stop at the first bad node; type must be exactly source, agent or sink in
        // lower case, and label and config must be present.
        if (!(nodes instanceof java.util.List<?>) || ((java.util.List<?>) nodes).isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Template must have at least one node"));
            return;
        }
        for (Object n : (java.util.List<?>) nodes) {
            if (!(n instanceof Map<?, ?> m)) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "Every node must be a JSON object"));
                return;
            }
            Object type = m.get("type");
            Object label = m.get("label");
            if (!(type instanceof String) || !java.util.Set.of("source", "agent", "sink").contains((String) type)) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "Node type must be one of source|agent|sink"));
                return;
            }
            if (!(label instanceof String) || ((String) label).isBlank()) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "Every node must have a non-empty label"));
                return;
            }
            if (!(m.get("config") instanceof Map<?, ?>)) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "Every node must have a config object"));
                return;
            }
        }

        // Refuse if a built-in or existing custom template already uses that id.
        if (templateRegistry.byId(normalisedId) != null) {
            // byId resolves built-in and user ids alike, so a new template can never reuse an id
            // that already resolves.
            PulseHttpServer.sendJsonResponse(exchange, 409,
                    Map.of("error", "A template with id '" + normalisedId + "' already exists"));
            return;
        }

        Map<String, Object> persisted;
        try {
            // The registry may reject the payload with IllegalArgumentException, answered with
            // 400, or fail to store it with IOException, answered with 500.
            persisted = templateRegistry.add(payload);
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
            return;
        } catch (IOException e) {
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Failed to persist template: " + e.getMessage()));
            return;
        }

        auditLog.record(user.userId(), "TEMPLATE_CREATE",
                "template:" + normalisedId, true);
        Map<String, Object> response = new java.util.LinkedHashMap<>(persisted);
        // The response labels the new template as a user template, whatever source value the
        // payload carried.
        response.put("source", "user");
        response.put("derivedPrerequisites",
                TemplateHealthChecker.derivePrerequisites(persisted));
        PulseHttpServer.sendJsonResponse(exchange, 201, response);
    }

    /**
     * {@code GET /api/pulse/templates/{id}/mcp-check} — per-template plugin
     * readiness. Returns one row per plugin the template requires:
     *
     * <ul>
     *   <li>{@code installed} / {@code connected} — the plugin's current state</li>
     *   <li>{@code autoInstallable}  — true when the plugin has no required
     *       config fields</li>
     *   <li>{@code signupUrl} + {@code cost} — taken from the plugin requirement</li>
     *   <li>{@code requiredConfigFields} — keys of the required config fields</li>
     * </ul>
     *
     * <p>The endpoint is read-only.</p>
     */
    private void handleTemplateMcpCheck(HttpExchange exchange, JwtClaims user,
                                        String templateId) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Readiness comes from the wizard's description of the template; without a wizard service
        // the endpoint answers 503.
        TemplateWizardService service = wizardService;
        if (service == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "MCP check not available in this deployment"));
            return;
        }
        Optional<TemplateWizardService.WizardState> stateOpt = service.describe(templateId);
        if (stateOpt.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown template: " + templateId));
            return;
        }
        TemplateWizardService.WizardState state = stateOpt.get();

        // Project each PluginRequirement to {installed, connected, autoInstallable}
        // and account the "ready" tally for the top-level summary.
        List<Map<String, Object>> plugins = new java.util.ArrayList<>(state.plugins().size());
        boolean allReady = true;
        boolean allRemainingAutoInstallable = true;
        int missingCount = 0;
        int needsCredsCount = 0;
        for (TemplateWizardService.PluginRequirement p : state.plugins()) {
            // Auto-installable = no required config fields.
            boolean autoInstallable = p.configFields() == null
                    || p.configFields().stream().noneMatch(TemplateWizardService.ConfigField::required);
            // A plugin is ready only when it is both installed and connected.
            boolean ready = p.installed() && p.connected();
            Map<String, Object> row = new java.util.LinkedHashMap<>();
            row.put("pluginId", p.pluginId());
            row.put("displayName", p.displayName());
            row.put("installed", p.installed());
            row.put("connected", p.connected());
            row.put("autoInstallable", autoInstallable);
            row.put("signupUrl", p.signupUrl());
            row.put("cost", p.cost());
            row.put("requiredConfigFields", p.configFields() == null ? List.of() : p.configFields().stream()
                    .filter(TemplateWizardService.ConfigField::required)
                    .map(TemplateWizardService.ConfigField::key).toList());
            plugins.add(row);
            // Example: A ready, B not installed with no required fields, C disconnected with a
            // required apiKey give allReady false, missingCount 2, needsCredentialsCount 1 and
            // allRemainingAutoInstallable false.
            if (!ready) {
                allReady = false;
                missingCount++;
                if (!autoInstallable) {
                    allRemainingAutoInstallable = false;
                    needsCredsCount++;
                }
            }
        }

        // Audited with the missing count and success true, whatever the readiness.
        auditLog.record(user.userId(), "TEMPLATE_MCP_CHECK",
                "template:" + templateId + " missing=" + missingCount, true);
        Map<String, Object> resp = new java.util.LinkedHashMap<>();
        resp.put("templateId", templateId);
        // allReady       = every required plugin is installed AND connected.
        // allRemainingAutoInstallable = every plugin that is still missing has
        //                  no required config fields (true when there are no
        //                  plugins at all).
        resp.put("allReady", allReady);
        resp.put("allRemainingAutoInstallable", plugins.isEmpty() || allRemainingAutoInstallable);
        resp.put("missingCount", missingCount);
        resp.put("needsCredentialsCount", needsCredsCount);
        resp.put("plugins", plugins);
        PulseHttpServer.sendJsonResponse(exchange, 200, resp);
    }

    /**
     * {@code POST /api/pulse/templates/{id}/mcp-install-all} — auto-install
     * the template's plugins and seed its content feeds. Backed by
     * {@link TemplateWizardService#autoInstallPluginsAndSeedFeeds}.
     *
     * <p>Plugins the service skips because they need configuration remain in
     * the response with {@code skippedReason: "NEEDS_CONFIG"}.</p>
     */
    private void handleTemplateMcpInstallAll(HttpExchange exchange, JwtClaims user,
                                             String templateId) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Require the mcp.install permission on this template.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange,
                "mcp.install", "template:" + templateId)) return;
        TemplateWizardService service = wizardService;
        if (service == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "MCP install not available in this deployment"));
            return;
        }
        // The caller's org is the tenant; falls back to "default" when absent.
        String tenantId = user.orgId() != null && !user.orgId().isBlank() ? user.orgId() : "default";
        List<TemplateWizardService.PluginResult> results;
        Map<String, Object> seedSummary;
        try {
            // The combined map must carry a plugins list of PluginResult; the remaining keys are
            // read as the content-feed summary.
            Map<String, Object> combined = service.autoInstallPluginsAndSeedFeeds(templateId, tenantId);
            @SuppressWarnings("unchecked")
            List<TemplateWizardService.PluginResult> r =
                    (List<TemplateWizardService.PluginResult>) combined.get("plugins");
            results = r;
            seedSummary = combined;
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException means the template is unknown and answers 404.
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", e.getMessage()));
            return;
        } catch (Exception e) {
            log.error("Auto-install failed for template {}", templateId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Install failed: " + e.getMessage()));
            return;
        }

        // Roll up to {installed, connected, skipped, failed} totals alongside
        // the per-plugin rows.
        List<Map<String, Object>> arr = new java.util.ArrayList<>(results.size());
        int installed = 0, connected = 0, skippedNeedsConfig = 0, failed = 0;
        for (TemplateWizardService.PluginResult r : results) {
            Map<String, Object> row = new java.util.LinkedHashMap<>();
            row.put("pluginId", r.pluginId());
            row.put("installed", r.installed());
            row.put("connected", r.connected());
            // SKIPPED_NEEDS_CONFIG counts as skipped and any other error as failed; installed and
            // connected are counted on their own, so one plugin can add to several totals.
            if ("SKIPPED_NEEDS_CONFIG".equals(r.error())) {
                row.put("skippedReason", "NEEDS_CONFIG");
                skippedNeedsConfig++;
            } else if (r.error() != null) {
                row.put("error", r.error());
                failed++;
            }
            arr.add(row);
            if (r.installed()) installed++;
            if (r.connected()) connected++;
        }
        // The audit row's success flag is true only when no plugin failed; skipped plugins do not
        // count against it.
        boolean allGood = failed == 0;
        auditLog.record(user.userId(), "TEMPLATE_MCP_INSTALL",
                "template:" + templateId + " installed=" + installed
                        + " skipped=" + skippedNeedsConfig + " failed=" + failed
                        + " total=" + results.size(), allGood);
        Map<String, Object> resp = new java.util.LinkedHashMap<>();
        resp.put("templateId", templateId);
        resp.put("total", results.size());
        resp.put("installed", installed);
        resp.put("connected", connected);
        resp.put("skippedNeedsConfig", skippedNeedsConfig);
        resp.put("failed", failed);
        resp.put("plugins", arr);
        // Surface the content-feed seeding summary alongside the plugin
        // install rollup.
        if (seedSummary != null) {
            // seedSummary is the same map as combined, so the content-feed counts default to 0
            // only when the service left them out.
            resp.put("contentFeedsSeeded", seedSummary.getOrDefault("contentFeedsSeeded", 0));
            resp.put("contentFeedsSkipped", seedSummary.getOrDefault("contentFeedsSkipped", 0));
            if (seedSummary.containsKey("contentFeedsErrors")) {
                resp.put("contentFeedsErrors", seedSummary.get("contentFeedsErrors"));
            }
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, resp);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // template interactive dry-run endpoints
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * {@code POST /api/pulse/templates/dry-run} — execute a pipeline
     * end-to-end against a sample payload and return the per-hop trail
     * plus the assertion verdict. Expects ADMIN or MEMBER.
     *
     * <p>Request body shape:
     * <pre>{@code
     * {
     *   "nodes": [ ... pipeline JSON nodes ... ],
     *   "input": "{ \"amount\": 500 }",        // optional; defaults to "{}"
     *   "expectations": { "sink-id": {"_routedTo": "Y", "status": "ok"} },
     *   "deepCheck": false,
     *   "mockMode": false
     * }
     * }</pre>
     *
     * <p>Response: {@link DryRunExecutor.DryRunResult#toJson()}. Assertion
     * failures return 200 with {@code success=false} — the HTTP status
     * tracks transport sanity, the verdict tracks correctness.
     */
    @SuppressWarnings("unchecked")
    private void handleTemplateDryRun(HttpExchange exchange, JwtClaims user) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Requires `pipeline.read`, or one of the legacy ADMIN/MEMBER roles.
        if (server != null && !server.requirePermissionOrLegacyRoles(
                exchange, "pipeline.read", "/api/pulse/templates/dry-run",
                PulseUser.PulseRole.ADMIN, PulseUser.PulseRole.MEMBER)) return;

        // The executor is read once; 503 is answered before the body is read.
        DryRunExecutor executor = dryRunExecutor;
        if (executor == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Template dry-run not available in this deployment"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> payload;
        try {
            payload = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        Object nodesObj = payload.get("nodes");
        // nodes must be a non-empty array of objects; one non-object element rejects the whole
        // request.
        if (!(nodesObj instanceof List<?> list) || list.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Request must have a non-empty 'nodes' array"));
            return;
        }
        List<Map<String, Object>> nodes = new ArrayList<>(list.size());
        for (Object o : list) {
            if (o instanceof Map<?, ?> m) nodes.add((Map<String, Object>) m);
            else {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Every node must be a JSON object"));
                return;
            }
        }

        // Input may arrive as a raw JSON string or nested object — accept both.
        String input;
        Object raw = payload.get("input");
        // Missing or blank input becomes "{}", a string is passed as is without checking that it
        // is JSON, and any other value is serialised. Example: the object {amount: 500} becomes
        // the text {"amount":500}.
        if (raw == null || (raw instanceof String s && s.isBlank())) {
            input = "{}";
        } else if (raw instanceof String s) {
            input = s;
        } else {
            try {
                input = MAPPER.writeValueAsString(raw);
            } catch (Exception e) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "Could not serialise 'input' to JSON: " + e.getMessage()));
                return;
            }
        }

        Map<String, Map<String, Object>> expectations = parseExpectations(payload);
        // Each flag is on only for a literal boolean true.
        boolean deepCheck = Boolean.TRUE.equals(payload.get("deepCheck"));
        boolean mockMode = Boolean.TRUE.equals(payload.get("mockMode"));

        DryRunExecutor.DryRunResult result;
        try {
            result = executor.execute(new DryRunExecutor.DryRunRequest(nodes, input, expectations, deepCheck, mockMode));
        } catch (Exception e) {
            log.error("Dry-run execution failed", e);
            // Executor exceptions are audited with success false and answered with 500; assertion
            // failures instead come back inside the result with 200.
            auditLog.record(user.userId(), "TEMPLATE_DRY_RUN_ERROR",
                    "nodes=" + nodes.size(), false);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Dry-run failed: " + e.getMessage()));
            return;
        }
        auditLog.record(user.userId(),
                result.success() ? "TEMPLATE_DRY_RUN_OK" : "TEMPLATE_DRY_RUN_FAIL",
                "nodes=" + nodes.size() + (mockMode ? ",mockMode" : ""), result.success());
        // Copied so mockMode and lint can be added without touching the executor's own map.
        Map<String, Object> response = new LinkedHashMap<>(result.toJson());
        response.put("mockMode", mockMode);
        // Attach the lint report to the dry-run response when a static
        // analyser is available; otherwise the field is omitted.
        TemplateStaticAnalyzer analyzer = this.staticAnalyzer;
        if (analyzer != null) {
            // Lint runs on the same nodes after the dry run, and only when an analyser is wired.
            Map<String, Object> lint = analyzer.analyse(nodes).toJson();
            // When mock mode is active, downgrade missing-plugin errors to
            // infos so the user doesn't see a red flag for a plugin they're
            // intentionally simulating.
            if (mockMode) {
                lint = downgradeMissingPluginErrors(lint);
            }
            response.put("lint", lint);
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * Walks the lint JSON and demotes ERROR issues whose code mentions
     * MCP_PLUGIN, PLUGIN_NOT_INSTALLED or PLUGIN_DISCONNECTED to INFO when
     * the dry-run is in mock mode. Adjusts the error and info totals
     * accordingly.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> downgradeMissingPluginErrors(Map<String, Object> lint) {
        // Works on copies: neither the input lint map nor its issue maps are modified.
        if (lint == null) return null;
        Object issuesObj = lint.get("issues");
        // Without an issues list the report is returned unchanged.
        if (!(issuesObj instanceof List<?> rawIssues)) return lint;
        int errorCount = lint.get("errorCount") instanceof Number n ? n.intValue() : 0;
        int infoCount = lint.get("infoCount") instanceof Number m ? m.intValue() : 0;
        List<Map<String, Object>> updated = new ArrayList<>(rawIssues.size());
        int demoted = 0;
        for (Object raw : rawIssues) {
            // Entries that are not maps are dropped from the returned issues.
            if (!(raw instanceof Map<?, ?> m)) continue;
            Map<String, Object> issue = new LinkedHashMap<>((Map<String, Object>) m);
            String code = String.valueOf(issue.getOrDefault("code", ""));
            String severity = String.valueOf(issue.getOrDefault("severity", ""));
            // Demotion needs severity exactly ERROR and a code containing one of the three plugin
            // markers.
            boolean isPluginMissing = "ERROR".equals(severity) && (
                    code.contains("MCP_PLUGIN")
                    || code.contains("PLUGIN_NOT_INSTALLED")
                    || code.contains("PLUGIN_DISCONNECTED"));
            if (isPluginMissing) {
                issue.put("severity", "INFO");
                String msg = String.valueOf(issue.getOrDefault("message", ""));
                // The [mock-mode] prefix is added once, so a message already carrying it is not
                // prefixed again.
                if (!msg.contains("[mock-mode]")) {
                    issue.put("message", "[mock-mode] " + msg);
                }
                demoted++;
            }
            updated.add(issue);
        }
        Map<String, Object> out = new LinkedHashMap<>(lint);
        out.put("issues", updated);
        // Totals shift by the demoted count, with errorCount floored at 0. Example: errorCount 3
        // and infoCount 1 with two demotions become 1 and 3.
        out.put("errorCount", Math.max(0, errorCount - demoted));
        out.put("infoCount", infoCount + demoted);
        return out;
    }

    /** Pull expectations out either as {@code expectations:{...}} or nested under {@code testCase}. */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> parseExpectations(Map<String, Object> payload) {
        // A top-level expectations map wins; testCase.expectations is read only when the top-level
        // value is not a map.
        Object direct = payload.get("expectations");
        if (direct instanceof Map<?, ?> m) return toExpectationMap((Map<String, Object>) m);
        Object tc = payload.get("testCase");
        if (tc instanceof Map<?, ?> tcm) {
            Object exp = tcm.get("expectations");
            if (exp instanceof Map<?, ?> em) return toExpectationMap((Map<String, Object>) em);
        }
        return Map.of();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> toExpectationMap(Map<String, Object> raw) {
        // Entries whose value is not a map are dropped; each kept inner map is copied.
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> inner) {
                out.put(e.getKey(), new LinkedHashMap<>((Map<String, Object>) inner));
            }
        }
        return out;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Lint — static pre-flight
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * {@code POST} — run the static analyser against a pipeline body and
     * return a structured list of issues.
     */
    @SuppressWarnings("unchecked")
    private void handleTemplateLint(HttpExchange exchange, JwtClaims user) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        TemplateStaticAnalyzer analyzer = this.staticAnalyzer;
        if (analyzer == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Template lint not available in this deployment"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> payload;
        try {
            payload = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }
        Object nodesObj = payload.get("nodes");
        // Unlike the dry run, an empty nodes array is accepted here and linted.
        if (!(nodesObj instanceof List<?> list)) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Request must have a 'nodes' array"));
            return;
        }
        List<Map<String, Object>> nodes = new ArrayList<>(list.size());
        for (Object o : list) {
            if (o instanceof Map<?, ?> m) nodes.add((Map<String, Object>) m);
            else {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Every node must be a JSON object"));
                return;
            }
        }

        // The audit target records the node count and the report's error count.
        TemplateStaticAnalyzer.Report report = analyzer.analyse(nodes);
        auditLog.record(user.userId(), "TEMPLATE_LINT",
                "nodes=" + nodes.size() + " errors=" + report.errorCount(), true);
        PulseHttpServer.sendJsonResponse(exchange, 200, report.toJson());
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Shadow deploy — disposable clones for smoke testing
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * {@code POST} — clone the template onto a short-lived agent set under a
     * private topic prefix (a random {@code shadow-<short>-} one if none is
     * given). Auto-tears down after {@code durationSeconds} (0 = manual only).
     * Expects {@code pipeline.deploy} or legacy ADMIN.
     *
     * <p>Tracks the shadow in {@link #activeShadows} so the operator can
     * list/tear it down; the optional auto-teardown runs on
     * {@link #shadowScheduler} so a forgotten shadow doesn't keep running
     * indefinitely.
     */
    private void handleShadowDeploy(HttpExchange exchange, JwtClaims user, String templateId) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange,
                "pipeline.deploy", "template:" + templateId)) return;

        ShadowDeployer deployer = this.shadowDeployer;
        if (deployer == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Shadow deploy not available in this deployment"));
            return;
        }
        Map<String, Object> template = templateRegistry.byId(templateId);
        if (template == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Template not found"));
            return;
        }
        // Nodes come from nodesOf after byId has confirmed the template exists; none at all
        // answers 400.
        List<Map<String, Object>> nodes = templateRegistry.nodesOf(templateId);
        if (nodes == null || nodes.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Template has no nodes to deploy"));
            return;
        }

        // Request body is optional. If empty we pick a short-lived prefix.
        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> req;
        try {
            req = body == null || body.isBlank() ? Map.of() : MAPPER.readValue(body,
                    new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }
        String prefix = req.get("prefix") instanceof String s ? s.trim() : "";
        // A missing, blank or non-string prefix gets "shadow-" plus the first 8 characters of a
        // random UUID plus "-", which already fits the format check below.
        if (prefix.isEmpty()) {
            // Short-hex prefix so concurrent shadows don't collide.
            prefix = "shadow-" + UUID.randomUUID().toString().substring(0, 8) + "-";
        }
        // Light-touch format check on the prefix.
        if (!prefix.matches("^[a-z0-9][a-z0-9-]*[-_]$")) {
            // The prefix must start with a lower-case letter or digit, continue with letters,
            // digits or dashes, and end with '-' or '_'. Example: "test-" and "a_" pass; "Test-",
            // "t" and "a_b_" are refused.
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Prefix must be lowercase alphanumeric + dashes and end with '-' or '_'"));
            return;
        }

        // Reject duplicate prefix against any live shadow — avoids concurrent
        // shadows on the same namespace colliding.
        final String prefixFinal = prefix;
        // Two live shadows may not share a prefix; the check reads the records map as it stands at
        // this moment.
        for (ShadowRecord existing : shadowRecords.values()) {
            if (prefixFinal.equals(existing.prefix())) {
                PulseHttpServer.sendJsonResponse(exchange, 409,
                        Map.of("error", "A shadow is already running on prefix '"
                                + prefixFinal + "' (shadowId=" + existing.shadowId() + ")"));
                return;
            }
        }

        // Optional auto-teardown window. 0 / missing → manual only. Negative
        // values count as 0 and the window is capped at 24h.
        long durationSeconds = 0L;
        // durationSeconds may be a JSON number, truncated to a long, or a numeric string; anything
        // else, including an unparseable string, leaves 0.
        Object durationObj = req.get("durationSeconds");
        if (durationObj instanceof Number n) durationSeconds = n.longValue();
        else if (durationObj instanceof String s && !s.isBlank()) {
            try { durationSeconds = Long.parseLong(s.trim()); } catch (NumberFormatException ignored) {}
        }
        // Example: -5 becomes 0 (manual teardown only), 100000 becomes 86400, and 90 stays 90.
        if (durationSeconds < 0) durationSeconds = 0;
        if (durationSeconds > 24 * 3600) durationSeconds = 24 * 3600; // 24h cap

        ShadowDeployer.ShadowHandle handle;
        try {
            // The deployer receives the template id, its nodes and the prefix; any failure answers
            // 500 and nothing is tracked.
            handle = deployer.deploy(templateId, nodes, prefix);
        } catch (Exception e) {
            log.warn("Shadow deploy failed for template {}: {}", templateId, e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Shadow deploy failed: " + e.getMessage()));
            return;
        }

        // Track for list/teardown.
        String shadowId = UUID.randomUUID().toString();
        // The shadow id is a separate random UUID that keys all three tracking maps.
        long startedAtMillis = System.currentTimeMillis();
        // expiresAt 0 means no auto-teardown. Example: started at 1,000,000 ms with 90 seconds
        // gives 1,090,000.
        long expiresAtMillis = durationSeconds > 0 ? startedAtMillis + durationSeconds * 1000L : 0L;
        // The handle goes in before the record; handleShadowList iterates records and skips any
        // whose handle is gone.
        activeShadows.put(shadowId, handle);
        shadowRecords.put(shadowId, new ShadowRecord(
                shadowId, templateId, prefix, user.userId(),
                startedAtMillis, expiresAtMillis));

        // Schedule auto-teardown if requested. The task cleans up the
        // tracking maps too.
        if (durationSeconds > 0) {
            ShadowDeployer finalDeployer = deployer;
            // The task captures the deployer current at deploy time, so it tears down with that
            // instance even if the field is rewired later.
            ScheduledFuture<?> future = shadowScheduler.schedule(
                    () -> runAutoTeardown(shadowId, finalDeployer),
                    durationSeconds, TimeUnit.SECONDS);
            scheduledTeardowns.put(shadowId, future);
        }

        auditLog.record(user.userId(), "TEMPLATE_SHADOW_DEPLOY",
                "template:" + templateId + " prefix:" + prefix
                        + " shadowId:" + shadowId + " durationSec:" + durationSeconds, true);

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("shadowId", shadowId);
        response.put("templateId", templateId);
        response.put("prefix", prefix);
        response.put("agentIds", handle.agentIds());
        response.put("forwardedTopics", handle.forwardedTopics());
        response.put("startedAt", Instant.ofEpochMilli(startedAtMillis).toString());
        if (expiresAtMillis > 0) {
            response.put("expiresAt", Instant.ofEpochMilli(expiresAtMillis).toString());
            response.put("durationSeconds", durationSeconds);
        }
        response.put("message", "Shadow deployment started. Traffic is mirrored onto " + prefix
                + "* topics; sinks are neutralised." + (expiresAtMillis > 0
                        ? " Auto-teardown in " + durationSeconds + "s." : ""));
        // 201 with the ids, topics and times; expiresAt and durationSeconds appear only for timed
        // shadows.
        PulseHttpServer.sendJsonResponse(exchange, 201, response);
    }

    /**
     * Scheduler-fired path: drop the shadow from tracking maps + invoke the
     * deployer's teardown. Catches and logs exceptions, since a scheduled
     * task that throws would otherwise fail silently. Audit-logged for
     * operator visibility.
     */
    private void runAutoTeardown(String shadowId, ShadowDeployer deployer) {
        // All three entries are removed before teardown, so a DELETE arriving now finds nothing
        // and answers 404.
        ShadowDeployer.ShadowHandle handle = activeShadows.remove(shadowId);
        ShadowRecord rec = shadowRecords.remove(shadowId);
        scheduledTeardowns.remove(shadowId);
        // A null handle means a manual teardown already claimed this shadow.
        if (handle == null) return; // manual teardown already handled it
        try {
            deployer.teardown(handle);
            log.info("Shadow auto-teardown: {} (template={} prefix={})",
                    shadowId,
                    rec == null ? "?" : rec.templateId(),
                    rec == null ? "?" : rec.prefix());
            // Credited to the user who started the shadow, or "system" when its record is already
            // gone.
            auditLog.record(rec == null ? "system" : rec.startedBy(),
                    "TEMPLATE_SHADOW_AUTO_TEARDOWN",
                    "shadowId:" + shadowId, true);
        } catch (Exception e) {
            // A teardown failure is only logged; the shadow is no longer tracked either way.
            log.warn("Auto-teardown failed for {}: {}", shadowId, e.getMessage());
        }
    }

    /**
     * {@code GET} — list active shadow deployments launched via the deploy
     * endpoint.
     */
    private void handleShadowList(HttpExchange exchange, JwtClaims user) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // The field is tested directly, since only its presence matters here.
        if (this.shadowDeployer == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Shadow deploy not available in this deployment"));
            return;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (ShadowRecord rec : shadowRecords.values()) {
            ShadowDeployer.ShadowHandle h = activeShadows.get(rec.shadowId());
            // A record whose handle is gone is mid-teardown and is left out.
            if (h == null) continue; // raced with teardown; skip
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("shadowId", rec.shadowId());
            row.put("templateId", rec.templateId());
            row.put("prefix", rec.prefix());
            row.put("startedBy", rec.startedBy());
            row.put("startedAt", Instant.ofEpochMilli(rec.startedAtMillis()).toString());
            if (rec.expiresAtMillis() > 0) {
                row.put("expiresAt", Instant.ofEpochMilli(rec.expiresAtMillis()).toString());
            }
            row.put("agentIds", h.agentIds());
            row.put("forwardedTopics", h.forwardedTopics());
            rows.add(row);
        }
        // Audited with the number of shadows listed.
        auditLog.record(user.userId(), "TEMPLATE_SHADOW_LIST", "count=" + rows.size(), true);
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("shadows", rows));
    }

    /**
     * {@code DELETE} — tear down a live shadow deployment. Cancels any
     * pending auto-teardown timer so the scheduler doesn't stack up no-op
     * entries.
     */
    private void handleShadowTeardown(HttpExchange exchange, JwtClaims user, String shadowId) throws IOException {
        if (!"DELETE".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange,
                "pipeline.deploy", "shadowId:" + shadowId)) return;
        ShadowDeployer deployer = this.shadowDeployer;
        if (deployer == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Shadow deploy not available in this deployment"));
            return;
        }
        if (shadowId == null || shadowId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "shadowId required"));
            return;
        }
        // Removes the entries from all three maps and cancels any pending timer before checking
        // the handle; cancel(false) does not interrupt a teardown already running on the scheduler
        // thread.
        ShadowDeployer.ShadowHandle handle = activeShadows.remove(shadowId);
        ShadowRecord record = shadowRecords.remove(shadowId);
        ScheduledFuture<?> scheduled = scheduledTeardowns.remove(shadowId);
        if (scheduled != null) scheduled.cancel(false);
        if (handle == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Shadow not found: " + shadowId));
            return;
        }
        try {
            // Tracking entries were removed above, so after a failed teardown the shadow no longer
            // appears in the list.
            deployer.teardown(handle);
        } catch (Exception e) {
            log.warn("Shadow teardown failed for {}: {}", shadowId, e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Teardown failed: " + e.getMessage()));
            return;
        }
        auditLog.record(user.userId(), "TEMPLATE_SHADOW_TEARDOWN",
                "shadowId:" + shadowId + (record == null ? "" : " template:" + record.templateId()), true);
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("shadowId", shadowId, "status", "torn-down"));
    }

    /** GET — return the packs catalog (no plugin instances). */
    private void handleMcpPacksList(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Without a registry the catalog is empty and still answers 200.
        McpPackRegistry r = mcpPackRegistry;
        List<Map<String, Object>> out = new ArrayList<>();
        if (r != null) {
            for (McpPack p : r.all()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", p.id());
                m.put("name", p.name());
                m.put("icon", p.icon());
                m.put("description", p.description());
                // A null industries list is sent as an empty array.
                m.put("industries", p.industries() == null ? List.of() : p.industries());
                List<Map<String, Object>> ps = new ArrayList<>();
                if (p.plugins() != null) {
                    for (McpPack.PackPlugin pp : p.plugins()) {
                        Map<String, Object> pm = new LinkedHashMap<>();
                        pm.put("pluginId",          pp.pluginId());
                        pm.put("displayName",       pp.displayName());
                        pm.put("role",              pp.role());
                        pm.put("required",          pp.required());
                        pm.put("credentialDocsUrl", pp.credentialDocsUrl());
                        ps.add(pm);
                    }
                }
                m.put("plugins", ps);
                out.add(m);
            }
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("packs", out));
    }

    /**
     * POST — install the plugins of the given MCP pack.
     *
     * Installs the pack's plugins through the wizard service.
     * Returns per-plugin {installed, connected, pending, error} so the UI can
     * surface "credential needed" for plugins that still need user input.
     */
    private void handleMcpPackInstall(HttpExchange exchange, JwtClaims user, String packId) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (packId == null || packId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "packId required"));
            return;
        }
        McpPackRegistry r = mcpPackRegistry;
        // A missing registry and an unknown pack both answer 404.
        if (r == null || r.findById(packId).isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown MCP pack: " + packId));
            return;
        }
        TemplateWizardService wizard = wizardService;
        if (wizard == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "MCP pack install not available in this deployment"));
            return;
        }
        List<TemplateWizardService.PluginResult> results;
        try {
            results = wizard.autoInstallPackPlugins(packId);
        } catch (Exception e) {
            log.warn("MCP pack install failed for {}: {}", packId, e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Install failed: " + e.getMessage()));
            return;
        }

        int installed = 0, connected = 0, pending = 0, failed = 0;
        List<Map<String, Object>> pluginRows = new ArrayList<>(results.size());
        for (TemplateWizardService.PluginResult p : results) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("pluginId", p.pluginId());
            row.put("installed", p.installed());
            row.put("connected", p.connected());
            row.put("pending", p.pending());
            row.put("error", p.error());
            pluginRows.add(row);
            // Example: installed and connected adds to installed and connected; installed but
            // pending adds to installed and pending; not installed with SKIPPED_NEEDS_CONFIG adds
            // to pending only; any other not-installed result adds to failed.
            if (p.installed()) {
                installed++;
                if (p.connected()) connected++;
                if (p.pending()) pending++;
            } else if ("SKIPPED_NEEDS_CONFIG".equals(p.error())) {
                pending++;
            } else {
                failed++;
            }
        }

        // A null user is audited as "anonymous"; the fifth argument carries the counts.
        auditLog.record(user == null ? "anonymous" : user.userId(),
                "MCP_PACK_INSTALL", "pack:" + packId,
                failed == 0,
                "installed=" + installed + ",connected=" + connected
                        + ",pending=" + pending + ",failed=" + failed);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("packId",        packId);
        body.put("plugins",       pluginRows);
        body.put("installedCount",  installed);
        body.put("connectedCount",  connected);
        body.put("pendingCount",    pending);
        // needsConfigCount repeats pendingCount; both come from the same counter.
        body.put("needsConfigCount",pending);
        body.put("failedCount",     failed);
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    /**
     * GET ?q=<text>&k=<n>
     *
     * Returns up to k template hits for the query from the search service.
     */
    private void handleTemplateSearch(HttpExchange exchange, JwtClaims user) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        TemplateSearchService svc = searchService;
        if (svc == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Template search not available in this deployment"));
            return;
        }
        // Parse query string manually.
        String query = exchange.getRequestURI().getRawQuery();
        String q = "";
        int k = 5;
        // Both key and value are URL-decoded; q defaults to empty and k to 5, and k is not clamped
        // here, unlike parseKQueryParam. A non-numeric k keeps the current value.
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                String key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                String val = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                if ("q".equals(key)) q = val;
                else if ("k".equals(key)) {
                    try { k = Integer.parseInt(val); } catch (NumberFormatException ignored) {}
                }
            }
        }
        List<TemplateSearchService.SearchHit> hits = svc.search(q, k);
        List<Map<String, Object>> out = new ArrayList<>(hits.size());
        for (TemplateSearchService.SearchHit h : hits) out.add(TemplateSearchService.toJson(h));
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("query", q);
        response.put("backend", svc.embeddingServiceName());
        response.put("semantic", svc.isSemantic());
        response.put("results", out);
        auditLog.record(user.userId(), "TEMPLATE_SEARCH",
                "q=" + (q.length() > 80 ? q.substring(0, 80) + "…" : q), true);
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * GET ?k=<n>
     *
     * Returns top-K most-similar templates for the seed template.
     * Seed template must exist in the registry; 404 if not.
     */
    private void handleSimilarTemplates(HttpExchange exchange, JwtClaims user, String templateId)
            throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        TemplateRecommendationService svc = recommendationService;
        if (svc == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Recommendations not available in this deployment"));
            return;
        }
        // 404 if the seed doesn't exist.
        if (templateRegistry.byId(templateId) == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Template not found: " + templateId));
            return;
        }
        // k is clamped to 1..25 with a default of 5 by parseKQueryParam.
        int k = parseKQueryParam(exchange.getRequestURI().getRawQuery(), 5);
        java.util.List<TemplateRecommendationService.Recommendation> recs =
                svc.recommendSimilar(templateId, k);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("seedTemplateId", templateId);
        response.put("results", toRecommendationJson(recs));
        auditLog.record(user.userId(), "TEMPLATE_SIMILAR",
                "seed=" + templateId + " k=" + k, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * GET ?k=<n>
     *
     * Returns top-K pair-complements for the seed template from
     * {@link TemplatePairsIndex}, with the partner template's metadata.
     */
    private void handlePairsTemplates(HttpExchange exchange, JwtClaims user, String templateId)
            throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        TemplatePairsIndex idx = pairsIndex;
        if (idx == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Pairs index not available in this deployment"));
            return;
        }
        if (templateRegistry.byId(templateId) == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Template not found: " + templateId));
            return;
        }
        int k = parseKQueryParam(exchange.getRequestURI().getRawQuery(), 5);
        java.util.List<TemplatePairsIndex.Pair> pairs = idx.pairsFor(templateId, k);
        List<Map<String, Object>> out = new ArrayList<>(pairs.size());
        for (TemplatePairsIndex.Pair p : pairs) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("templateId", p.templateId());
            row.put("score", p.score());
            row.put("reason", p.reason());
            // Partner metadata is looked up per pair; a partner no longer in the registry keeps
            // only id, score and reason, and only string metadata values are copied.
            Map<String, Object> meta = templateRegistry.byId(p.templateId());
            if (meta != null) {
                Object name = meta.get("name");          if (name instanceof String s) row.put("name", s);
                Object desc = meta.get("description");   if (desc instanceof String s) row.put("description", s);
                Object icon = meta.get("icon");          if (icon instanceof String s) row.put("icon", s);
                Object ind  = meta.get("industry");       if (ind instanceof String s) row.put("industry", s);
                Object cat  = meta.get("category");       if (cat instanceof String s) row.put("category", s);
                Object wf   = meta.get("workflow");       if (wf instanceof String s) row.put("workflow", s);
            }
            out.add(row);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("seedTemplateId", templateId);
        response.put("results", out);
        auditLog.record(user.userId(), "TEMPLATE_PAIRS",
                "seed=" + templateId + " k=" + k, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * GET ?k=<n>
     *
     * Personalized recommendations for the authenticated user, returned
     * in the same shape as the similar-templates response.
     */
    private void handleRecommendationsForUser(HttpExchange exchange, JwtClaims user) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        TemplateRecommendationService svc = recommendationService;
        if (svc == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Recommendations not available in this deployment"));
            return;
        }
        // No audit row is written for personal recommendations.
        int k = parseKQueryParam(exchange.getRequestURI().getRawQuery(), 5);
        java.util.List<TemplateRecommendationService.Recommendation> recs =
                svc.recommendForUser(user.userId(), k);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("results", toRecommendationJson(recs));
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * GET ?k=<n>
     *
     * Returns up to k recommended stacks that contain the seed
     * template, as computed by {@link TemplateCombinationRecommender}.
     * 404 on unknown seed.
     */
    private void handleTemplateCombinations(HttpExchange exchange, JwtClaims user, String templateId)
            throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (templateRegistry.byId(templateId) == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Template not found: " + templateId));
            return;
        }
        int k = parseKQueryParam(exchange.getRequestURI().getRawQuery(), 5);
        // A new recommender is built per request over the live registry.
        TemplateCombinationRecommender recommender =
                new TemplateCombinationRecommender(templateRegistry);
        java.util.List<TemplateCombinationRecommender.Combination> combos =
                recommender.recommend(templateId, k, 30);
        List<Map<String, Object>> out = new ArrayList<>(combos.size());
        for (TemplateCombinationRecommender.Combination c : combos) {
            out.add(c.toJson());
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("seedTemplateId", templateId);
        response.put("combinations", out);
        auditLog.record(user.userId(), "TEMPLATE_COMBINATIONS",
                "seed=" + templateId + " k=" + k, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * POST /api/pulse/templates/combine-deploy
     * Body: { "templateIds": ["id-1", "id-2", ...], "pipelineName": "...",
     *         "description": "..." }
     *
     * Merges two or more templates into a single Pulse pipeline. Each
     * template contributes its nodes + edges; node ids and labels of every
     * template after the first are scoped with the template's position
     * (e.g. `source` → `source-2`) so they don't collide across stacks.
     * The merged graph is created via {@link #createPipelineFromMap}.
     *
     * Permission gate: requires `pipeline.deploy` via
     * {@link PulseHttpServer#requirePermissionOrLegacyAdmin}.
     */
    private void handleCombineDeploy(HttpExchange exchange, JwtClaims user) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(
                exchange, "pipeline.deploy",
                "/api/pulse/templates/combine-deploy")) {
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

        Object idsObj = request.get("templateIds");
        // templateIds must be a non-empty array of non-blank strings; each is trimmed, and
        // repeated ids are allowed and get their own position suffix.
        if (!(idsObj instanceof List<?> rawIds) || rawIds.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "templateIds is required (non-empty array)"));
            return;
        }
        List<String> templateIds = new ArrayList<>(rawIds.size());
        for (Object o : rawIds) {
            if (o instanceof String s && !s.isBlank()) {
                templateIds.add(s.trim());
            } else {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "templateIds must be non-blank strings"));
                return;
            }
        }
        // Fewer than two ids is refused, naming the count received.
        if (templateIds.size() < 2) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "combine-deploy needs at least 2 templates; " +
                            "got " + templateIds.size()));
            return;
        }

        // Resolve every template up front so a missing id surfaces 404
        // before the merged pipeline is created.
        List<Map<String, Object>> templates = new ArrayList<>(templateIds.size());
        // Every id is resolved before any merging, so an unknown id answers 404 and nothing is
        // deployed.
        for (String tid : templateIds) {
            Map<String, Object> tpl = templateRegistry.byId(tid);
            if (tpl == null) {
                PulseHttpServer.sendJsonResponse(exchange, 404,
                        Map.of("error", "Template not found: " + tid));
                return;
            }
            templates.add(tpl);
        }

        // Merge nodes + edges, scoping ids by template position.
        // (templates[0] keeps bare ids; templates[1] gains `-2`; etc.)
        List<Map<String, Object>> mergedNodes = new ArrayList<>();
        List<Map<String, Object>> mergedEdges = new ArrayList<>();
        Set<String> seenNodeIds = new LinkedHashSet<>();
        Set<String> seenLabels = new LinkedHashSet<>();
        for (int tIdx = 0; tIdx < templates.size(); tIdx++) {
            Map<String, Object> tpl = templates.get(tIdx);
            // Suffix by position: the first template keeps its ids, the second gets -2, the third
            // -3.
            String suffix = tIdx == 0 ? "" : "-" + (tIdx + 1);

            Object nodesObj = tpl.get("nodes");
            List<Map<String, Object>> nodes = (nodesObj instanceof List<?> ln)
                    ? (List<Map<String, Object>>) ln
                    : List.of();

            // Capture each template's id-rename mapping so the edge
            // rewriter below can find the renamed source/target ids.
            Map<String, String> idRewrite = new LinkedHashMap<>();
            for (Map<String, Object> node : nodes) {
                Map<String, Object> copy = new LinkedHashMap<>(node);
                Object rawId = copy.get("id");
                String origId = (rawId instanceof String s) ? s : null;
                String newId = origId == null ? null : origId + suffix;

                // If the scoped id still collides, walk up until we find a free one.
                if (newId != null && seenNodeIds.contains(newId)) {
                    // Example: if source-2 is already taken, the node becomes source-2-dup2, or
                    // source-2-dup3 when that is taken too.
                    int k = 2;
                    while (seenNodeIds.contains(newId + "-dup" + k)) k++;
                    newId = newId + "-dup" + k;
                }
                // Nodes without a string id keep whatever id value they had and get no rewrite
                // entry.
                if (newId != null) {
                    copy.put("id", newId);
                    seenNodeIds.add(newId);
                    if (origId != null) idRewrite.put(origId, newId);
                }
                // Dedupe labels: "DataFusion Cluster" → "DataFusion Cluster (2)".
                Object label = copy.get("label");
                // Labels from the second template on get " (position)"; a clash then adds ".n"
                // from 2. Example: two templates both labelled X give X and "X (2)"; a second X
                // inside the first template becomes "X (1.2)".
                if (label instanceof String baseLabel && !baseLabel.isBlank()) {
                    String resolvedLabel = baseLabel;
                    if (tIdx > 0) resolvedLabel = baseLabel + " (" + (tIdx + 1) + ")";
                    int n = 2;
                    while (seenLabels.contains(resolvedLabel)) {
                        resolvedLabel = baseLabel + " (" + (tIdx + 1) + "." + (n++) + ")";
                    }
                    seenLabels.add(resolvedLabel);
                    copy.put("label", resolvedLabel);
                }
                mergedNodes.add(copy);
            }

            Object edgesObj = tpl.get("edges");
            if (edgesObj instanceof List<?> el) {
                for (Object e : el) {
                    if (!(e instanceof Map<?, ?> em)) continue;
                    Map<String, Object> edge = new LinkedHashMap<>((Map<String, Object>) em);
                    Object src = edge.get("source");
                    Object dst = edge.get("target");
                    // Edge ends found in the rewrite map use the new id; ends not found just get
                    // the suffix appended. Non-map edges are skipped.
                    if (src instanceof String s) edge.put("source", idRewrite.getOrDefault(s, s + suffix));
                    if (dst instanceof String s) edge.put("target", idRewrite.getOrDefault(s, s + suffix));
                    mergedEdges.add(edge);
                }
            }
        }

        // Derive pipeline name + description. The caller can override
        // either; otherwise we stitch the template names together.
        String name = (String) request.getOrDefault("pipelineName", "");
        // Example: templates named Fraud and Alerts give "Fraud + Alerts"; a template without a
        // string name contributes its id instead.
        if (name == null || name.isBlank()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < templates.size(); i++) {
                if (i > 0) sb.append(" + ");
                Object n = templates.get(i).get("name");
                sb.append(n instanceof String s ? s : templateIds.get(i));
            }
            name = sb.toString();
        }
        // The default description lists the template ids in request order.
        String description = (String) request.getOrDefault("description",
                "Combined pipeline from templates: " + String.join(", ", templateIds));

        // Hand off to the existing create path with a body shaped like
        // a client-built pipeline definition.
        Map<String, Object> createBody = new LinkedHashMap<>();
        createBody.put("name", name);
        createBody.put("description", description);
        createBody.put("nodes", mergedNodes);
        createBody.put("edges", mergedEdges);
        // No quota check is made on this path; a fatal webhook failure inside
        // createPipelineFromMap throws a RuntimeException that is not caught here.
        String createdId = createPipelineFromMap(createBody, user);

        auditLog.record(user.userId(), "TEMPLATE_COMBINE_DEPLOYED",
                "pipeline:" + createdId + " templates=" + String.join(",", templateIds),
                true);

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("pipelineId", createdId);
        response.put("templateIds", templateIds);
        response.put("name", name);
        // nodeCount is the merged node count, including nodes that may have failed to deploy.
        response.put("nodeCount", mergedNodes.size());
        PulseHttpServer.sendJsonResponse(exchange, 201, response);
    }
    
    /**
     * POST /api/pulse/templates/combine-dry-run.
     *
     * <p>Stateless preview of a multi-template pipeline: the caller sends an
     * ordered {@code templateIds} list, the server merges their node graphs
     * via {@link TemplateGraphMerger}, and the {@link DryRunExecutor} runs
     * the merged graph. No pipeline is persisted.</p>
     *
     * <p>Body:</p>
     *   <pre>{ "templateIds": ["rag-core", "approval-flows", ...], "input": "...", "mockMode": true }</pre>
     *
     * <p>{@code mockMode} defaults to {@code true}; {@code deepCheck} defaults to
     * {@code false}; {@code input} defaults to {@code "{}"}.</p>
     */
    @SuppressWarnings("unchecked")
    private void handleCombineDryRun(HttpExchange exchange, JwtClaims user) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyRoles(exchange, "pipeline.read", "/api/pulse/templates/combine-dry-run",
                PulseUser.PulseRole.ADMIN, PulseUser.PulseRole.MEMBER)) {
            return;
        }
        DryRunExecutor executor = dryRunExecutor;
        if (executor == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503, Map.of("error", "Template dry-run not available in this deployment"));
            return;
        }
        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> request;
        try {
            request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }
        Object idsObj = request.get("templateIds");
        if (!(idsObj instanceof List<?> rawIds) || rawIds.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "templateIds is required (non-empty array)"));
            return;
        }
        List<String> templateIds = new ArrayList<>(rawIds.size());
        for (Object o : rawIds) {
            if (o instanceof String s && !s.isBlank()) templateIds.add(s.trim());
            else {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "templateIds must be non-blank strings"));
                return;
            }
        }
        if (templateIds.size() < 2) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "combine-dry-run needs at least 2 templates; got " + templateIds.size()));
            return;
        }
        List<Map<String, Object>> templates = new ArrayList<>(templateIds.size());
        for (String tid : templateIds) {
            Map<String, Object> tpl = templateRegistry.byId(tid);
            if (tpl == null) {
                PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Template not found: " + tid));
                return;
            }
            templates.add(tpl);
        }
        TemplateGraphMerger.MergedGraph merged;
        try {
            // The merger's IllegalArgumentException answers 400 with its message.
            merged = TemplateGraphMerger.merge(templateIds, templates);
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
            return;
        }

        // mockMode defaults to true unless explicitly false; deepCheck defaults to false.
        boolean mockMode = !Boolean.FALSE.equals(request.get("mockMode"));
        boolean deepCheck = Boolean.TRUE.equals(request.get("deepCheck"));
        // Only a non-blank string input is used; an object input is ignored and "{}" is sent.
        String input = (request.get("input") instanceof String s && !s.isBlank()) ? s : "{}";

        DryRunExecutor.DryRunResult result;
        try {
            // No expectations are passed, so the verdict carries no assertions from the request.
            result = executor.execute(new DryRunExecutor.DryRunRequest(
                    merged.nodes(), input, Map.of(), deepCheck, mockMode));
        } catch (Exception e) {
            log.error("combine-dry-run execution failed", e);
            auditLog.record(user.userId(), "TEMPLATE_COMBINE_DRY_RUN_ERROR",
                    "templates=" + String.join(",", templateIds), false);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Combined dry-run failed: " + e.getMessage()));
            return;
        }
        auditLog.record(user.userId(),
                result.success() ? "TEMPLATE_COMBINE_DRY_RUN_OK" : "TEMPLATE_COMBINE_DRY_RUN_FAIL",
                "templates=" + String.join(",", templateIds) + ",nodes=" + merged.nodes().size(),
                result.success());
        // Augment the standard dry-run JSON with the merged provenance.
        Map<String, Object> response = new java.util.LinkedHashMap<>(result.toJson());
        response.put("mockMode", mockMode);
        response.put("templateIds", templateIds);
        response.put("nodeOrigin", merged.nodeOrigin());
        // Walk the trace list and annotate each step with its template of origin.
        Object tracesObj = response.get("traces");
        // Each map trace is copied with its template of origin looked up by nodeLabel and a
        // stepIndex that counts only map entries; non-map traces are skipped.
        if (tracesObj instanceof List<?> traceList) {
            List<Map<String, Object>> timeline = new ArrayList<>(traceList.size());
            int idx = 0;
            for (Object t : traceList) {
                if (t instanceof Map<?, ?> tm) {
                    Map<String, Object> entry = new java.util.LinkedHashMap<>((Map<String, ?>) tm);
                    String label = String.valueOf(entry.getOrDefault("nodeLabel", ""));
                    // A label with no recorded origin yields an empty templateOrigin.
                    String origin = merged.nodeOrigin().get(label);
                    entry.put("templateOrigin", origin == null ? "" : origin);
                    entry.put("stepIndex", idx++);
                    timeline.add(entry);
                }
            }
            response.put("timeline", timeline);
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * Serialize a list of {@link TemplateRecommendationService.Recommendation}
     * to JSON maps. Score is rounded to 3 decimals.
     */
    private static List<Map<String, Object>> toRecommendationJson(
            List<TemplateRecommendationService.Recommendation> recommendations) {
        List<Map<String, Object>> out = new ArrayList<>(recommendations.size());
        for (TemplateRecommendationService.Recommendation r : recommendations) {
            // Example: 0.12345 becomes 123.45, rounds to 123 and gives 0.123; 0.9996 gives 1.0.
            double rounded = Math.round(r.score() * 1000.0) / 1000.0;
            Map<String, Object> entry = new java.util.LinkedHashMap<>();
            entry.put("templateId", r.templateId());
            entry.put("score", rounded);
            entry.put("reason", r.reason());
            out.add(entry);
        }
        return out;
    }

    /**
     * Parse the {@code ?k=N} query parameter for the recommendation endpoints.
     *
     * <p>Values are clamped to the range 1..25; a missing or unparseable value
     * yields {@code defaultK}.</p>
     */
    private static int parseKQueryParam(String rawQuery, int defaultK) {
        // The first pair whose decoded key is k decides: its value is clamped to 1..25, and a
        // non-integer returns the default without looking further. Example: k=0 gives 1, k=100
        // gives 25, and k=abc&k=3 gives the default.
        if (rawQuery == null || rawQuery.isBlank()) return defaultK;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = java.net.URLDecoder.decode(pair.substring(0, eq), java.nio.charset.StandardCharsets.UTF_8);
            if (!"k".equals(key)) continue;
            try {
                int parsed = Integer.parseInt(java.net.URLDecoder.decode(pair.substring(eq + 1),
                        java.nio.charset.StandardCharsets.UTF_8));
                if (parsed < 1) return 1;
                if (parsed > 25) return 25;
                return parsed;
            } catch (NumberFormatException ignored) {
                return defaultK;
            }
        }
        return defaultK;
    }

    /**
     * Returns the wizard's view of a template.
     */
    private void handleWizardState(HttpExchange exchange, JwtClaims user, String templateId) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        TemplateWizardService service = wizardService;
        if (service == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Template wizard not available in this deployment"));
            return;
        }
        java.util.Optional<TemplateWizardService.WizardState> stateOpt = service.describe(templateId);
        if (stateOpt.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Template not found"));
            return;
        }
        // Audited only when the template is known.
        auditLog.record(user.userId(), "TEMPLATE_WIZARD_VIEW", "template:" + templateId, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, TemplateWizardService.toJson(stateOpt.get()));
    }

    /**
     * Licence gate for template deploys.
     *
     * <p>Returns {@code true} when the deploy may proceed; returns {@code false}
     * after writing a {@code 402} response with the unlock price. User-authored
     * templates and basic templates bypass this gate. A {@code null}
     * {@link FeatureGate} is treated as permissive.</p>
     */
    private boolean enforceTemplateLicense(HttpExchange exchange, JwtClaims user, String templateId) throws IOException {
        // User templates pass before the tier lookup or the gate is consulted.
        if (templateRegistry.isUserTemplate(templateId)) return true;
        FeatureGate gate = featureGate;
        boolean isBasic = TemplateTierPolicy.isBasic(templateId);
        // Passes when no gate is wired, the template is basic, or the gate allows it without an
        // active pack.
        if (gate == null || isBasic || gate.canUseTemplate(templateId, /*hasActivePack*/ false)) return true;
        // A refused deploy is audited with success false, then answered with 402 and the unlock
        // price.
        auditLog.record(user.userId(), "TEMPLATE_DEPLOY_LOCKED", "template:" + templateId, false);
        int cents = TemplateTierPolicy.priceUsdCents(templateId);
        PulseHttpServer.sendJsonResponse(exchange, 402, Map.of(
                "error", "Template '" + templateId + "' requires PRO or a per-template unlock.",
                "feature", "TEMPLATE_PREMIUM",
                "templateId", templateId,
                "priceCents", cents,
                "priceLabel", TemplateTierPolicy.priceLabel(templateId)));
        return false;
    }

    /**
     * Applies prerequisites for a template and returns the per-step result.
     * Licence-gated via {@link #enforceTemplateLicense}.
     */
    private void handleWizardDeploy(HttpExchange exchange, JwtClaims user, String templateId) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Order: method, permission, service, license, then body; each step ends the request on
        // refusal.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.deploy", "template:" + templateId)) return;
        TemplateWizardService service = wizardService;
        if (service == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Template wizard not available in this deployment"));
            return;
        }
        if (!enforceTemplateLicense(exchange, user, templateId)) return;
        TemplateWizardService.DeployRequest wizardRequest;
        try {
            // Jackson's parse errors are IOExceptions, so bad JSON and body-read failures both
            // answer 400 here.
            wizardRequest = parseDeployRequest(exchange);
        } catch (IOException | RuntimeException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }
        TemplateWizardService.DeployResult result;
        try {
            // The no-op listener drops progress events; only the final result is sent back.
            result = service.applyPrerequisites(templateId, wizardRequest, event -> { }, user.userId());
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", e.getMessage()));
            return;
        } catch (Exception e) {
            log.error("Wizard deploy failed for {}", templateId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Wizard deploy failed: " + e.getMessage()));
            return;
        }
        // Partial results are audited under their own action name, still with success true.
        auditLog.record(user.userId(),
                result.success() ? "TEMPLATE_WIZARD_DEPLOYED" : "TEMPLATE_WIZARD_PARTIAL",
                "template:" + templateId, true);
        // A partial result is reported as 422 with the per-step details in the body.
        int code = result.success() ? 200 : 422;
        PulseHttpServer.sendJsonResponse(exchange, code, TemplateWizardService.toJson(result));
    }

    /**
     * Streaming variant of {@link #handleWizardDeploy}. Emits one JSON object
     * per line (NDJSON) for each deploy event, then closes with a
     * {@code {"type":"complete","result":...}} or {@code {"type":"error",...}}
     * envelope.
     */
    private void handleWizardDeployStream(HttpExchange exchange, JwtClaims user, String templateId) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.deploy", "template:" + templateId)) return;
        TemplateWizardService service = wizardService;
        if (service == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Template wizard not available in this deployment"));
            return;
        }
        if (!enforceTemplateLicense(exchange, user, templateId)) return;
        TemplateWizardService.DeployRequest wizardRequest;
        try {
            wizardRequest = parseDeployRequest(exchange);
        } catch (IOException | RuntimeException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }
        // Headers must be set before sendResponseHeaders; a length of 0 makes the JDK server use a
        // chunked body, so the status is 200 from here on and later errors travel inside the
        // stream.
        exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // Each event is written as one JSON line and flushed at once; write failures are
            // ignored, so a departed client does not abort the deploy.
            java.util.function.Consumer<Map<String, Object>> listener = event -> {
                try {
                    out.write(MAPPER.writeValueAsBytes(event));
                    out.write('\n');
                    out.flush();
                } catch (IOException ignored) { /* client gone */ }
            };
            // Exactly one final envelope follows the events: complete with the result, or error
            // with status 404 for an unknown template and 500 otherwise.
            Map<String, Object> finalEvent = new java.util.LinkedHashMap<>();
            try {
                TemplateWizardService.DeployResult result =
                        service.applyPrerequisites(templateId, wizardRequest, listener, user.userId());
                auditLog.record(user.userId(),
                        result.success() ? "TEMPLATE_WIZARD_DEPLOYED" : "TEMPLATE_WIZARD_PARTIAL",
                        "template:" + templateId, true);
                finalEvent.put("type", "complete");
                finalEvent.put("result", TemplateWizardService.toJson(result));
            } catch (IllegalArgumentException e) {
                finalEvent.put("type", "error");
                finalEvent.put("status", 404);
                finalEvent.put("error", e.getMessage());
            } catch (Exception e) {
                log.error("Wizard deploy stream failed for {}", templateId, e);
                finalEvent.put("type", "error");
                finalEvent.put("status", 500);
                finalEvent.put("error", e.getMessage());
            }
            // Closing the stream at the end of the try ends the chunked response.
            try {
                out.write(MAPPER.writeValueAsBytes(finalEvent));
                out.write('\n');
                out.flush();
            } catch (IOException ignored) { /* client gone */ }
        }
    }

    /**
     * An empty body means no overrides; a body that is not a JSON object throws to the caller.
     */
    private TemplateWizardService.DeployRequest parseDeployRequest(HttpExchange exchange) throws IOException {
        TemplateWizardService.LlmCredentials llm = null;
        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> req = (body == null || body.isBlank())
                ? Map.of()
                : MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        // LLM credentials are built only when llm is an object; non-string fields become null.
        if (req.get("llm") instanceof Map<?, ?> llmMap) {
            llm = new TemplateWizardService.LlmCredentials(
                    asString(llmMap.get("provider")),
                    asString(llmMap.get("apiKey")),
                    asString(llmMap.get("model")));
        }
        Map<String, Map<String, String>> plugins = new java.util.LinkedHashMap<>();
        Object pluginsObj = req.get("plugins");
        // Example: {plugins: {p1: {port: 8080, x: null}}} gives p1 with port "8080"; null values,
        // non-string keys and blank plugin ids are dropped, and a plugin whose value is not an
        // object is still listed with an empty map.
        if (pluginsObj instanceof Map<?, ?> pMap) {
            for (Map.Entry<?, ?> e : pMap.entrySet()) {
                if (!(e.getKey() instanceof String pluginId) || pluginId.isBlank()) continue;
                Map<String, String> pc = new java.util.LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> fields) {
                    for (Map.Entry<?, ?> f : fields.entrySet()) {
                        if (f.getKey() instanceof String k && f.getValue() != null) {
                            pc.put(k, String.valueOf(f.getValue()));
                        }
                    }
                }
                plugins.put(pluginId, pc);
            }
        }
        // Accept both real booleans (JSON native) and string "true"/"false".
        boolean rollbackOnFailure = false;
        // Example: true, "true" and " TRUE " enable rollback; "yes", 1 and a missing key leave it
        // off.
        Object rollbackObj = req.get("rollbackOnFailure");
        if (rollbackObj instanceof Boolean b) {
            rollbackOnFailure = b;
        } else if (rollbackObj instanceof String s) {
            rollbackOnFailure = "true".equalsIgnoreCase(s.trim());
        }
        // Free-form structured template config.
        Map<String, Object> templateConfig = Map.of();
        Object templateConfigObj = req.get("templateConfig");
        // Keys are stringified and values kept as parsed; a non-object templateConfig leaves an
        // empty map.
        if (templateConfigObj instanceof Map<?, ?> tm) {
            Map<String, Object> tc = new java.util.LinkedHashMap<>();
            for (Map.Entry<?, ?> e : tm.entrySet()) {
                if (e.getKey() != null) tc.put(String.valueOf(e.getKey()), e.getValue());
            }
            templateConfig = tc;
        }
        return new TemplateWizardService.DeployRequest(llm, plugins, templateConfig, rollbackOnFailure);
    }

    /**
     * Ad-hoc per-plugin / per-connector credential test. Exactly one of
     * {@code pluginId} or {@code connectorType} must be provided.
     */
    private void handleWizardTest(HttpExchange exchange, JwtClaims user, String templateId) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.deploy", "template:" + templateId)) return;
        TemplateWizardService service = wizardService;
        if (service == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Template wizard not available in this deployment"));
            return;
        }
        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> req;
        try {
            req = (body == null || body.isBlank())
                    ? Map.of()
                    : MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }
        String pluginId = asString(req.get("pluginId"));
        String connectorType = asString(req.get("connectorType"));
        // Config values are stringified and null values dropped.
        Map<String, String> config = new java.util.LinkedHashMap<>();
        if (req.get("config") instanceof Map<?, ?> cMap) {
            for (Map.Entry<?, ?> e : cMap.entrySet()) {
                if (e.getKey() instanceof String k && e.getValue() != null) {
                    config.put(k, String.valueOf(e.getValue()));
                }
            }
        }
        boolean hasPlugin   = pluginId != null && !pluginId.isBlank();
        boolean hasConnector = connectorType != null && !connectorType.isBlank();
        // Both present or both missing is refused, so exactly one kind of test runs.
        if (hasPlugin == hasConnector) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error",
                    "Provide exactly one of pluginId or connectorType"));
            return;
        }
        TemplateWizardService.TestResult result;
        try {
            result = hasPlugin
                    ? service.testPlugin(pluginId, config)
                    : service.testConnector(connectorType, config);
        } catch (Exception e) {
            log.error("Wizard test failed for template {}", templateId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Test failed: " + e.getMessage()));
            return;
        }
        auditLog.record(user.userId(),
                result.success() ? "TEMPLATE_WIZARD_TEST_OK" : "TEMPLATE_WIZARD_TEST_FAIL",
                "template:" + templateId, result.success());
        // A failed test still answers 200; success travels in the body and in the audit action.
        PulseHttpServer.sendJsonResponse(exchange, 200, TemplateWizardService.toJson(result));
    }

    private static String asString(Object o) {
        // Only String values pass through; numbers and other types become null rather than being
        // converted.
        return o instanceof String s ? s : null;
    }

    /** Returns the trimmed string, or {@code null} for non-strings and blank strings. */
    static String asTopicString(Object value) {
        // Example: " orders " gives "orders", "   " gives null, and the number 5 gives null.
        if (value instanceof String s) {
            String trimmed = s.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
        return null;
    }

    /**
     * Pure resolution of a template node's input topic. Order of precedence:
     *
     *   1. Explicit {@code inputTopic} declaration on the node.
     *   2. Previous node's effective output.
     *   3. {@code pulse.<slug>.in} default.
     */
    static String resolveInputTopic(String declaredInput, String previousOutputTopic, String slugName) {
        // Plain precedence with the persona flag off.
        return resolveInputTopic(declaredInput, previousOutputTopic, slugName, false);
    }

    /**
     * Precedence-aware variant. When {@code declaredFromPersona} is
     * {@code true} and a {@code previousOutputTopic} exists, the chained
     * topic wins over the declared one.
     *
     * @param declaredInput       the template's {@code inputTopic}.
     * @param previousOutputTopic the effective output of the predecessor, or
     *                            {@code null} when there is none.
     * @param slugName            the template slug, used as a last-resort
     *                            fallback when neither declared nor chained
     *                            topics exist.
     * @param declaredFromPersona {@code true} when {@code declaredInput} came
     *                            from a persona mapping rather than the
     *                            template author.
     */
    static String resolveInputTopic(String declaredInput, String previousOutputTopic,
                                    String slugName, boolean declaredFromPersona) {
        // Example: declared a and previous b give b with the persona flag on and a with it off;
        // with nothing declared, no previous node and slug orders, the result is pulse.orders.in.
        if (declaredFromPersona && previousOutputTopic != null) {
            return previousOutputTopic;
        }
        if (declaredInput != null) return declaredInput;
        if (previousOutputTopic != null) return previousOutputTopic;
        return "pulse." + slugName + ".in";
    }

    /** Companion to {@link #resolveInputTopic} for output topics. Adds a per-node label fallback. */
    static String resolveOutputTopic(String declaredOutput, String slugName, String label) {
        // Example: label "Risk Score" with no declared output gives pulse.risk-score.out; a null
        // label gives pulse.node.out. The slugName argument plays no part in the result.
        if (declaredOutput != null) return declaredOutput;
        String labelSlug = label == null ? "node" : label.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        return "pulse." + labelSlug + ".out";
    }

    /**
     * GET /api/pulse/topics
     */
    private void handleTopics(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        
        // Topics come straight from the agent manager; this call takes no org argument and writes
        // no audit row.
        List<Map<String, Object>> topics = agentManager.getTopics();
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("topics", topics));
    }

    /**
     * {@code POST /api/pulse/events} publishes {@code {topic, key?, value}} onto the caller's org's
     * event bus; {@code GET /api/pulse/events/{topic}?limit=N} reads the topic's latest events,
     * oldest first, as {@code {topic, events: [{id, key, value, timestamp}]}}.
     */
    private void handleEvents(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // The topic is the URL-decoded rest of the raw path. Example:
        // /api/pulse/events/orders%2Fus gives "orders/us"; the bare path gives an empty topic.
        String path = exchange.getRequestURI().getRawPath();
        String topic = path.length() > "/api/pulse/events/".length()
                ? URLDecoder.decode(path.substring("/api/pulse/events/".length()), StandardCharsets.UTF_8) : "";
        // POST is served only on the bare path and GET only with a topic; POST with a topic or GET
        // without one answers 405.
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod()) && topic.isEmpty()) {
            Map<String, Object> body;
            try {
                body = MAPPER.readValue(PulseHttpServer.readRequestBody(exchange), new TypeReference<Map<String, Object>>() {});
            } catch (Exception e) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
                return;
            }
            // topic must be a non-blank string and value must be present and non-null.
            if (!(body.get("topic") instanceof String t) || t.isBlank() || body.get("value") == null) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "topic and value are required"));
                return;
            }
            Object v = body.get("value");
            // A string value is published as is; any other JSON value is serialised. Example: {a:
            // 1} is published as the text {"a":1}.
            String value = v instanceof String str ? str : MAPPER.writeValueAsString(v);
            com.cydato.common.event.StreamEvent ev;
            try {
                // A key is stringified when present and null otherwise; an
                // IllegalArgumentException from publish answers 400.
                ev = eventBus.publish(t, body.get("key") == null ? null : String.valueOf(body.get("key")), value);
            } catch (IllegalArgumentException e) {
                // the topic's key policy refused the key
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", String.valueOf(e.getMessage())));
                return;
            }
            // id is empty when publish returned no event or an event without an id.
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("published", true, "topic", t,
                    "id", ev == null || ev.getId() == null ? "" : ev.getId()));
        } else if ("GET".equalsIgnoreCase(exchange.getRequestMethod()) && !topic.isEmpty()) {
            int limit = 20;
            String q = exchange.getRequestURI().getRawQuery();
            // limit is honoured only as a 1 to 6 digit value in a limit= pair; anything else keeps
            // 20. Example: limit=50 gives 50, limit=1234567 and xlimit=5 give 20, and limit=0
            // gives 0.
            if (q != null && q.matches("(.*&)?limit=\\d{1,6}(&.*)?")) {
                limit = Integer.parseInt(q.replaceAll("(.*&)?limit=(\\d{1,6})(&.*)?", "$2"));
            }
            List<Map<String, Object>> events = new ArrayList<>();
            for (com.cydato.common.event.StreamEvent ev : eventBus.getRecentEvents(topic, limit)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", ev.getId());
                row.put("key", ev.getKey());
                row.put("value", ev.getPayload() == null ? null : new String(ev.getPayload(), StandardCharsets.UTF_8));
                row.put("timestamp", ev.getTimestampEpochMillis());
                // Inserting each row at index 0 reverses the order getRecentEvents returns.
                events.add(0, row);
            }
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("topic", topic, "events", events));
        } else {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    /**
     * Lists the webhook-source topics currently mounted. Any authenticated user
     * may call it. Response shape: {@code {webhookTopics: [...]}}; empty when no
     * webhook mounter is set.
     */
    private void handleSources(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        PipelineWebhookSourceMounter mounter = webhookSourceMounter;
        // Copied into a new list so the response does not hold the mounter's own collection.
        List<String> webhookTopics = mounter != null ? new ArrayList<>(mounter.getMountedTopics()) : List.of();
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("webhookTopics", webhookTopics));
    }

    /**
     * Returns a pipeline as portable YAML. The response includes a
     * {@code Content-Disposition: attachment} header so a browser triggers a download.
     */
    private void exportPipeline(HttpExchange exchange, JwtClaims user, String pipelineId) throws IOException {
        // Export is gated by pipeline.read on this pipeline.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.read", "pipeline:" + pipelineId)) return;
        Map<String, Object> pipelineRow = loadPipelineRow(pipelineId);
        if (pipelineRow == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Pipeline not found"));
            return;
        }
        @SuppressWarnings("unchecked")
        List<String> agentIds = (List<String>) pipelineRow.getOrDefault("agentIds", List.of());
        // Agents are keyed by name; two agents with the same name keep only the later one.
        Map<String, Map<String, Object>> agentsByName = new LinkedHashMap<>();
        for (String agentId : agentIds) {
            Map<String, Object> agent = agentManager.getAgent(agentId);
            if (agent != null) agentsByName.put(String.valueOf(agent.get("name")), agent);
        }
        // The graph keeps the node order, type and subType. A mounted source or sink has no agent
        // row, so its stored node stands in for one; agents the graph does not name follow.
        List<Map<String, Object>> agents = new ArrayList<>(agentIds.size());
        @SuppressWarnings("unchecked")
        Map<String, Object> graph = (Map<String, Object>) pipelineRow.get("graph");
        // Graph order wins: each node claims its agent by label, removing it so no agent is used
        // twice. Nodes without an agent are kept only when they are sources or sinks, so an agent
        // node whose agent is gone is left out.
        if (graph.get("nodes") instanceof List<?> graphNodes) {
            for (Object n : graphNodes) {
                if (!(n instanceof Map<?, ?> node)) continue;
                String label = String.valueOf(node.get("label"));
                Map<String, Object> agent = agentsByName.remove(label);
                String type = String.valueOf(node.get("type"));
                if (agent == null && !"source".equalsIgnoreCase(type) && !"sink".equalsIgnoreCase(type)) continue;
                @SuppressWarnings("unchecked")
                Map<String, Object> row = new LinkedHashMap<>(agent != null ? agent : (Map<String, Object>) node);
                row.put("name", label);
                row.put("type", node.get("type"));
                row.put("subType", node.get("subType"));
                agents.add(row);
            }
        }
        // Agents that no graph node names are appended after the graph-ordered ones.
        agents.addAll(agentsByName.values());

        String yaml;
        try {
            yaml = PipelineYamlMapper.toYaml(pipelineRow, agents);
        } catch (Exception e) {
            log.error("Failed to serialize pipeline {} to YAML", pipelineId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Failed to serialize: " + e.getMessage()));
            return;
        }

        auditLog.record(user.userId(), "PIPELINE_EXPORTED", "pipeline:" + pipelineId, true);

        byte[] bytes = yaml.getBytes(StandardCharsets.UTF_8);
        String slug = String.valueOf(pipelineRow.getOrDefault("name", "pipeline"))
            .toLowerCase()
            .replaceAll("[^a-z0-9]+", "-");
        if (slug.isBlank()) slug = "pipeline";
        exchange.getResponseHeaders().set("Content-Type", "application/x-yaml; charset=utf-8");
        // Example: pipeline "Order Flow" with id 3f2a9c1e-... downloads as
        // order-flow-3f2a9c1e.pulse.yaml.
        exchange.getResponseHeaders().set(
            "Content-Disposition",
            "attachment; filename=\"" + slug + "-" + pipelineId.substring(0, Math.min(8, pipelineId.length())) + ".pulse.yaml\"");
        // The exact byte length is sent, since the whole YAML is built before the headers.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * POST /api/pulse/pipelines/import — parse YAML, deploy all nodes, register a new pipeline.
     * The import is all-or-nothing: any agent deploy or component mount failure rolls back
     * everything deployed so far.
     */
    private void handleImport(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.create", "/api/pulse/pipelines/import")) return;

        String body = PulseHttpServer.readRequestBody(exchange);
        PipelineYamlMapper.Parsed parsed;
        try {
            // Only IllegalArgumentException from the YAML parser answers 400; other exceptions are
            // not caught here.
            parsed = PipelineYamlMapper.fromYaml(body);
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
            return;
        }

        // Build the node list from the specs. The pipeline is always deployed under
        // a fresh UUID so re-importing the same bundle doesn't collide with the original.
        String pipelineId = UUID.randomUUID().toString();
        List<Map<String, Object>> nodes = new ArrayList<>(parsed.agents().size());
        for (PipelineYamlMapper.AgentSpec spec : parsed.agents()) {
            Map<String, Object> node = new LinkedHashMap<>();
            // Spec topics go into config, where deployPipelineNodes reads declared topics; null
            // topics fall back to chaining and the default names.
            node.put("type", spec.nodeType() == null ? "agent" : spec.nodeType());
            if (spec.subType() != null && !spec.subType().isEmpty()) node.put("subType", spec.subType());
            node.put("label", spec.label());
            Map<String, Object> cfg = new LinkedHashMap<>(spec.config());
            cfg.put("inputTopic", spec.inputTopic());
            cfg.put("outputTopic", spec.outputTopic());
            node.put("config", cfg);
            nodes.add(node);
        }

        // Slug handed to the shared deploy helper.
        String slugName = parsed.name() == null
            ? "import"
            : parsed.name().toLowerCase().replaceAll("[^a-z0-9]+", "-");

        // The sink manager is captured once, so rollback unmounts through the same manager the
        // deploy used.
        PulseSinkMountManager sinkMgr = sinkMountManager;

        NodeDeployResult deployResult;
        try {
            // Strict policy: webhook, source and agent failures are all fatal and there is no
            // rename; sink mount failures still come back as recorded failures.
            deployResult = deployPipelineNodes(pipelineId, parsed.name(), slugName, user, nodes,
                new NodeDeployPolicy("Pipeline import '" + parsed.name() + "'",
                    true, true, false, true));
        } catch (NodeDeployFatalException deployError) {
            log.error("Pipeline import '{}': fatal failure, rolling back", parsed.name());
            rollbackImportedDeploy(pipelineId, sinkMgr, List.of());
            // Any fatal failure answers 500 here, whatever status the exception carried.
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error",
                "Import failed: " + deployError.getMessage()));
            return;
        }
        // Import path: strict all-or-nothing. Agent-deploy failures and mount
        // failures both trigger rollback, with failedComponentMounts surfaced.
        if (deployResult.failedComponentMounts.isEmpty() && deployResult.agentDeployFailures <= 0) {
            List<String> agentIds = deployResult.agentIds;
            Map<String, String> labelToAgentId = new LinkedHashMap<>();
            // Pairs each deployed agent id with its agent name, the label of the spec it came from
            // (import never renames). A mounted source or sink has no agent id. If two specs share
            // a label, the later one's id wins.
            for (String agentId : agentIds) {
                Map<String, Object> agent = agentManager.getAgent(agentId);
                if (agent != null) labelToAgentId.put(String.valueOf(agent.get("name")), agentId);
            }
            // ── Persist the pipeline record ──
            String now = Instant.now().toString();
            String agentIdsJson;
            try { agentIdsJson = MAPPER.writeValueAsString(agentIds); } catch (Exception e) { agentIdsJson = "[]"; }
            // The stored graph is rebuilt from the specs, so node topics are the ones the YAML
            // declared, or empty strings, rather than the defaults chosen during deploy.
            String graphJson = buildGraphJsonFromYamlSpecs(parsed.agents(), labelToAgentId);
            String sql = "INSERT INTO pulse_pipelines (id, name, description, agent_ids, graph_json, created_at, org_id, lifecycle_state, last_state_changed_at, state_changed_by) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            try (Connection c = dataSource.getConnection();
                 PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, pipelineId);
                ps.setString(2, parsed.name());
                ps.setString(3, parsed.description());
                ps.setString(4, agentIdsJson);
                ps.setString(5, graphJson);
                ps.setString(6, now);
                ps.setString(7, OrgContext.currentOrDefault());
                // Freshly imported pipelines are RUNNING immediately.
                ps.setString(8, PipelineLifecycleManager.State.RUNNING.wire());
                ps.setString(9, now);
                ps.setString(10, user.userId());
                ps.executeUpdate();
            } catch (SQLException e) {
                // Remove the deployed agents if the pipeline record fails to persist.
                log.error("Pipeline import '{}': persistence failed, rolling back agents", parsed.name(), e);
                // Only the deployed agents are removed on this path.
                for (String rollbackId : agentIds) {
                    try { agentManager.remove(rollbackId); } catch (Exception ignored) {}
                }

                PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Failed to persist pipeline: " + e.getMessage()));
                return;
            }

            auditLog.record(user.userId(), "PIPELINE_IMPORTED", "pipeline:" + pipelineId, true);
            // Record the RUNNING transition for the imported pipeline.
            PipelineLifecycleManager lifecycle = lifecycleManager;
            if (lifecycle != null) {
                lifecycle.transition(pipelineId, null,
                    PipelineLifecycleManager.State.RUNNING,
                    "pipeline imported", user.userId());
            }

            // agentsByLabel maps each deployed agent's name to its id.
            PulseHttpServer.sendJsonResponse(exchange, 201, Map.of(
                "pipelineId", pipelineId,
                "name", parsed.name() == null ? "" : parsed.name(),
                "agentIds", agentIds,
                "agentsByLabel", labelToAgentId,
                "message", "Pipeline imported successfully"
            ));
            return;
        }

        // Partial failure — either some agents didn't deploy OR some component
        // mounts failed. Roll back everything we touched so the caller gets a
        // clean slate.
        log.error("Pipeline import '{}': partial failure ({} component mount(s) failed, {} agent deploy(s) failed), rolling back to honour all-or-nothing",
            parsed.name(), deployResult.failedComponentMounts.size(), deployResult.agentDeployFailures);
        rollbackImportedDeploy(pipelineId, sinkMgr, deployResult.agentIds);
        // The summary names the first mount failure when there is one, else the last agent failure
        // message.
        String summary = deployResult.failedComponentMounts.isEmpty()
            ? ("agent deploy failed: " + deployResult.lastDeployFailure)
            : ("component mount failed: "
                + String.valueOf(deployResult.failedComponentMounts.get(0)));
        PulseHttpServer.sendJsonResponse(exchange, 500, Map.of(
            "error", "Import failed: " + summary,
            "rolledBackAgents", deployResult.agentIds.size(),
            "componentMountFailures", deployResult.failedComponentMounts));
    }

    /**
     * JDBC read of a single pipeline record. Returns null if missing.
     */
    private Map<String, Object> loadPipelineRow(String pipelineId) {
        // Reads only the columns export and clone need, leaving out the lifecycle columns; returns
        // null on SQL failure as well as for a missing row.
        String sql = "SELECT id, name, description, agent_ids, graph_json, created_at FROM pulse_pipelines WHERE id = ? AND org_id = ?";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, pipelineId);
            ps.setString(2, OrgContext.currentOrDefault());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                Map<String, Object> pipeline = new LinkedHashMap<>();
                pipeline.put("id", rs.getString("id"));
                pipeline.put("name", rs.getString("name"));
                pipeline.put("description", rs.getString("description"));
                String agentIdsJson = rs.getString("agent_ids");
                List<String> ids;
                try { ids = MAPPER.readValue(agentIdsJson, new TypeReference<List<String>>() {}); }
                catch (Exception e) { ids = List.of(); }
                pipeline.put("agentIds", ids);
                // graph comes from parseJsonOrEmpty, which gives empty nodes and edges for missing
                // or unparseable text.
                pipeline.put("graph", parseJsonOrEmpty(rs.getString("graph_json")));
                pipeline.put("createdAt", rs.getString("created_at"));
                return pipeline;
            }
        } catch (SQLException e) {
            log.error("Failed to load pipeline row: {}", pipelineId, e);
            return null;
        }
    }

    // ── Pipeline → template ────────────────────────────────────────────

    /**
     * One-click pipeline-to-template. Body (all fields optional):
     *   {"name":"...", "description":"...", "category":"...", "icon":"...",
     *    "tags":[...], "id":"slug-override"}
     *
     * Resolves the live pipeline, strips secrets from every node's config via
     * {@link PipelineYamlMapper#stripSecretsDeep}, then adds it to the template
     * registry and reindexes the search service.
     */
    private void cloneAsTemplate(HttpExchange exchange, JwtClaims user, String pipelineId) throws IOException {
        // Cloning into a template needs pipeline.create on the source pipeline.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.create", "pipeline:" + pipelineId)) return;
        Map<String, Object> pipelineRow = loadPipelineRow(pipelineId);
        if (pipelineRow == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Pipeline not found"));
            return;
        }

        Map<String, Object> req;
        try {
            String body = PulseHttpServer.readRequestBody(exchange);
            req = (body == null || body.isBlank()) ? Map.of() : MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        // A blank requested name falls back to the pipeline's name.
        String rawName = asString(req.get("name"));
        if (rawName == null || rawName.isBlank()) {
            rawName = String.valueOf(pipelineRow.getOrDefault("name", "pipeline"));
        }
        // description falls back only when absent or not a string; an empty string is kept as
        // sent.
        String description = asString(req.get("description"));
        if (description == null) {
            description = String.valueOf(pipelineRow.getOrDefault("description", ""));
        }
        String category = asString(req.get("category"));
        if (category == null || category.isBlank()) category = "Custom";
        String icon = asString(req.get("icon"));
        List<String> tags = new ArrayList<>();
        // Only non-blank string tags are kept.
        if (req.get("tags") instanceof List<?> tagsList) {
            for (Object t : tagsList) if (t instanceof String s && !s.isBlank()) tags.add(s);
        }
        String desiredId = asString(req.get("id"));

        // Slug base: explicit override > name-derived. Ensure uniqueness against
        // the registry so we don't clobber an existing template.
        String baseSlug;
        // An explicit id keeps dashes; a name-derived slug collapses every other run. Example: id
        // "My_Flow" gives "my-flow"; name "Order Flow!" gives "order-flow" once edge dashes are
        // trimmed.
        if (desiredId != null && !desiredId.isBlank()) {
            baseSlug = desiredId.toLowerCase().replaceAll("[^a-z0-9-]+", "-");
        } else {
            baseSlug = rawName.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        }
        baseSlug = baseSlug.replaceAll("^-+|-+$", "");
        // A slug with no letters or digits becomes "template".
        if (baseSlug.isBlank()) baseSlug = "template";
        String templateId = baseSlug;
        int suffix = 2;
        // Suffixes count up from 2 until byId finds nothing: order-flow, then order-flow-2, then
        // order-flow-3.
        while (templateRegistry.byId(templateId) != null) {
            templateId = baseSlug + "-" + (suffix++);
        }

        // Build sanitised node list from the stored pipeline. Each agent becomes
        // one canvas node; node type is inferred from graph position (source/
        // sink/agent). Sensitive config keys are stripped recursively.
        @SuppressWarnings("unchecked")
        List<String> agentIds = (List<String>) pipelineRow.getOrDefault("agentIds", List.of());
        List<Map<String, Object>> agents = new ArrayList<>(agentIds.size());
        Set<String> producedTopics = new HashSet<>();
        Set<String> consumedTopics = new HashSet<>();
        // Nodes come from the live agents, not the stored graph, so mounted sources and sinks
        // without an agent are not cloned and ids the manager no longer knows are skipped.
        for (String agentId : agentIds) {
            Map<String, Object> agent = agentManager.getAgent(agentId);
            if (agent == null) continue;
            agents.add(agent);
            String in = String.valueOf(agent.getOrDefault("inputTopic", ""));
            String out = String.valueOf(agent.getOrDefault("outputTopic", ""));
            if (!in.isBlank()) consumedTopics.add(in);
            if (!out.isBlank()) producedTopics.add(out);
        }
        // A pipeline with no live agents is refused with 400.
        if (agents.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Pipeline has no agents to clone"));
            return;
        }

        List<Map<String, Object>> nodes = new ArrayList<>(agents.size());
        for (Map<String, Object> agent : agents) {
            String label = String.valueOf(agent.getOrDefault("name", "agent"));
            String in = String.valueOf(agent.getOrDefault("inputTopic", ""));
            String out = String.valueOf(agent.getOrDefault("outputTopic", ""));
            boolean isSource = !in.isBlank() && !producedTopics.contains(in);
            boolean isSink = !out.isBlank() && !consumedTopics.contains(out);
            // Type by position: reads an unproduced topic only, source; writes an unconsumed topic
            // only, sink; both or neither, agent.
            String nodeType = (isSource && !isSink) ? "source"
                : (isSink && !isSource) ? "sink"
                : "agent";
            @SuppressWarnings("unchecked")
            Map<String, Object> rawConfig = agent.get("config") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
            // Secrets are stripped from a copy of the config; a non-map result leaves the node
            // with an empty config.
            Object sanitised = PipelineYamlMapper.stripSecretsDeep(new LinkedHashMap<>(rawConfig));
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("type", nodeType);
            node.put("label", label);
            node.put("config", sanitised instanceof Map<?, ?> mm ? mm : Map.of());
            nodes.add(node);
        }

        Map<String, Object> template = new LinkedHashMap<>();
        template.put("id", templateId);
        template.put("name", rawName);
        template.put("description", description);
        template.put("category", category);
        if (icon != null && !icon.isBlank()) template.put("icon", icon);
        if (!tags.isEmpty()) template.put("tags", tags);
        template.put("nodes", nodes);
        template.put("source", "user");
        template.put("createdAt", Instant.now().toString());
        template.put("createdBy", user.userId());
        template.put("clonedFromPipelineId", pipelineId);

        Map<String, Object> registered;
        try {
            // Here the registry's IllegalArgumentException answers 409, whereas template create
            // answers it with 400.
            registered = templateRegistry.add(template);
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 409, Map.of("error", e.getMessage()));
            return;
        } catch (IOException e) {
            log.error("Failed to persist cloned template {}", templateId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Failed to persist template: " + e.getMessage()));
            return;
        }

        TemplateSearchService search = searchService;
        if (search != null) {
            try {
                // The template is already stored when reindex runs, so a reindex failure is only
                // logged.
                search.reindex();
            } catch (Exception e) {
                log.warn("Reindex after clone failed for {}: {}", templateId, e.getMessage());
            }
        }

        // The audit target links the source pipeline and the new template id.
        auditLog.record(user.userId(), "PIPELINE_CLONED_AS_TEMPLATE",
            "pipeline:" + pipelineId + "->template:" + templateId, true);

        PulseHttpServer.sendJsonResponse(exchange, 201, registered);
    }

    // ── Pipeline count helper ─────────────────────────────────────────

    /** Count pipelines for an org_id; 0 when the org is null or the query fails. */
    private long countPipelinesForOrg(String orgId) {
        // A null org counts as zero pipelines, as does a failed query; the quota check then sees
        // 0.
        if (orgId == null) return 0L;
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(
                 "SELECT COUNT(*) FROM pulse_pipelines WHERE org_id = ?")) {
            ps.setString(1, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            return 0L;
        }
    }

    // ── Workspace pack touch-on-deploy ────────────────────────────────

    /**
     * Refreshes {@code last_used_at} on every active workspace pack that provides
     * at least one plugin referenced by the pipeline's nodes. No-op when the pack
     * store or plugin index is unset, when the user id is blank, or when the nodes
     * carry no plugin references; runtime errors are swallowed so the deploy never
     * fails because of this bookkeeping.
     *
     * <p>Plugin ids are extracted from each node's {@code config.mcpTools}, given
     * as {@code <pluginId>.<toolName>} or as a bare plugin id. At most five plugin
     * ids are collected.
     */
    void touchActiveWorkspacePacks(String userId,
                                   List<Map<String, Object>> nodes) {
        WorkspacePackStore store = workspacePackStore;
        PluginPackIndex idx = pluginPackIndex;
        // Does nothing unless both the pack store and the plugin index are wired.
        if (store == null || idx == null) return;
        if (userId == null || userId.isBlank()) return;
        if (nodes == null || nodes.isEmpty()) return;
        try {
            LinkedHashSet<String> pluginIds = new LinkedHashSet<>();
            for (Map<String, Object> node : nodes) {
                if (node == null) continue;
                Object cfg = node.get("config");
                if (!(cfg instanceof Map<?, ?> cfgMap)) continue;
                Object tools = cfgMap.get("mcpTools");
                if (!(tools instanceof List<?> toolList)) continue;
                for (Object t : toolList) {
                    // Example: "files.read" gives plugin "files" and a bare "files" also gives
                    // "files"; ".x" is kept whole, because a dot at position 0 is not treated as a
                    // separator.
                    if (!(t instanceof String s) || s.isBlank()) continue;
                    int dot = s.indexOf('.');
                    String pluginId = dot > 0 ? s.substring(0, dot) : s;
                    if (pluginId.isBlank()) continue;
                    pluginIds.add(pluginId);
                    // At five distinct plugin ids both loops stop, so later tools and nodes are
                    // not scanned.
                    if (pluginIds.size() >= 5) break;
                }
                if (pluginIds.size() >= 5) break;
            }
            if (pluginIds.isEmpty()) return;
            LinkedHashSet<String> touched = new LinkedHashSet<>();
            for (String pluginId : pluginIds) {
                List<String> packs = idx.packsContainingPlugin(pluginId);
                for (String packId : packs) {
                    // Each pack is checked at most once, even when several of the collected
                    // plugins belong to it.
                    if (!touched.add(packId)) continue;
                    // Packs not active for this user are skipped; only active ones get last-used
                    // refreshed.
                    if (!store.isActive(userId, packId)) continue;
                    store.touchLastUsed(userId, packId);
                }
            }
        } catch (RuntimeException e) {
            // Runtime errors are logged at debug level and go no further.
            log.debug("Workspace pack touch swallowed: {}", e.getMessage());
        }
    }
}
