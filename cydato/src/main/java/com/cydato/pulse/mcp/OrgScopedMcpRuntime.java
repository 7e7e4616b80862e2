package com.cydato.pulse.mcp;

import com.cydato.pulse.security.OrgContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-tenant lazy-init MCP plugin pool with LRU eviction.
 *
 * <ul>
 *   <li>A {@link McpPluginFactory} maps pluginId to a plugin implementation.</li>
 *   <li>The runtime resolves plugins on demand and caches up to
 *       {@link #maxInstances()} (default 64). LRU eviction calls
 *       {@link McpPlugin#shutdown} on the evicted instance so its
 *       resources get released, once no tool call on it is running.</li>
 *   <li>Each cached instance is keyed by {@code (orgId, pluginId)}, so
 *       two orgs that pin the same plugin get independent instances
 *       with independent config.</li>
 *   <li>{@link #executeTool} stamps the orgId into the params Map as
 *       {@code tenantId} and {@code orgId} so tools can scope themselves
 *       to the calling org.</li>
 * </ul>
 *
 * <h2>Thread safety</h2>
 * <p>Backed by a shared {@link LinkedHashMap} in access-order mode (acts
 * as the LRU), guarded by {@code synchronized} blocks on the map. Eviction
 * is inline (happens during the {@code resolve} call when an unseen pair
 * is added); the evicted plugin's {@code shutdown()} runs on the calling
 * thread, or on the thread whose tool call on it ends last, surrounded by
 * a try/catch so a misbehaving plugin can't break the request path.</p>
 */
public final class OrgScopedMcpRuntime implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(OrgScopedMcpRuntime.class);
    /** Default cap on cached plugin instances. */
    public static final int  DEFAULT_MAX_INSTANCES = 64;
    /**
     * Default cap on concurrent {@link McpTool#execute} invocations across
     * all orgs, resolved once at class load.
     */
    public static final int  DEFAULT_MAX_CONCURRENT_TOOL_CALLS = resolveDefaultConcurrencyCap();
    /** System property that overrides the default concurrency cap. */
    public static final String CONCURRENCY_PROP = "pulse.agent.max-concurrent-tool-calls";
    /** Environment variable that overrides the default concurrency cap. */
    public static final String CONCURRENCY_ENV = "PULSE_AGENT_MAX_CONCURRENT_TOOL_CALLS";

    /**
     * Resolve the default concurrency cap from the
     * {@code pulse.agent.max-concurrent-tool-calls} system property and
     * {@code PULSE_AGENT_MAX_CONCURRENT_TOOL_CALLS} env var.
     *
     * <p>Precedence (highest first): system property &gt; env var &gt;
     * code default of 16. Non-positive or unparseable values fall back
     * to the code default of 16.</p>
     *
     * <p>This reads at class-load time, so changing the property mid-run
     * doesn't take effect until the next JVM start.</p>
     */
    private static int resolveDefaultConcurrencyCap() {
        final int codeDefault = 16;
        String raw = System.getProperty(CONCURRENCY_PROP);
        if (raw != null && !raw.isBlank()) {
            try {
                // A value of zero, a negative number or a non-number falls through to the env var.
                // For example, a property of "0" with an env var of "8" yields 8.
                int v = Integer.parseInt(raw.trim());
                if (v > 0) return v;
            } catch (NumberFormatException ignored) { /* fall through */ }
        }
        raw = System.getenv(CONCURRENCY_ENV);
        if (raw != null && !raw.isBlank()) {
            try {
                int v = Integer.parseInt(raw.trim());
                if (v > 0) return v;
            } catch (NumberFormatException ignored) { /* fall through */ }
        }
        // This default is reached only when both sources are absent, blank or invalid.
        return codeDefault;
    }
    /**
     * Acquire timeout for {@link #concurrentToolCalls}; when it expires the
     * call surfaces as a tool error.
     */
    public static final long ACQUIRE_TIMEOUT_MS = 30_000L;

    private final McpPluginStore       store;
    private final McpPluginFactory     factory;
    private final int                  maxInstances;
    /** Caps total in-flight {@link McpTool#execute} calls. */
    private final Semaphore            concurrentToolCalls;
    /** Cached configured cap — exposed for observability/admin endpoints. */
    private final int                  maxConcurrentToolCalls;
    /**
     * LRU cache in access-order mode: every get() moves an entry to the tail,
     * so the least recently used is at the head. Guarded by synchronizing on
     * the map itself.
     */
    private final LinkedHashMap<Key, McpPlugin> instances;
    /**
     * Tool calls running per key, and the instances the LRU evicted while a call on their key ran;
     * the last call to end shuts those down. Guarded by synchronizing on {@link #instances}.
     */
    private final Map<Key, Integer>         callsRunning        = new java.util.HashMap<>();
    private final Map<Key, List<McpPlugin>> evictedWhileRunning = new java.util.HashMap<>();
    private       long                 totalEvictions;
    private       long                 totalLazyInits;
    /** Plug-ins the server runs once for every org (start() installs them on the global server). */
    private final List<McpPlugin>      builtInPlugins = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Composite key — orgId scopes the plugin's per-tenant config. */
    public record Key(String orgId, String pluginId) {
        /**
         * Null parts are rejected at construction. The record's generated equals/hashCode make Key
         * usable as a map key, so (org A, p) and (org B, p) stay separate entries.
         */
        public Key { Objects.requireNonNull(orgId, "orgId"); Objects.requireNonNull(pluginId, "pluginId"); }
    }

    public OrgScopedMcpRuntime(McpPluginStore store, McpPluginFactory factory) {
        this(store, factory, DEFAULT_MAX_INSTANCES, DEFAULT_MAX_CONCURRENT_TOOL_CALLS);
    }

    public OrgScopedMcpRuntime(McpPluginStore store, McpPluginFactory factory, int maxInstances) {
        this(store, factory, maxInstances, DEFAULT_MAX_CONCURRENT_TOOL_CALLS);
    }

    public OrgScopedMcpRuntime(McpPluginStore store, McpPluginFactory factory,
                               int maxInstances, int maxConcurrentToolCalls) {
        this.store    = Objects.requireNonNull(store,   "store");
        this.factory  = Objects.requireNonNull(factory, "factory");
        if (maxInstances < 1) {
            throw new IllegalArgumentException("maxInstances must be >= 1, got " + maxInstances);
        }
        if (maxConcurrentToolCalls < 1) {
            throw new IllegalArgumentException(
                    "maxConcurrentToolCalls must be >= 1, got " + maxConcurrentToolCalls);
        }
        this.maxInstances            = maxInstances;
        this.maxConcurrentToolCalls  = maxConcurrentToolCalls;
        // Fair semaphore — first-come-first-served so a long-running LLM
        // step can't starve later requests indefinitely.
        this.concurrentToolCalls     = new Semaphore(maxConcurrentToolCalls, true);
        // Access order (the third argument) makes every get() move its entry to the tail, so the
        // head is always the least recently used. removeEldestEntry runs after each put(), and
        // because every put happens inside synchronized (instances), the evicted plugin's
        // shutdown() runs while the map lock is held, unless a tool call on it is still running.
        this.instances = new LinkedHashMap<Key, McpPlugin>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Key, McpPlugin> eldest) {
                // At most one entry is dropped per put. With maxInstances 64, the 65th distinct
                // key evicts the head and the size goes back to 64.
                if (size() > OrgScopedMcpRuntime.this.maxInstances) {
                    Key k = eldest.getKey();
                    log.info("Evicting LRU MCP instance: org={} plugin={}", k.orgId(), k.pluginId());
                    try {
                        if (callsRunning.containsKey(k)) {
                            evictedWhileRunning.computeIfAbsent(k, x -> new ArrayList<>())
                                    .add(eldest.getValue());
                        } else {
                            eldest.getValue().shutdown();
                        }
                    } catch (Exception e) {
                        log.warn("Eviction shutdown failed for {}/{}: {}",
                                k.orgId(), k.pluginId(), e.getMessage());
                    }
                    // This counter is updated under the map lock because removeEldestEntry only
                    // runs inside put().
                    OrgScopedMcpRuntime.this.totalEvictions++;
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Resolve a plugin for a given org. Lazy-inits the plugin on first
     * touch per org and caches subsequent lookups. Returns empty when:
     * <ul>
     *   <li>the org didn't pin the plugin (no stored config for this
     *       orgId/pluginId)</li>
     *   <li>the factory can't construct the plugin (unknown pluginId)</li>
     *   <li>the plugin's {@link McpPlugin#initialize} threw (logged)</li>
     * </ul>
     */
    public Optional<McpPlugin> resolve(String orgId, String pluginId) {
        Key k = new Key(orgId, pluginId);
        synchronized (instances) {
            // Even a hit needs the lock, because in access-order mode get() reorders the map and
            // counts as a structural change.
            McpPlugin hit = instances.get(k);
            if (hit != null) return Optional.of(hit);
        }
        // Miss — load config (under org scope so store filters), instantiate, init.
        return withOrgScope(orgId, () -> {
            Map<String, String> config = null;
            // The first entry with a matching pluginId wins. The store is read under the org's
            // scope, so only that org's entries are seen.
            for (McpPluginStore.Entry e : store.listAll()) {
                if (pluginId.equals(e.pluginId())) { config = e.config(); break; }
            }
            // A missing config is not cached as a negative result, so every call for an unpinned
            // plugin scans the store again.
            if (config == null) return Optional.<McpPlugin>empty();

            McpPlugin plugin = factory.create(pluginId);
            if (plugin == null) {
                log.warn("Factory could not create plugin {} for org {}", pluginId, orgId);
                return Optional.<McpPlugin>empty();
            }
            try {
                plugin.initialize(config);
            } catch (Exception e) {
                log.warn("Plugin {} for org {} init failed: {}", pluginId, orgId, e.getMessage());
                return Optional.<McpPlugin>empty();
            }
            // Insert into the cache. Eviction happens inline via
            // removeEldestEntry on put(). Re-acquire the lock for the
            // composite check+put.
            synchronized (instances) {
                // This re-check under the lock settles that race. The first instance put wins, and
                // the loser shuts down its own copy, so only one live instance per key is ever
                // cached.
                McpPlugin race = instances.get(k);
                if (race != null) {
                    // Another thread won the init race — use theirs, shutdown ours.
                    try { plugin.shutdown(); } catch (Exception ignore) {}
                    return Optional.of(race);
                }
                // This put can evict a different org's instance when the cache is full.
                instances.put(k, plugin);
                totalLazyInits++;
                return Optional.of(plugin);
            }
        });
    }

    /**
     * Invoke a tool by name across all of an org's pinned plugins.
     * Returns the first match.
     *
     * <p><b>Concurrency cap:</b> the whole tool-call path is wrapped
     * in the {@link #concurrentToolCalls} semaphore, so the number of
     * in-flight invocations across all orgs stays bounded.</p>
     *
     * <p>Blocks up to {@link #ACQUIRE_TIMEOUT_MS} for a permit — if the
     * cap stays exhausted longer than that, the call fails fast with a
     * tool-result error so the LLM gets a chance to re-plan.</p>
     */
    public McpTool.ToolResult executeTool(String orgId, String toolName, Map<String, Object> params) {
        Objects.requireNonNull(orgId,    "orgId");
        Objects.requireNonNull(toolName, "toolName");

        // Always stomp tenantId/orgId. These are infrastructure-owned fields;
        // a caller-supplied value could leak data across tenants.
        Map<String, Object> safeParams = params;
        if (params != null && (params.containsKey("tenantId") || params.containsKey("orgId"))) {
            // Defensive copy — caller's Map is theirs.
            safeParams = new java.util.LinkedHashMap<>(params);
            safeParams.remove("tenantId");
            safeParams.remove("orgId");
        } else if (params == null) {
            safeParams = new java.util.LinkedHashMap<>();
        }
        // Copy the caller's Map on the no-conflict path so a possibly
        // immutable input is never mutated.
        if (safeParams == params) {
            safeParams = (params == null)
                    ? new java.util.LinkedHashMap<>()
                    : new java.util.LinkedHashMap<>(params);
        }
        // The ids are stamped before the permit is taken, so a rejected call costs only the copy.
        safeParams.put("tenantId", orgId);
        safeParams.put("orgId",    orgId);

        boolean acquired;
        try {
            // The timed tryAcquire on a fair semaphore still respects arrival order, so waiters
            // are served first-come-first-served for up to 30 s.
            acquired = concurrentToolCalls.tryAcquire(ACQUIRE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            // Restore the interrupt flag so callers further up still see the interrupt.
            Thread.currentThread().interrupt();
            return McpTool.ToolResult.fail(
                    "interrupted while waiting for tool-call permit (org=" + orgId
                    + ", tool=" + toolName + ")");
        }
        // No permit is held on this path, so the return comes before the try/finally. Releasing
        // here would raise the cap by one.
        if (!acquired) {
            log.warn("MCP tool {} for org {} rejected — concurrent-tool-call cap of {} exhausted; available={}",
                    toolName, orgId, maxConcurrentToolCalls, concurrentToolCalls.availablePermits());
            return McpTool.ToolResult.fail(
                    "concurrent-tool-call cap exhausted (max=" + maxConcurrentToolCalls
                    + "); retry after currently-running tools complete");
        }
        try {
            // resolve() runs inside the permit, so a lazy plugin init counts against the
            // concurrency cap. Plugins are searched in store listing order, and the first plugin
            // exposing toolName wins when names collide.
            for (String pluginId : pluginIdsForOrg(orgId)) {
                // The call is counted from before resolve() until it ends, so an LRU eviction in
                // between leaves the instance running until then.
                Key k = new Key(orgId, pluginId);
                synchronized (instances) { callsRunning.merge(k, 1, Integer::sum); }
                try {
                    Optional<McpPlugin> p = resolve(orgId, pluginId);
                    if (p.isEmpty()) continue;
                    for (McpTool t : p.get().getTools()) {
                        // The permit stays held for the whole execute() and is released by the
                        // finally even if the tool throws.
                        if (toolName.equals(t.name())) return t.execute(safeParams);
                    }
                } finally {
                    endCall(k);
                }
            }
            for (McpPlugin p : builtInPlugins) {
                for (McpTool t : p.getTools()) {
                    if (toolName.equals(t.name())) return t.execute(safeParams);
                }
            }
            return McpTool.ToolResult.fail("Tool not found in org " + orgId + ": " + toolName);
        } finally {
            concurrentToolCalls.release();
        }
    }

    /** Ends one tool call on {@code k}; the last call to end shuts down what the LRU evicted meanwhile. */
    private void endCall(Key k) {
        List<McpPlugin> evicted;
        synchronized (instances) {
            if (callsRunning.merge(k, -1, Integer::sum) > 0) return;
            callsRunning.remove(k);
            evicted = evictedWhileRunning.remove(k);
        }
        if (evicted == null) return;
        for (McpPlugin p : evicted) {
            try { p.shutdown(); } catch (Exception e) {
                log.warn("Eviction shutdown failed for {}/{}: {}", k.orgId(), k.pluginId(), e.getMessage());
            }
        }
    }

    /** Snapshot of available permits — useful for admin endpoints. */
    public int availableToolCallPermits() {
        return concurrentToolCalls.availablePermits();
    }

    /** Configured cap — surfaced for admin/observability endpoints. */
    public int maxConcurrentToolCalls() {
        return maxConcurrentToolCalls;
    }

    /**
     * Returns the merged tool list across all of an org's pinned plugins,
     * each entry tagged with the source pluginId. Plugins that fail to
     * resolve are silently skipped.
     */
    public List<Map<String, Object>> listToolsForOrg(String orgId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String pluginId : pluginIdsForOrg(orgId)) {
            Optional<McpPlugin> p = resolve(orgId, pluginId);
            if (p.isEmpty()) continue;
            for (McpTool t : p.get().getTools()) {
                // Map.of rejects null values, so a tool with a null name or description fails the
                // whole listing.
                out.add(Map.of(
                        "pluginId",    pluginId,
                        "name",        t.name(),
                        "description", t.description()));
            }
        }
        return out;
    }

    /** Makes a plug-in the server runs for all orgs callable from every org. */
    public void addBuiltInPlugin(McpPlugin plugin) {
        builtInPlugins.add(Objects.requireNonNull(plugin, "plugin"));
    }

    /**
     * Pin a plugin to an org. Persists to the store; evicts any cached
     * instance for the (orgId, pluginId) pair so the next resolve picks
     * up the new config.
     */
    public void installPluginForOrg(String orgId, String pluginId, Map<String, String> config) {
        Objects.requireNonNull(orgId,    "orgId");
        Objects.requireNonNull(pluginId, "pluginId");
        // The config is persisted first and the cached instance evicted afterwards, so a resolve
        // after the eviction builds from the saved config.
        withOrgScope(orgId, () -> { store.save(pluginId, config); return null; });
        evictInstance(orgId, pluginId);
        log.info("MCP plugin install persisted: org={} plugin={}", orgId, pluginId);
    }

    /**
     * Remove a plugin pin. Shutdown the cached instance, if any.
     */
    public void uninstallPluginForOrg(String orgId, String pluginId) {
        withOrgScope(orgId, () -> { store.delete(pluginId); return null; });
        evictInstance(orgId, pluginId);
        log.info("MCP plugin uninstalled: org={} plugin={}", orgId, pluginId);
    }

    /** Force eviction of a single (orgId, pluginId) instance. */
    private void evictInstance(String orgId, String pluginId) {
        McpPlugin removed;
        synchronized (instances) {
            // Only the removal happens under the lock. shutdown() runs afterwards, so a slow
            // plugin does not block other cache users.
            removed = instances.remove(new Key(orgId, pluginId));
        }
        if (removed != null) {
            try { removed.shutdown(); } catch (Exception e) {
                log.warn("shutdown failed for {}/{}: {}", orgId, pluginId, e.getMessage());
            }
        }
    }

    /** Snapshot of active in-memory instances. */
    public int activeInstanceCount() { synchronized (instances) { return instances.size(); } }

    /** Total LRU evictions since startup. */
    public long totalEvictions() { synchronized (instances) { return totalEvictions; } }

    /** Total fresh-plugin instantiations + init since startup. */
    public long totalLazyInits() { synchronized (instances) { return totalLazyInits; } }

    /** Configured ceiling. */
    public int maxInstances() { return maxInstances; }

    /** internal — read plugin config under org scope without instantiating. */
    private Map<String, String> readConfig(String orgId, String pluginId) {
        return withOrgScope(orgId, () -> {
            for (McpPluginStore.Entry e : store.listAll()) {
                if (pluginId.equals(e.pluginId())) return e.config();
            }
            return null;
        });
    }

    /** Public read for admin/UI tooling; empty map when nothing is stored. */
    public Map<String, String> savedConfig(String orgId, String pluginId) {
        Map<String, String> c = readConfig(orgId, pluginId);
        // A stored config is returned as the store gave it. Only the absent case gets an immutable
        // empty map.
        return c == null ? Map.of() : c;
    }

    private List<String> pluginIdsForOrg(String orgId) {
        return withOrgScope(orgId, () ->
                store.listAll().stream().map(McpPluginStore.Entry::pluginId).toList());
    }

    /**
     * Run {@code body} with OrgContext set to {@code orgId}, then restore
     * the previous scope, or clear it when there was none.
     */
    private static <T> T withOrgScope(String orgId, Supplier<T> body) {
        // Saving and restoring the previous scope lets calls nest without leaving the caller's
        // OrgContext changed.
        final String prev = OrgContext.get();
        OrgContext.set(orgId);
        try { return body.get(); }
        finally {
            // With no previous scope the context is cleared rather than set to null.
            if (prev != null) OrgContext.set(prev);
            else              OrgContext.clear();
        }
    }

    @Override
    public void close() {
        // Shutdown every cached instance so its underlying resources get released.
        synchronized (instances) {
            // This iterates entrySet() without calling get(), so the access-order map is not
            // reordered while the loop runs.
            for (Map.Entry<Key, McpPlugin> e : instances.entrySet()) {
                try { e.getValue().shutdown(); }
                catch (Exception ex) {
                    log.warn("close shutdown for {}/{}: {}",
                            e.getKey().orgId(), e.getKey().pluginId(), ex.getMessage());
                }
            }
            // clear() does not go through removeEldestEntry, so totalEvictions counts only LRU
            // evictions, not closes.
            instances.clear();
        }
        log.info("Per-org MCP runtime closed: {} lazy-inits, {} evictions",
                totalLazyInits, totalEvictions);
    }
}
