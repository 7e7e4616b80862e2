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

    private PulseConfig config;
    private UserStore userStore;
    private JwtService jwtService;
    private EncryptionService encryptionService;
    private AuditStore auditLog;
    private PermissionEnforcer permissionEnforcer;
    private RateLimiter rateLimiter;
    private PulseHttpServer httpServer;
    private Connection eventBusConnection;
    private PulseEventBus eventBus;
    private AppMeshConsumer appMeshConsumer;
    private PulseStore altAppDataStore;

    private PulseAgentManager agentManager;

    // Sink Lifecycle Management
    private PulseSinkMountManager sinkMountManager;

    // Source Lifecycle Management
    private PulseSourceMountManager sourceMountManager;

    // Conversation Engine
    private PulseConversationEngine conversationEngine;

    // Notification Hub
    private PulseNotificationHub notificationHub;

    private VrfKeyStore vrfKeyStore;
    private McpPluginStore mcpPluginStore;
    private McpInstallResultStore mcpInstallResultStore;
    
    // TCP Reverse Tunnel
    private TunnelService tunnelService;

    // Org-scoped MCP runtime
    private OrgScopedMcpRuntime orgScopedMcpRuntime;

    // Credential vault
    private Connection credentialVaultConnection;
    private CredentialVault credentialVault;
    private CredentialAcquisitionService credentialAcquisitionService;

    // Credentials Handler (API endpoints for credential management)
    private CredentialsHandler credentialsHandler;

    // MCP Plugin Host
    private PluginHostManager pluginHostManager;

    // Workspace Pack Store
    private Connection workspacePacksConnection;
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

    private ImapPoller imapPoller;

    // Built-in LLM detection and auto-configuration
    private LlmAutoDetector llmAutoDetector;

    // Advisory update notifier
    private UpdateCheckerService updateChecker;

    // Runtime hardening (single-instance lock, watchdog, graceful-shutdown hooks).
    private InstanceLock instanceLock;
    private AgentWatchdog agentWatchdog;
    private ShutdownCoordinator shutdownCoordinator;

    /** Cluster leader gate. {@code volatile} so reads from other threads see the write;
     *  {@link #isClusterLeader()} treats null as "leader". */
    private volatile LeaderGate leaderGate;

    // Entitlement / paid-edition feature gating.
    private EntitlementStore entitlementStore;

    private FeatureGate featureGate;

    private LicenseRefreshService licenseRefreshService;

    /**
     * Stashed SSO handler instances.
     */
    private OidcAuthHandler oidcAuthHandlerRef;
    private SamlAuthHandler samlAuthHandlerRef;
    private JitProvisioningService jitProvisioningServiceRef;

    // Streaming runtime - config store and agent supervisor.
    private StreamingConfigStore streamingConfigStore;
    private StreamingAgentSupervisor streamingSupervisor;
    /** Streaming runtime metrics. */
    private StreamingMetricsRegistry streamingMetrics;
    private MeshSubscriptionManager meshSubscriptionManager;

    // Native MCP Handler
    private NativeMcpHandler nativeMcpHandler;

    // Remote Access & Device Pairing
    private RemoteAccessService remoteAccessService;
    private PairedDeviceStore pairedDeviceStore;

    // Unified data store
    private PulseStore pulseStore;
    private String pulseDbUrl;
    /** Satellite databases. */
    private SatelliteDatabases satelliteDatabases;

    // PVCS runtime and secure ingress.
    private PvscRuntime pvscRuntime;
    private TelaIngress telaIngress;

    // Time-travel debug store and replay.
    private Connection trajectoryConnection;
    private EventTrajectoryStore trajectoryStore;
    private ReplayEngine replayEngine;
    private PipelineLifecycleManager pipelineLifecycleManager;
    private DomainRegistry domainRegistry;
    private PvscConfig pvscConfig;
    private ContractVersion.Registry contractRegistry;
    private PoolBuilder poolBuilder;

    /**
     * Picks the data directory in a fixed order: the given dbDir, then ~/.streamflow-pulse, then
     * the working directory. The result is never null.
     */
    private static Path safeFallbackDataDir(Path dbDir) {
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

}
