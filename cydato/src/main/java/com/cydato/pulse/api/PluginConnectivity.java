package com.cydato.pulse.api;

/**
 * Reports whether a named plugin currently has a live connection.
 */
@FunctionalInterface
public interface PluginConnectivity {

    /** True iff the named plugin has a live, ready-to-use connection. */
    boolean isConnected(String pluginId);
}
