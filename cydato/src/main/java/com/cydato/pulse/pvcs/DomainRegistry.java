package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Domain Registry — manages the set of declared domains and sub-domains.
 *
 * <p>Loads domain definitions from YAML configuration. Provides validation,
 * sibling resolution, PVSC-aware queries, agent lifecycle constraints,
 * and hot-reload via {@link WatchService}.
 *
 * <h3>PVSC Support:</h3>
 * <ul>
 *   <li>Domains can be declared as {@code compliance} or {@code standard}</li>
 * </ul>
 *
 * <h3>Agent Lifecycle:</h3>
 * <ul>
 *   <li>Track active agent count per domain/sub-domain</li>
 *   <li>Reject domain removal from streamflow-domains.yml if agents are active</li>
 *   <li>Validate sub_domain references at agent deploy time</li>
 * </ul>
 *
 * <h3>Hot-Reload:</h3>
 * <ul>
 *   <li>Watch for file changes via WatchService</li>
 *   <li>Re-parse YAML on change</li>
 * </ul>
 */
public final class DomainRegistry {

    private static final Logger log = LoggerFactory.getLogger(DomainRegistry.class);

    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());

    /**
     * Loads swap in a new map through this volatile field, so a reader sees either the old map or
     * the new one. register and unregister change the map that is current at the time.
     */
    private volatile Map<String, DomainDefinition> domains;
    private volatile Path configPath;
    private volatile Thread watcherThread;
    private volatile boolean watching;

    /** Active agent count per domain.sub_domain (domain.* if no sub-domain given). */
    private final ConcurrentHashMap<String, AtomicLong> activeAgentCounts = new ConcurrentHashMap<>();

    /** Reload counter for metrics. */
    private final AtomicLong reloadCount = new AtomicLong();

    /** Timestamp of last successful reload. */
    private volatile long lastReloadTimestamp;

    public DomainRegistry() {
        this.domains = new ConcurrentHashMap<>();
    }

    // =========================================================================
    // Loading
    // =========================================================================

    /**
     * Load domain definitions from a YAML file.
     *
     * @param path File path to streamflow-domains.yml
     * @throws IOException If the file cannot be read or parsed
     */
    public void load(Path path) throws IOException {
        this.configPath = path;
        reloadFromFile(path);
    }

    /**
     * Load domain definitions from a YAML string.
     *
     * @param yaml YAML content
     * @throws IOException If the YAML cannot be parsed
     */
    public void loadFromString(String yaml) throws IOException {
        Map<String, DomainDefinition> parsed = parseYaml(yaml);
        // A fresh ConcurrentHashMap is used so that later register and unregister calls can change
        // it.
        this.domains = new ConcurrentHashMap<>(parsed);
        reloadCount.incrementAndGet();
        lastReloadTimestamp = System.currentTimeMillis();
        log.info("Domain Registry loaded from string: {} domains", parsed.size());
    }

    /**
     * Register a single domain definition programmatically.
     *
     * @param definition Domain definition to register
     */
    public void register(DomainDefinition definition) {
        // An existing definition with the same key is replaced. No check is made for active
        // agents.
        domains.put(definition.key(), definition);
        log.info("Domain registered: {}", definition);
    }

    /**
     * Unregister a domain. Rejects if active agents exist.
     *
     * @param domainKey Domain to unregister
     * @return true if removed, false if not found
     * @throws IllegalStateException if active agents exist
     */
    public boolean unregister(String domainKey) {
        DomainDefinition domain = domains.get(domainKey);
        if (domain == null) return false;

        // The domain stays registered while any of its "domain.*" or "domain.sub" counters is
        // above zero.
        long activeCount = countActiveAgents(domainKey);
        if (activeCount > 0) {
            throw new IllegalStateException(
                "DELETE REJECTED: Domain \"" + domainKey + "\" has " + activeCount
                    + " active agents. Undeploy them first.");
        }

        domains.remove(domainKey);
        log.info("Domain unregistered: {}", domainKey);
        return true;
    }

    // =========================================================================
    // Validation
    // =========================================================================

    /**
     * Validate a domain/subDomain pair against the registry.
     *
     * @param domain Domain key
     * @param subDomain Sub-domain key (nullable for domain-only validation)
     * @throws UnknownDomainException If domain or sub-domain is not registered
     */
    public void validate(String domain, String subDomain) {
        DomainDefinition def = domains.get(domain);
        if (def == null) {
            throw new UnknownDomainException(domain, null, List.copyOf(domains.keySet()));
        }
        // A null or blank sub-domain means the check covers the domain only.
        if (subDomain != null && !subDomain.isBlank() && !def.hasSubDomain(subDomain)) {
            throw new UnknownDomainException(domain, subDomain, def.subDomainKeys());
        }
    }

    /**
     * Get a domain definition by key.
     */
    public Optional<DomainDefinition> getDomain(String domainKey) {
        return Optional.ofNullable(domains.get(domainKey));
    }

    /**
     * Get all registered domain keys.
     */
    public Set<String> domainKeys() {
        return Collections.unmodifiableSet(domains.keySet());
    }

    /**
     * Get all domain definitions.
     */
    public Collection<DomainDefinition> allDomains() {
        return Collections.unmodifiableCollection(domains.values());
    }

    /**
     * Get the total number of registered domains.
     */
    public int size() {
        return domains.size();
    }

    /**
     * Check if no domains are registered.
     */
    public boolean isEmpty() {
        return domains.isEmpty();
    }

    // =========================================================================
    // Sibling Resolution
    // =========================================================================

    /**
     * Get sibling sub-domains for a given domain and sub-domain.
     */
    public List<String> siblingSubs(String domain, String subDomain) {
        DomainDefinition def = domains.get(domain);
        if (def == null) return List.of();
        return def.siblingSubs(subDomain);
    }

    /**
     * Get all domains except the specified one.
     */
    public List<String> allDomainsExcept(String domain) {
        return domains.keySet().stream().filter(d -> !d.equals(domain)).toList();
    }

    /**
     * Get all domains declared as compliance.
     */
    public List<String> complianceDomains() {
        return domains.values().stream()
            .filter(d -> d.pvscRole() == PvscRole.COMPLIANCE)
            .map(DomainDefinition::key)
            .toList();
    }

    /**
     * Get all domains declared as standard.
     */
    public List<String> standardDomains() {
        return domains.values().stream()
            .filter(d -> d.pvscRole() == PvscRole.STANDARD)
            .map(DomainDefinition::key)
            .toList();
    }

    /**
     * Get the PVSC role of a domain.
     */
    public PvscRole roleOf(String domainKey) {
        DomainDefinition def = domains.get(domainKey);
        // An unknown domain is reported as STANDARD, not as an error.
        return def != null ? def.pvscRole() : PvscRole.STANDARD;
    }

    // =========================================================================
    // Agent Lifecycle Constraints
    // =========================================================================

    /**
     * Record that an agent has been deployed for a domain/subDomain.
     *
     * @param domain Domain key
     * @param subDomain Sub-domain key (nullable)
     */
    public void agentDeployed(String domain, String subDomain) {
        // The counter key is "domain.sub", or "domain.*" when no sub-domain is given. For example,
        // ("supply_chain", "procurement") becomes "supply_chain.procurement".
        String key = domain + "." + (subDomain != null ? subDomain : "*");
        activeAgentCounts.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
    }

    /**
     * Record that an agent has been undeployed for a domain/subDomain.
     *
     * @param domain Domain key
     * @param subDomain Sub-domain key (nullable)
     */
    public void agentUndeployed(String domain, String subDomain) {
        String key = domain + "." + (subDomain != null ? subDomain : "*");
        // An undeploy with no earlier deploy does nothing. Extra undeploys can push a counter
        // below zero.
        AtomicLong count = activeAgentCounts.get(key);
        if (count != null) {
            count.decrementAndGet();
        }
    }

    /**
     * Count active agents for a domain (across all its sub-domains).
     */
    public long countActiveAgents(String domainKey) {
        // The sum covers every key with the "domain." prefix. Negative counters count as 0, so a
        // surplus undeploy cannot hide agents in other sub-domains.
        return activeAgentCounts.entrySet().stream()
            .filter(e -> e.getKey().startsWith(domainKey + "."))
            .mapToLong(e -> Math.max(0, e.getValue().get()))
            .sum();
    }

    // =========================================================================
    // Hot-Reload (WatchService)
    // =========================================================================

    /**
     * Start watching the YAML file for changes.
     * On change: re-parse YAML and update the domain registry.
     */
    public void startWatching() {
        if (configPath == null) {
            log.warn("Cannot start watching: no config path set (load from string?)");
            return;
        }

        // A second call while the watcher is running does not start another thread.
        if (watching) return;

        watching = true;
        watcherThread = Thread.ofVirtual().name("domain-registry-watcher").start(() -> {
            try {
                // WatchService can only register directories, so the parent directory is watched
                // and events are filtered down to the config file.
                Path dir = configPath.toAbsolutePath().getParent();
                if (dir == null) return;

                try (WatchService watcher = dir.getFileSystem().newWatchService()) {
                    dir.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY,
                        StandardWatchEventKinds.ENTRY_CREATE);

                    log.info("Domain Registry watching: {}", configPath);

                    while (watching) {
                        WatchKey key;
                        try {
                            // A bounded poll makes the loop check the watching flag again at least
                            // every 2 s after stopWatching.
                            key = watcher.poll(2, TimeUnit.SECONDS);
                        } catch (ClosedWatchServiceException e) {
                            break;
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }

                        if (key == null) continue;

                        for (WatchEvent<?> event : key.pollEvents()) {
                            if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY
                                || event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                                Path changed = dir.resolve((Path) event.context());
                                // Other files in the same directory also send events. Only changes
                                // to the config file cause a reload.
                                if (changed.equals(configPath.toAbsolutePath())) {
                                    try {
                                        reloadFromFile(configPath);
                                        log.info("Domain Registry hot-reloaded (reload #{})",
                                            reloadCount.get());
                                    } catch (Exception e) {
                                        // A failed reload keeps the previous domains, because
                                        // reloadFromFile throws before it replaces the map.
                                        log.error("Failed to hot-reload domains: {}", e.getMessage());
                                    }
                                }
                            }
                        }

                        // Without reset the key stops queuing events, and later edits would not be
                        // seen.
                        key.reset();
                    }
                }
            } catch (IOException e) {
                log.error("Domain Registry watcher failed: {}", e.getMessage());
            }
        });
    }

    /**
     * Stop watching for file changes.
     */
    public void stopWatching() {
        // The flag is cleared before interrupting, so the loop exits whether it wakes from the
        // interrupt or from the poll timeout.
        watching = false;
        if (watcherThread != null) {
            watcherThread.interrupt();
            watcherThread = null;
        }
    }

    // =========================================================================
    // Metrics
    // =========================================================================

    /** Get the number of reloads performed. */
    public long getReloadCount() { return reloadCount.get(); }

    /** Get the timestamp of the last successful reload. */
    public long getLastReloadTimestamp() { return lastReloadTimestamp; }

    // =========================================================================
    // Internal: Reload & Parse
    // =========================================================================

    private void reloadFromFile(Path path) throws IOException {
        // Parsing finishes before anything changes, so a bad file leaves the registry, reloadCount
        // and the timestamp as they were.
        String yaml = Files.readString(path);
        Map<String, DomainDefinition> newDomains = parseYaml(yaml);

        // Check if any existing domain would be removed but has active agents
        for (String existingKey : domains.keySet()) {
            if (!newDomains.containsKey(existingKey)) {
                long active = countActiveAgents(existingKey);
                if (active > 0) {
                    log.warn("Hot-reload: cannot remove domain '{}' — {} active agents. Keeping it.",
                        existingKey, active);
                    // The old definition is kept, including its old sub-domains and role.
                    newDomains.put(existingKey, domains.get(existingKey));
                }
            }
        }

        this.domains = new ConcurrentHashMap<>(newDomains);
        reloadCount.incrementAndGet();
        lastReloadTimestamp = System.currentTimeMillis();
        log.info("Domain Registry loaded from {}: {} domains", path, newDomains.size());
    }

    @SuppressWarnings("unchecked")
    static Map<String, DomainDefinition> parseYaml(String yaml) throws IOException {
        Map<String, Object> root = YAML_MAPPER.readValue(yaml, Map.class);
        Object domainsObj = root.get("domains");
        // A document without a "domains" key gives an empty registry instead of an error.
        if (domainsObj == null) return new LinkedHashMap<>();

        if (!(domainsObj instanceof Map<?, ?> domainsMap)) {
            throw new IOException("'domains' must be a YAML mapping");
        }

        Map<String, DomainDefinition> result = new LinkedHashMap<>();
        for (var entry : domainsMap.entrySet()) {
            // Keys go through toString, so a numeric YAML key such as 42 becomes the domain "42".
            String domainKey = entry.getKey().toString();
            if (!(entry.getValue() instanceof Map<?, ?> domainMap)) {
                throw new IOException("Domain '" + domainKey + "' must be a YAML mapping");
            }

            String displayName = domainMap.get("display_name") != null
                ? domainMap.get("display_name").toString() : domainKey;

            // PVSC role — default: standard
            String pvscRoleStr = domainMap.get("pvsc_role") != null
                ? domainMap.get("pvsc_role").toString() : "standard";
            PvscRole pvscRole = PvscRole.fromYaml(pvscRoleStr);

            Map<String, DomainDefinition.SubDomainDefinition> subDomains = new LinkedHashMap<>();
            Object subsObj = domainMap.get("sub_domains");
            // If sub_domains is missing or is not a mapping, it is ignored and the domain gets no
            // sub-domains.
            if (subsObj instanceof Map<?, ?> subsMap) {
                for (var subEntry : subsMap.entrySet()) {
                    String subKey = subEntry.getKey().toString();
                    String subDisplayName = subKey;
                    // A sub-domain whose value is null or a scalar is still declared, and its
                    // display name is its key.
                    if (subEntry.getValue() instanceof Map<?, ?> subMap) {
                        Object dn = subMap.get("display_name");
                        if (dn != null) subDisplayName = dn.toString();
                    }
                    subDomains.put(subKey, new DomainDefinition.SubDomainDefinition(subKey, subDisplayName));
                }
            }

            result.put(domainKey, new DomainDefinition(domainKey, displayName, pvscRole, subDomains));
        }

        return result;
    }

    // =========================================================================
    // Nested: UnknownDomainException
    // =========================================================================

    /**
     * Thrown when a domain/sub-domain reference does not match any registered entry.
     *
     * <p>Error messages include the declared options and an actionable hint.
     */
    public static final class UnknownDomainException extends RuntimeException {

        private final String domain;
        private final String subDomain;
        private final List<String> availableOptions;

        public UnknownDomainException(String domain, String subDomain, List<String> availableOptions) {
            super(formatMessage(domain, subDomain, availableOptions));
            this.domain = domain;
            this.subDomain = subDomain;
            this.availableOptions = availableOptions;
        }

        public String domain() { return domain; }

        public String subDomain() { return subDomain; }

        public List<String> availableOptions() { return availableOptions; }

        private static String formatMessage(String domain, String subDomain, List<String> options) {
            // A non-null subDomain selects the sub-domain message, and options then lists that
            // domain's sub-domains.
            if (subDomain != null) {
                return "DEPLOY FAILED: Unknown sub_domain \"" + subDomain
                    + "\" in domain \"" + domain + "\". Declared sub_domains: " + options
                    + ". Hint: Add it to streamflow-domains.yml";
            } else {
                return "DEPLOY FAILED: Unknown domain \"" + domain
                    + "\". Declared domains: " + options
                    + ". Hint: Add it to streamflow-domains.yml";
            }
        }
    }
}
