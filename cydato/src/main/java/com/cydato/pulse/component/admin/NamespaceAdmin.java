package com.cydato.pulse.component.admin;

import java.util.List;
import java.util.Map;

/**
 * Read-write namespace SPI.
 */
public interface NamespaceAdmin {

    /** Every registered namespace. */
    List<NamespaceDescription> listNamespaces();

    /**
     * Creates a namespace.
     *
     * @param name    namespace name
     * @param labels  optional labels
     * @param quotas  per-namespace resource quotas
     */
    void createNamespace(String name, Map<String, String> labels, Map<String, Long> quotas);

    /** Describes one namespace. */
    NamespaceDescription describeNamespace(String name);

    /** Sets the namespace status to {@code SUSPENDED}. Compare {@link #activateNamespace}. */
    void suspendNamespace(String name);

    /** Sets the namespace status to {@code ACTIVE}. */
    void activateNamespace(String name);

    /** Removes a namespace. */
    void deleteNamespace(String name);
}
