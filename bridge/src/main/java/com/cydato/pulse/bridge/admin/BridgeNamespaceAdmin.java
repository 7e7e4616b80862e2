/*
 * Exposes namespace listing, creation, description, suspension, activation and deletion over the
 * registry held by the installed context. The registry is looked up on every call, and the
 * state-changing calls look the namespace up first, so an unknown name fails here with
 * IllegalArgumentException before the registry is changed.
 */
package com.cydato.pulse.bridge.admin;

import com.cydato.common.namespace.Namespace;
import com.cydato.common.namespace.NamespaceRegistry;
import com.cydato.pulse.component.admin.NamespaceAdmin;
import com.cydato.pulse.component.admin.NamespaceDescription;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Namespace administration on the engine's {@link NamespaceRegistry}. */
final class BridgeNamespaceAdmin implements NamespaceAdmin {

    private final AdminBridgeContextSupplier supplier;

    BridgeNamespaceAdmin(AdminBridgeContextSupplier supplier) {
        this.supplier = Objects.requireNonNull(supplier, "supplier");
    }

    private NamespaceRegistry registry() {
        // Throws IllegalStateException when no engine is installed, so every public method fails
        // that way before touching a namespace.
        return AdminBridgeContext.require(supplier).namespaces();
    }

    @Override
    public List<NamespaceDescription> listNamespaces() {
        // Sorted by name so the listing order does not depend on the registry's own order.
        return registry().listAll().stream()
                .sorted(Comparator.comparing(Namespace::name))
                .map(BridgeNamespaceAdmin::toDescription)
                .toList();
    }

    @Override
    public void createNamespace(String name, Map<String, String> labels, Map<String, Long> quotas) {
        // New namespaces start ACTIVE and are stamped with the current time.
        registry().create(new Namespace(name, labels, quotas, Instant.now(), Namespace.Status.ACTIVE));
    }

    @Override
    public NamespaceDescription describeNamespace(String name) {
        return toDescription(require(registry(), name));
    }

    @Override
    public void suspendNamespace(String name) {
        NamespaceRegistry r = registry();
        require(r, name);
        r.suspend(name);
    }

    @Override
    public void activateNamespace(String name) {
        NamespaceRegistry r = registry();
        require(r, name);
        r.activate(name);
    }

    @Override
    public void deleteNamespace(String name) {
        NamespaceRegistry r = registry();
        require(r, name);
        // The namespace is terminated before it is removed from the registry.
        r.terminate(name);
        r.delete(name);
    }

    private static Namespace require(NamespaceRegistry r, String name) {
        return r.get(name).orElseThrow(() -> new IllegalArgumentException("Unknown namespace: " + name));
    }

    private static NamespaceDescription toDescription(Namespace ns) {
        return new NamespaceDescription(ns.name(), ns.status().name(), ns.isDefault(), ns.labels(), ns.quotas(),
                ns.createdAt());
    }
}
