/*
 * Boots and stops the Pulse server process. main maps its arguments to system properties and runs
 * start(). start() builds the config, data directory, stores, security services, event bus, PVCS
 * runtime, agent manager, plug-ins and HTTP routes in a fixed order. That order matters because
 * later steps read fields set by earlier ones, and registerRoutes sets several fields that start()
 * uses after it. Services are kept in fields so shutdown() can close them through a
 * ShutdownCoordinator, or through a direct fallback when boot ended before the coordinator
 * existed. The rest are route registrars plus static parsing, validation and probe helpers.
 */
package com.cydato.pulse;

import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.agent.builtin.ImapPoller;
import com.cydato.pulse.api.NativeMcpHandler;
import com.cydato.pulse.api.OidcAuthHandler;
import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.api.SamlAuthHandler;
import com.cydato.pulse.api.credentials.CredentialAcquisitionService;
import com.cydato.pulse.api.credentials.CredentialVault;
import com.cydato.pulse.api.credentials.CredentialsHandler;
import com.cydato.pulse.apps.AppMeshConsumer;
import com.cydato.pulse.chat.PulseConversationEngine;
import com.cydato.pulse.cluster.LeaderGate;
import com.cydato.pulse.component.sink.PulseSinkMountManager;
import com.cydato.pulse.component.source.PulseSourceMountManager;
import com.cydato.pulse.config.LlmAutoDetector;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.debug.EventTrajectoryStore;
import com.cydato.pulse.debug.ReplayEngine;
import com.cydato.pulse.event.MeshSubscriptionManager;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.learning.ContentGenerator;
import com.cydato.pulse.learning.LearningEngine;
import com.cydato.pulse.learning.SuggestionEngine;
import com.cydato.pulse.license.EntitlementStore;
import com.cydato.pulse.license.FeatureGate;
import com.cydato.pulse.license.LicenseRefreshService;
import com.cydato.pulse.mcp.McpInstallResultStore;
import com.cydato.pulse.mcp.McpPluginStore;
import com.cydato.pulse.mcp.OrgScopedMcpRuntime;
import com.cydato.pulse.mcp.PluginHostManager;
import com.cydato.pulse.notification.PulseNotificationHub;
import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.persistence.SatelliteDatabases;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.persistence.stores.KnowledgeStore;
import com.cydato.pulse.persistence.stores.PairedDeviceStore;
import com.cydato.pulse.persistence.stores.UserStore;
import com.cydato.pulse.pipeline.PipelineLifecycleManager;
import com.cydato.pulse.pvcs.ContractVersion;
import com.cydato.pulse.pvcs.DomainRegistry;
import com.cydato.pulse.pvcs.PoolBuilder;
import com.cydato.pulse.pvcs.PvscConfig;
import com.cydato.pulse.pvcs.PvscRuntime;
import com.cydato.pulse.pvcs.TelaIngress;
import com.cydato.pulse.pvcs.VrfKeyStore;
import com.cydato.pulse.remote.RemoteAccessService;
import com.cydato.pulse.runtime.AgentWatchdog;
import com.cydato.pulse.runtime.InstanceLock;
import com.cydato.pulse.runtime.ShutdownCoordinator;
import com.cydato.pulse.security.EncryptionService;
import com.cydato.pulse.security.JwtService;
import com.cydato.pulse.security.RateLimiter;
import com.cydato.pulse.security.rbac.PermissionEnforcer;
import com.cydato.pulse.security.sso.oidc.JitProvisioningService;
import com.cydato.pulse.streaming.StreamingAgentSupervisor;
import com.cydato.pulse.streaming.StreamingConfigStore;
import com.cydato.pulse.streaming.StreamingMetricsRegistry;
import com.cydato.pulse.tunnel.TunnelService;
import com.cydato.pulse.update.UpdateCheckerService;
import com.cydato.pulse.workspace.CustomPackStore;
import com.cydato.pulse.workspace.WorkspacePackStore;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.cydato.pulse.agent.builtin.AlertAgent;
import com.cydato.pulse.agent.builtin.ChatAgent;
import com.cydato.pulse.agent.builtin.EmailTriageAgent;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.source.SourceConnector;
import com.cydato.pulse.mcp.DefaultMcpPluginFactory;
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.mcp.McpPlugin;
import com.cydato.pulse.mcp.PluginRoles;
import com.cydato.pulse.mcp.PluginSetupGuides;
import com.cydato.pulse.mcp.PluginTags;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import com.cydato.pulse.pvcs.GuardianRulesStore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.mcp.gateway.ToolGateway;
import com.cydato.pulse.agent.PulseToolGatewayFactory;
import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.mcp.McpPluginCatalog;
import com.cydato.pulse.mcp.McpTool;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import java.util.HashMap;
import com.cydato.pulse.pvcs.EmbeddingService;
import com.cydato.pulse.pvcs.FirewallDlq;
import com.cydato.pulse.pvcs.HashBowEmbeddingService;
import java.nio.charset.StandardCharsets;
import javax.sql.DataSource;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each long-lived service is held in a field, so start() can wire them across stages,
 * registerRoutes() can hand them to handlers, and shutdown() can reach the ones that were built.
 * Many fields stay null until their stage runs. registerRuntimeHooks and registerStoreHooks check
 * each one for null before registering it, which is what lets a partial boot still shut down.
 */
public class PulseApplication {

    /**
     * Assigned in the static block rather than inline, so the pulse.logDir default is set before
     * the logger factory first initialises.
     */
    private static final Logger log;

    // Default the log directory (overridable via -Dpulse.logDir) before the logger is created.
    // Guard on a null check so an externally-supplied -Dpulse.logDir always wins.
    static {
        if (System.getProperty("pulse.logDir") == null) {
            System.setProperty("pulse.logDir", "pulse-data/logs");
        }
        log = LoggerFactory.getLogger(PulseApplication.class);
    }

    /**
     * Loaded first in start() and read throughout boot. Some lambdas read it again at request
     * time, such as settingsLlmClient, the app LLM factory and the licence plans supplier. Those
     * lambdas call its getters on each use instead of copying values once at boot.
     */
    private PulseConfig config;
    private UserStore userStore;
    private JwtService jwtService;
    private EncryptionService encryptionService;
    private AuditStore auditLog;
    private PermissionEnforcer permissionEnforcer;
    private RateLimiter rateLimiter;
    private PulseHttpServer httpServer;
    /**
     * The satellite connection of the events concern. Besides the event bus, it is passed to
     * CorruptedEventPurger, to the audit stream token store and to DataMaintenanceService. On H2,
     * registerStoreHooks also registers it for closing as event-bus-db.
     */
    private Connection eventBusConnection;
    private PulseEventBus eventBus;
    private AppMeshConsumer appMeshConsumer;
    private PulseStore altAppDataStore;

    /**
     * Built in the agents stage and used by nearly every later step: the HTTP handlers, the
     * WebSocket suppliers, the pipeline redeployer and deployBuiltinAgents. Its ToolGateway is
     * synced with the MCP server again at the end of boot and after each plug-in install,
     * reconfigure or uninstall.
     */
    private PulseAgentManager agentManager;

    // Sink Lifecycle Management
    private PulseSinkMountManager sinkMountManager;

    // Source Lifecycle Management
    private PulseSourceMountManager sourceMountManager;

    // Conversation Engine
    private PulseConversationEngine conversationEngine;

    // Notification Hub
    private PulseNotificationHub notificationHub;

    /**
     * Loaded from the configured VRF key path, or from vrf-key.json in the data directory when
     * that setting is blank. Its key pair is handed to PvscRuntime.
     */
    private VrfKeyStore vrfKeyStore;
    private McpPluginStore mcpPluginStore;
    /**
     * Set in the plugins stage. The MCP plug-in routes record connection-probe results in it, and
     * the plug-in details route reads the last result back so the UI can show it without a new
     * test.
     */
    private McpInstallResultStore mcpInstallResultStore;
    
    // TCP Reverse Tunnel
    private TunnelService tunnelService;

    // Org-scoped MCP runtime
    private OrgScopedMcpRuntime orgScopedMcpRuntime;

    // Credential vault
    private Connection credentialVaultConnection;
    /**
     * Opened on its own satellite connection, the credential-vault concern, and encrypted with the
     * shared EncryptionService. CredentialAcquisitionService wraps it for the credentials routes
     * and for the template wizard's credential detector.
     */
    private CredentialVault credentialVault;
    private CredentialAcquisitionService credentialAcquisitionService;

    // Credentials Handler (API endpoints for credential management)
    private CredentialsHandler credentialsHandler;

    // MCP Plugin Host
    private PluginHostManager pluginHostManager;

    // Workspace Pack Store
    private Connection workspacePacksConnection;
    /**
     * Shares workspacePacksConnection with customPackStore, so both stores work through that one
     * connection.
     */
    private WorkspacePackStore workspacePackStore;
    // Custom Pack Store
    private CustomPackStore customPackStore;


    // Knowledge Base Store
    private KnowledgeStore knowledgeStore;

    // Learning Engine
    private LearningEngine learningEngine;

    // Suggestion Engine
    private SuggestionEngine suggestionEngine;

    // Content Generator
    private ContentGenerator contentGenerator;

    /**
     * Created only by deployBuiltinAgents, and only when an IMAP host is configured. The null
     * check there keeps a repeated call from starting a second poller.
     */
    private ImapPoller imapPoller;

    // Built-in LLM detection and auto-configuration
    private LlmAutoDetector llmAutoDetector;

    // Advisory update notifier
    private UpdateCheckerService updateChecker;

    // Runtime hardening (single-instance lock, watchdog, graceful-shutdown hooks).
    private InstanceLock instanceLock;
    /**
     * Null unless the watchdog is enabled in config. registerRuntimeHooks skips it while it is
     * null.
     */
    private AgentWatchdog agentWatchdog;
    /**
     * Set near the end of start(). While it is null, shutdown() takes the fallback path, which
     * happens whenever boot failed before that point.
     */
    private ShutdownCoordinator shutdownCoordinator;

    /** Cluster leader gate. {@code volatile} so reads from other threads see the write;
     *  {@link #isClusterLeader()} treats null as "leader". */
    private volatile LeaderGate leaderGate;

    // Entitlement / paid-edition feature gating.
    private EntitlementStore entitlementStore;

    /**
     * Built over entitlementStore in the security stage. It is then passed to the pipeline, auth,
     * OIDC, SAML, SCIM token, JIT provisioning, data-plane, deployment and HA activation handlers.
     */
    private FeatureGate featureGate;

    /**
     * Created and started at the end of start(). It gets a tier-change hook that fans licence
     * changes out over the per-org licence store and the quota service.
     */
    private LicenseRefreshService licenseRefreshService;

    /**
     * Stashed SSO handler instances.
     */
    private OidcAuthHandler oidcAuthHandlerRef;
    /**
     * Both SSO handlers share the one JitProvisioningService and the IdpConfigStore built in
     * registerRoutes.
     */
    private SamlAuthHandler samlAuthHandlerRef;
    private JitProvisioningService jitProvisioningServiceRef;

    // Streaming runtime - config store and agent supervisor.
    private StreamingConfigStore streamingConfigStore;
    /**
     * The supervisor and the metrics registry are given to the agent manager together, and then to
     * both streaming route handlers.
     */
    private StreamingAgentSupervisor streamingSupervisor;
    /** Streaming runtime metrics. */
    private StreamingMetricsRegistry streamingMetrics;
    /**
     * Set in registerRoutes under the default org's UUID, then started in the background stage of
     * start(). registerRoutes must therefore run first, or start() would call start() on null.
     */
    private MeshSubscriptionManager meshSubscriptionManager;
    /**
     * Set in registerRoutes. The WebSocket self-healing supplier reads this field each time it is
     * called, so it sees the provider loaded there.
     */
    private com.cydato.pulse.health.PlatformSentinelProvider platformSentinel;

    // Native MCP Handler
    private NativeMcpHandler nativeMcpHandler;

    // Remote Access & Device Pairing
    private RemoteAccessService remoteAccessService;
    /**
     * Set in registerRoutes from pulseStore.pairedDevices(). start() also hands that store to the
     * HTTP server. The remote-access tunnel handler and route use this field.
     */
    private PairedDeviceStore pairedDeviceStore;

    // Unified data store
    private PulseStore pulseStore;
    /**
     * Holds either the PULSE_DB_URL environment value or the resolved H2 path. Only a value
     * without the jdbc: prefix gets the pending-restore step and the backup registration. The
     * value also seeds the device-pairing install fingerprint and is passed to the HA activation
     * handler.
     */
    private String pulseDbUrl;
    /** Satellite databases. */
    private SatelliteDatabases satelliteDatabases;
    /** The store for the stores whose SQL is written for H2: on PostgreSQL an embedded H2 under the data dir. */
    private PulseStore embeddedStore;

    // PVCS runtime and secure ingress.
    private PvscRuntime pvscRuntime;
    /**
     * Built over the PVCS broker and runtime and handed to the plug-in factory. It is closed as
     * tela-ingress at shutdown.
     */
    private TelaIngress telaIngress;

    // Time-travel debug store and replay.
    private Connection trajectoryConnection;
    /**
     * Opened on the trajectories satellite connection. The agent manager records into it, and
     * ReplayEngine and the chat tools read from it.
     */
    private EventTrajectoryStore trajectoryStore;
    private ReplayEngine replayEngine;
    /**
     * Set in registerRoutes. start() then uses it to sweep stuck transitions and to resume every
     * pipeline, in that order.
     */
    private PipelineLifecycleManager pipelineLifecycleManager;
    private DomainRegistry domainRegistry;
    private PvscConfig pvscConfig;
    private ContractVersion.Registry contractRegistry;
    private PoolBuilder poolBuilder;
    /**
     * Kept so that the pipeline redeployer built in start() uses the same webhook mounter instance
     * as the pipeline handler and the lifecycle manager.
     */
    private com.cydato.pulse.api.PipelineWebhookSourceMounter pipelineWebhookMounter;

    /**
     * Picks the data directory in a fixed order: the given dbDir, then ~/.streamflow-pulse, then
     * the working directory. The result is never null.
     */
    private static Path safeFallbackDataDir(Path dbDir) {
        // A non-null dbDir is returned without checking that it exists. start() creates it right
        // after this call.
        if (dbDir != null) {
            return dbDir;
        }
        String home = System.getProperty("user.home");
        // A null or blank user.home is skipped, so the path is never built as "/.streamflow-pulse"
        // or similar.
        if (home != null && !home.isBlank()) {
            return Path.of(home, ".streamflow-pulse");
        }
        // The last resort is made absolute so the result does not depend on a later change of
        // working directory.
        return Path.of(".").toAbsolutePath();
    }

    /**
     * Cluster HA: is this node the control-plane leader? {@code true} when there is no
     * leader gate and on a cluster leader.
     */
    private boolean isClusterLeader() {
        // Read the volatile field once into a local. A concurrent write of null between the null
        // check and isLeader() then cannot cause a NullPointerException.
        LeaderGate g = leaderGate;
        return g == null || g.isLeader();
    }

    /**
     * For example, `java ... 8080 /data` sets pulse.port=8080 and pulse.data.dir=/data. If
     * -Dpulse.port=9000 is also given, the port stays 9000 and only the data directory comes from
     * the arguments.
     */
    public static void main(String[] args) {
        // Use the first argument as the port unless the system property is already set
        if (args.length >= 1 && System.getProperty("pulse.port") == null) {
            System.setProperty("pulse.port", args[0]);
        }
        // Use the second argument as the data directory unless the system property is already set
        if (args.length >= 2 && System.getProperty("pulse.data.dir") == null) {
            System.setProperty("pulse.data.dir", args[1]);
        }

        // Last-ditch safety net: a boot failure is written directly to stderr, then the
        // process exits non-zero so the failure is visible.
        try {
            // Both construction and start() run inside the catch, so a failure in field setup is
            // reported the same way as a failure during boot.
            PulseApplication app = new PulseApplication();
            app.start();
        } catch (Throwable t) {
            System.err.println("FATAL: Pulse boot crashed before reaching the log subsystem.");
            t.printStackTrace(System.err);
            System.err.flush();
            // Exits explicitly so the process ends with status 1 even if start() had already
            // launched non-daemon threads.
            System.exit(1);
        }
    }

    /**
     * Boots the server: config and data dir, stores, security services, event bus, agent
     * manager, the stores and engines that the handlers take, the plug-in runtime, PVCS, the HTTP
     * server with every handler's routes, then the background services and the shutdown hook.
     */
    public void start() throws Exception {
        // Each stage name goes to stderr before that stage runs. The last name printed therefore
        // identifies the stage that was running when boot died.
        bootMilestone("config");
        config = PulseConfig.load();
        // Runs before the data directory, the lock or any store is touched. A broken TLS setup
        // therefore stops boot before any file is created.
        validateProductionTlsConfig(config.isTlsEnabled(), config.getTlsKeystorePath(), config.getTlsKeystorePassword());
        String h2Path = resolveH2Path(config.getDatabasePath());
        // The data directory is the folder that holds the resolved H2 path. For example, a path
        // /srv/pulse/db/pulse gives /srv/pulse/db. Key files, backups, plug-ins, models, WASM
        // modules and the instance lock all live under it.
        Path dataDir = safeFallbackDataDir(Path.of(h2Path).toAbsolutePath().getParent());
        Files.createDirectories(dataDir);
        // Taken before the banner and before any store opens. A second process pointed at the same
        // directory fails here instead of opening the same databases.
        instanceLock = InstanceLock.acquireOrFail(dataDir);
        printBanner();

        bootMilestone("stores");
        String envDbUrl = System.getenv("PULSE_DB_URL");
        // A blank PULSE_DB_URL counts as unset. For example, when it is unset the H2 path is used,
        // and the restore step below runs. A value starting with jdbc: is used as is and skips
        // that step.
        pulseDbUrl = (envDbUrl != null && !envDbUrl.isBlank()) ? envDbUrl : h2Path;
        if (!pulseDbUrl.startsWith("jdbc:")) {
            // A restore staged through /api/pulse/backups/restore/* is put in place before any store opens.
            var restore = new com.cydato.pulse.backup.RestoreService(dataDir.resolve("backups"))
                    .applyPending(com.cydato.pulse.backup.BackupService.defaultDatabases(pulseDbUrl));
            // A null snapshot id means no restore was pending, so nothing is logged.
            if (restore.snapshotId() != null) {
                log.info("Pending restore of snapshot {}: restored {}, skipped {}", restore.snapshotId(),
                        restore.restoredDatabases(), restore.skippedDatabases());
            }
        }
        log.info("Opening Pulse store at {}", redactPulseDbUrl(pulseDbUrl));
        // Opened only after any pending restore, so the store sees the restored files.
        pulseStore = PulseStore.open(pulseDbUrl);
        satelliteDatabases = SatelliteDatabases.forPulseDbUrl(pulseDbUrl);
        // On H2 the two fields hold the same object. On PostgreSQL a separate H2 store is opened
        // at the H2 path for the stores whose SQL is written for H2.
        embeddedStore = satelliteDatabases.isPostgres() ? PulseStore.open(h2Path) : pulseStore;
        // The main concern pool. It is shared by the permission enforcer, quota service, token
        // revocation, refresh tokens, IdP configs, SCIM tokens, JIT provisioning and role admin.
        DataSource mainPool = pulseStore.concernDataSources().get("main");

        bootMilestone("security");
        encryptionService = new EncryptionService(dataDir.resolve("encryption.key"));
        // Both key files live in the data directory, which ties encryption and token signing to
        // that directory. The access-token expiry can be overridden through
        // resolveAccessTokenExpiryMinutes. The refresh-token days come straight from config.
        jwtService = new JwtService(dataDir.resolve("jwt-secret.key"),
                resolveAccessTokenExpiryMinutes(config.getAccessTokenExpiryMinutes()), config.getRefreshTokenExpiryDays());
        userStore = pulseStore.users();
        auditLog = pulseStore.audit();
        permissionEnforcer = new PermissionEnforcer(mainPool, auditLog);
        rateLimiter = new RateLimiter();
        entitlementStore = new EntitlementStore(dataDir, com.cydato.pulse.license.LicenseVerifier.fromClasspath());
        // Loaded before FeatureGate is built over it, and before the quota service's plan supplier
        // can ask it for the effective plan.
        entitlementStore.load();
        featureGate = new FeatureGate(entitlementStore);
        var tokenRevocations = new com.cydato.pulse.security.TokenRevocationStore(mainPool);
        // Usage counts come from the stores that hold them; the plan from the licence state.
        var quotaCounters = new com.cydato.pulse.security.quota.CounterResolver()
                .register(com.cydato.pulse.security.quota.QuotaDimension.PIPELINES,
                        () -> countOf(pulseStore.pipelineDataSource(), "SELECT COUNT(*) FROM pulse_pipelines"))
                .register(com.cydato.pulse.security.quota.QuotaDimension.AGENTS,
                        () -> countOf(embeddedStore.agentDataSource(), "SELECT COUNT(*) FROM pulse_agents"))
                .register(com.cydato.pulse.security.quota.QuotaDimension.MCP_INSTALLS,
                        () -> mcpPluginStore.listAll().size())
                .register(com.cydato.pulse.security.quota.QuotaDimension.STORAGE_BYTES,
                        () -> countOf(pulseStore.uploadsDataSource(), "SELECT COALESCE(SUM(size_bytes), 0) FROM pulse_uploads"));
        // The counter lambdas above run when a quota is checked, not now. The MCP_INSTALLS counter
        // reads the mcpPluginStore field, which is only set in the plugins stage. countOf turns a
        // SQL failure into 0. The plan is read from the entitlement store at the current instant
        // on every check, so a licence change applies to the next check.
        var quotaService = new com.cydato.pulse.security.quota.QuotaService(mainPool, null,
                () -> entitlementStore.current().effectivePlan(java.time.Instant.now()), auditLog, quotaCounters, null);

        bootMilestone("event-bus");
        eventBusConnection = satelliteDatabases.connection(SatelliteDatabases.CONCERN_EVENTS);
        eventBus = new PulseEventBus(eventBusConnection);
        var topicMappingStore = new com.cydato.pulse.dataplane.topic.PulseTopicMappingStore(pulseStore.pipelineDataSource());
        var topicMapper = new com.cydato.pulse.dataplane.topic.PulseTopicMapper(topicMappingStore);
        eventBus.setTopicMapper(topicMapper);
        var dataPlaneRuntime = com.cydato.pulse.dataplane.DataPlaneRuntime.ensureInstalled();
        // A supplier rather than the transport itself, so the bus reads the runtime's current
        // transport on each use instead of the one present at boot. The topic mapper's
        // physical-topic admin supplier on the next line works the same way.
        eventBus.setDataPlaneTransportSupplier(dataPlaneRuntime::transport);
        topicMapper.setPhysicalTopicAdmin(() -> dataPlaneRuntime.transport().physicalTopicAdmin());
        dataPlaneRuntime.transport().delegate().setKeyPartitioner(
                new com.cydato.pulse.dataplane.topic.OrgScopedKeyPartitioner(topicMappingStore));
        var streamflowPlane = dataPlaneRuntime.transport().delegate();
        // The streamflow target reuses the existing delegate plane. Any other target gets a new
        // backend from the default factory.
        dataPlaneRuntime.switcher().setBackendFactory(target -> "streamflow".equals(target) ? streamflowPlane
                : new com.cydato.pulse.dataplane.DataPlaneSwitcher.DefaultBackendFactory().create(target));
        dataPlaneRuntime.switcher().setMigrationHook(new com.cydato.pulse.dataplane.PulseMeshDataMigrator(eventBus,
                topicMapper, dataPlaneRuntime::transport, pulseStore.pipelineDataSource(), auditLog));
        // Runs at boot, after the bus exists and before any agent or pipeline uses it. The backups
        // directory is passed along with the connection.
        com.cydato.pulse.admin.CorruptedEventPurger.runIfTableExists(eventBusConnection, dataDir.resolve("backups"));

        bootMilestone("pvcs");
        // One broker log, under pvsc-broker in the data directory, is shared by the PVCS runtime,
        // TelaIngress, the embedded MCP server, the plug-in factory, quick start and the studio
        // preview service.
        com.cydato.pulse.broker.LiteEventLog pvscBroker = new com.cydato.pulse.broker.LiteEventLog(dataDir.resolve("pvsc-broker"));
        vrfKeyStore = VrfKeyStore.loadOrGenerate(config.getVrfKeyPath().isBlank()
                ? dataDir.resolve("vrf-key.json") : Path.of(config.getVrfKeyPath()));
        pvscRuntime = new PvscRuntime(pvscBroker, vrfKeyStore.getKeyPair());
        telaIngress = new TelaIngress(pvscBroker, pvscRuntime);
        pvscConfig = new PvscConfig();
        domainRegistry = new DomainRegistry();
        GuardianRulesStore guardianRulesStore = new GuardianRulesStore(pulseStore.guardianRulesDataSource());
        eventBus.setRulesStore(guardianRulesStore);
        // The rules store is set on the bus before the system bootstrap runs over that same store.
        com.cydato.pulse.pvcs.SystemPvscBootstrap.bootstrap(pvscRuntime, guardianRulesStore);
        FirewallDlq firewallDlq = new FirewallDlq(pulseStore.dlqDataSource());
        var pvscConfigStore = new com.cydato.pulse.pvcs.PulseConfigStore(pulseStore.pvscConfigDataSource());
        pvscConfigStore.restoreInto(pvscConfig);
        // The saved PVCS config and domains are restored before recomputeBootstrap, the contract
        // registry and the pool builder below read them.
        pvscConfigStore.restoreDomainsInto(domainRegistry);
        // Resolved once here. This may probe each configured Ollama endpoint over the network
        // during boot. The same instance goes to the LLM self-verifier, the agent coherence check,
        // template search and the resonance handler.
        EmbeddingService embedder = resolveSearchEmbedder(config);
        pvscRuntime.setEmbeddingService(embedder);
        pvscRuntime.setFirewallDlq(firewallDlq);
        pvscRuntime.setFirewallGuard(new com.cydato.pulse.pvcs.FirewallGuard());
        pvscRuntime.setLedger(new com.cydato.pulse.pvcs.PvscLedger(pvscBroker));
        pvscRuntime.setBootstrapManager(new com.cydato.pulse.pvcs.BootstrapLevelManager(pvscBroker), domainRegistry);
        // Needs the bootstrap manager and the restored domain registry that were set just above.
        pvscRuntime.recomputeBootstrap();
        // Reputation persistence is wired only when not on PostgreSQL. The blacklist subscription
        // below happens in both cases.
        if (!satelliteDatabases.isPostgres()) {
            pvscRuntime.getSentinelBridge().setReputationStore(
                    new com.cydato.pulse.pvcs.ReputationStore(pulseStore.guardianRulesDataSource().getConnection()));
            pvscRuntime.getSentinelBridge().loadPersistedReputation();
        }
        pvscRuntime.getSentinelBridge().subscribeToBlacklist();
        var commonVerifier = new com.cydato.pulse.pvcs.CommonSelfVerifier();
        pvscRuntime.setSelfVerifiers(new com.cydato.pulse.pvcs.RuleBasedSelfVerifier(commonVerifier),
                new com.cydato.pulse.pvcs.LlmSelfVerifier(commonVerifier, embedder),
                new com.cydato.pulse.pvcs.McpSelfVerifier(commonVerifier));
        // Built from the PVCS config restored above, so saved contract settings apply from boot.
        contractRegistry = ContractVersion.Registry.fromConfig(pvscConfig);
        poolBuilder = new PoolBuilder(domainRegistry, new com.cydato.pulse.pvcs.AffinityScorer(),
                new com.cydato.pulse.pvcs.CircularDependencyDetector());
        pvscRuntime.getAgentPool().setPoolBuilder(poolBuilder);

        bootMilestone("agents");
        // The agent manager uses the embedded store's agent data source, which on PostgreSQL is
        // the separate H2 store. streamingConfigStore below uses pulseStore's agent data source
        // instead.
        agentManager = new PulseAgentManager(eventBus, embeddedStore.agentDataSource(), config);
        EmbeddedMcpServer mcpServer = new EmbeddedMcpServer(pvscBroker);
        agentManager.setMcpServer(mcpServer);
        agentManager.setPvscRuntime(pvscRuntime);
        agentManager.setToolGateway(PulseToolGatewayFactory.build(mcpServer));
        agentManager.setDataPlaneTransport(dataPlaneRuntime.transport());
        trajectoryConnection = satelliteDatabases.connection(SatelliteDatabases.CONCERN_TRAJECTORIES);
        trajectoryStore = new EventTrajectoryStore(trajectoryConnection);
        replayEngine = new ReplayEngine(trajectoryStore);
        agentManager.setTrajectoryStore(trajectoryStore);
        // One publisher over the event bus is shared by the agent manager, the MCP server, the
        // processed sampler, the cluster change bridge, the topic activity reporter, the
        // sleep-wake detector and the diagnosis reporter.
        var platformEvents = new com.cydato.pulse.observability.BusPlatformEventPublisher(eventBus);
        agentManager.setPlatformEventPublisher(platformEvents);
        mcpServer.setPlatformEventPublisher(platformEvents);
        agentManager.setAgentProcessedSampler(new com.cydato.pulse.observability.AgentProcessedSampler(platformEvents));
        var costStore = new com.cydato.pulse.cost.CostEventStore(satelliteDatabases.connection(SatelliteDatabases.CONCERN_COST));
        var pricing = com.cydato.pulse.cost.VendorPricingTable.loadBundled();
        var costMeter = new com.cydato.pulse.cost.CostMeter(pricing, costStore);
        agentManager.setCostMeter(costMeter);
        // The agents and the MCP server share one cost meter. costStore and pricing also go to the
        // cost routes and the forecaster in registerRoutes.
        mcpServer.setCostMeter(costMeter);
        agentManager.setLifecycleManager(new com.cydato.pulse.lifecycle.AgentLifecycleManager(embeddedStore.agentDataSource(), auditLog));
        // This lambda reads the runtime's decision-guard config on every call. A PUT to the
        // safety-guards route therefore changes the output rules agents get, without a restart.
        agentManager.setGovernanceRuleProvider(() -> pvscRuntime.getDecisionGuardConfig().outputRules());
        var stateBackendRegistry = new com.cydato.pulse.dataplane.state.StreamingStateBackendRegistry();
        var stateHistoryStore = new com.cydato.pulse.dataplane.state.StateHistoryStore(embeddedStore.agentDataSource());
        agentManager.setStateBackendRegistry(stateBackendRegistry);
        agentManager.setStateHistoryStore(stateHistoryStore);
        streamingConfigStore = new StreamingConfigStore(pulseStore.agentDataSource());
        streamingSupervisor = new StreamingAgentSupervisor();
        streamingMetrics = new StreamingMetricsRegistry();
        agentManager.setStreamingSupervision(streamingSupervisor, streamingMetrics);
        agentManager.setStreamingConfigStore(streamingConfigStore);
        var streamingCollector = new com.cydato.pulse.metrics.StreamingMetricsCollector(eventBus);
        agentManager.setStreamingMetricsCollector(streamingCollector);
        var wasmStore = new com.cydato.pulse.wasm.WasmModuleStore(dataDir.resolve("wasm"));
        var wasmRunner = new com.cydato.pulse.wasm.ChicoryWasmRunner(wasmStore);
        var mlStore = new com.cydato.pulse.ml.MlModelStore(dataDir.resolve("models"));
        var mlPredictor = new com.cydato.pulse.ml.OnnxMlPredictor(mlStore);
        agentManager.setWasmRunner(wasmRunner);
        agentManager.setMlPredictor(mlPredictor);
        // Agent results are scored by coherenceCritic with the embedder resolved at boot. The
        // agent id and name arguments are not used.
        agentManager.setExternalVerifier((agentId, agentName, result, ctx) -> coherenceCritic(embedder, result, ctx));
        knowledgeStore = pulseStore.knowledge();
        learningEngine = new LearningEngine(knowledgeStore, eventBus);
        suggestionEngine = new SuggestionEngine(knowledgeStore);
        contentGenerator = new ContentGenerator(knowledgeStore, config);
        agentManager.setLearningEngine(learningEngine);
        // Chat data comes from pulseStore and agent data from embeddedStore. The two differ only
        // on PostgreSQL.
        conversationEngine = new PulseConversationEngine(pulseStore.chatDataSource(), embeddedStore.agentDataSource(), config);

        bootMilestone("cluster");
        com.cydato.pulse.cluster.ClusterCoordinator coordinator = com.cydato.pulse.cluster.ClusterCoordinator.load();
        // The HA toggle of the saved deployment config takes effect here, at boot, on a store that can hold the lock.
        var haDesired = new com.cydato.pulse.deployment.DeploymentConfigStore(dataDir.resolve("deployment")).load();
        // HA is configured only when the saved deployment config asks for it and the store is
        // PostgreSQL. Otherwise the coordinator stays as loaded. For example, with no env
        // overrides the lease heartbeat is 5 s and the peer timeout is 30 s. A non-integer env
        // value falls back to those defaults through intFromEnv.
        if (haDesired.haEnabled() && satelliteDatabases.isPostgres()) {
            coordinator.configure(new com.cydato.pulse.cluster.ClusterConfigBundle(haNodeId(), haBindAddress(config),
                    System.getenv("PULSE_REGION_ID"), firstConcernDataSource(pulseStore), haDesired.advisoryLockKey(),
                    java.time.Duration.ofSeconds(intFromEnv("PULSE_HA_LEASE_HEARTBEAT_SECONDS", 5)),
                    java.time.Duration.ofSeconds(intFromEnv("PULSE_HA_PEER_TIMEOUT_SECONDS", 30))));
        }
        // The method references below read this field on each call, so they see this gate from
        // here on.
        leaderGate = LeaderGate.over(coordinator);
        agentManager.setExecutionLeaderCheck(this::isClusterLeader);
        var clusterChanges = new com.cydato.pulse.observability.ClusterChangeBridge(coordinator, platformEvents);
        // Started here and closed through the cluster-changes hook registered at the end of
        // start().
        clusterChanges.start();

        bootMilestone("plugins");
        // Stored plug-in configs are encrypted with the shared EncryptionService. The store is
        // read back below to reinstall plug-ins per org, and the quota counter counts its entries.
        mcpPluginStore = new McpPluginStore(pulseStore.mcpInstallsDataSource(), encryptionService);
        mcpInstallResultStore = new McpInstallResultStore(embeddedStore.mcpInstallsDataSource());
        workspacePacksConnection = satelliteDatabases.connection(SatelliteDatabases.CONCERN_WORKSPACES);
        workspacePackStore = new WorkspacePackStore(workspacePacksConnection);
        customPackStore = new CustomPackStore(workspacePacksConnection);
        credentialVaultConnection = satelliteDatabases.connection(SatelliteDatabases.CONCERN_CREDENTIAL_VAULT);
        credentialVault = new CredentialVault(credentialVaultConnection, encryptionService);
        credentialAcquisitionService = new CredentialAcquisitionService(
                com.cydato.pulse.api.credentials.CredentialPlaybookRegistry.loadFromClasspath(), credentialVault);
        // For example, -Dpulse.pluginHost.jar=/opt/host.jar, without pulse.plugins.enabled=false,
        // starts the out-of-process host. It runs java from pulse.pluginHost.jre or java.home,
        // loads plug-ins from pulse.plugins.dir or data-dir/plugins, and gets a 30 s duration.
        if (!"false".equals(System.getProperty("pulse.plugins.enabled"))
                && System.getProperty("pulse.pluginHost.jar") != null) {
            String jre = System.getProperty("pulse.pluginHost.jre", System.getProperty("java.home"));
            pluginHostManager = new PluginHostManager(Path.of(jre, "bin", "java"),
                    Path.of(System.getProperty("pulse.pluginHost.jar")),
                    Path.of(System.getProperty("pulse.plugins.dir", dataDir.resolve("plugins").toString())),
                    java.time.Duration.ofSeconds(30));
            pluginHostManager.start();
        }
        // The in-process loader is built only when no host manager started and plug-ins are not
        // disabled, so at most one of the two runs. pulse.plugins.enabled=false gives neither of
        // them.
        var pluginLoader = pluginHostManager == null && !"false".equals(System.getProperty("pulse.plugins.enabled"))
                ? new com.cydato.pulse.mcp.PluginLoader(Path.of(System.getProperty("pulse.plugins.dir",
                        dataDir.resolve("plugins").toString())), mcpServer) : null;
        if (pluginLoader != null) {
            pluginLoader.loadAll();
            pluginLoader.startWatcher();
        }

        bootMilestone("http");
        // Created before any route exists. Handlers add their routes in registerRoutes, and the
        // server is started only after that.
        httpServer = new PulseHttpServer(config.getServerPort(), jwtService);
        httpServer.setPermissionEnforcer(permissionEnforcer);
        httpServer.setQuotaService(quotaService);
        httpServer.setTokenRevocationStore(tokenRevocations);
        httpServer.setPairedDeviceStore(pulseStore.pairedDevices());
        httpServer.setRateLimiter(rateLimiter);
        // This is the canonical factory. The org runtime, the MCP plug-in routes, the wizard,
        // quick start, studio preview and the resonance plug-in admin all build plug-ins through
        // it.
        DefaultMcpPluginFactory pluginFactory = new DefaultMcpPluginFactory(pvscBroker, telaIngress, eventBus, mcpServer, httpServer);
        pluginFactory.setDataSources(pulseStore.contentSourcesDataSource(), pulseStore.publishAnalyticsDataSource());
        orgScopedMcpRuntime = new OrgScopedMcpRuntime(mcpPluginStore, pluginFactory);
        agentManager.setOrgScopedMcpRuntime(orgScopedMcpRuntime);
        var humanApproval = new com.cydato.pulse.mcp.HumanApprovalPlugin();
        humanApproval.setDataSource(pulseStore.approvalsDataSource());
        humanApproval.setMcpServer(mcpServer);
        humanApproval.setOrgScopedMcpRuntime(orgScopedMcpRuntime);
        humanApproval.setEventBus(eventBus);
        // Installed globally with an empty config, and also added below as a built-in plug-in of
        // the org runtime. The scheduler plug-in gets the same treatment.
        mcpServer.installPlugin(humanApproval, Map.of());
        // The agent-side callback passes null for the two arguments between topic and question.
        agentManager.setHumanApprovalRequester((draft, topic, question) ->
                humanApproval.requestApproval(draft, topic, null, null, question));
        var scheduler = new com.cydato.pulse.mcp.SchedulerPlugin();
        scheduler.setEventBus(eventBus);
        mcpServer.installPlugin(scheduler, Map.of());
        orgScopedMcpRuntime.addBuiltInPlugin(humanApproval);
        orgScopedMcpRuntime.addBuiltInPlugin(scheduler);
        // Installed plug-ins come back after a restart, each under the org that installed it.
        for (String installOrg : mcpPluginStore.orgIds()) {
            // OrgContext is set first, so the store lists this org's entries. The finally block
            // clears it even when something other than Exception escapes. A null from the factory
            // skips the entry silently, and a failed install is logged and skipped, so one bad
            // plug-in does not stop boot.
            OrgContext.set(installOrg);
            try {
                for (McpPluginStore.Entry e : mcpPluginStore.listAll()) {
                    McpPlugin p = pluginFactory.create(e.pluginId());
                    if (p == null) continue;
                    try { mcpServer.installPlugin(p, e.config()); } catch (Exception ex) {
                        log.warn("Plug-in {} of org {} not loaded back: {}", e.pluginId(), installOrg, ex.getMessage());
                    }
                }
            } finally {
                OrgContext.clear();
            }
        }

        // Besides registering routes, this call sets fields that the rest of start() uses. These
        // are notificationHub, updateChecker, tunnelService, meshSubscriptionManager,
        // appMeshConsumer, pipelineLifecycleManager, pipelineWebhookMounter, the sink and source
        // mount managers, nativeMcpHandler and platformSentinel. Moving the call later would leave
        // them null in the WebSocket and background stages.
        registerRoutes(dataDir, mainPool, mcpServer, pluginFactory, pvscBroker, guardianRulesStore, firewallDlq,
                quotaService, tokenRevocations, humanApproval, scheduler, topicMapper, dataPlaneRuntime, coordinator,
                stateBackendRegistry, stateHistoryStore, streamingCollector, wasmStore, wasmRunner, mlStore,
                mlPredictor, embedder, costStore, pricing, platformEvents);
        // Started only after every route is registered, so no request can arrive before its
        // handler exists.
        httpServer.start();
        log.info("HTTP server listening on port {}", httpServer.getPort());
        // The GUI's live stream: the WebSocket server on the port after the HTTP one (9090 + 9091).
        var webSocketServer = new com.cydato.pulse.api.PulseWebSocketServer(httpServer.getPort() + 1, jwtService,
                new com.cydato.pulse.api.StatsHandler(agentManager, eventBus, notificationHub), conversationEngine);
        // The agent tunnel resolves an agent's topics in the caller's org.
        webSocketServer.setDuplexSupport(eventBus, agentId -> {
            // The duplex resolver returns null for an unknown agent id. A missing topic key
            // becomes the string "null" through String.valueOf.
            Map<String, Object> agent = agentManager.getAgent(agentId);
            return agent == null ? null : new com.cydato.pulse.api.PulseWebSocketServer.DuplexRoute(
                    String.valueOf(agent.get("inputTopic")), String.valueOf(agent.get("outputTopic")));
        });
        webSocketServer.setAgentsSupplier(agentManager::list);
        webSocketServer.setClusterTopologySupplier(new com.cydato.pulse.cluster.ClusterTopologyAggregator(coordinator,
                stateBackendRegistry)::snapshotAsMap);
        webSocketServer.setSelfHealingSupplier(() -> Map.of("providerName", platformSentinel.name(),
                "active", platformSentinel.isActive(), "status", platformSentinel.latestReport().status()));
        webSocketServer.setStreamingMetricsIndexSupplier(() -> Map.of("agents", streamingCollector.indexAll()));
        // Only IOException is caught. A WebSocket server that cannot start is logged, and boot
        // goes on without the live stream.
        try {
            webSocketServer.start();
        } catch (java.io.IOException e) {
            log.warn("WebSocket server not started on port {}: {}", webSocketServer.getPort(), e.getMessage());
        }

        bootMilestone("background");
        // The hub reads the notification settings for each event, so they can be enabled later.
        notificationHub.start();
        // Started only now, after configure() above and after the HTTP server is listening.
        coordinator.start();
        meshSubscriptionManager.start();
        var topicActivity = new com.cydato.pulse.observability.TopicActivityReporter(eventBus, platformEvents);
        topicActivity.start();
        var sleepWake = new com.cydato.pulse.runtime.SleepWakeDetector(pulseStore);
        sleepWake.setPlatformEventPublisher(platformEvents);
        sleepWake.start();
        appMeshConsumer.reconcileAll();
        // The agents' ToolGateway was built before start() installed the plug-ins and loaded their jars.
        PulseToolGatewayFactory.syncFrom(agentManager.getToolGateway(), mcpServer);
        // Runs after the gateway sync above, so restored agents see the plug-in tools.
        agentManager.restoreRunningAgents();
        // Sweeping runs before resumeAll. resumeAll then redeploys pipelines through the
        // redeployer configured below.
        pipelineLifecycleManager.sweepStuckTransitions();
        // Configured with the same mount managers and new-runtime toggles as the pipeline handler,
        // so resumed pipelines deploy the same way new ones do.
        var redeployer = new com.cydato.pulse.pipeline.DefaultPipelineRedeployer(agentManager, pipelineWebhookMounter);
        redeployer.setSinkMountManager(sinkMountManager);
        redeployer.setComponentsSinkNewRuntimeEnabled(config.isComponentsSinkNewRuntime());
        redeployer.setSourceMountManager(sourceMountManager);
        redeployer.setComponentsSourceNewRuntimeEnabled(config.isComponentsSourceNewRuntime());
        log.info(pipelineLifecycleManager.resumeAll(redeployer).toLogLine());
        // Skipped when autoDeployBuiltins is off. deployBuiltinAgents only creates agents that are
        // missing by name.
        if (config.isAutoDeployBuiltins()) {
            deployBuiltinAgents();
        }
        if (config.isAgentWatchdogEnabled()) {
            agentWatchdog = new AgentWatchdog(agentManager,
                    java.time.Duration.ofSeconds(config.getAgentWatchdogIntervalSeconds()), config.isAgentWatchdogAutoRecover());
            agentWatchdog.setLeaderCheck(this::isClusterLeader);
            agentWatchdog.start();
        }
        // Always created in registerRoutes and always registered for shutdown, but started only
        // when update checks are enabled.
        if (config.isUpdateCheckEnabled()) {
            updateChecker.start();
        }
        // For example, a refresh interval of 24 in config gives a period of 24 hours.
        licenseRefreshService = new LicenseRefreshService(entitlementStore, config.getLicenseServerUrl(),
                java.time.Duration.ofHours(config.getLicenseRefreshIntervalHours()));
        licenseRefreshService.setTierChangeHook(new com.cydato.pulse.license.MultiTenantLicenseFanOut(
                new com.cydato.pulse.license.PerOrgLicenseStore(embeddedStore.concernDataSources().get("main")), pulseStore.organizations(), quotaService, entitlementStore));
        licenseRefreshService.start();
        // Built only here, near the end. Any boot failure above leaves the field null and sends
        // shutdown() to its fallback.
        shutdownCoordinator = new ShutdownCoordinator();
        // Store hooks are registered first so that they run last. The hooks on the next lines
        // cover locals of start() that shutdown() could not reach through fields.
        registerStoreHooks(shutdownCoordinator);
        shutdownCoordinator.register("websocket-server", webSocketServer::close);
        shutdownCoordinator.register("topic-activity", topicActivity::close);
        shutdownCoordinator.register("sleep-wake", sleepWake::close);
        shutdownCoordinator.register("cluster-changes", clusterChanges::close);
        if (pluginLoader != null) {
            shutdownCoordinator.register("plugin-loader", pluginLoader::close);
        }
        // The JVM hook is added only after boot has finished. A boot that fails earlier has no
        // shutdown hook, and main then exits with status 1.
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "pulse-shutdown"));
        bootMilestone("ready");
        log.info("StreamFlow Pulse {} started on port {} (data dir {})", PulseVersion.current(), httpServer.getPort(), dataDir);
    }

    /**
     * Creates every route handler with the stores and services that it takes and registers its
     * routes on {@link #httpServer}, with the routes that this class serves itself.
     */
    private void registerRoutes(Path dataDir, DataSource mainPool, EmbeddedMcpServer mcpServer,
                                DefaultMcpPluginFactory pluginFactory, LiteEventLog pvscBroker,
                                GuardianRulesStore guardianRulesStore, FirewallDlq firewallDlq,
                                com.cydato.pulse.security.quota.QuotaService quotaService,
                                com.cydato.pulse.security.TokenRevocationStore tokenRevocations,
                                com.cydato.pulse.mcp.HumanApprovalPlugin humanApproval,
                                com.cydato.pulse.mcp.SchedulerPlugin scheduler,
                                com.cydato.pulse.dataplane.topic.PulseTopicMapper topicMapper,
                                com.cydato.pulse.dataplane.DataPlaneRuntime dataPlaneRuntime,
                                com.cydato.pulse.cluster.ClusterCoordinator coordinator,
                                com.cydato.pulse.dataplane.state.StreamingStateBackendRegistry stateBackendRegistry,
                                com.cydato.pulse.dataplane.state.StateHistoryStore stateHistoryStore,
                                com.cydato.pulse.metrics.StreamingMetricsCollector streamingCollector,
                                com.cydato.pulse.wasm.WasmModuleStore wasmStore,
                                com.cydato.pulse.wasm.ChicoryWasmRunner wasmRunner,
                                com.cydato.pulse.ml.MlModelStore mlStore,
                                com.cydato.pulse.ml.OnnxMlPredictor mlPredictor,
                                EmbeddingService embedder,
                                com.cydato.pulse.cost.CostEventStore costStore,
                                com.cydato.pulse.cost.VendorPricingTable pricing,
                                com.cydato.pulse.observability.PlatformEventPublisher platformEvents) throws Exception {
        // Handlers are built and registered in the order below. Several later handlers take
        // instances built by earlier ones, such as pipelineHandler, wizard, the app stores and
        // chatTools.
        PulseHttpServer s = httpServer;
        var orgs = pulseStore.organizations();
        // One upload limit is shared by the WASM, ML and uploads handlers.
        long maxUploadBytes = config.getUploadsMaxBytes();
        // Created here rather than in start(), which only starts it later. The metrics and stats
        // handlers, and the WebSocket stats in start(), all get this instance.
        notificationHub = new PulseNotificationHub(config, eventBus);
        updateChecker = new UpdateCheckerService(config);
        var backupService = new com.cydato.pulse.backup.BackupService(dataDir, config.getBackupRetainCount());
        // H2 databases are registered for backup only when the URL is not a jdbc: URL. On a JDBC
        // URL the backup service gets no databases from this step.
        if (!pulseDbUrl.startsWith("jdbc:")) {
            com.cydato.pulse.backup.BackupService.defaultDatabases(pulseDbUrl).forEach(d -> backupService.register(d.name(), d.h2Path()));
        }
        // Restores read from the same directory that backups write to.
        var restoreService = new com.cydato.pulse.backup.RestoreService(backupService.backupDir());
        tunnelService = new TunnelService(config.getServerPort());
        var templateRegistry = com.cydato.pulse.api.template.PipelineTemplateRegistry.loadFromClasspath();
        var packRegistry = new com.cydato.pulse.api.template.McpPackRegistry();

        // Health, sinks, sources and bridges.
        var healthProbe = new com.cydato.pulse.runtime.HealthProbe(config, pulseStore, agentManager,
                backupService, restoreService, updateChecker, null);
        // For example, a snapshot whose status is down answers 503. Any other status, including a
        // missing one, answers 200 with the same body.
        s.addRoute("/health", exchange -> {
            Map<String, Object> health = healthProbe.snapshot();
            PulseHttpServer.sendJsonResponse(exchange, "down".equals(health.get("status")) ? 503 : 200, health);
        });
        sinkMountManager = new PulseSinkMountManager(eventBus);
        sourceMountManager = new PulseSourceMountManager(eventBus);
        // Connectors register through safeRegisterSink, so one failing factory does not stop the
        // others.
        safeRegisterSink(com.cydato.pulse.component.sink.connectors.WebhookSinkConnector.TYPE,
                com.cydato.pulse.component.sink.connectors.WebhookSinkConnector::new);
        safeRegisterSink(com.cydato.pulse.component.sink.connectors.TelegramSinkConnector.TYPE,
                com.cydato.pulse.component.sink.connectors.TelegramSinkConnector::new);
        // Activated after both managers exist and after the built-in sinks are registered.
        new com.cydato.pulse.component.bridge.ConnectorBridgeLoader(sinkMountManager, sourceMountManager).activate();
        var wizard = new com.cydato.pulse.api.template.TemplateWizardService(templateRegistry, mcpServer, pluginFactory,
                packRegistry, mcpPluginStore, sinkMountManager, config);
        // The wizard looks for credentials in environment variables and in the credential vault's
        // snapshot.
        wizard.setCredentialDetector(new com.cydato.pulse.api.template.CredentialAutoDetector(
                System::getenv, credentialAcquisitionService::vaultSnapshot));
        // Built under the default org's UUID with the name pulse-mesh. start() starts it in the
        // background stage.
        meshSubscriptionManager = new MeshSubscriptionManager(eventBus, dataPlaneRuntime::transport, topicMapper,
                java.util.UUID.fromString(OrgContext.DEFAULT_ORG_ID), "pulse-mesh");

        // Agents, pipelines and apps.
        var agentHandler = new com.cydato.pulse.api.AgentHandler(agentManager, auditLog);
        // The agent handler gets the conversation engine before its routes are registered.
        agentHandler.setConversationEngine(conversationEngine);
        agentHandler.registerRoutes(s);
        var webhookMounter = new com.cydato.pulse.api.PipelineWebhookSourceMounter(s, eventBus);
        pipelineWebhookMounter = webhookMounter;
        pipelineLifecycleManager = new PipelineLifecycleManager(pulseStore.pipelineDataSource(), agentManager, auditLog, webhookMounter);
        var pipelineHandler = new com.cydato.pulse.api.PipelineHandler(agentManager, eventBus, auditLog,
                pulseStore.pipelineDataSource(), templateRegistry);
        pipelineHandler.setFeatureGate(featureGate);
        pipelineHandler.setWebhookSourceMounter(webhookMounter);
        pipelineHandler.setSinkMountManager(sinkMountManager);
        pipelineHandler.setComponentsSinkNewRuntimeEnabled(config.isComponentsSinkNewRuntime());
        pipelineHandler.setSourceMountManager(sourceMountManager);
        pipelineHandler.setComponentsSourceNewRuntimeEnabled(config.isComponentsSourceNewRuntime());
        pipelineHandler.setLifecycleManager(pipelineLifecycleManager);
        pipelineHandler.setWorkspacePackStore(workspacePackStore);
        pipelineHandler.setPluginPackIndex(new com.cydato.pulse.workspace.PluginPackIndex(packRegistry, customPackStore));
        pipelineHandler.setTemplateWizardService(wizard);
        var dryRun = new com.cydato.pulse.api.template.DryRunExecutor(agentManager, mcpServer);
        dryRun.setJudge(new com.cydato.pulse.api.template.NodeObjectiveJudge(config));
        pipelineHandler.setDryRunExecutor(dryRun);
        pipelineHandler.setStaticAnalyzer(new com.cydato.pulse.api.template.TemplateStaticAnalyzer(mcpServer));
        pipelineHandler.setTemplateSearchService(new com.cydato.pulse.api.template.TemplateSearchService(templateRegistry, embedder));
        pipelineHandler.setShadowDeployer(new com.cydato.pulse.api.template.ShadowDeployer(eventBus, agentManager));
        pipelineHandler.setRecommendationService(new com.cydato.pulse.api.template.TemplateRecommendationService(templateRegistry,
                new com.cydato.pulse.api.template.TemplateDeploymentLog(embeddedStore.pipelineDataSource())));
        pipelineHandler.setMcpPackRegistry(packRegistry);
        pipelineHandler.setPairsIndex(new com.cydato.pulse.api.template.TemplatePairsIndex(templateRegistry));
        // Quick start creates pipelines through pipelineHandler.createPipelineFromMap. The user id
        // is passed for the first two claim fields and an empty set for the third.
        pipelineHandler.setQuickStartService(new com.cydato.pulse.api.template.QuickStartService(templateRegistry, wizard,
                mcpServer, pluginFactory, new com.cydato.pulse.api.template.TemplateSampleStore(), pvscBroker,
                (name, description, nodes, edges, userId) -> pipelineHandler.createPipelineFromMap(
                        Map.of("name", name, "description", description, "nodes", nodes, "edges", edges),
                        new JwtClaims(userId, userId, java.util.Set.of()))));
        // Registered after every setter above, so the routes see the handler fully configured.
        pipelineHandler.registerRoutes(s);
        var appStore = new com.cydato.pulse.apps.AppStore(pulseStore.appsDataSource());
        var appDataStore = new com.cydato.pulse.appdata.AppDataStore(pulseStore.appDataSource());
        var dataRouter = new com.cydato.pulse.apps.AppDataRouter(appStore, appDataStore);
        // Registered here rather than with the other sinks because the connector needs dataRouter.
        safeRegisterSink(com.cydato.pulse.component.sink.connectors.AppDataSinkConnector.TYPE,
                () -> new com.cydato.pulse.component.sink.connectors.AppDataSinkConnector(dataRouter));
        // This field is reconciled in start() after the HTTP server is up.
        appMeshConsumer = new AppMeshConsumer(appStore, eventBus);
        var appHandler = new com.cydato.pulse.api.AppHandler(appStore, pipelineHandler, appMeshConsumer,
                new com.cydato.pulse.apps.AppComputeRouter(appStore, eventBus), dataRouter, auditLog);
        appHandler.setIngressRegistry(new com.cydato.pulse.apps.AppIngressRegistry());
        appHandler.setIngressBus(eventBus);
        // In LLM mock mode the factory returns null instead of a client. Otherwise each call
        // builds a settings-backed client with a 120 s timeout.
        appHandler.setLlmFactory(() -> config.isLlmMockMode() ? null : settingsLlmClient(config, java.time.Duration.ofSeconds(120)),
                config.getLlmModel());
        // Ingress is reconciled before the app routes are registered.
        appHandler.reconcileIngressAll();
        appHandler.registerRoutes(s);
        var appDataHandler = new com.cydato.pulse.api.AppDataHandler(dataRouter, auditLog);
        appDataHandler.setAppObjectHandler(appHandler);
        appDataHandler.registerRoutes(s);
        // Uses a settings-backed client with a 60 s timeout. The set of plug-in ids is computed
        // again each time the supplier is called.
        new com.cydato.pulse.api.StudioIntentHandler(new com.cydato.pulse.api.StudioIntentService(
                settingsLlmClient(config, java.time.Duration.ofSeconds(60)), config.getLlmModel(), null, null, templateRegistry, packRegistry,
                () -> new java.util.HashSet<>(DefaultMcpPluginFactory.availablePluginIds())), pipelineHandler, auditLog).registerRoutes(s);
        new com.cydato.pulse.api.StudioPreviewRunHandler(new com.cydato.pulse.api.StudioPreviewRunService(mcpServer, pluginFactory, pvscBroker)).registerRoutes(s);
        // Step outputs are extracted by a composite of the LLM extractor, the MCP extractor and
        // the placeholder injector, in that list order.
        var journeyService = new com.cydato.pulse.api.journey.JourneyService(
                com.cydato.pulse.api.journey.JourneyRegistry.loadFromClasspath(),
                new com.cydato.pulse.api.journey.TemplateBackedStepDeployer(templateRegistry, wizard, agentManager,
                        new com.cydato.pulse.api.journey.CompositeJourneyOutputExtractor(List.of(
                                new com.cydato.pulse.api.journey.LlmJourneyOutputExtractor(config),
                                new com.cydato.pulse.api.journey.McpJourneyOutputExtractor(mcpServer, orgScopedMcpRuntime),
                                new com.cydato.pulse.api.journey.PlaceholderInjector()))),
                new com.cydato.pulse.api.journey.JourneyRunStore(pulseStore.journeyRunsDataSource()));
        journeyService.registerValidator(new com.cydato.pulse.api.journey.PvscRuntimeValidator(
                new com.cydato.pulse.api.journey.PvscRuntimePvscBridge(pvscRuntime)));
        new com.cydato.pulse.api.JourneyHandler(journeyService,
                com.cydato.pulse.api.journey.JourneyRegistry.loadFromClasspath(), auditLog).registerRoutes(s);

        // Identity, security and licence.
        var csrfFilter = new com.cydato.pulse.security.CsrfFilter();
        // The same filter is set on the server and given to the auth handler.
        s.setCsrfFilter(csrfFilter);
        var authHandler = new com.cydato.pulse.api.AuthHandler(userStore, jwtService, auditLog, orgs,
                csrfFilter, new com.cydato.pulse.security.TotpService(encryptionService));
        authHandler.setFeatureGate(featureGate);
        authHandler.setMainPool(mainPool);
        authHandler.setTokenRevocationStore(tokenRevocations);
        authHandler.setRefreshTokenStore(new com.cydato.pulse.security.RefreshTokenStore(mainPool));
        authHandler.setAppRegistry(appStore);
        authHandler.setAppData(appDataStore);
        authHandler.registerRoutes(s);
        var idpConfigs = new com.cydato.pulse.security.sso.IdpConfigStore(mainPool, encryptionService);
        new com.cydato.pulse.api.IdpAdminHandler(idpConfigs, auditLog).registerRoutes(s);
        // One JIT provisioning service serves both the OIDC and the SAML handlers.
        jitProvisioningServiceRef = new JitProvisioningService(userStore, orgs, auditLog, permissionEnforcer, mainPool);
        jitProvisioningServiceRef.setFeatureGate(featureGate);
        var oidcTransport = new com.cydato.pulse.security.sso.oidc.HttpClientOidcTransport();
        String publicBase = config.getServerPublicUrl().isEmpty() ? "http://localhost:" + config.getServerPort() : config.getServerPublicUrl();
        // The discovery client, the login flow and the JWKS reader share the one
        // HttpClientOidcTransport.
        oidcAuthHandlerRef = new OidcAuthHandler(new com.cydato.pulse.security.sso.oidc.OidcLoginFlow(idpConfigs,
                new com.cydato.pulse.security.sso.oidc.OidcDiscoveryClient(oidcTransport), oidcTransport,
                new com.cydato.pulse.security.sso.oidc.OidcStateStore(), jitProvisioningServiceRef,
                new com.cydato.pulse.security.sso.oidc.MinimalJwks(oidcTransport), publicBase + "/api/auth/sso/oidc/callback"),
                jwtService, orgs, auditLog);
        oidcAuthHandlerRef.setFeatureGate(featureGate);
        oidcAuthHandlerRef.registerRoutes(s);
        samlAuthHandlerRef = new SamlAuthHandler(idpConfigs, new com.cydato.pulse.security.sso.saml.SamlStateStore(),
                jitProvisioningServiceRef, jwtService, orgs, auditLog, publicBase, publicBase + "/api/auth/sso/saml/acs");
        samlAuthHandlerRef.setFeatureGate(featureGate);
        samlAuthHandlerRef.registerRoutes(s);
        var scimTokens = new com.cydato.pulse.security.sso.scim.ScimTokenStore(mainPool);
        new com.cydato.pulse.api.ScimHandler(pulseStore, scimTokens, auditLog).registerRoutes(s);
        new com.cydato.pulse.api.ScimTokenAdminHandler(scimTokens, featureGate, auditLog).registerRoutes(s);
        new com.cydato.pulse.api.RoleAdminHandler(mainPool, permissionEnforcer, auditLog).registerRoutes(s);
        new com.cydato.pulse.api.QuotaHandler(quotaService, auditLog).registerRoutes(s);
        new com.cydato.pulse.api.OrgAdoptionHandler(pulseStore, orgs, auditLog).registerRoutes(s);
        // Builds its own PerOrgLicenseStore over the embedded main data source, the same data
        // source that start() gives to the licence fan-out.
        new com.cydato.pulse.api.OrgLicenseAdminHandler(new com.cydato.pulse.license.PerOrgLicenseStore(embeddedStore.concernDataSources().get("main")),
                entitlementStore, quotaService, auditLog).registerRoutes(s);
        var licenseHandler = new com.cydato.pulse.api.LicenseHandler(entitlementStore, featureGate, auditLog, config.getLicenseMarketingUrl());
        // The marketed prices of the licence settings, under the same keys as in pulse-config.yaml.
        licenseHandler.setPlansSupplier(() -> Map.of(
                "pro", Map.of("priceMonthly", config.getProPriceMonthly(), "priceYearly", config.getProPriceYearly(),
                        "priceYearlySavingsPct", config.getProPriceYearlySavingsPct()),
                "templateUnlockPrice", config.getTemplateUnlockPrice(),
                "marketingUrl", config.getLicenseMarketingUrl()));
        // The plans supplier set above calls the config getters each time it is called, rather
        // than copying the prices once at boot.
        licenseHandler.registerRoutes(s);
        new com.cydato.pulse.api.AuditStreamHandler(auditLog,
                new com.cydato.pulse.security.AuditStreamTokenStore(eventBusConnection)).registerRoutes(s);
        var settingsHandler = new com.cydato.pulse.api.SettingsHandler(config, userStore, auditLog, encryptionService);
        // The AtomicReference lets a search-settings change swap the embedder, both for PVCS and
        // for the backend name shown by settings. Components given `embedder` earlier keep the
        // instance resolved at boot. These include template search, the self-verifier, the
        // coherence check and the resonance handler.
        var searchEmbedder = new java.util.concurrent.atomic.AtomicReference<>(embedder);
        settingsHandler.setOnSearchSettingsChanged(() -> {
            searchEmbedder.set(resolveSearchEmbedder(config));
            pvscRuntime.setEmbeddingService(searchEmbedder.get());
        });
        settingsHandler.setSearchBackendNameProvider(() -> searchEmbedder.get().providerName());
        settingsHandler.registerRoutes(s);

        // Chat, learning, approvals, schedules.
        new com.cydato.pulse.api.ChatHandler(conversationEngine, auditLog).registerRoutes(s);
        // One executor is shared by the conversation engine and workspace chat. It is built with a
        // second PulseConfigStore over the PVCS config data source.
        var chatTools = new com.cydato.pulse.chat.ChatToolExecutor(pvscConfig, domainRegistry, guardianRulesStore,
                new com.cydato.pulse.pvcs.PulseConfigStore(pulseStore.pvscConfigDataSource()), agentManager, eventBus,
                pvscRuntime, pulseStore.pipelineDataSource());
        chatTools.setWorkspacePackStore(workspacePackStore);
        chatTools.setTrajectoryStore(trajectoryStore);
        chatTools.setReplayEngine(replayEngine);
        // A live replay runs each recorded node (an agent, by name) again on its recorded input.
        chatTools.setReplayLiveExecutor(com.cydato.pulse.debug.ReplayEngine.fromFunction(node -> {
            // A one-slot array carries the run result out of the lambda, which cannot assign a
            // local. For example, node id triage runs the first agent named triage on the recorded
            // input, inside the bootstrap org scope. With no such agent the slot stays null and
            // IllegalArgumentException follows.
            Object[] run = new Object[1];
            OrgContext.scopedToBootstrap(() -> agentManager.list().stream()
                    .filter(a -> node.nodeId().equals(a.get("name"))).findFirst()
                    .ifPresent(a -> run[0] = agentManager.testRun(String.valueOf(a.get("id")), node.input())));
            if (run[0] == null) throw new IllegalArgumentException("Agent not found: " + node.nodeId());
            // The result is serialised to a JSON string with a new ObjectMapper.
            return new ObjectMapper().valueToTree(run[0]).toString();
        }));
        var templateHealth = new com.cydato.pulse.chat.TemplateHealthChecker(config, agentManager, templateRegistry);
        templateHealth.setMcpServer(mcpServer);
        chatTools.setTemplateHealthChecker(templateHealth);
        // The conversation engine gets its tools, agent manager and event bus only here, after it
        // was constructed in start().
        conversationEngine.setToolExecutor(chatTools);
        conversationEngine.setAgentManager(agentManager);
        conversationEngine.setEventBus(eventBus);
        // Each org gets a WorkspaceChatToolExecutor whose combine-deploy client targets the public
        // base URL with a token from callerToken for that org. That token is null outside a
        // request. Each provider gets an LLM engine with temperature 0.7, 4096 max tokens and a
        // 120 s timeout. The provider list is only the configured provider.
        new com.cydato.pulse.api.WorkspaceChatHandler(new com.cydato.pulse.chat.WorkspaceChatSessionStore(embeddedStore.chatDataSource()),
                chatTools,
                orgId -> new com.cydato.pulse.chat.WorkspaceChatToolExecutor(orgId, chatTools, templateRegistry, mcpPluginStore,
                        new com.cydato.pulse.chat.WorkspaceChatToolExecutor.HttpCombineDeployClient(
                                java.net.URI.create(publicBase + "/api/pulse/templates/combine-deploy"), callerToken(orgId))),
                provider -> new com.cydato.agent.reasoning.llm.LlmReasoningEngine(new com.cydato.agent.reasoning.llm.HttpLlmClient(
                        provider, config.getLlmApiKey(), config.llmBaseUrl(provider), java.time.Duration.ofSeconds(120)), config.getLlmModel(), 0.7, 4096),
                orgId -> List.of(config.getLlmProvider()), auditLog).registerRoutes(s);
        new com.cydato.pulse.api.LearningHandler(knowledgeStore, suggestionEngine, contentGenerator).registerRoutes(s);
        new com.cydato.pulse.api.ApprovalsHandler(humanApproval, auditLog).registerRoutes(s);
        new com.cydato.pulse.api.TelegramWebhookHandler(humanApproval, auditLog).registerRoutes(s);
        var scheduleService = new com.cydato.pulse.schedule.PulseScheduleService(
                new com.cydato.pulse.schedule.PulseScheduleStore(pulseStore.scheduleDataSource()), scheduler);
        // Persisted schedules are re-armed under the bootstrap org scope before the schedule
        // routes exist.
        OrgContext.scopedToBootstrap(scheduleService::reArmPersisted);
        new com.cydato.pulse.api.ScheduleHandler(scheduleService).registerRoutes(s);
        var resonanceStore = new com.cydato.pulse.resonance.ResonanceSubmissionStore(pulseStore.resonanceDataSource());
        var resonanceLedger = new com.cydato.pulse.api.ResonanceAdLedger(eventBus);
        var resonancePlugins = new com.cydato.pulse.api.ResonancePluginAdmin(orgScopedMcpRuntime, pluginFactory);
        // The chained with* calls add MCP-backed creative generation and vision, the channel
        // actuator, pipeline provisioning, plug-in connectivity and admin, and workspace sessions.
        // All of these are set before the routes are registered.
        new com.cydato.pulse.api.ResonanceHandler(resonanceStore, eventBus, auditLog, humanApproval, true, embedder)
                .withCreativeGenerator(com.cydato.pulse.api.CreativeGenerator.viaMcp(mcpServer))
                .withVision(new com.cydato.pulse.api.McpVisionAnalyzer(() -> orgScopedMcpRuntime))
                .withChannelActuator(new com.cydato.pulse.api.ResonanceChannelActuator(
                        (orgId, tool, params) -> {
                            // Channel tools run through the org runtime. A plug-in counts as
                            // connected when its saved config for that org is not empty. Intents
                            // are published to campaign-intents with "intent:" plus the channel as
                            // the third argument.
                            McpTool.ToolResult r = orgScopedMcpRuntime.executeTool(orgId, tool, params);
                            return new com.cydato.pulse.api.ResonanceChannelActuator.Invoked(r.success(), r.output(), r.error());
                        },
                        (orgId, pluginId) -> !orgScopedMcpRuntime.savedConfig(orgId, pluginId).isEmpty(),
                        (orgId, channel, intent) -> eventBus.publish(orgId, "campaign-intents", "intent:" + channel,
                                new ObjectMapper().valueToTree(intent).toString()),
                        resonanceLedger, resonanceLedger))
                .withProvisioner(new com.cydato.pulse.api.ResonancePipelineProvisioner(templateRegistry, pipelineHandler))
                .withPluginConnectivity(resonancePlugins)
                .withPluginAdmin(resonancePlugins)
                .withWorkspaceSession((identity, clientOrgId, clientName) -> userStore.findById(identity.userId())
                        .map(u -> jwtService.generateAccessToken(u, clientOrgId, clientName)).orElse(null))
                .registerRoutes(s);
        // The install callback reports true once installPluginForOrg returns. An exception from
        // that call propagates. Connectivity uses the same non-empty saved config rule as the
        // resonance actuator.
        new com.cydato.pulse.api.ResonanceOAuthHandler(new com.cydato.pulse.api.ResonanceOAuthService(System.getenv(), publicBase),
                (orgId, pluginId, cfg) -> { orgScopedMcpRuntime.installPluginForOrg(orgId, pluginId, cfg); return true; },
                new com.cydato.pulse.api.ResonanceOAuthHandler.Connectivity() {
                    @Override public boolean isConnected(String orgId, String pluginId) {
                        return !orgScopedMcpRuntime.savedConfig(orgId, pluginId).isEmpty();
                    }
                    @Override public void disconnect(String orgId, String pluginId) {
                        orgScopedMcpRuntime.uninstallPluginForOrg(orgId, pluginId);
                    }
                }, "/").registerRoutes(s);

        // Plug-ins, MCP, credentials, workspace packs.
        nativeMcpHandler = new NativeMcpHandler(mcpServer, auditLog);
        // Kept in a field because the MCP plug-in routes call syncFromEmbedded on it after each
        // install, reconfigure and uninstall.
        nativeMcpHandler.registerRoutes(s);
        credentialsHandler = new CredentialsHandler(credentialAcquisitionService);
        credentialsHandler.registerRoutes(s);
        new com.cydato.pulse.workspace.WorkspacePackHandler(workspacePackStore, customPackStore, packRegistry, mcpServer, auditLog).register(s);
        new com.cydato.pulse.api.CatalogHandler(wasmStore, wasmRunner, mlStore, mlPredictor, auditLog).registerRoutes(s);
        new com.cydato.pulse.api.WasmModulesHandler(wasmStore, wasmRunner, auditLog, maxUploadBytes).registerRoutes(s);
        new com.cydato.pulse.api.WasmBuildHandler(new com.cydato.pulse.wasm.builder.WasmBuildService(List.of(
                new com.cydato.pulse.wasm.builder.AssemblyScriptToolchainBuilder(), new com.cydato.pulse.wasm.builder.CToolchainBuilder(),
                new com.cydato.pulse.wasm.builder.GoToolchainBuilder(), new com.cydato.pulse.wasm.builder.JsToolchainBuilder(),
                new com.cydato.pulse.wasm.builder.PythonToolchainBuilder(), new com.cydato.pulse.wasm.builder.RustToolchainBuilder()),
                wasmStore, wasmRunner, new com.cydato.pulse.wasm.builder.BuildCache(dataDir.resolve("wasm-build-cache"))), auditLog).registerRoutes(s);
        new com.cydato.pulse.api.MlModelsHandler(mlStore, mlPredictor, auditLog, maxUploadBytes).registerRoutes(s);
        new com.cydato.pulse.api.UploadsHandler(pulseStore.uploadsDataSource(), auditLog,
                new com.cydato.pulse.mcp.spi.TextContentExtractor(Path.of(config.getUploadsDir())), new com.cydato.pulse.rag.LightRagIndex(pulseStore.uploadsDataSource()),
                Path.of(config.getUploadsDir()), maxUploadBytes).registerRoutes(s);
        // These four helpers are methods of this class. The MCP one reads fields such as
        // mcpPluginStore, orgScopedMcpRuntime, agentManager and nativeMcpHandler, and all of them
        // are set by now.
        registerMcpPluginEndpoints(s, mcpServer, pvscBroker, pluginFactory);
        registerGuardianRulesEndpoints(s, guardianRulesStore);
        registerDlqEndpoints(s, firewallDlq);
        registerSafetyGuardsEndpoints(s, pvscRuntime);
        new com.cydato.pulse.api.PublishDlqHandler(new com.cydato.pulse.agent.JdbcDeadLetterStore(embeddedStore.agentDataSource()),
                eventBus, auditLog).registerRoutes(s);

        // Operations: metrics, backups, updates, maintenance, remote access, tunnel, docs.
        var metricsHandler = new com.cydato.pulse.api.MetricsHandler(agentManager, eventBus, notificationHub,
                backupService, restoreService, updateChecker);
        metricsHandler.setPulseStore(pulseStore);
        metricsHandler.registerRoutes(s);
        new com.cydato.pulse.api.StatsHandler(agentManager, eventBus, notificationHub).registerRoutes(s);
        s.addRoute("/api/pulse/ollama/models", new com.cydato.pulse.api.OllamaModelsHandler());
        s.addRoute("/api/pulse/ollama/pull", new com.cydato.pulse.api.OllamaPullHandler());
        new com.cydato.pulse.api.BackupsHandler(backupService, restoreService, auditLog).registerRoutes(s);
        var updatesHandler = new com.cydato.pulse.api.UpdatesHandler(updateChecker,
                new com.cydato.pulse.update.UpdateDownloadService(dataDir.resolve("updates")), auditLog);
        updatesHandler.setTunnelService(tunnelService);
        updatesHandler.registerRoutes(s);
        // Maintenance takes a connection from the chat data source plus the event-bus connection,
        // and it starts here, during route registration.
        var maintenance = new com.cydato.pulse.maintenance.DataMaintenanceService(config,
                pulseStore.chatDataSource().getConnection(), eventBusConnection);
        maintenance.setStateHistoryStore(stateHistoryStore);
        maintenance.start();
        new com.cydato.pulse.api.MaintenanceHandler(maintenance, auditLog).registerRoutes(s);
        // For example, enabled with an interval of 6 schedules a backup every 6 hours.
        if (config.isBackupEnabled()) {
            backupService.scheduleRecurring(java.time.Duration.ofHours(config.getBackupIntervalHours()));
        }
        new com.cydato.pulse.tunnel.TunnelHandler(tunnelService, auditLog).registerRoutes(s);
        // The fingerprint is the first 16 hex characters of a SHA-256 of pulseDbUrl, so the same
        // URL always gives the same fingerprint.
        var devicePairing = new com.cydato.pulse.remote.DevicePairingService(pulseStore.pairedDevices(), computeInstallFingerprint(pulseDbUrl));
        pairedDeviceStore = pulseStore.pairedDevices();
        remoteAccessService = new RemoteAccessService(com.cydato.pulse.remote.RemoteAccessService.DEFAULT_SIGNALING_URI, devicePairing);
        // Tunnel requests target the public base URL and run on a virtual-thread-per-task
        // executor.
        remoteAccessService.setTunnelHandler(new com.cydato.pulse.remote.TunnelRequestHandler(java.net.URI.create(publicBase),
                pairedDeviceStore, jwtService, java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor()));
        new com.cydato.pulse.api.RemoteAccessHandler(devicePairing, pairedDeviceStore, remoteAccessService, auditLog,
                jwtService, userStore, "localhost").registerRoutes(s);
        new com.cydato.pulse.api.UserGuideHandler(new com.cydato.pulse.userguide.UserGuideStore()).registerRoutes(s);
        new com.cydato.pulse.api.DeveloperHubHandler(new com.cydato.pulse.developerhub.DeveloperHubStore()).registerRoutes(s);
        new com.cydato.pulse.api.openapi.OpenApiHandler().registerRoutes(s);
        new com.cydato.pulse.api.ConnectorCatalogHandler().registerRoutes(s);
        new com.cydato.pulse.api.PlatformEventsHandler(eventBus).registerRoutes(s);
        new com.cydato.pulse.cost.CostHandler(costStore, new com.cydato.pulse.cost.CostForecaster(pricing, costStore)).register(s);

        // Data plane, cluster, deployment, streaming.
        var dataPlaneAdmin = new com.cydato.pulse.api.DataPlaneAdminHandler(featureGate);
        dataPlaneAdmin.setRuntime(dataPlaneRuntime);
        dataPlaneAdmin.registerRoutes(s);
        new com.cydato.pulse.api.TopicConfigHandler(topicMapper, auditLog).registerRoutes(s);
        new com.cydato.pulse.api.NamespaceAdminHandler(com.cydato.pulse.component.admin.StreamFlowAdminLoader.activate().namespaces(), auditLog).registerRoutes(s);
        new com.cydato.pulse.api.BroadcastReloadHandler().registerRoutes(s);
        var deploymentConfigs = new com.cydato.pulse.deployment.DeploymentConfigStore(dataDir.resolve("deployment"));
        new com.cydato.pulse.api.DeploymentAdminHandler(deploymentConfigs, featureGate, coordinator, dataPlaneRuntime.transport(), auditLog).registerRoutes(s);
        // The HA activation stages are passed in the order listed. The advisory-lock probe's
        // supplier returns the first concern data source on PostgreSQL and null otherwise.
        new com.cydato.pulse.api.HaActivationHandler(new com.cydato.pulse.deployment.ha.HaActivationOrchestrator(List.of(
                new com.cydato.pulse.deployment.ha.LicenseCheckStage(), new com.cydato.pulse.deployment.ha.StorageBackendStage(),
                new com.cydato.pulse.deployment.ha.PeerReachabilityStage(),
                new com.cydato.pulse.deployment.ha.AdvisoryLockProbeStage(
                        () -> satelliteDatabases.isPostgres() ? firstConcernDataSource(pulseStore) : null),
                new com.cydato.pulse.deployment.ha.LbConfigStage()),
                new com.cydato.pulse.deployment.ha.HaActivationStateStore(dataDir.resolve("ha"))),
                deploymentConfigs, featureGate, pulseStore, auditLog, pulseDbUrl).registerRoutes(s);
        new com.cydato.pulse.cluster.ClusterBrokersHandler().registerRoutes(s);
        new com.cydato.pulse.cluster.ClusterTopologyHandler(new com.cydato.pulse.cluster.ClusterTopologyAggregator(coordinator,
                stateBackendRegistry)).registerRoutes(s);
        new com.cydato.pulse.dataplane.geo.GeoConfigHandler(com.cydato.pulse.dataplane.geo.GeoBridge.load(), auditLog).registerRoutes(s);
        new com.cydato.pulse.dataplane.tenant.TenantConfigHandler(com.cydato.pulse.dataplane.tenant.TenantBridge.load(), auditLog).registerRoutes(s);
        new com.cydato.pulse.dataplane.state.StreamingStateDiagnosticsHandler(stateBackendRegistry,
                com.cydato.pulse.dataplane.state.StateBackendFactory.load()).registerRoutes(s);
        new com.cydato.pulse.api.iq.StateQueryHandler(new com.cydato.pulse.api.iq.InteractiveQueryFacade(stateBackendRegistry,
                stateHistoryStore), auditLog).registerRoutes(s);
        // The provider is assigned to the field as well as to the local, because the WebSocket
        // self-healing supplier in start() reads the field.
        var sentinel = platformSentinel = com.cydato.pulse.health.PlatformSentinelProvider.load();
        new com.cydato.pulse.health.PlatformSentinelHandler(sentinel).registerRoutes(s);
        new com.cydato.pulse.observability.DiagnosisReporter(sentinel, platformEvents).start();
        new com.cydato.pulse.metrics.StreamingMetricsHandler(streamingCollector, agentManager,
                new com.cydato.pulse.metrics.AgentActivityProbe(eventBus)).registerRoutes(s);
        // Both streaming handlers share the supervisor and the metrics registry that start() gave
        // to the agent manager.
        new com.cydato.pulse.streaming.StreamingConfigHandler(streamingConfigStore, streamingSupervisor, streamingMetrics, auditLog).registerRoutes(s);
        new com.cydato.pulse.streaming.StreamingMetricsHandler(streamingMetrics, streamingSupervisor).registerRoutes(s);
    }

    /**
     * Pure helper: pick the access-token expiry in minutes.
     *
     * <p>Two override channels win over {@code configured}: the system property
     * {@code -Dpulse.security.accessTokenExpiryMinutes=N}, and the env var
     * {@code PULSE_ACCESS_TOKEN_EXPIRY_MINUTES}. A blank, non-numeric or non-positive
     * override is treated as absent.</p>
     *
     * @param configured configured token expiry, in minutes
     * @return the effective expiry, in minutes
     */
    static int resolveAccessTokenExpiryMinutes(int configured) {
        // The system property is checked before the env var. Only a null or blank property falls
        // through to the env var.
        String v = System.getProperty("pulse.security.accessTokenExpiryMinutes");
        if (v == null || v.isBlank()) {
            v = System.getenv("PULSE_ACCESS_TOKEN_EXPIRY_MINUTES");
        }
        // The configured value itself is not range-checked, so a non-positive configured value is
        // returned unchanged.
        if (v == null || v.isBlank()) {
            return configured;
        }
        try {
            // The value is trimmed first, so " 45 " gives 45. Overflow such as "99999999999"
            // throws NumberFormatException and falls back to configured.
            int parsed = Integer.parseInt(v.trim());
            // Zero and negative values are treated as absent. For example, "0" gives configured,
            // not an immediately expiring token.
            if (parsed <= 0) {
                return configured;
            }
            // For example, with the property unset, env "45" and configured 60, the result is 45.
            // A valid property such as "30" wins over any env value.
            return parsed;
        } catch (NumberFormatException e) {
            // A non-numeric property does not fall through to the env var. Property "abc" with env
            // "30" gives configured, not 30.
            return configured;
        }
    }

    /**
     * Fail closed on a broken TLS config: when TLS is enabled, the PKCS12 keystore must be
     * configured, exist, and load with the given password.
     *
     * @param tlsEnabled    whether TLS is enabled
     * @param keystorePath  {@code server.tls.keystorePath}
     * @param keystorePassword keystore password
     * @throws IllegalStateException if TLS is enabled and the keystore is unconfigured, missing
     *         or cannot be loaded
     */
    static void validateProductionTlsConfig(boolean tlsEnabled, String keystorePath, String keystorePassword) {

        // With TLS off nothing is checked, not even a configured keystore path.
        if (!tlsEnabled) {
            return;
        }
        if (keystorePath == null || keystorePath.isBlank()) {
            throw new IllegalStateException(
                    "TLS is enabled in production but server.tls.keystorePath is not configured. "
                    + "Point it at a PKCS12 keystore (server.tls.keystorePath + keystorePassword), "
                    + "or disable TLS. Refusing to start.");
        }
        Path keystore = Path.of(keystorePath);
        // Existence is checked separately so a missing file gets its own message instead of the
        // generic load failure below.
        if (!Files.exists(keystore)) {
            throw new IllegalStateException(
                    "TLS is enabled in production but the keystore file does not exist: "
                    + keystorePath + ". Refusing to start (HTTPS would fail to bind).");
        }
        // Try-with-resources closes the stream even when load() throws.
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            // A null password is passed as an empty char array rather than null, so the store is
            // always opened with a password.
            char[] pw = keystorePassword == null ? new char[0] : keystorePassword.toCharArray();
            // A wrong password or a file that is not PKCS12 makes load throw. The catch below
            // turns that into the refusal to start.
            store.load(in, pw);
        } catch (Exception e) {
            throw new IllegalStateException("TLS is enabled in production but the PKCS12 keystore at "
                    + keystorePath + " could not be loaded (wrong password, wrong type, or corrupt): "
                    + e.getMessage() + ". Refusing to start.", e);
        }
    }

    /** Stderr stage marker so a partial-boot death names its stage. Flushed per line.
     *  Never fails boot. */
    private static void bootMilestone(String stage) {
        // This writes to stderr rather than the logger so it works before logging is up. The catch
        // keeps a broken stderr from aborting boot.
        try {
            System.err.println("[pulse-boot] " + stage);
            System.err.flush();
        } catch (Throwable ignored) {
            // best-effort diagnostic only
        }
    }

    /**
     * Run the ordered shutdown sequence through the ShutdownCoordinator,
     * falling back to a minimal direct close when no coordinator is set.
     */
    public void shutdown() {
        log.info("Shutting down StreamFlow Pulse...");
        ShutdownCoordinator coordinator = shutdownCoordinator;
        // Without a coordinator, only the HTTP server, the pulse store and the instance lock are
        // closed. No other component is stopped on this path.
        if (coordinator == null) {
            legacyShutdownFallback();
            log.info("StreamFlow Pulse shut down complete.");
            return;
        }
        // Runtime hooks are registered at shutdown time, after the store hooks from boot, so they
        // run before the stores close. A component that was never built is skipped.
        registerRuntimeHooks(coordinator);
        // The failure count is only logged. Shutdown still reports complete, and a failed hook
        // does not stop the call from returning.
        int failures = coordinator.runShutdown();
        // Released last, so the same data directory can be started again in this process.
        if (instanceLock != null) {
            instanceLock.close();
        }
        if (failures > 0) {
            log.warn("{} shutdown hook(s) failed \u2014 see earlier logs for details", Integer.valueOf(failures));
        }
        log.info("StreamFlow Pulse shut down complete.");
    }

    /**
     * Throwable is caught, not just Exception, so that one bad connector factory cannot abort
     * registering the rest. The failure is logged and registration goes on.
     */
    private void safeRegisterSink(String connectorType, Supplier<SinkConnector> factory) {
        try {
            sinkMountManager.registerConnector(connectorType, factory);
        } catch (Throwable t) {
            log.error("Sink connector '{}' failed to register; remaining sinks still register. Pipelines using this type will fall back to the legacy agent path. Cause: {}",
                    connectorType, t.toString(), t);
        }
    }

    /**
     * Same isolation as for sinks: a source connector that fails to register is logged and
     * skipped.
     */
    private void safeRegisterSource(String connectorType, Supplier<SourceConnector> factory) {
        try {
            sourceMountManager.registerConnector(connectorType, factory);
        } catch (Throwable t) {
            log.error("Source connector '{}' failed to register; remaining sources still register. Cause: {}",
                    connectorType, t.toString(), t);
        }
    }

    /**
     * A hook is registered only for a component that was actually built, so a partial startup can
     * still shut down. Hooks run in reverse registration order: the HTTP server, registered last,
     * stops first; the stores, registered by {@link #registerStoreHooks} at boot, close last.
     */
    private void registerRuntimeHooks(ShutdownCoordinator c) {
        // With hooks run in reverse order, the ones here stop from http-server back to
        // agent-watchdog. Next come the boot-time hooks, from plugin-loader back to
        // websocket-server, and the stores last. The event bus is registered after the agent
        // manager, so it stops before the agent manager.
        if (agentWatchdog != null) {
            c.register("agent-watchdog", agentWatchdog::close);
        }
        if (licenseRefreshService != null) {
            c.register("license-refresh", licenseRefreshService::close);
        }
        if (updateChecker != null) {
            c.register("update-checker", updateChecker::close);
        }
        if (pluginHostManager != null) {
            c.register("plugin-host", pluginHostManager::close);
        }
        if (llmAutoDetector != null) {
            c.register("llm-auto-detector", llmAutoDetector::close);
        }
        if (telaIngress != null) {
            c.register("tela-ingress", telaIngress::close);
        }
        if (pvscRuntime != null) {
            c.register("pvsc-runtime", pvscRuntime::close);
        }
        if (imapPoller != null) {
            c.register("imap-poller", imapPoller::close);
        }
        if (notificationHub != null) {
            c.register("notification-hub", notificationHub::close);
        }
        if (sinkMountManager != null) {
            c.register("sink-mounts", sinkMountManager::close);
        }
        if (sourceMountManager != null) {
            c.register("source-mounts", sourceMountManager::close);
        }
        if (conversationEngine != null) {
            c.register("conversation-engine", conversationEngine::close);
        }
        if (agentManager != null) {
            c.register("agent-manager", agentManager::close);
        }
        if (orgScopedMcpRuntime != null) {
            c.register("org-scoped-mcp", orgScopedMcpRuntime::close);
        }
        if (meshSubscriptionManager != null) {
            c.register("mesh-subscription-manager", meshSubscriptionManager::close);
        }
        if (eventBus != null) {
            c.register("event-bus", eventBus::close);
        }
        if (replayEngine != null) {
            c.register("replay-engine", replayEngine::close);
        }
        // Registered last, so the HTTP server stops first and no answered write comes after the
        // stores have closed.
        if (httpServer != null) {
            c.register("http-server", () -> httpServer.stop(5));
        }
    }

    /**
     * The stores and databases, registered before every other hook so that they close last
     * (hooks run in reverse registration order).
     */
    private void registerStoreHooks(ShutdownCoordinator c) {
        if (altAppDataStore != null) {
            c.register("alt-appdata-store", altAppDataStore::close);
        }
        if (embeddedStore != null && embeddedStore != pulseStore) {
            c.register("embedded-store", embeddedStore::close);
        }
        if (pulseStore != null) {
            c.register("pulse-store", pulseStore::close);
        }
        if (satelliteDatabases != null) {
            // Satellite databases are registered after pulseStore, so they close before it.
            c.register("satellite-databases", satelliteDatabases::close);
        }
        // The standalone H2 connections are only closed directly when not running on Postgres.
        if (satelliteDatabases == null || !satelliteDatabases.isPostgres()) {
            // On Postgres, neither of these connections is registered here, so this method never
            // closes them in that case.
            c.registerH2("trajectory-db", trajectoryConnection);
            // In reverse order, event-bus-db is the first store hook to run, followed by
            // trajectory-db.
            c.registerH2("event-bus-db", eventBusConnection);
        }
    }

    private void legacyShutdownFallback() {
        // One try block covers all three closes. An exception from an earlier close skips the
        // later ones, and only Exception is caught, not Error.
        try {
            if (httpServer != null) {
                httpServer.stop();
            }
            if (pulseStore != null) {
                pulseStore.close();
            }
            if (instanceLock != null) {
                instanceLock.close();
            }
        } catch (Exception e) {
            log.warn("Fallback shutdown raised: {}", e.getMessage());
        }
    }

    // Copies each available plugin entry and adds its config fields, role, tags and setup guide.
    private static List<Map<String, Object>> enrichWithConfigFields(List<Map<String, Object>> available,
            EmbeddedMcpServer mcpServer) {
        // Each entry is copied into a new map, so the caller's list and maps are never changed.
        // LinkedHashMap keeps the entry's key order.
        ArrayList<Map<String, Object>> out = new ArrayList<>(available.size());
        for (Map<String, Object> entry : available) {
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>(entry);
            // A missing pluginId becomes the string "null" rather than a null key lookup.
            String pluginId = String.valueOf(entry.get("pluginId"));
            try {
                // A new factory with only the MCP server is used to probe each plugin, just to
                // read its declared config fields.
                McpPlugin probe = new DefaultMcpPluginFactory(null, null, null, mcpServer).create(pluginId);
                if (probe != null) {
                    ArrayList<Map<String, Object>> fields = new ArrayList<>();
                    for (McpPlugin.ConfigField f : probe.getConfigFields()) {
                        // Map.of rejects null values, so a null placeholder is sent as "". A null
                        // key, label or type throws here, the catch below handles it, and the
                        // entry then has no configFields.
                        fields.add(Map.of("key", f.key(), "label", f.label(), "type", f.type(), "placeholder",
                                f.placeholder() == null ? "" : f.placeholder(), "required",
                                Boolean.valueOf(f.required())));
                    }
                    copy.put("configFields", fields);
                }
            } catch (Exception e) {
                // A failed probe is logged at debug only. The entry is still returned, with role
                // and tags but no configFields.
                log.debug("Could not probe configFields for plugin {}: {}", pluginId, e.getMessage());
            }
            // Role and tags are always set, even when probing failed. setupGuide is added only
            // when a guide exists.
            copy.put("role", PluginRoles.roleFor(pluginId));
            copy.put("tags", PluginTags.tagsFor(pluginId));
            String guide = PluginSetupGuides.guideFor(pluginId);
            if (guide != null) {
                copy.put("setupGuide", guide);
            }
            out.add(copy);
        }
        return out;
    }

    /**
     * Each agent is deployed only when no agent of that name exists, so repeated boots never
     * create duplicates.
     */
    private void deployBuiltinAgents() {
    // deploySystem marks the chat agent as a system agent.
        if (agentManager.getAgentByName("pulse-chat") == null) {
            String chatId = agentManager.deploySystem(ChatAgent.create(config));
            agentManager.start(chatId);
            log.info("Deployed and started system agent: pulse-chat");
        } else {
            // The agent already exists from a prior boot; mark it as a
            // system agent and start it if it is not running.
            Map<String, Object> existing = agentManager.getAgentByName("pulse-chat");
            if (existing != null) {
                // markSystem runs on every boot, so an agent deployed before it was a system agent
                // gets the flag.
                String chatId = (String) existing.get("id");
                agentManager.markSystem(chatId);
                // The status check ignores case. A missing status reads as "null" and is treated
                // as not running, so the agent is started.
                if (!"running".equalsIgnoreCase(String.valueOf(existing.get("status")))) {
                    agentManager.start(chatId);
                }
            }
        }

        // Deploy the alert agent if it is missing
        if (agentManager.getAgentByName("pulse-alert") == null) {
            // Unlike pulse-chat, an existing pulse-alert is neither marked nor restarted, and it
            // is created with deploy rather than deploySystem.
            String alertId = agentManager.deploy(AlertAgent.create());
            agentManager.start(alertId);
            log.info("Deployed and started built-in agent: pulse-alert");
        }

        // Conditionally deploy email triage agent if IMAP is configured
        if (config.getImapHost() != null && !config.getImapHost().isBlank()) {
            // With a non-blank IMAP host this deploys pulse-email if it is missing and starts one
            // ImapPoller. A null or blank host skips both.
            if (agentManager.getAgentByName("pulse-email") == null) {
                String emailId = agentManager.deploy(EmailTriageAgent.create(config));
                agentManager.start(emailId);
                log.info("Deployed and started built-in agent: pulse-email");
            }

            // Start the IMAP poller
            if (imapPoller == null) {
                imapPoller = new ImapPoller(config, eventBus);
                imapPoller.start();
                log.info("Started ImapPoller for email ingestion");
            }
        }
    }

    /**
     * These getters return whatever the fields hold. Before start() has reached the matching
     * stage, they return null.
     */
    public PulseConfig getConfig() { return config; }
    public UserStore getUserStore() { return userStore; }
    public JwtService getJwtService() { return jwtService; }
    public EncryptionService getEncryptionService() { return encryptionService; }
    public AuditStore getAuditLog() { return auditLog; }
    public RateLimiter getRateLimiter() { return rateLimiter; }
    public PulseHttpServer getHttpServer() { return httpServer; }
    public PulseEventBus getEventBus() { return eventBus; }
    public PulseAgentManager getAgentManager() { return agentManager; }
    public com.cydato.pulse.mcp.OrgScopedMcpRuntime getOrgScopedMcpRuntime() { return orgScopedMcpRuntime; }
    public PulseConversationEngine getConversationEngine() { return conversationEngine; }
    public PulseNotificationHub getNotificationHub() { return notificationHub; }
    public ImapPoller getImapPoller() { return imapPoller; }
    public KnowledgeStore getKnowledgeStore() { return knowledgeStore; }
    public LearningEngine getLearningEngine() { return learningEngine; }
    public SuggestionEngine getSuggestionEngine() { return suggestionEngine; }
    public ContentGenerator getContentGenerator() { return contentGenerator; }
    public WorkspacePackStore getWorkspacePackStore() { return workspacePackStore; }
    public CustomPackStore getCustomPackStore() { return customPackStore; }

    private void printBanner() {
        System.out.println("\n ____  _                            _____ _\n/ ___|| |_ _ __ ___  __ _ _ __ ___ |  ___| | _____      __\n\\___ \\| __| '__/ _ \\/ _` | '_ ` _ \\| |_  | |/ _ \\ \\ /\\ / /\n ___) | |_| | |  __/ (_| | | | | | |  _| | | (_) \\ V  V /\n|____/ \\__|_|  \\___|\\__,_|_| |_| |_|_|   |_|\\___/ \\_/\\_/\n\n             ____        _\n            |  _ \\ _   _| |___  ___\n            | |_) | | | | / __|/ _ \\\n            |  __/| |_| | \\__ \\  __/\n            |_|    \\__,_|_|___/\\___|\n\n        AI Agent for Homes & Businesses\n               v0.1.0-SNAPSHOT\n");
    }

    /**
     * Registers REST endpoints for PVSC guardian rules management.
     */
    private void registerGuardianRulesEndpoints(PulseHttpServer httpServer, GuardianRulesStore store) {
        // One mapper serves all three routes. A configured ObjectMapper can be shared across
        // request threads.
        var mapper = new com.fasterxml.jackson.databind.ObjectMapper();

        // ─── Schemas CRUD ───
        httpServer.addRoute("/api/pulse/pvsc/schemas", exchange -> {
            // Upper-casing makes the method match regardless of case.
            String method = exchange.getRequestMethod().toUpperCase();

            if ("GET".equals(method)) {
                // Each schema becomes a map with the topic, the field lists and allowExtraFields.
                // The keyPolicy key appears only when the schema has a key policy.
                var schemas = store.getAllSchemas().stream()
                    .map(s -> {
                        // A LinkedHashMap keeps the JSON keys in this insertion order.
                        var map = new java.util.LinkedHashMap<String, Object>();
                        map.put("topic", s.topic());
                        map.put("requiredFields", s.requiredFields());
                        map.put("optionalFields", s.optionalFields());
                        map.put("allowExtraFields", s.allowExtraFields());
                        if (s.keyPolicy() != null) {
                            // This is a LinkedHashMap rather than Map.of because pattern and
                            // description may be null, and Map.of rejects null values.
                            var kp = new java.util.LinkedHashMap<String, Object>();
                            kp.put("required", s.keyPolicy().required());
                            kp.put("pattern", s.keyPolicy().pattern());
                            kp.put("description", s.keyPolicy().description());
                            map.put("keyPolicy", kp);
                        }
                        return map;
                    }).toList();
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "schemas", schemas,
                    "count", schemas.size()));

            } else if ("PUT".equals(method)) {
                try {
                    String body = PulseHttpServer.readRequestBody(exchange);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = mapper.readValue(body, Map.class);

                    // A topic that is not a string fails the cast, and the catch answers 400.
                    String topic = (String) data.get("topic");
                    // A blank topic is rejected before any field rules are parsed, so nothing is
                    // saved.
                    if (topic == null || topic.isBlank()) {
                        PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "topic is required"));
                        return;
                    }

                    // An explicit null for requiredFields or optionalFields yields null, which
                    // parseFieldRules turns into an empty map. A value that is not a JSON object
                    // fails the cast and gives 400.
                    @SuppressWarnings("unchecked")
                    Map<String, Map<String, Object>> requiredRaw = (Map<String, Map<String, Object>>) data.getOrDefault("requiredFields", Map.of());
                    @SuppressWarnings("unchecked")
                    Map<String, Map<String, Object>> optionalRaw = (Map<String, Map<String, Object>>) data.getOrDefault("optionalFields", Map.of());

                    // When allowExtraFields is absent, extra fields are allowed. When it is
                    // present, only a JSON boolean true allows them, so false, null or the string
                    // "true" all disallow them.
                    boolean allowExtra = !data.containsKey("allowExtraFields") || Boolean.TRUE.equals(data.get("allowExtraFields"));

                    // For example, {"amount": {"type": "number", "min": 0}} gives one rule of type
                    // number with min 0.0 and the other bounds null.
                    var required = parseFieldRules(requiredRaw);
                    var optional = parseFieldRules(optionalRaw);

                    // Parse optional keyPolicy
                    GuardianRulesStore.KeyPolicy keyPolicy = null;
                    Object kpRaw = data.get("keyPolicy");
                    if (kpRaw instanceof Map<?, ?> kpMap) {
                        // Only a JSON boolean true makes the key required. Values of the wrong
                        // type for pattern and description are treated as null.
                        boolean kpRequired = Boolean.TRUE.equals(kpMap.get("required"));
                        Object patternValue = kpMap.get("pattern");
                        String kpPattern = patternValue instanceof String p ? p : null;
                        Object descriptionValue = kpMap.get("description");
                        String kpDesc = descriptionValue instanceof String d ? d : null;
                        // A key policy is stored only if it is required or has a non-blank
                        // pattern. A body with just a description is dropped, and the response
                        // then reports keyPolicy as false.
                        if (kpRequired || (kpPattern != null && !kpPattern.isBlank())) {
                            keyPolicy = new GuardianRulesStore.KeyPolicy(kpRequired, kpPattern, kpDesc);
                        }
                    }

                    store.saveSchema(new GuardianRulesStore.TopicSchema(
                        topic, required, optional, allowExtra, keyPolicy));

                    // The response reports how many required and optional rules were saved, and
                    // whether a key policy was kept.
                    PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                        "status", "saved",
                        "topic", topic,
                        "requiredFields", required.size(),
                        "optionalFields", optional.size(),
                        "keyPolicy", keyPolicy != null));
                } catch (Exception e) {
                    // Any JSON parse error, failed cast or store failure is answered with 400 and
                    // the exception message.
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
                }

            } else if ("DELETE".equals(method)) {
                try {
                    String body = PulseHttpServer.readRequestBody(exchange);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = mapper.readValue(body, Map.class);
                    String topic = (String) data.get("topic");
                    // Only a null topic is rejected here. A blank topic is passed to deleteSchema,
                    // unlike in PUT.
                    if (topic != null) {
                        store.deleteSchema(topic);
                        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("status", "deleted", "topic", topic));
                    } else {
                        PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "topic is required"));
                    }
                } catch (Exception e) {
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
                }

            } else {
                // Only GET, PUT and DELETE are supported. Any other method gets 405.
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            }
        });

        // ─── Global policy rules ───
        httpServer.addRoute("/api/pulse/pvsc/policy-rules", exchange -> {
            String method = exchange.getRequestMethod().toUpperCase();

            if ("GET".equals(method)) {
                // Each rule is rebuilt with Map.of, so it is exposed with exactly these six keys.
                var ruleSet = store.getPolicyRuleSet();
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "forbiddenPatterns", ruleSet.forbiddenPatterns(),
                    "maxPayloadBytes", ruleSet.maxPayloadBytes(),
                    "rules", ruleSet.rules().stream()
                        .map(r -> Map.of(
                            "id", r.id(), "name", r.name(), "topic", r.topic(),
                            "condition", r.condition(), "action", r.action(), "message", r.message()))
                        .toList()));

            } else if ("PUT".equals(method)) {
                try {
                    // forbiddenPatterns, maxPayloadBytes and the rule are each applied only when
                    // present. A part saved earlier stays saved if a later cast fails and the
                    // caller gets 400.
                    String body = PulseHttpServer.readRequestBody(exchange);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = mapper.readValue(body, Map.class);

                    // Update forbidden patterns if provided
                    if (data.containsKey("forbiddenPatterns")) {
                        @SuppressWarnings("unchecked")
                        var patterns = (java.util.List<String>) data.get("forbiddenPatterns");
                        store.setForbiddenPatterns(patterns);
                    }
                    if (data.containsKey("maxPayloadBytes")) {
                        // intValue drops any fraction, so 1024.9 is stored as 1024.
                        store.setMaxPayloadBytes(((Number) data.get("maxPayloadBytes")).intValue());
                    }
                    // Add/update a rule if provided
                    if (data.containsKey("name")) {
                        // Without an id, the rule is saved under a fresh random UUID. With an id,
                        // it is saved under that id.
                        String id = (String) data.getOrDefault("id", java.util.UUID.randomUUID().toString());
                        // Missing fields default to topic "*", an empty condition, action "reject"
                        // and an empty message.
                        store.savePolicyRule(new GuardianRulesStore.PolicyRule(
                            id,
                            (String) data.get("name"),
                            (String) data.getOrDefault("topic", "*"),
                            (String) data.getOrDefault("condition", ""),
                            (String) data.getOrDefault("action", "reject"),
                            (String) data.getOrDefault("message", "")));
                    }

                    PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("status", "updated"));
                } catch (Exception e) {
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
                }

            } else if ("DELETE".equals(method)) {
                try {
                    String body = PulseHttpServer.readRequestBody(exchange);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = mapper.readValue(body, Map.class);
                    // An id that is not a string fails the cast and gives 400. A missing id gives
                    // 400 with "id is required".
                    String ruleId = (String) data.get("id");
                    if (ruleId != null) {
                        store.deletePolicyRule(ruleId);
                        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("status", "deleted", "id", ruleId));
                    } else {
                        PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "id is required"));
                    }
                } catch (Exception e) {
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
                }

            } else {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            }
        });

        // ─── Rate limit rules ───
        httpServer.addRoute("/api/pulse/pvsc/rate-limits", exchange -> {
            String method = exchange.getRequestMethod().toUpperCase();

            if ("GET".equals(method)) {
                // This local config holds the store's rate-limit settings and shadows the
                // PulseConfig field inside this lambda.
                var config = store.getRateLimitConfig();
                var perTopic = new java.util.LinkedHashMap<String, Object>();
                config.perTopic().forEach((topic, limits) -> {
                    var fieldMap = new java.util.LinkedHashMap<String, Object>();
                    // Each topic maps field names to a {min, max} pair. For example, a limit of 0
                    // to 500 on amount appears under its topic as {"amount": {"min": 0, "max":
                    // 500}}.
                    limits.fieldLimits().forEach((field, limit) ->
                        fieldMap.put(field, Map.of("min", limit.min(), "max", limit.max())));
                    perTopic.put(topic, fieldMap);
                });
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "globalMaxAmount", config.globalMaxAmount(),
                    "rejectNegatives", config.rejectNegatives(),
                    "perTopic", perTopic));

            } else if ("PUT".equals(method)) {
                try {
                    String body = PulseHttpServer.readRequestBody(exchange);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = mapper.readValue(body, Map.class);

                    // Each setting is applied only if its key is in the body, so one PUT can
                    // change any subset. Settings applied before a later failing cast stay
                    // applied.
                    if (data.containsKey("globalMaxAmount")) {
                        store.setGlobalMaxAmount(((Number) data.get("globalMaxAmount")).doubleValue());
                    }
                    if (data.containsKey("rejectNegatives")) {
                        // Any value other than a JSON boolean true turns rejectNegatives off.
                        store.setRejectNegatives(Boolean.TRUE.equals(data.get("rejectNegatives")));
                    }
                    // Per-topic, per-field rate limit
                    if (data.containsKey("topic") && data.containsKey("field")) {
                        String topic = (String) data.get("topic");
                        String field = (String) data.get("field");
                        // min defaults to 0, but max has no default. If max is absent, the cast
                        // throws before setRateLimit and nothing is stored for this pair.
                        double min = data.containsKey("min") ? ((Number) data.get("min")).doubleValue() : 0;
                        double max = ((Number) data.get("max")).doubleValue();
                        store.setRateLimit(topic, field, min, max);
                    }

                    PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("status", "updated"));
                } catch (Exception e) {
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
                }

            } else if ("DELETE".equals(method)) {
                try {
                    String body = PulseHttpServer.readRequestBody(exchange);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = mapper.readValue(body, Map.class);
                    String topic = (String) data.get("topic");
                    String field = (String) data.get("field");
                    // Both topic and field are needed. If either is missing the answer is 400 and
                    // nothing is deleted.
                    if (topic != null && field != null) {
                        store.deleteRateLimit(topic, field);
                        PulseHttpServer.sendJsonResponse(exchange, 200,
                            Map.of("status", "deleted", "topic", topic, "field", field));
                    } else {
                        PulseHttpServer.sendJsonResponse(exchange, 400,
                            Map.of("error", "topic and field are required"));
                    }
                } catch (Exception e) {
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
                }

            } else {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            }
        });

        log.info("Guardian rules REST endpoints registered: /api/pulse/pvsc/{schemas,policy-rules,rate-limits}");
    }

    /**
     * Converts the raw JSON field rules into FieldRule values and keeps the input order. A null
     * map gives an empty result. Type defaults to "string". Numeric bounds and allowedValues stay
     * null when absent. min and max become doubles, and minLength and maxLength become ints, so
     * 3.7 becomes 3.
     */
    @SuppressWarnings("unchecked")
    private Map<String, GuardianRulesStore.FieldRule> parseFieldRules(Map<String, Map<String, Object>> raw) {
        var result = new java.util.LinkedHashMap<String, GuardianRulesStore.FieldRule>();
        if (raw == null) return result;
        for (var entry : raw.entrySet()) {
            // allowedValues is copied with List.copyOf, so a null element throws and gives 400.
            // Later changes to the request list do not reach the stored rule.
            var props = entry.getValue();
            // A field whose rule object is null, or a value of the wrong type, throws here. The
            // calling PUT then answers 400.
            result.put(entry.getKey(), new GuardianRulesStore.FieldRule(
                (String) props.getOrDefault("type", "string"),
                props.get("min") != null ? ((Number) props.get("min")).doubleValue() : null,
                props.get("max") != null ? ((Number) props.get("max")).doubleValue() : null,
                props.get("minLength") != null ? ((Number) props.get("minLength")).intValue() : null,
                props.get("maxLength") != null ? ((Number) props.get("maxLength")).intValue() : null,
                (List<String>) props.get("allowedValues") != null ? List.copyOf((List<String>) props.get("allowedValues")) : null));
        }
        return result;
    }

    private void registerMcpPluginEndpoints(PulseHttpServer httpServer, EmbeddedMcpServer mcpServer,
                                            LiteEventLog pvscBroker, DefaultMcpPluginFactory canonicalPluginFactory) {
        ObjectMapper mapper = new ObjectMapper();

        // Canonical plugin factory (the one start() hands the org runtime) — the same one
        // the /api/pulse/mcp/plugins POST handler below installs with. The test-connection
        // route delegates to this same factory so that what passes the test button will
        // also work for real installation.
        java.util.function.Function<String, McpPlugin> pluginFactory = canonicalPluginFactory::create;

        // ── Test-Connection endpoint ───────────────────────────────────
        // POST /api/pulse/mcp/plugins/test-connection
        // Body: { "pluginId":"...", <config fields> }
        // Response: { success:bool, connected:bool, tools:[...], toolCount:int, message:"...", error:"..." }
        httpServer.addRoute("/api/pulse/mcp/plugins/test-connection", exchange -> {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405,
                        Map.of("error", "Method not allowed — use POST"));
                return;
            }
            // Declared outside the try so the finally can shut down this probe instance whatever
            // happens. The probe is never installed on the MCP server.
            McpPlugin plugin = null;
            try {
                String body = PulseHttpServer.readRequestBody(exchange);
                Map<String, Object> req = mapper.readValue(body, Map.class);
                String pluginId = (String) req.get("pluginId");
                if (pluginId == null || pluginId.isBlank()) {
                    PulseHttpServer.sendJsonResponse(exchange, 400,
                            Map.of("error", "pluginId is required"));
                    return;
                }

                // Extract all fields except pluginId as the config map.
                HashMap<String, String> config = new HashMap<>();
                // For example, {"pluginId": "x", "port": 5432, "user": null} gives the config
                // {port: "5432", user: ""}. Nested objects become their toString text.
                req.forEach((k, v) -> {
                    if (!"pluginId".equals(k)) {
                        config.put(String.valueOf(k), v == null ? "" : String.valueOf(v));
                    }
                });

                // Build the plugin via the canonical factory — mirrors installation.
                plugin = pluginFactory.apply(pluginId);
                if (plugin == null) {
                    PulseHttpServer.sendJsonResponse(exchange, 400,
                            Map.of("error", "Unknown plugin type: " + pluginId));
                    return;
                }

                // Initialization failure surfaces as a single high-level message,
                // never a stack trace.
                try {
                    plugin.initialize(config);
                } catch (Exception initErr) {
                    // Initialisation failures answer 200 with success false, so callers read the
                    // success field rather than the HTTP status. The message falls back to the
                    // exception's class name.
                    PulseHttpServer.sendJsonResponse(exchange, 200,
                            Map.of("success", false,
                                    "pluginId", pluginId,
                                    "error", initErr.getMessage() != null
                                            ? initErr.getMessage()
                                            : initErr.getClass().getSimpleName()));
                    return;
                }

                boolean connected = plugin.isConnected();
                List<String> tools = plugin.getTools() == null
                        ? List.of()
                        : plugin.getTools().stream().map(McpTool::name).toList();

                // The message counts tools only when connected, for example "Connection OK — 3
                // tool(s) available."
                String testMessage = connected
                        ? "Connection OK — " + tools.size() + " tool(s) available."
                        : "Plugin initialised but reported not connected — check credentials / host reachability.";

                // Persist the probe result so the plugin details can show the
                // last connection probe without re-running the test.
                try {
                    if (mcpInstallResultStore != null) {
                        mcpInstallResultStore.record(pluginId, connected, tools.size(), testMessage);
                    }
                } catch (Exception ignored) { /* non-fatal */ }

                PulseHttpServer.sendJsonResponse(exchange, 200,
                        Map.of("success", connected,
                                "pluginId", pluginId,
                                "connected", connected,
                                "tools", tools,
                                "toolCount", tools.size(),
                                "message", testMessage));
            } catch (Exception e) {
                // Other failures, such as unreadable JSON, also answer 200 with success false.
                // These replies carry no pluginId.
                PulseHttpServer.sendJsonResponse(exchange, 200,
                        Map.of("success", false,
                                "error", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
            } finally {
                if (plugin != null) {
                    try { plugin.shutdown(); } catch (Exception ignored) {}
                }
            }
        });

        // ── Plugin Management endpoints ────────────────────────────────
        // GET  /api/pulse/mcp/plugins        - list installed + available plugins
        // POST /api/pulse/mcp/plugins        - install a plugin
        httpServer.addRoute("/api/pulse/mcp/plugins", exchange -> {
            String method = exchange.getRequestMethod().toUpperCase();

            if ("GET".equals(method)) {
                // Resolve which plugin IDs have persisted config (so the UI can
                // distinguish builtin defaults from operator-installed plugins).
                java.util.Set<String> persistedIds = new java.util.HashSet<>();
                // Ids with a stored config are marked persisted. This tells operator-installed
                // plug-ins apart from ones installed without a stored entry.
                for (com.cydato.pulse.mcp.McpPluginStore.Entry e : mcpPluginStore.listAll()) {
                    persistedIds.add(e.pluginId());
                }
                // List both installed and available plugins
                List<Map<String, Object>> installedRaw = mcpServer.listPlugins();
                // Enrich each installed entry with the plugin's role, persisted
                // flag, tags, and setup guide (when one exists).
                List<Map<String, Object>> installed = new ArrayList<>(installedRaw.size());
                for (Map<String, Object> p : installedRaw) {
                    Map<String, Object> enriched = new LinkedHashMap<>(p);
                    String pid = String.valueOf(p.get("pluginId"));
                    enriched.put("role", PluginRoles.roleFor(pid));
                    enriched.put("persisted", persistedIds.contains(pid));
                    enriched.put("tags", PluginTags.tagsFor(pid));
                    String guide = PluginSetupGuides.guideFor(pid);
                    if (guide != null) {
                        enriched.put("setupGuide", guide);
                    }
                    installed.add(enriched);
                }

                java.util.Set<String> installedIdSet = new java.util.HashSet<>();
                for (var pe : installed) installedIdSet.add(String.valueOf(pe.get("pluginId")));
                // The catalog gets the factory and the installed ids. Its result is copied into a
                // new list so discovered entries can be added.
                List<Map<String, Object>> available = new ArrayList<>(
                        McpPluginCatalog.available(pluginFactory, installedIdSet));

                // Surface discovered plugins that are neither installed nor in the catalog
                List<Map<String, Object>> discovered = mcpServer.listDiscoveredPlugins();
                // A discovered plug-in is added only when its id matches no installed entry and no
                // catalog entry. Its category defaults to External.
                for (Map<String, Object> dp : discovered) {
                    String dpId = String.valueOf(dp.get("pluginId"));
                    boolean alreadyInstalled = installed.stream().anyMatch(p -> dpId.equals(p.get("pluginId")));
                    boolean alreadyInCatalog = available.stream().anyMatch(a -> dpId.equals(a.get("pluginId")));
                    if (!alreadyInstalled && !alreadyInCatalog) {
                        var entry = new java.util.HashMap<String, Object>(dp);
                        entry.putIfAbsent("category", "External");
                        available.add(entry);
                    }
                }

                // Enrich every catalog entry with its config fields.
                available = enrichWithConfigFields(available, mcpServer);

                // Config fields are probed only for available entries. Installed entries carry
                // only the role, persisted flag, tags and guide set above.
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                        "installed", installed,
                        "available", available
                ));
            } else if ("POST".equals(method)) {
                // Plugin install — gated by the mcp.install permission.
                if (!httpServer.requirePermission(exchange, "mcp.install",
                        "/api/pulse/mcp/plugins")) return;

                try {
                    String body = PulseHttpServer.readRequestBody(exchange);
                    Map<String, Object> req = mapper.readValue(body, Map.class);
                    String pluginId = (String) req.get("pluginId");
                    if (pluginId == null) {
                        PulseHttpServer.sendJsonResponse(exchange, 400,
                                Map.of("error", "pluginId is required"));
                        return;
                    }
                    // Tier-quota check before mutating the roster. Counter is the
                    // current number of persisted plugins.
                    int currentCount = mcpPluginStore.listAll().size();
                    // The quota check gets the stored plug-in count and an increment of 1, before
                    // anything is created or saved.
                    if (!httpServer.requireQuotaCounter(exchange,
                            com.cydato.pulse.security.quota.QuotaDimension.MCP_INSTALLS,
                            currentCount, 1L)) {
                        return;
                    }
                    // Extract remaining fields as config
                    HashMap<String, String> config = new HashMap<>();
                    req.forEach((k, v) -> {
                        if (!"pluginId".equals(k)) config.put(String.valueOf(k), v == null ? "" : String.valueOf(v));
                    });

                    // The plug-in is built before anything is persisted, so an unknown type
                    // answers 400 with nothing stored.
                    McpPlugin plugin = pluginFactory.apply(pluginId);
                    if (plugin == null) {
                        PulseHttpServer.sendJsonResponse(exchange, 400,
                                Map.of("error", "Unknown plugin type: " + pluginId));
                        return;
                    }

                    // Persistence-first atomicity. Save the config BEFORE we
                    // initialize the plugin so a process restart midway through
                    // install still re-hydrates this plugin from `mcpPluginStore`.
                    // If the store write fails, abort — we don't want to run an
                    // install that won't survive a reboot.
                    try {
                        orgScopedMcpRuntime.installPluginForOrg(OrgContext.currentOrDefault(), pluginId, config);
                    } catch (Exception persistErr) {
                        log.warn("Refusing to install {} — persistence failed: {}",
                                pluginId, persistErr.getMessage());
                        PulseHttpServer.sendJsonResponse(exchange, 500,
                                Map.of("error", "Plugin install rejected: config could not be persisted ("
                                        + persistErr.getMessage() + "). The plugin was not loaded — please "
                                        + "fix the storage issue and try again so restarts keep the plugin."));
                        return;
                    }
                    // Now actually connect to the underlying service.
                    try {
                        mcpServer.installPlugin(plugin, config);
                    } catch (Exception initErr) {
                        // Roll back the persisted entry on hard failure so a
                        // restart doesn't keep retrying a known-bad config.
                        try { orgScopedMcpRuntime.uninstallPluginForOrg(OrgContext.currentOrDefault(), pluginId); } catch (Exception rollbackErr) {
                            log.warn("Failed to roll back persisted config for {} after init failure: {}",
                                    pluginId, rollbackErr.getMessage());
                        }
                        PulseHttpServer.sendJsonResponse(exchange, 400,
                                Map.of("error", "Plugin install failed: " + initErr.getMessage()));
                        return;
                    }

                    // Keep ToolGateway in sync with all MCP plugins
                    ToolGateway gw = agentManager.getToolGateway();
                    // Both the agents' ToolGateway and the native MCP handler are synced only
                    // after the install succeeded.
                    if (gw != null) PulseToolGatewayFactory.syncFrom(gw, mcpServer);
                    nativeMcpHandler.syncFromEmbedded();
                    // Record the install in the audit trail.
                    JwtClaims actor = PulseHttpServer.currentUser();
                    String actorId = actor != null ? actor.userId() : "anonymous";
                    boolean connected = plugin.isConnected();
                    // The audit entry records the caller's user id, or anonymous when there is no
                    // current user, with the connection state and the tool count.
                    auditLog.record(actorId, "mcp.plugin.installed",
                            "pluginId=" + pluginId + " connected=" + connected,
                            true, "tools=" + plugin.getTools().size());
                    // Record install-time connection probe so the plugin
                    // details can show the last probe without a re-test.
                    try {
                        mcpInstallResultStore.record(pluginId, plugin.isConnected(),
                                plugin.getTools().size(),
                                plugin.isConnected()
                                        ? "Installed; " + plugin.getTools().size() + " tool(s) available."
                                        : "Plugin initialised but reported not connected.");
                    } catch (Exception ignored) { /* non-fatal */ }

                    PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                            "status", "installed",
                            "pluginId", pluginId,
                            "connected", plugin.isConnected(),
                            "tools", plugin.getTools().stream().map(McpTool::name).toList()
                    ));
                } catch (Exception e) {
                    PulseHttpServer.sendJsonResponse(exchange, 400,
                            Map.of("error", "Plugin install failed: " + e.getMessage()));
                }
            } else {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            }
        });

        // Plugin reconfigure / uninstall / single-plugin details
        // GET    /api/pulse/mcp/plugins/{id}   - persisted spec + last connection probe
        // PUT    /api/pulse/mcp/plugins/{id}   - re-initialize with new config
        // DELETE /api/pulse/mcp/plugins/{id}   - uninstall plugin
        httpServer.addRoute("/api/pulse/mcp/plugins/", exchange -> {
            // Extract plugin ID from path: /api/pulse/mcp/plugins/{id}
            String path = exchange.getRequestURI().getPath();
            // For example, /api/pulse/mcp/plugins/demo gives demo, and /api/pulse/mcp/plugins/a/b
            // gives b. A trailing slash gives an empty id and a 400.
            String pluginId = path.substring(path.lastIndexOf('/') + 1);

            if (pluginId.isBlank()) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "pluginId is required in the path"));
                return;
            }

            String method = exchange.getRequestMethod().toUpperCase();
            if ("GET".equals(method)) {
                // Returns the persisted spec (config with secret values
                // redacted) plus the most recent connection-probe outcome.
                com.cydato.pulse.mcp.McpPluginStore.Entry stored = mcpPluginStore.listAll().stream()
                        .filter(e -> e.pluginId().equals(pluginId)).findFirst().orElse(null);
                // The stored entry is found by scanning listAll, and the in-memory plug-in comes
                // from the MCP server. Either one may be missing.
                McpPlugin current = mcpServer.getPlugin(pluginId).orElse(null);

                if (stored == null) {
                    if (current != null) {
                        // Not configured by the operator but installed
                        // in-memory: return a sparse view so the UI can
                        // render the row.
                        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                                "pluginId", pluginId,
                                "connected", current.isConnected(),
                                "config", Map.of(),
                                "persisted", false));
                        return;
                    }
                    PulseHttpServer.sendJsonResponse(exchange, 404,
                            Map.of("error", "Plugin not installed: " + pluginId));
                    return;
                }
                // Redact secret values — replace any value that looks like
                // a token / password / api-key with metadata only. We never
                // hand back actual credentials in the GET response.
                LinkedHashMap<String, Object> redacted = new LinkedHashMap<>();
                for (var e : stored.config().entrySet()) {
                    String k = e.getKey();
                    String v = e.getValue() == null ? "" : e.getValue();
                    String kl = k.toLowerCase();
                    // Sensitivity is a substring test on the lower-cased key: apiKey and
                    // dbPassword match, while host and port do not. For example, a sensitive value
                    // of 12 characters is returned as {set: true, length: 12, preview:
                    // "********"}. An empty value is returned as an empty string.
                    boolean sensitive = kl.contains("token") || kl.contains("password")
                            || kl.contains("secret") || kl.contains("apikey")
                            || kl.contains("api_key") || kl.contains("key")
                            || kl.contains("credential");
                    if (sensitive && !v.isEmpty()) {
                        redacted.put(k, Map.of("set", true, "length", v.length(), "preview", "********"));
                    } else {
                        redacted.put(k, v);
                    }
                }
                java.util.Optional<com.cydato.pulse.mcp.McpInstallResultStore.Result> lastResult =
                        mcpInstallResultStore == null ? java.util.Optional.empty()
                        : mcpInstallResultStore.get(pluginId);

                LinkedHashMap<String, Object> response = new LinkedHashMap<>();
                response.put("pluginId", pluginId);
                // connected is false when the plug-in is not loaded in memory, even though its
                // config is stored.
                response.put("connected", current != null && current.isConnected());
                response.put("config", redacted);
                response.put("persisted", true);
                response.put("tools", current == null ? List.of()
                        : current.getTools().stream().map(McpTool::name).toList());
                // lastConnectionProbe appears only when a probe result was recorded for this id.
                if (lastResult.isPresent()) {
                    var r = lastResult.get();
                    response.put("lastConnectionProbe", Map.of(
                            "ok", r.ok(),
                            "toolCount", r.toolCount(),
                            "message", r.message() == null ? "" : r.message(),
                            "probedAt", r.probedAt()));
                }
                PulseHttpServer.sendJsonResponse(exchange, 200, response);
                return;
            }
            if ("PUT".equals(method)) {
                // PUT and DELETE check the mcp.install permission against the request path.
                if (!httpServer.requirePermission(exchange, "mcp.install", path)) return;
                // Re-initialize a plugin with updated config
                try {
                    String body = PulseHttpServer.readRequestBody(exchange);
                    Map<String, Object> req = mapper.readValue(body, Map.class);
                    HashMap<String, String> newConfig = new HashMap<>();
                    req.forEach((k, v) -> {
                        if (!"pluginId".equals(k)) newConfig.put(String.valueOf(k), v == null ? "" : String.valueOf(v));
                    });
                    // Blank-password semantics: a blank value for a sensitive
                    // key means "no change" — restore the previously stored
                    // value so stored secrets are not wiped.
                    com.cydato.pulse.mcp.McpPluginStore.Entry existing = mcpPluginStore.listAll().stream()
                            .filter(e -> e.pluginId().equals(pluginId)).findFirst().orElse(null);
                    if (existing != null) {
                        for (var e : existing.config().entrySet()) {
                            String k = e.getKey();
                            String v = newConfig.get(k);
                            String kl = k.toLowerCase();
                            // For example, a stored apiKey abc and a body with apiKey "" keep abc.
                            // A stored non-sensitive key that is missing from the body is not
                            // carried over, so it drops out of the new config.
                            boolean sensitive = kl.contains("token") || kl.contains("password")
                                    || kl.contains("secret") || kl.contains("apikey")
                                    || kl.contains("api_key") || kl.contains("key")
                                    || kl.contains("credential");
                            if (sensitive && (v == null || v.isBlank())
                                    && e.getValue() != null && !e.getValue().isBlank()) {
                                newConfig.put(k, e.getValue());
                            }
                        }
                    }
                    // Uninstall old, then re-install with new config
                    mcpServer.uninstallPlugin(pluginId);

                    // Re-create the plugin using the same type — use the canonical factory.
                    McpPlugin plugin = pluginFactory.apply(pluginId);
                    if (plugin != null) {
                        try {
                            mcpServer.installPlugin(plugin, newConfig);
                        } catch (Exception initErr) {
                            // A rejected config leaves the plug-in running with its stored config.
                            McpPlugin previous = existing == null ? null : pluginFactory.apply(pluginId);
                            if (previous != null) mcpServer.installPlugin(previous, existing.config());
                            throw initErr;
                        }
                        // Re-save the (possibly-updated) config so it remains
                        // the source of truth across restarts.
                        orgScopedMcpRuntime.installPluginForOrg(OrgContext.currentOrDefault(), pluginId, newConfig);
                        // Syncing runs only after the new config initialised and was saved for the
                        // current org.
                        ToolGateway gw = agentManager.getToolGateway();
                        if (gw != null) PulseToolGatewayFactory.syncFrom(gw, mcpServer);
                        nativeMcpHandler.syncFromEmbedded();
                        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                                "status", "reconfigured",
                                "pluginId", pluginId,
                                "connected", plugin.isConnected(),
                                "tools", plugin.getTools().stream().map(McpTool::name).toList()
                        ));
                    } else {
                        PulseHttpServer.sendJsonResponse(exchange, 400,
                                Map.of("error", "Unknown plugin type: " + pluginId));
                    }
                } catch (Exception e) {
                    PulseHttpServer.sendJsonResponse(exchange, 400,
                            Map.of("error", "Plugin reconfigure failed: " + e.getMessage()));
                }
            } else if ("DELETE".equals(method)) {
                if (!httpServer.requirePermission(exchange, "mcp.install", path)) return;
                try {
                    // The plug-in is removed from memory first, then from the org's stored
                    // configs. The install result is deleted on a best-effort basis after the
                    // audit entry.
                    mcpServer.uninstallPlugin(pluginId);
                    // Drop the persisted entry so a restart doesn't bring the
                    // plugin back.
                    orgScopedMcpRuntime.uninstallPluginForOrg(OrgContext.currentOrDefault(), pluginId);
                    ToolGateway gw = agentManager.getToolGateway();
                    if (gw != null) PulseToolGatewayFactory.syncFrom(gw, mcpServer);
                    nativeMcpHandler.syncFromEmbedded();
                    JwtClaims actor = PulseHttpServer.currentUser();
                    String actorId = actor != null ? actor.userId() : "anonymous";
                    auditLog.record(actorId, "mcp.plugin.uninstalled",
                            "pluginId=" + pluginId, true);
                    try { mcpInstallResultStore.delete(pluginId); } catch (Exception ignored) {}
                    PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                            "status", "uninstalled",
                            "pluginId", pluginId
                    ));
                } catch (Exception e) {
                    PulseHttpServer.sendJsonResponse(exchange, 400,
                            Map.of("error", "Plugin uninstall failed: " + e.getMessage()));
                }
            } else {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            }
        });

        // ── MCP Tool execution endpoint ─────────────────────────────────
        // POST /api/pulse/mcp/tools  - execute a tool: { "tool": "...", "params": {...} }
        // Routes through OrgScopedMcpRuntime when the request carries an org context,
        // otherwise falls back to the global EmbeddedMcpServer.
        httpServer.addRoute("/api/pulse/mcp/tools", exchange -> {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            try {
                String body = PulseHttpServer.readRequestBody(exchange);
                Map<String, Object> req = mapper.readValue(body, Map.class);
                String toolName = (String) req.get("tool");
                if (toolName == null) {
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "tool is required"));
                    return;
                }
                // params defaults to an empty map. A params value that is not a JSON object fails
                // the cast and gives 400.
                @SuppressWarnings("unchecked")
                Map<String, Object> params = (Map<String, Object>) req.getOrDefault("params", Map.of());

                McpTool.ToolResult result;
                String tenantOrgId = OrgContext.get();
                // For example, a request in org A runs the tool through org A's runtime. No org
                // context, or the __bypass__ marker, runs it on the global MCP server.
                if (orgScopedMcpRuntime != null && tenantOrgId != null && !"__bypass__".equals(tenantOrgId)) {
                    result = orgScopedMcpRuntime.executeTool(tenantOrgId, toolName, params);
                } else {
                    result = mcpServer.executeTool(toolName, params);
                }
                // A null output or error is sent as an empty string, so the response always has
                // both keys.
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                        "tool", toolName,
                        "success", result.success(),
                        "output", result.output() != null ? result.output() : "",
                        "error", result.error() != null ? result.error() : ""
                ));
            } catch (Exception e) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
            }
        });

        log.info("MCP plugin endpoints registered: /api/pulse/mcp/{plugins,tools}");
    }
    private void registerDlqEndpoints(PulseHttpServer httpServer, FirewallDlq dlq) {
        ObjectMapper mapper = new ObjectMapper();

        // GET /api/pulse/pvsc/dlq — list entries
        httpServer.addRoute("/api/pulse/pvsc/dlq", exchange -> {
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            // Each entry is flattened to a map. The payload preview appears only when the entry
            // has a payload.
            var entries = dlq.list(null, 100);
            var result = entries.stream().map(e -> {
                var m = new java.util.LinkedHashMap<String, Object>();
                m.put("eventId", e.eventId());
                m.put("topic", e.topic());
                m.put("rejectedBy", e.rejectedBy());
                m.put("reason", e.reason());
                m.put("source", e.source());
                m.put("timestamp", e.timestamp());
                m.put("status", e.status());
                if (e.payload() != null) {
                    String preview = new String(e.payload(), StandardCharsets.UTF_8);
                    // For example, a payload that decodes to 500 characters shows its first 200. A
                    // shorter one shows in full.
                    m.put("payloadPreview", preview.substring(0, Math.min(200, preview.length())));
                }
                return m;
            }).toList();
            var counts = dlq.countByStatus();
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "entries", result, "counts", counts,
                    "totalEnqueued", dlq.totalEnqueued(),
                    "totalReinjected", dlq.totalReinjected(),
                    "totalDiscarded", dlq.totalDiscarded()));
        });

        // POST /api/pulse/pvsc/dlq/reinject — re-inject an entry
        httpServer.addRoute("/api/pulse/pvsc/dlq/reinject", exchange -> {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            String body = PulseHttpServer.readRequestBody(exchange);
            Map<String, Object> parsed = mapper.readValue(body, Map.class);
            String eventId = (String) parsed.get("eventId");
            if (eventId == null) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "eventId required"));
                return;
            }
            // Look up the entry, mark reinjected, and re-process through PVSC
            var entry = dlq.get(eventId);
            if (entry.isEmpty()) {
                PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Entry not found"));
                return;
            }
            // The entry is marked reinjected before PVSC processes it again. The response carries
            // that run's outcome name, or the text "null", and its reason.
            dlq.markReinjected(eventId);
            // Re-process through PVSC
            var result = pvscRuntime.process(entry.get().topic(), entry.get().payload());
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "eventId", eventId, "reinjected", true,
                    "outcome", result.outcome() != null ? result.outcome().name() : "null",
                    "reason", result.reason() != null ? result.reason() : ""));
        });

        // POST /api/pulse/pvsc/dlq/discard — mark as discarded
        httpServer.addRoute("/api/pulse/pvsc/dlq/discard", exchange -> {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            String body = PulseHttpServer.readRequestBody(exchange);
            Map<String, Object> parsed = mapper.readValue(body, Map.class);
            String eventId = (String) parsed.get("eventId");
            if (eventId == null) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "eventId required"));
                return;
            }
            // The store's boolean is returned as is, with status 200.
            boolean discarded = dlq.markDiscarded(eventId);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("eventId", eventId, "discarded", discarded));
        });

        log.info("DLQ endpoints registered: /api/pulse/pvsc/dlq, /dlq/reinject, /dlq/discard");
    }

    /**
     * REST endpoint for safety guards configuration.
     */
    @SuppressWarnings("unchecked")
    private void registerSafetyGuardsEndpoints(PulseHttpServer httpServer, PvscRuntime runtime) {
        ObjectMapper mapper = new ObjectMapper();

        httpServer.addRoute("/api/pulse/pvsc/safety-guards", exchange -> {
            String method = exchange.getRequestMethod();

            if ("GET".equalsIgnoreCase(method)) {
                // Return current guard configuration
                var config = runtime.getDecisionGuardConfig();
                // A null config answers an empty JSON object.
                PulseHttpServer.sendJsonResponse(exchange, 200, config != null ? config.toMap() : Map.of());

            } else if ("PUT".equalsIgnoreCase(method)) {
                // Update guard configuration
                String body = PulseHttpServer.readRequestBody(exchange);
                Map<String, Object> parsed = mapper.readValue(body, Map.class);

                var newConfig = com.cydato.pulse.pvcs.DecisionGuardConfig.fromMap(parsed);
                // The new config replaces the runtime's current one. The governance rule provider
                // set in start() reads it on its next call, and the response echoes
                // newConfig.toMap().
                runtime.setDecisionGuardConfig(newConfig);

                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                        "status", "updated",
                        "config", newConfig.toMap()));

            } else {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            }
        });

        log.info("Safety guards endpoint registered: /api/pulse/pvsc/safety-guards");
    }

    /**
     * Validates that all numeric fields in a PVSC config update map are within
     * acceptable ranges. Throws {@link IllegalArgumentException} on violation.
     */
    static void validatePvscConfigUpdate(Map<?, ?> updates) {
        // guardianCount: 1-101
        requireRange(updates, "guardianCount", 1, 101);
        // threshold: 0.0-1.0
        requireUnitInterval(updates, "threshold");
        // ttlPerGuardianMs: 1-600000 (1ms to 10min)
        requireRange(updates, "ttlPerGuardianMs", 1, 600_000);
        // autoResolveMinConfidence: 0.0-1.0
        requireUnitInterval(updates, "autoResolveMinConfidence");
        // minorityRateWarning: 0.0-1.0
        requireUnitInterval(updates, "minorityRateWarning");
        // minorityRateCritical: 0.0-1.0
        requireUnitInterval(updates, "minorityRateCritical");
        // minVotesForAnalysis: 1-1000
        requireRange(updates, "minVotesForAnalysis", 1, 1000);
        // humanDeadlineMinutes: 0-10080 (max 7 days)
        requireRange(updates, "humanDeadlineMinutes", 0, 10_080);
        // humanReminderMinutes: 0-10080
        requireRange(updates, "humanReminderMinutes", 0, 10_080);
        // splitBrainMinSlotRatio: 0.0-1.0
        requireUnitInterval(updates, "splitBrainMinSlotRatio");
        // poolExhaustionWaitSeconds: 0-3600 (max 1h)
        requireRange(updates, "poolExhaustionWaitSeconds", 0, 3_600);
        // degradationMode: enum
        requireEnum(updates, "degradationMode", "conditional_commit", "always_escalate", "always_commit");
        // concurrencyStrategy: enum
        requireEnum(updates, "concurrencyStrategy", "serialize", "optimistic");
        // ttlCognitif*: bounds for hops/time/agents
        requireRange(updates, "ttlCognitifMaxHops", 1, 100);
        // 60 000 ms is one minute. Keys are checked in the order written, the first violation
        // throws, and absent keys pass.
        requireRange(updates, "ttlCognitifMaxTimeMs", 1, 60_000);
        requireRange(updates, "ttlCognitifMaxAgents", 1, 100);
        // contract hash manager fields
        requireRange(updates, "contractHashGracePeriodMs", 0, 86_400_000); // 0..24h
        // Each of these must be a non-blank string of at most 64 characters when present.
        requireNonEmptyString(updates, "contractHashDrainBehavior");
        requireNonEmptyString(updates, "contractHashBreakingChange");
        // bootstrapMode (string, max 64 chars)
        requireNonEmptyString(updates, "bootstrapMode");
    }

    /** The single number a quota counter query answers (0 when it fails). */
    private static long countOf(DataSource ds, String sql) {
        // Try-with-resources closes the result set, statement and connection. An empty result
        // gives 0. Only SQLException is turned into 0.
        try (Connection c = ds.getConnection(); var ps = c.prepareStatement(sql); var rs = ps.executeQuery()) {
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (java.sql.SQLException e) {
            return 0L;
        }
    }

    /**
     * Masks the value of a password= parameter, and a user-info password, for log display.
     */
    private static String redactPulseDbUrl(String url) {
        if (url == null)
            return "(default)";
        return url.replaceAll("(?i)(password=)[^&]*", "$1***").replaceAll("(//[^/@\\s:]*:)[^/\\s]*@", "$1***@");
    }

    private static int intFromEnv(String name, int def) {
        String raw = System.getenv(name);
        if (raw == null || raw.isBlank())
            return def;
        try {
            // The value is trimmed, so " 10 " gives 10. "ten" logs a warning and gives the
            // default.
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ex) {
            log.warn("env {}='{}' is not an integer; using default {}", name, raw, def);
            return def;
        }
    }

    private static DataSource firstConcernDataSource(PulseStore store) {
        if (store == null)
            return null;
        Map<String, DataSource> ds = store.concernDataSources();
        if (ds == null || ds.isEmpty())
            return null;
        // "First" means the iteration order of the map that concernDataSources returns, which
        // depends on that map's type.
        return ds.values().iterator().next();
    }

    private static String haNodeId() {
        String env = System.getenv("PULSE_NODE_ID");
        if (env != null && !env.isBlank())
            return env;
        try {
            return "pulse-" + java.net.InetAddress.getLocalHost().getHostName();
        } catch (java.net.UnknownHostException ex) {
            // A random UUID changes on every boot, so this fallback id does not stay the same
            // across restarts.
            return "pulse-" + java.util.UUID.randomUUID();
        }
    }

    private static String haBindAddress(PulseConfig config) {
        String envHost = System.getenv("PULSE_BIND_HOST");
        String host = (envHost != null && !envHost.isBlank()) ? envHost : "0.0.0.0";
        return host + ":" + config.getServerPort();
    }

    /**
     * Derives a stable, non-reversible install fingerprint from the H2 path:
     * the first 8 bytes of its SHA-256 digest, as hex.
     */
    private static String computeInstallFingerprint(String dbPath) {
        try {
            var md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(dbPath.getBytes(StandardCharsets.UTF_8));
            var sb = new StringBuilder(16);
            for (int i = 0; i < 8; i++) {
                // The & 0xff stops sign extension, so byte -1 becomes 255 and prints as ff. Eight
                // bytes give 16 hex characters.
                sb.append(String.format("%02x", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /* ---- validation helpers ---- */

    private static void requireNonEmptyString(Map<?, ?> m, String key) {
        if (!m.containsKey(key))
            return;
        Object raw = m.get(key);
        // A present key whose value is null fails the instanceof test and is rejected like a blank
        // string.
        if (!(raw instanceof String s) || s.isBlank()) {
            throw new IllegalArgumentException(key + " must be a non-empty string");
        }
        if (s.length() > 64) {
            throw new IllegalArgumentException(key + " must be 64 characters or less");
        }
    }

    private static void requireRange(Map<?, ?> m, String key, long min, long max) {
        if (!m.containsKey(key))
            return;
        Object raw = m.get(key);
        if (!(raw instanceof Number n)) {
            throw new IllegalArgumentException(key + " must be a number");
        }
        // longValue truncates toward zero, so 1.9 counts as 1. A guardianCount of 0.5 counts as 0
        // and fails the 1 to 101 range. Both bounds are inclusive.
        long v = n.longValue();
        if (v < min || v > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max + " (got " + v + ")");
        }
    }

    private static void requireUnitInterval(Map<?, ?> m, String key) {
        if (!m.containsKey(key))
            return;
        Object raw = m.get(key);
        if (!(raw instanceof Number n)) {
            throw new IllegalArgumentException(key + " must be a number");
        }
        double v = n.doubleValue();
        // Both ends are allowed: 0.0 and 1.0 pass, while 1.01 fails.
        if (v < 0.0 || v > 1.0) {
            throw new IllegalArgumentException(key + " must be between 0.0 and 1.0 (got " + v + ")");
        }
    }

    private static void requireEnum(Map<?, ?> m, String key, String... allowed) {
        if (!m.containsKey(key))
            return;
        Object raw = m.get(key);
        if (!(raw instanceof String s)) {
            throw new IllegalArgumentException(key + " must be a string");
        }
        for (String a : allowed) {
            // The match is exact and case-sensitive, so Serialize fails for concurrencyStrategy.
            if (a.equals(s))
                return;
        }
        throw new IllegalArgumentException(
                key + " must be one of " + java.util.Arrays.toString(allowed) + " (got '" + s + "')");
    }

    /**
     * An LLM client that calls the provider, key and model saved in the settings at the time of each
     * call, so a change through {@code PUT /api/pulse/settings/llm} reaches it without a restart.
     */
    private static com.cydato.agent.reasoning.llm.LlmClient settingsLlmClient(PulseConfig config, java.time.Duration timeout) {
        // Each request builds a new HttpLlmClient and sends the settings model in place of any
        // model in the incoming request. Messages, tools, temperature and max tokens are passed
        // through.
        return req -> new com.cydato.agent.reasoning.llm.HttpLlmClient(config.getLlmProvider(), config.getLlmApiKey(),
                config.llmBaseUrl(config.getLlmProvider()), timeout).chatCompletion(new com.cydato.agent.reasoning.llm.LlmClient.LlmRequest(
                        config.getLlmModel(), req.messages(), req.tools(), req.temperature(), req.maxTokens()));
    }

    /** A fresh access token of the caller of the current request in the given org, or null outside a request. */
    private String callerToken(String orgId) {
        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null) return null;
        // A caller whose user record no longer exists gets null. Otherwise the token is issued for
        // the given org with the caller's org name.
        return userStore.findById(caller.userId())
                .map(u -> jwtService.generateAccessToken(u, orgId, caller.orgName())).orElse(null);
    }

    /**
     * Tests a specific LLM provider by performing a live probe.
     * <ul>
     *   <li>{@code openai} / {@code anthropic} / {@code google}: real REST GET to
     *       the provider's "list models" endpoint with the saved API key.</li>
     *   <li>{@code ollama}: HTTP GET to {@code /api/tags} on the Ollama base URL.</li>
     *   <li>{@code echo} / {@code local-gemma4} / {@code local}: no remote probe;
     *       always considered reachable.</li>
     * </ul>
     * Throws on any failure (missing key, non-2xx, network error, timeout).
     */
    static Map<String, Object> testLlmProvider(String provider, String apiKey, String ollamaBaseUrl) {
        if (provider == null || provider.isBlank()) {
            throw new IllegalStateException("LLM provider is not configured");
        }
        // The name is lower-cased, then trimmed, so " OpenAI " becomes openai.
        String normalized = provider.toLowerCase().trim();

        // No-op providers — always reachable
        if ("echo".equals(normalized) || "local-gemma4".equals(normalized) || "local".equals(normalized)) {
            return Map.of(
                "ok", true,
                "latencyMs", 0,
                "detail", "Local provider — no remote reachability check."
            );
        }

        String url;
        String authHeader = null;
        String authValue   = null;
        String extraHeader = null;
        String extraValue  = null;

        switch (normalized) {
            case "ollama" -> {
                String base = (ollamaBaseUrl == null || ollamaBaseUrl.isBlank())
                        ? "http://localhost:11434" : ollamaBaseUrl;
                url = base.replaceAll("/+$", "") + "/api/tags";
            }
            case "openai" -> {
                // A key containing **** is rejected the same way as a missing key.
                if (apiKey == null || apiKey.isBlank() || apiKey.contains("****")) {
                    throw new IllegalStateException("OpenAI API key is not set (save before testing)");
                }
                url = "https://api.openai.com/v1/models";
                authHeader = "Authorization";
                authValue  = "Bearer " + apiKey;
            }
            case "anthropic" -> {
                if (apiKey == null || apiKey.isBlank() || apiKey.contains("****")) {
                    throw new IllegalStateException("Anthropic API key is not set (save before testing)");
                }
                url = "https://api.anthropic.com/v1/models";
                authHeader = "x-api-key";
                authValue  = apiKey;
                extraHeader = "anthropic-version";
                extraValue  = "2023-06-01";
            }
            case "google" -> {
                if (apiKey == null || apiKey.isBlank() || apiKey.contains("****")) {
                    throw new IllegalStateException("Google API key is not set (save before testing)");
                }
                // The Google key goes in the query string, URL-encoded. The other providers send
                // it in headers.
                url = "https://generativelanguage.googleapis.com/v1beta/models?key="
                        + java.net.URLEncoder.encode(apiKey, java.nio.charset.StandardCharsets.UTF_8);
            }
            default -> throw new IllegalArgumentException(
                    "Unsupported provider '" + provider + "' (expected: openai, anthropic, google, ollama, echo, local-gemma4)");
        }

        long start = System.nanoTime();
        try {
            // The connect timeout is 5 s and the request timeout 10 s. latencyMs covers the whole
            // send, including the connect.
            java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder()
                    .connectTimeout(java.time.Duration.ofSeconds(5))
                    .build();
            var rb = java.net.http.HttpRequest.newBuilder()
                    .uri(java.net.URI.create(url))
                    .GET()
                    .timeout(java.time.Duration.ofSeconds(10));
            if (authHeader != null) rb.header(authHeader, authValue);
            if (extraHeader != null) rb.header(extraHeader, extraValue);

            var response = client.send(rb.build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString());
            long latencyMs = (System.nanoTime() - start) / 1_000_000L;

            int status = response.statusCode();
            // These RuntimeExceptions are caught by the generic catch below and rethrown wrapped,
            // for example "LLM test failed: Authentication failed (HTTP 401) — check API key".
            if (status == 401 || status == 403) {
                throw new RuntimeException("Authentication failed (HTTP " + status + ") — check API key");
            }
            // For example, a 404 with a 300-character body reports HTTP 404 with the first 200
            // characters and an ellipsis.
            if (status < 200 || status >= 300) {
                String body = response.body();
                if (body != null && body.length() > 200) body = body.substring(0, 200) + "…";
                throw new RuntimeException("HTTP " + status + (body != null && !body.isBlank() ? ": " + body : ""));
            }
            String detail = switch (normalized) {
                // The ollama detail removes /api/tags from the URL to show the base address.
                case "ollama"    -> "Ollama reachable at " + url.replace("/api/tags", "");
                case "openai"    -> "OpenAI API reachable, key authenticates";
                case "anthropic" -> "Anthropic API reachable, key authenticates";
                case "google"    -> "Google Generative Language API reachable, key authenticates";
                default          -> "Reachable";
            };
            return Map.of("ok", true, "latencyMs", latencyMs, "detail", detail);
        } catch (IllegalStateException | IllegalArgumentException ie) {
            throw ie;
        } catch (Exception e) {
            throw new RuntimeException("LLM test failed: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the cosine similarity between the agent's reasoning output and the
     * context entries (excluding keys starting with {@code _cognitive}, {@code _cog}
     * or {@code __}), clamped to {@code [0.0, 1.0]}. Returns null when either side
     * is empty or embedding fails.
     */
    private static Double coherenceCritic(EmbeddingService embedder,
                                          com.cydato.agent.reasoning.ReasoningResult result,
                                          Map<String, Object> ctx) {
        try {
            String output = result == null ? null : result.getReasoning();
            if (output == null || output.isBlank()) return null;
            StringBuilder intent = new StringBuilder();
            if (ctx != null) {
                for (var e : ctx.entrySet()) {
                    String k = e.getKey();
                    if (k == null) continue;
                    // For example, ctx {topic: orders, __trace: 7, _cogState: x} gives the intent
                    // text "topic: orders\n". Null keys and null values are skipped as well.
                    if (k.startsWith("_cognitive") || k.startsWith("_cog") || k.startsWith("__")) continue;
                    Object v = e.getValue();
                    if (v == null) continue;
                    intent.append(k).append(": ").append(v).append('\n');
                }
            }
            // An intent that ends up empty returns null without calling the embedder.
            if (intent.isEmpty()) return null;
            float[] iv = embedder.embed(intent.toString());
            float[] ov = embedder.embed(output);
            double sim = com.cydato.pulse.pvcs.HashBowEmbeddingService.cosineSimilarity(iv, ov);
            // A negative similarity is clamped to 0.0, so opposing texts score 0 rather than below
            // it. Any exception returns null.
            return Math.max(0.0, Math.min(1.0, sim));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves the semantic-search embedder:
     * <ol>
     *   <li>Iterate configured Ollama endpoints (the base URL split on commas)
     *       in order and pick the first one that is available and embeds a probe.</li>
     *   <li>If none is usable, fall back to {@link HashBowEmbeddingService}.</li>
     * </ol>
     */
    private static EmbeddingService resolveSearchEmbedder(PulseConfig config) {
        java.util.List<String> urls = parseOllamaBaseUrls(config.getOllamaBaseUrl());
        for (String url : urls) {
            com.cydato.pulse.pvcs.OllamaEmbeddingService ollama =
                new com.cydato.pulse.pvcs.OllamaEmbeddingService(
                    url,
                    config.getOllamaEmbeddingModel(),
                    config.getOllamaEmbeddingDimensions());
            // An endpoint must both report itself available and embed a probe text. The first
            // endpoint that does both is used.
            if (!ollama.isAvailable()) continue;
            try {
                ollama.embed("probe");
                // The choice is logged only when more than one endpoint was configured.
                if (urls.size() > 1) {
                    log.info("Embeddings: using Ollama at {} (model {}).",
                        url, config.getOllamaEmbeddingModel());
                }
                return ollama;
            } catch (Exception e) {
                log.info("Ollama reachable at {} but embed failed for model {} ({}). Trying next endpoint.",
                    url, config.getOllamaEmbeddingModel(), e.getMessage());
            }
        }
        log.info("No Ollama endpoint usable from {} — falling back to local HashBow embeddings.", urls);
        // The fallback embedder uses 256 dimensions.
        return new HashBowEmbeddingService(256);
    }

    /**
     * Splits the raw Ollama base URL value on commas, trims whitespace,
     * preserves order, and deduplicates. Falls back to
     * {@code http://localhost:11434} when nothing is left.
     */
    static java.util.List<String> parseOllamaBaseUrls(String raw) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (raw != null) {
            for (String part : raw.split(",")) {
                String u = part.trim();
                // For example, " a , b,a,, " gives [a, b]. Null, or only commas and spaces, gives
                // the localhost default.
                if (!u.isEmpty() && !out.contains(u)) out.add(u);
            }
        }
        if (out.isEmpty()) out.add("http://localhost:11434");
        return out;
    }

    /**
     * Resolves the configured dbPath via H2PathResolver.
     */
    static String resolveH2Path(String dbPath) {
        return com.cydato.pulse.util.H2PathResolver.resolve(dbPath);
    }

}
