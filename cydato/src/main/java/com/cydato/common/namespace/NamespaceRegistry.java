package com.cydato.common.namespace;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory registry of all known namespaces.
 *
 * <p>Thread-safe via {@link ConcurrentHashMap}. Initialized with a single
 * {@code default} namespace that always exists. Additional namespaces are
 * registered programmatically.
 */
public class NamespaceRegistry {

    private static final Logger log = LoggerFactory.getLogger(NamespaceRegistry.class);

    private final ConcurrentHashMap<String, Namespace> namespaces = new ConcurrentHashMap<>();

    public NamespaceRegistry() {
        // Always bootstrap the default namespace
        var defaultNs = Namespace.defaultNamespace();
        // The default namespace must always exist: resolve() falls back to it, and suspend,
        // terminate and delete refuse it.
        namespaces.put(defaultNs.name(), defaultNs);
        log.info("Namespace registry initialized with default namespace");
    }

    /**
     * Registers a new namespace.
     *
     * @param namespace the namespace to register
     * @throws IllegalArgumentException if a namespace with the same name already exists
     */
    public void create(Namespace namespace) {
        // putIfAbsent checks and inserts atomically, so of two concurrent creates with one name,
        // exactly one throws. Creating "default" always throws.
        if (namespaces.putIfAbsent(namespace.name(), namespace) != null) {
            throw new IllegalArgumentException(
                    "Namespace '%s' already exists".formatted(namespace.name()));
        }
        log.info("Created namespace '{}' (labels={})", namespace.name(), namespace.labels());
    }

    /**
     * Returns the namespace with the given name, if it exists.
     */
    public Optional<Namespace> get(String name) {
        return Optional.ofNullable(namespaces.get(name));
    }

    /**
     * Returns the namespace, or the default namespace if not found.
     */
    public Namespace resolve(String name) {
        if (name == null || name.isBlank()) {
            return namespaces.get(Namespace.DEFAULT_NAME);
        }
        // Unknown names fall back to the default namespace, so this never returns null.
        return namespaces.getOrDefault(name, namespaces.get(Namespace.DEFAULT_NAME));
    }

    /**
     * Lists all registered namespaces.
     */
    public Collection<Namespace> listAll() {
        // Live read-only view; it reflects later creates and deletes.
        return Collections.unmodifiableCollection(namespaces.values());
    }

    /**
     * Suspends a namespace. Does nothing if the namespace is not registered.
     *
     * @throws IllegalArgumentException if namespace is the default namespace
     */
    public void suspend(String name) {
        if (Namespace.DEFAULT_NAME.equals(name)) {
            throw new IllegalArgumentException("Cannot suspend the default namespace");
        }
        // computeIfPresent replaces atomically and ignores unknown names silently; the log runs
        // only when the entry exists.
        namespaces.computeIfPresent(name, (k, ns) -> {
            log.info("Suspended namespace '{}'", name);
            return ns.withStatus(Namespace.Status.SUSPENDED);
        });
    }

    /**
     * Reactivates a namespace.
     */
    public void activate(String name) {
        // Any status, including TERMINATING, is set back to ACTIVE.
        namespaces.computeIfPresent(name, (k, ns) -> {
            log.info("Activated namespace '{}'", name);
            return ns.withStatus(Namespace.Status.ACTIVE);
        });
    }

    /**
     * Marks a namespace as terminating.
     *
     * @throws IllegalArgumentException if namespace is the default namespace
     */
    public void terminate(String name) {
        if (Namespace.DEFAULT_NAME.equals(name)) {
            throw new IllegalArgumentException("Cannot terminate the default namespace");
        }
        namespaces.computeIfPresent(name, (k, ns) -> {
            log.info("Terminating namespace '{}'", name);
            return ns.withStatus(Namespace.Status.TERMINATING);
        });
    }

    /**
     * Removes a namespace from the registry.
     *
     * @throws IllegalArgumentException if namespace is the default namespace
     * @throws IllegalStateException if namespace exists and is not in TERMINATING status
     */
    public boolean delete(String name) {
        if (Namespace.DEFAULT_NAME.equals(name)) {
            throw new IllegalArgumentException("Cannot delete the default namespace");
        }
        var existing = namespaces.get(name);
        // Deletion requires a prior terminate(); an unknown name skips this check and returns
        // false.
        if (existing != null && existing.status() != Namespace.Status.TERMINATING) {
            throw new IllegalStateException(
                    "Namespace '%s' must be in TERMINATING status before deletion (current: %s)"
                    .formatted(name, existing.status()));
        }
        var removed = existing != null && namespaces.remove(name, existing);
        if (removed) {
            log.info("Deleted namespace '{}'", name);
        }
        return removed;
    }

    /**
     * Returns true if the namespace exists and is active.
     */
    public boolean isActive(String name) {
        var ns = namespaces.get(name);
        // SUSPENDED and TERMINATING both count as inactive, as does an unknown name.
        return ns != null && ns.status() == Namespace.Status.ACTIVE;
    }

    /**
     * Returns the total count of registered namespaces.
     */
    public int size() {
        return namespaces.size();
    }
}
